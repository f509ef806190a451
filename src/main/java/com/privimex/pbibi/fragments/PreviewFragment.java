/*
 * Full-screen pager over local image files whose paths arrive in the "preview_list" argument, one
 * page per path. Every page view is inflated up front, and each image is loaded from its file when
 * the pager instantiates that page. A title shows the current position out of the total. Tapping
 * any page shows or hides the top bar, and the back button leaves.
 */
package com.privimex.pbibi.fragments;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.Utils;
import com.privimex.pbibi.R;

import java.io.File;
import java.util.ArrayList;

public class PreviewFragment extends BaseFragment {

    private ArrayList<View> mIvList;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preview;
    }

    @Override
    protected void initView(View view) {
        // Requires the argument list. With an empty list there are no pages and the title reads
        // "1/0".
        final ArrayList<String> selectImages = getArguments().getStringArrayList("preview_list");
        final int size = selectImages.size();
        ((TextView)view.findViewById(R.id.tvTitle)).setText("1/" + size);
        final ArrayList<View> mIvList=new ArrayList<>();
        for(int i=0; i < size; i++){
            // Each page uses the layout's iv1 image and hides iv.
            View v= LayoutInflater.from(getActivity()).inflate(R.layout.see_photo_view, null);
            v.findViewById(R.id.iv).setVisibility(View.GONE);
            v.findViewById(R.id.iv1).setVisibility(View.VISIBLE);
            // Tapping a page toggles the top bar's visibility on every tap.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View topView = view.findViewById(R.id.topView);
                    if (topView.getVisibility() == View.VISIBLE) {
                        topView.setVisibility(View.GONE);
                    } else {
                        topView.setVisibility(View.VISIBLE);
                    }
                }
            });
            mIvList.add(v);
        }
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mIvList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in the list and is re-added when the page comes
                // back.
                container.removeView(mIvList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The image is reloaded from its file each time the page is instantiated.
                container.addView(mIvList.get(position));
                ImageView iv = (ImageView) mIvList.get(position).findViewById(R.id.iv1);
                File file = new File(selectImages.get(position));
                Utils.loadImage(getActivity(), R.drawable.default_bg_ratio_1,Uri.fromFile(file), iv);
                return mIvList.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((TextView)view.findViewById(R.id.tvTitle)).setText((position + 1) +"/"+size);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
        view.findViewById(R.id.ivBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
        }
    }
}
