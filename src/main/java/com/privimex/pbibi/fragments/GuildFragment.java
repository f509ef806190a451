/*
 * Shows a three-page intro pager; tapping the last page closes this screen and opens the login
 * screen in EmptyActivity. Building the view also sets the is_show_guild_view preference.
 */
package com.privimex.pbibi.fragments;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.utils.PreferencesWrapper;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.EmptyActivity;

import java.util.ArrayList;

public class GuildFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_guild;
	}

	@Override
	protected void initView(View rootView) {
		ArrayList<View> ivList = new ArrayList<View>();
		final LayoutInflater mInflater = LayoutInflater.from(getActivity());
		// Index 0 and 1 get the first two images; every other index gets the third image plus the
		// click handler, so only the last page reacts to taps.
		for (int i = 0; i < 3; i++) {
			View view = mInflater.inflate(R.layout.guild_item, null);
			if (i == 0) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.guild_1));
			} else if (i == 1) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.guild_2));
			} else {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.guild_3));
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goBack();
						Intent intent = new Intent(getActivity(), EmptyActivity.class);
						intent.putExtra("FRAGMENT_NAME", LoginFragment.class.getName());
						getActivity().startActivity(intent);						
					}
				});
			}
			ivList.add(view);
		}
		// The flag is written as soon as the pages are built, not when the user finishes them.
		PreferencesWrapper.getInstanse(getActivity()).setPreferenceBooleanValue(
				"is_show_guild_view", true);
		ViewPager vp = (ViewPager) getView().findViewById(R.id.viewPager);
		PagerAdapter mAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return ivList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(ivList.get(position));
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so a page matches its key by
				// identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(ivList.get(position));
				return ivList.get(position);
			}

		};
		vp.setAdapter(mAdapter);
		vp.setCurrentItem(0);
	}

	@Override
	public void onClick(View v) {
	}

}
