/*
 * Shows a user profile: a header with avatar, counts, bio and brand logo, above a pull-to-refresh
 * list of that user's posts. initView builds the list, header and adapter. Then initUserInfo
 * paints cached profile and feed data from DataManger and starts two background requests, one for
 * the home page and one for page 0 of the feed. Each request posts its result back to the UI
 * thread only while the fragment still has a view and an activity. mUserId decides whether
 * own-profile controls appear, mIsRefrshing lets only one feed request run at a time, and the feed
 * response supplies the share fields used by the share popup.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.CarInfoBean;
import com.beans.FeedInfoBean;
import com.beans.MyUserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.adapters.FeedSimpleAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SharePlatformPopWindow;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;

public class MyFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    /**
     * The four share fields are set only from a successful feed response, so they stay null until
     * one arrives.
     */
    private String mShareTitle;
    private String mShareUrl;
    private String mShareText;
    private String mShareImg;
    /**
     * Latest profile painted into the header; the follow toggle and chat click read it and do
     * nothing while it is null.
     */
    protected MyUserInfoBean mMyUserInfo;
    private View mHeaderView;
    /**
     * Id of the profile shown; 0 until initUserInfo sets it, and refresh and load-more do nothing
     * while it is not above 0.
     */
    protected int mUserId = 0;
    /**
     * True from the moment a feed request is queued until its UI-thread callback runs;
     * getMyFeedInfo skips new requests while it is set.
     */
    private boolean mIsRefrshing;
    /**
     * Page index of the last feed request; load-more raises it first, and a failed response steps
     * it back.
     */
    private int mListPage;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    protected void initView(View view) {

        // The floating post button starts hidden; only the own-profile scroll listener set in
        // initUserInfo shows it again.
        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        view.findViewById(R.id.ivPost).setOnClickListener(this);
        view.findViewById(R.id.ivPost).setVisibility(View.GONE);

        //listView
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_top_view, null);
        // The header is added before getFeedSimpleAdapter sets the adapter. Because of this header
        // the list returns a HeaderViewListAdapter wrapper, which getFeedSimpleAdapter unwraps.
        listView.addHeaderView(mHeaderView);
        listView.setPullToRefreshListViewListener(this);
        // Load-more stays off until initMyFeedList receives a page whose size allows another page.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        // Called only to create and attach the adapter; the returned adapter is not needed here.
        getFeedSimpleAdapter();

        view.findViewById(R.id.rlMyDreamCar).setOnClickListener(this);
        view.findViewById(R.id.rlMyLoveCar).setOnClickListener(this);
        view.findViewById(R.id.rlMySale).setOnClickListener(this);

        mHeaderView.findViewById(R.id.rlPostNow).setOnClickListener(this);


        // Paging state is reset before initUserInfo starts the first feed request, so that request
        // is not skipped as already running.
        mListPage = 0;
        mIsRefrshing = false;
        initUserInfo();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Replays the becoming-visible path only when the fragment is shown. Inside HomeActivity
        // it also requires the btnMe tab to be checked, so a hidden tab does not start requests.
        if (!isHidden()) {
            if (getActivity() instanceof HomeActivity) {
                if (((HomeActivity) getActivity()).getCheckId() == R.id.btnMe) {
                    this.onHiddenChanged(false);
                }
            } else {
                this.onHiddenChanged(false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every time the fragment becomes visible, the header and feed are repainted from cache
        // and fetched again.
        if (!hidden) {
            initUserInfo();
        }
    }

    protected void showPostNowViewByUserId() {
        // The "post now" row appears only when the shown profile belongs to the signed-in user.
        if (mUserId != Constants.getUserId(getActivity())) {
            mHeaderView.findViewById(R.id.rlPostNow).setVisibility(View.GONE);
        } else {
            mHeaderView.findViewById(R.id.rlPostNow).setVisibility(View.VISIBLE);
        }
    }

    protected void initUserInfo() {
        // Cached data is painted first so the screen fills at once; the network requests below
        // replace it when they return.
        initUserInfo(DataManger.getInstance().getMyUserInfo());
        initMyFeedList(DataManger.getInstance().getMyFeedList(), false);
        // This method always points the fragment at the signed-in user before both requests use
        // mUserId.
        mUserId = Constants.getUserId(BaseApplication.getAppContext());
        showPostNowViewByUserId();
        getHomePageInfo(mUserId);
        getMyFeedInfo(0, mUserId);
    }


    /**
     * 初始化个人数据
     */
    protected void initUserInfo(MyUserInfoBean myUserInfo) {
        // Callbacks can arrive after the view is destroyed, so nothing is touched without a view.
        if (getView() == null) {
            return;
        }
        if (myUserInfo != null && mHeaderView != null) {
            mMyUserInfo = myUserInfo;
            //头像,可点击更换
            ImageView ivAvater = (ImageView) mHeaderView.findViewById(R.id.ivAvater);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, mMyUserInfo.getUser_info().getProfile().getAvatar(), ivAvater);
            // A click on the avatar opens profile editing only on the user's own profile;
            // otherwise the listener is cleared.
            ivAvater.setOnClickListener(mUserId == Constants.getUserId(getActivity()) ? this : null);
            //比比号
            ((TextView) mHeaderView.findViewById(R.id.tvBibiNo)).setText(getString(R.string.bibi_no, String.valueOf(mMyUserInfo.getUser_info().getUser_id() + 10000)));
            //关注人数
            TextView tvFollow = (TextView) mHeaderView.findViewById(R.id.tvFollow);
            tvFollow.setText(getString(R.string.follow_, String.valueOf(myUserInfo.getFriend_num())));
            tvFollow.setOnClickListener(this);
            //粉丝人数
            TextView tvFans = (TextView) mHeaderView.findViewById(R.id.tvFans);
            tvFans.setText(getString(R.string.fans_, String.valueOf(myUserInfo.getFans_num())));
            tvFans.setOnClickListener(this);

            //个签
            if (TextUtils.isEmpty(mMyUserInfo.getUser_info().getProfile().getSignature())) {
                ((TextView) mHeaderView.findViewById(R.id.tvBio)).setText( mUserId == Constants.getUserId(getActivity())?
                        getString(R.string.have_no_bio):getString(R.string.user_have_no_bio));
            } else {
                ((TextView) mHeaderView.findViewById(R.id.tvBio)).setText(mMyUserInfo.getUser_info().getProfile().getSignature());
            }

            ((ImageView) mHeaderView.findViewById(R.id.ivSex)).setImageResource(mMyUserInfo.getUser_info().getProfile().getGender() == 1 ? R.drawable.man : R.drawable.woman);

            resetTitle(mMyUserInfo.getUser_info().getProfile().getNickname());

            // The follow-state view is updated only when the profile belongs to someone else.
            if (mUserId != Constants.getUserId(getActivity())) {
                resetFollowStateView(mMyUserInfo.getIs_friend());
            }

            ImageView ivBrandIcon = (ImageView) mHeaderView.findViewById(R.id.ivBrandIcon);
            // The brand icon is hidden first, so a logo from earlier data does not stay when the
            // new data has no brand URL.
            ivBrandIcon.setVisibility(View.GONE);
            CarInfoBean carInfoBean = mMyUserInfo.getCar_info();
            if (carInfoBean != null) {
                if (carInfoBean.getBrand_info() != null) {
                    BrandInfoBean brandInfoBean = carInfoBean.getBrand_info();
                    if (!TextUtils.isEmpty(brandInfoBean.getBrand_url())) {
                        //品牌logo
                        ivBrandIcon.setVisibility(View.VISIBLE);
                        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, brandInfoBean.getBrand_url(), ivBrandIcon);
                    }
                }
            }
        }
        // The scroll listener is attached for the user's own profile even when no profile data was
        // given.
        if (mUserId == Constants.getUserId(getActivity())) {
            PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
            listView.setOnListViewScrollListener(new PullToRefreshListView.OnListViewScrollListener() {
                @Override
                public void onScroll(int firstVisibleItem) {
                    // When the first visible position is above 1, the top rows have scrolled away
                    // and the floating post button replaces the header's post row.
                    if (firstVisibleItem > 1) {
                        getView().findViewById(R.id.ivPost).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.ivPost).setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    protected void resetTitle(String nickName) {
        // The activity title changes only while the Me tab of HomeActivity is checked; in any
        // other host this does nothing.
        if (getActivity() instanceof HomeActivity) {
            if (((HomeActivity) getActivity()).getCheckId() == R.id.btnMe) {
                ((TextView) getActivity().findViewById(R.id.tvTitle)).setText(nickName);
            }
        }
    }

    public void initMyFeedList(ArrayList<FeedInfoBean> feedInfo, boolean isLoadMore) {
        if (getView() == null) {
            return;
        }
        // Load-more appends the new page; otherwise the list is replaced, as on a refresh or a
        // first load.
        if (isLoadMore) {
            getFeedSimpleAdapter().addDatas(feedInfo);
        } else {
            getFeedSimpleAdapter().setDataList(feedInfo);
        }

        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        // Pages are taken to hold 10 posts. Load-more is enabled only when this page's size is a
        // nonzero multiple of 10: 10 enables it, while 7, empty or null disable it.
        if (Utils.isListNullOrEmpty(feedInfo) || feedInfo.size() % 10 != 0) {
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
        }
    }


    /**
     * Creates and attaches the adapter on first use, then finds it on later calls. It needs a live
     * view, because getView is dereferenced without a check.
     */
    public FeedSimpleAdapter getFeedSimpleAdapter() {
        FeedSimpleAdapter adapter = null;
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);

        if (listView.getAdapter() == null) {
            adapter = new FeedSimpleAdapter(getActivity());
            listView.setAdapter(adapter);

            // A tapped post opens its detail page, with the feed id passed as post_id.
            adapter.setOnItemClickListener(new FeedSimpleAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(FeedInfoBean feed) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("post_id", feed.getFeed_id());
                    gotoPager(QuanziDetailFragment.class, bundle);
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (FeedSimpleAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (FeedSimpleAdapter) listView.getAdapter();
            }
        }
        return adapter;
    }

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            // Click handling goes by view id. ivPost and rlPostNow both open the post editor; the
            // follow, fans and car pages receive mUserId as user_id.
            case R.id.ivAvater: //头像
                gotoPager(EditUserProfileFragment.class,null);
                break;
            case R.id.ivBack://返回
                goBack();
                break;
            case R.id.ivShare://分享
                showSharePlatformPopWindow();
                break;
            case R.id.tvFollow://关注
                Bundle bundle = new Bundle();
                // The tab constant picks the follow list; the fans case below uses the same key
                // with the fans constant.
                bundle.putInt("selecr_tab", FollowFanFragment.SELECT_FOLLOW);
                bundle.putInt("user_id", mUserId);
                gotoPager(FollowFanFragment.class, bundle);
                break;
            case R.id.ivPost://发表
            case R.id.rlPostNow:
                gotoPager(EditPostFragment.class,null);
                break;
            case R.id.rlFollowState:
                if (mMyUserInfo != null) {
                    int isFriend = mMyUserInfo.getIs_friend();
                    // The request data is built on the UI thread before either background task
                    // starts, and the tasks capture it as a final value.
                    final String data = Constants.getDoFriendshipOperateData(String.valueOf(mMyUserInfo.getUser_info().getUser_id()), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                    // An is_friend of 1 means already followed, so this branch unfollows. The flag
                    // is flipped and the view redrawn only after the server reports success.
                    if (isFriend == 1) {
                        GBExecutionPool.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The network call runs off the UI thread; the result is applied
                                // only while the fragment still has a view and an activity.
                                ServerResultBean<ResponseObject> result = DataManger.getInstance().deleteFriendShip(data);
                                final Activity activity = getActivity();
                                if (getView() != null && activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result.isSuccess()) {
                                                // 2 marks "not following" once an unfollow succeeds;
                                                // a follow success sets 1.
                                                mMyUserInfo.setIs_friend(2);
                                                resetFollowStateView(mMyUserInfo.getIs_friend());
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        GBExecutionPool.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ServerResultBean<ResponseObject> result = DataManger.getInstance().createFriendShip(data);
                                final Activity activity = getActivity();
                                if (getView() != null && activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result.isSuccess()) {
                                                mMyUserInfo.setIs_friend(1);
                                                resetFollowStateView(mMyUserInfo.getIs_friend());
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }

                break;
            case R.id.rlChat://聊天
                if (mMyUserInfo != null) {
                    // Opens a private chat keyed by this profile's user id as a string, with the
                    // nickname as the title.
                    RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.PRIVATE, String.valueOf(mMyUserInfo.getUser_info().getUser_id()), mMyUserInfo.getUser_info().getProfile().getNickname());
                    // The provider returns this profile's id, nickname and avatar for this profile's
                    // id only. Any other id gets null (unknown), so the signed-in user keeps the
                    // info HomeActivity gave the chat library.
                    RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                        @Override
                        public UserInfo getUserInfo(String id) {
                            if (!String.valueOf(mMyUserInfo.getUser_info().getUser_id()).equals(id)) {
                                return null;
                            }
                            return new UserInfo(String.valueOf(mMyUserInfo.getUser_info().getUser_id()), mMyUserInfo.getUser_info().getProfile().getNickname(), Uri.parse(mMyUserInfo.getUser_info().getProfile().getAvatar()));
                        }
                    }, true);
                }
                break;
            case R.id.tvFans://粉丝
                Bundle bundle1 = new Bundle();
                bundle1.putInt("selecr_tab", FollowFanFragment.SELECT_FAN);
                bundle1.putInt("user_id", mUserId);
                gotoPager(FollowFanFragment.class, bundle1);
                break;
            case R.id.rlMyLoveCar://想买的车
                Bundle want = new Bundle();
                want.putInt("user_id", mUserId);
                gotoPager(MyLoveCarFragment.class,want);
            break;
            case R.id.rlMySale://想卖的车
                Bundle sale = new Bundle();
                sale.putInt("user_id", mUserId);
                gotoPager(MySaleCarFragment.class,sale);
                break;
            case R.id.rlMyDreamCar://车库
                Bundle car = new Bundle();
                car.putInt("user_id", mUserId);
                gotoPager(MyDreamCarFragment.class,car);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing here. initUserInfo calls it for other users' profiles, and the follow toggle
     * calls it after a successful change.
     */
    protected void resetFollowStateView(int friend){
    }

    @Override
    public void onRefresh() {
        // A pull-down is ignored while a feed request is running; otherwise it restarts at page 0.
        if (!mIsRefrshing) {
            if (mUserId > 0) {
                mListPage = 0;
                getMyFeedInfo(mListPage, mUserId);
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            if (mUserId > 0) {
                // The page is raised before the request. If the request fails, the callback steps
                // it back, for example from 3 to 2.
                mListPage++;
                getMyFeedInfo(mListPage, mUserId);
            }
        }
    }

    protected void getHomePageInfo(final int userId) {
        // Fetches the profile on the executor and copies the response fields into a new bean on
        // the UI thread. The bean is cached in DataManger only for the signed-in user, then
        // painted through initUserInfo; a failure shows the server message as a toast.
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String data = Constants.getUserHomePage(String.valueOf(userId), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getHomePageInfo(data);
                final Activity activity = getActivity();
                if (getView() != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.isSuccess() && result.getData() != null) {
                                MyUserInfoBean myUserInfoBean = new MyUserInfoBean();
                                myUserInfoBean.setUser_info(result.getData().getUser_info());
                                myUserInfoBean.setCar_info(result.getData().getCar_info());
                                myUserInfoBean.setCode(result.getData().getCode());
                                myUserInfoBean.setFans_num(result.getData().getFans_num());
                                myUserInfoBean.setFeed_num(result.getData().getFeed_num());
                                myUserInfoBean.setFriend_num(result.getData().getFriend_num());
                                myUserInfoBean.setHas_more(result.getData().getHas_more());
                                myUserInfoBean.setIs_friend(result.getData().getIs_friend());
                                myUserInfoBean.setTotal(result.getData().getTotal());
                                // Another user's profile is shown but never cached as the user's
                                // own.
                                if (userId == Constants.getUserId(BaseApplication.getAppContext())) {
                                    DataManger.getInstance().setMyUserInfo(myUserInfoBean);
                                }
                                initUserInfo(myUserInfoBean);
                            } else {
                                Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * get my posts info
     *
     * @param page
     * @param userId
     */
    protected void getMyFeedInfo(final int page, final int userId) {
        // The flag is set before the task is queued, so any call that arrives before the callback
        // is dropped, including the page-0 request from initUserInfo.
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            mListPage = page;
            // A negative page is stored as 0, but the request itself still sends the page value as
            // passed.
            mListPage = mListPage < 0 ? 0 : mListPage;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String data = Constants.getPostPublish(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(page), String.valueOf(userId), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getPostPublishInfo(data);
                    // Page 0 of the user's own posts is cached on the background thread, before
                    // the UI callback runs.
                    if (page == 0 && result.isSuccess() && result.getData() != null && userId == Constants.getUserId(BaseApplication.getAppContext())) {
                        DataManger.getInstance().setMyFeedList(result.getData().getFeed_list());
                    }
                    final Activity activity = getActivity();
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                // Both loading indicators stop and the flag clears whether the
                                // request succeeded or failed.
                                listView.stopLoadMore();
                                listView.stopRefresh();
                                mIsRefrshing = false;
                                if (result.isSuccess() && result.getData() != null) {
                                    mShareTitle = result.getData().getShare_title();
                                    mShareUrl = result.getData().getShare_url();
                                    mShareText = result.getData().getShare_txt();
                                    mShareImg = result.getData().getShare_img();

                                    // Any page other than 0 is appended to the list.
                                    initMyFeedList(result.getData().getFeed_list(), page != 0);
                                } else {
                                    // Steps the page back after a failure without going below 0,
                                    // so the next load-more asks for the same page again.
                                    mListPage = mListPage <= 0 ? 0 : (mListPage - 1);
                                    Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * sharePlateform
     */
    public void showSharePlatformPopWindow() {
        // The popup has three platform callbacks, each opening the share screen with editing
        // shown; cancel does nothing.
        SharePlatformPopWindow sharePlatformPopWindow = new SharePlatformPopWindow(getActivity(), new SharePlatformPopWindow.SharePlatformListener() {
            @Override
            public void onWechatMomentsClicked() {
                showShare(getActivity(), "WechatMoments", true);
            }

            @Override
            public void onWeChatClicked() {
                showShare(getActivity(), "Wechat", true);
            }

            @Override
            public void onSinaWeiboClicked() {
                showShare(getActivity(), "SinaWeibo", true);
            }

            @Override
            public void onCancelBtnClicked() {

            }
        });
        sharePlatformPopWindow.initView();
        // The popup is anchored at the bottom center of the fragment's root view.
        sharePlatformPopWindow.showAtLocation(this.getView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    private void showShare(Context context, String platForm, boolean showContentEdit) {
        final OnekeyShare oks = new OnekeyShare();
        // Silent mode is the opposite of showContentEdit, so passing true shows the edit page
        // before sending.
        oks.setSilent(!showContentEdit);// 设置是否显示编辑页

        // A platform name limits the share to that platform.
        if (platForm != null) {
            oks.setPlatform(platForm);
        }

        // 令编辑页面显示为Dialog模式
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        // 在自动授权时可以禁用SSO方式
        oks.disableSSOWhenAuthorize();
        // The title, text, URL and image come from the last successful feed response.
        oks.setTitle(mShareTitle);
        // Weibo receives the share URL appended to the text. Other platforms receive the text, the
        // URL and the image URL as separate fields.
        if (platForm.equalsIgnoreCase("SinaWeibo")) {
            oks.setText(mShareText + "\n" + mShareUrl);
        } else {
            oks.setText(mShareText);
            oks.setImageUrl(mShareImg);
            oks.setUrl(mShareUrl);
        }
        // 启动分享GUI
        oks.show(context);
    }

}
