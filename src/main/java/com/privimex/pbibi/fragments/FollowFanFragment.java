/*
 * Shows a user's follow or fan list, chosen by the user_id and tab arguments, in a pull-to-refresh
 * list with two switchable tabs. Each tab's paging position, in-flight flag and loaded rows live
 * in its SELECT_TYPE constant, so switching tabs reuses rows already fetched instead of requesting
 * them again. onStart, a tab click, pull-to-refresh and load-more all funnel into
 * getFriendshipList. It fetches one page on a pool thread and applies the result on the UI thread.
 * It then either replaces or appends the tab's rows and pushes them into the adapter only if that
 * tab is still the one on screen.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.FriendShipAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 关注／粉丝
 */
public class FollowFanFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {

	public static final String SELECT_TAB = "selecr_tab";
	public static final int SELECT_FOLLOW = 1;
	public static final int SELECT_FAN = 2;

	/**
	 * Enum constants are single static objects, so this per-tab state outlives the fragment and is
	 * shared by every instance; initView and onDestroy call resetData on both tabs to avoid
	 * showing another screen's rows.
	 */
	public enum SELECT_TYPE {
		TYPE_FOLLOW(1), TYPE_FAN(2);
		private int value;
		private boolean isRefreshing;
		private int pageNo;
		private ArrayList<UserInfoBean> friendship_list;

		SELECT_TYPE(int value) {
			this.value = value;
			isRefreshing = false;
			pageNo = 0;
		}

		public void resetData() {
			isRefreshing = false;
			pageNo = 0;
			friendship_list = null;
		}

		/**
		 * Maps the bundle's int to a tab: 2 gives TYPE_FAN, 1 or any other value (for example 0 or
		 * 5) falls back to TYPE_FOLLOW.
		 */
		public static SELECT_TYPE valueOf(int value) {
			SELECT_TYPE selectType = TYPE_FOLLOW;
			switch (value) {
			case SELECT_FOLLOW:
				selectType = TYPE_FOLLOW;
				break;
			case SELECT_FAN:
				selectType = TYPE_FAN;
				break;
			default:
				selectType = TYPE_FOLLOW;
				break;
			}
			return selectType;
		}

		public int getValue() {
			return value;
		}

		public boolean isRefreshing() {
			return isRefreshing;
		}

		public int getPageNo() {
			// Clamps a negative page to 0 so the request never sends a negative page number.
			return pageNo < 0 ? 0 : pageNo;
		}

		public void setRefreshing(boolean isRefreshing) {
			this.isRefreshing = isRefreshing;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public void addPageNo() {
			pageNo++;
		}

		/**
		 * Undoes a failed page step without going below zero: page 3 becomes 2, page 0 stays 0.
		 */
		public void minusPageNo() {
			pageNo = pageNo <= 0 ? 0 : pageNo - 1;
		}

		/**
		 * Creates the list lazily, so callers never get null; after resetData the next call hands
		 * back a fresh empty list.
		 */
		public ArrayList<UserInfoBean> getFriendship_list() {
			if (friendship_list == null) {
				friendship_list = new ArrayList<UserInfoBean>();
			}
			return friendship_list;
		}

		public void setFriendship_list(ArrayList<UserInfoBean> friendship_list) {
			this.friendship_list = friendship_list;
		}
	}

	private SELECT_TYPE mCurrentSelectTab;
	private int mUserId;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_follow_fan;
	}

	@Override
	protected void initView(View rootView) {
		PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		listView.setPullToRefreshListViewListener(this);
		SELECT_TYPE.TYPE_FAN.resetData();
		SELECT_TYPE.TYPE_FOLLOW.resetData();
		// 选择tab
		rootView.findViewById(R.id.rlFollow).setOnClickListener(this);
		rootView.findViewById(R.id.rlFan).setOnClickListener(this);
		// 返回
		rootView.findViewById(R.id.ivBack).setOnClickListener(this);
		// A missing tab argument defaults to the follow tab.
		mCurrentSelectTab = SELECT_TYPE.valueOf(getArguments().getInt(SELECT_TAB, SELECT_FOLLOW));
		mUserId = getArguments().getInt("user_id");
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mCurrentSelectTab == null) {
			mCurrentSelectTab = SELECT_TYPE.TYPE_FOLLOW;
		}
		// Only fetches when nothing is displayed and no request for this tab is running, so
		// returning to the screen with rows already shown does not reload.
		if (getFriendShipAdapter().getCount() == 0 && !mCurrentSelectTab.isRefreshing()) {
			getFriendshipList(mCurrentSelectTab);
		}
		chageViewByTab();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SELECT_TYPE.TYPE_FAN.resetData();
		SELECT_TYPE.TYPE_FOLLOW.resetData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			goBack();
			break;
		case R.id.rlFollow:
			// Clicking the tab that is already selected does nothing; otherwise the adapter is
			// pointed at the new tab's cached rows and the tab styling is redrawn.
			if (mCurrentSelectTab != SELECT_TYPE.TYPE_FOLLOW) {
				mCurrentSelectTab = SELECT_TYPE.TYPE_FOLLOW;
				getDatas();
				chageViewByTab();
			}
			break;
		case R.id.rlFan:
			if (mCurrentSelectTab != SELECT_TYPE.TYPE_FAN) {
				mCurrentSelectTab = SELECT_TYPE.TYPE_FAN;
				getDatas();
				chageViewByTab();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 读取数据，若数据为空，访问网络
	 */
	private void getDatas() {
		// Swaps the adapter to the current tab's cached list; a network request is made only when
		// that list is empty and the tab has no request in flight.
		getFriendShipAdapter().setDataList(mCurrentSelectTab.getFriendship_list());
		if (getFriendShipAdapter().getCount() == 0 && !mCurrentSelectTab.isRefreshing()) {
			getFriendshipList(mCurrentSelectTab);
		}
	}

	private void chageViewByTab() {

		if (mCurrentSelectTab == SELECT_TYPE.TYPE_FOLLOW) {
			getView().findViewById(R.id.lineFollow).setBackgroundColor(getResources().getColor(R.color.color_194_158_103));
			getView().findViewById(R.id.lineFan).setBackgroundColor(getResources().getColor(R.color.color_239_239_239));
			((TextView) getView().findViewById(R.id.tvFollow)).setTextColor(getResources().getColor(R.color.color_194_158_103));
			((TextView) getView().findViewById(R.id.tvFan)).setTextColor(getResources().getColor(R.color.color_111_111_111));
		} else {
			getView().findViewById(R.id.lineFan).setBackgroundColor(getResources().getColor(R.color.color_194_158_103));
			getView().findViewById(R.id.lineFollow).setBackgroundColor(getResources().getColor(R.color.color_239_239_239));
			((TextView) getView().findViewById(R.id.tvFan)).setTextColor(getResources().getColor(R.color.color_194_158_103));
			((TextView) getView().findViewById(R.id.tvFollow)).setTextColor(getResources().getColor(R.color.color_111_111_111));
		}
		PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
		// Load-more is enabled or disabled from the adapter's own flag after each tab change, so a
		// tab with no further pages cannot trigger onLoadMore.
		listView.setPullLoadEnable(getFriendShipAdapter().isCanLoadMore());

	}

	@Override
	public void onRefresh() {
		if (!mCurrentSelectTab.isRefreshing()) {
			// Refresh restarts paging at page 0, which makes the response replace the tab's list
			// rather than append to it.
			mCurrentSelectTab.setPageNo(0);
			getFriendshipList(mCurrentSelectTab);
		}

	}

	@Override
	public void onLoadMore() {
		if (!mCurrentSelectTab.isRefreshing()) {
			// Advances the page before requesting; if the request fails, minusPageNo in the
			// callback rolls it back so the same page is retried next time.
			mCurrentSelectTab.addPageNo();
			getFriendshipList(mCurrentSelectTab);
		}

	}

	/**
	 * 
	 * 获取适配器
	 */
	public FriendShipAdapter getFriendShipAdapter() {
		// Builds the adapter and item-click listener on the first call only; later calls recover
		// the same adapter from the list view, so every method shares one adapter instance.
		PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
		FriendShipAdapter friendShipAdapter = null;
		if (listView.getAdapter() == null) {
			friendShipAdapter = new FriendShipAdapter(getActivity());
			listView.setAdapter(friendShipAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!DataManger.getInstance().isUserLogin()) {
						Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
					} else {
						// The click position is reduced by one before lookup, so list row 1 maps
						// to adapter item 0.
						UserInfoBean userInfoBean = getFriendShipAdapter().getItem(position - 1);
						Bundle bundle = new Bundle();
						bundle.putInt("user_id", userInfoBean.getUser_id());
						gotoPager(OtherUserFragment.class, bundle);
					}
				}
			});
		} else {
			Adapter adapter = listView.getAdapter();

			// When the list view wraps the adapter in a HeaderViewListAdapter, the
			// FriendShipAdapter is unwrapped from it.
			if (adapter instanceof HeaderViewListAdapter) {
				friendShipAdapter = (FriendShipAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			} else {
				friendShipAdapter = (FriendShipAdapter) listView.getAdapter();
			}
		}
		return friendShipAdapter;
	}

	// 获取好友列表
	private void getFriendshipList(final SELECT_TYPE selectType) {
		// The refreshing flag set here blocks a second request for the same tab until the
		// UI-thread callback clears it.
		if (!selectType.isRefreshing()) {
			selectType.setRefreshing(true);
			GBExecutionPool.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Sends the tab's numeric value (1 follow, 2 fan), the clamped page number and
					// the viewed user's id, plus session and device identifiers.
					String data = Constants.getFriendShipListData(Constants.getSessionId(BaseApplication.getAppContext()),
							String.valueOf(selectType.getValue()), String.valueOf(selectType.getPageNo()),
							String.valueOf(mUserId),
							Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
					final ServerResultBean<ResponseObject> result = DataManger.getInstance().getFriendShipList(data);
					final Activity activity = getActivity();
					// The result is dropped if the fragment lost its view or activity while the
					// request ran; the view is checked again on the UI thread because it can go
					// away between posting and running.
					if (getView() != null && activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (getView() != null) {
									PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
									// Both indicators are stopped whichever gesture started the
									// request, since a single callback serves refresh and
									// load-more.
									listView.stopRefresh();
									listView.stopLoadMore();
									selectType.setRefreshing(false);
									boolean isReqSucess = false;
									if (result.isSuccess() && result.getData() != null) {
										isReqSucess = true;
										// Page 0 replaces the tab's rows with the response; any
										// later page appends, so pages 0, 1 and 2 of 20 rows each
										// leave 60 rows.
										if (selectType.getPageNo() == 0) {
											selectType.setFriendship_list(result.getData().getFriendship_list());
										} else {
											selectType.getFriendship_list().addAll(result.getData().getFriendship_list());
										}
										// If the user switched tabs while this request ran, the
										// rows are only stored in the tab's state; getDatas shows
										// them when that tab is selected again.
										if (mCurrentSelectTab == selectType) {
											getFriendShipAdapter().setDataList(selectType.getFriendship_list());
											listView.setPullLoadEnable(getFriendShipAdapter().isCanLoadMore());
										}
									}
									// Failure covers both an unsuccessful result and a successful
									// one with no data; either way the page step is undone.
									if (!isReqSucess) {
										selectType.minusPageNo();
									}

								}
							}
						});

					}
				}
			});

		}
	}

}
