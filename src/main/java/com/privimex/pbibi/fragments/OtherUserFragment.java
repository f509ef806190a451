/*
 * Reuses MyFragment's profile page to show another user, picked by the "user_id" argument. The
 * overridden hooks swap in other-user labels, load that user's page and feed, and draw the follow
 * button and title.
 */
package com.privimex.pbibi.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.Constants;
import com.privimex.pbibi.R;

public class OtherUserFragment extends MyFragment{
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_other_user;
	}

	@Override
	protected void 	initUserInfo(){
		((TextView)getView().findViewById(R.id.tvMyLoveCar)).setText(getString(R.string.other_love_car));
		((TextView)getView().findViewById(R.id.tvMySaleCar)).setText(getString(R.string.other_sale_car));
		((TextView)getView().findViewById(R.id.tvMyDreamCar)).setText(getString(R.string.other_dream_car));
		// A missing or non-positive id closes the page before any request is made.
		mUserId = getArguments().getInt("user_id", 0);
		if(mUserId<=0){
			goBack();
			return;
		}
		
		getHomePageInfo(mUserId);
		getMyFeedInfo(0,mUserId);

		getView().findViewById(R.id.ivBack).setOnClickListener(this);
		getView().findViewById(R.id.rlChat).setOnClickListener(this);
		getView().findViewById(R.id.rlFollowState).setOnClickListener(this);
		getView().findViewById(R.id.ivShare).setOnClickListener(this);
		// The bottom bar with chat and follow is hidden when the page shows the signed-in user's
		// own id.
		if(mUserId == Constants.getUserId(getActivity())){
			getView().findViewById(R.id.llBottom).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.llBottom).setVisibility(View.VISIBLE);
		}
		showPostNowViewByUserId();
	}
	
	@Override
	public void 	resetFollowStateView(int friend){
		ImageView iv = ((ImageView)getView().findViewById(R.id.ivFollowState));
		TextView tv = ((TextView)getView().findViewById(R.id.tvFollowState));
		// Only the value 1 counts as followed; any other value shows the follow button.
		if(friend == 1){
			iv.setImageResource(R.drawable.follow_3);
			tv.setText(getString(R.string.followed));
		}else{
			iv.setImageResource(R.drawable.unfollow);
			tv.setText(getString(R.string.follow));
		}
	}
	
	@Override
	public void 	resetTitle(String nickName){
		((TextView)getView().findViewById(R.id.tvTitle)).setText(nickName);
	}
	
}
