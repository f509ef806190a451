/*
 * Shows one post with its comments, likes and photos. onStart reads the post id from the
 * arguments, and getPostDetail fetches the post on the GBExecutionPool executor; refreshView then
 * fills the header view mTopView and the CommentAdapter on the UI thread. Pull-to-refresh resets
 * mCommentPageNo to 0 and load-more increments it, and each fetch redraws the whole post. Likes,
 * comments, replies and deletes call DataManger off the main thread and return through
 * runOnUiThread after getView()/getActivity() checks. A bottom bar swaps with a comment input bar,
 * keyboard state is inferred from layout shifts, and a full-screen pager shows the post's photos
 * with pinch zoom driven by shared touch fields.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.CommentInfoBean;
import com.beans.FeedInfoBean;
import com.beans.PostFileBean;
import com.beans.UserInfoBean;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CommentAdapter;
import com.privimex.pbibi.adapters.RecyclerViewAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SharePlatformPopWindow;
import com.privimex.pbibi.view.ShowMorePhotosView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acts as the pull-to-refresh listener of its own list, so both pull gestures land in
 * onRefresh/onLoadMore, which reuse getPostDetail with a different mCommentPageNo.
 */
public class QuanziDetailFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    /**
     * Time of the last ACTION_DOWN on a photo, compared against 1500 ms to tell a tap from a long
     * press.
     */
    private long mTapTime;
    /**
     * Gesture state for the photo touch handler: DRAG after one finger goes down, ZOOM once a
     * second pointer arrives, NONE after a pointer lifts or a slow release.
     */
    private enum MODE{
        NONE, DRAG, ZOOM
    }

    /**
     * Set to -1 in initView so the mFeedId <= 0 check in onStart loads the post; it then holds the
     * "post_id" argument.
     */
    private int mFeedId;
    /**
     * Comment being replied to; 0 means a top-level comment and is sent as an empty reply id.
     */
    private int mReplayCommentId;
    private boolean mIsRefrshing;
    /**
     * Zero-based comment page sent with each detail request; never left below 0.
     */
    private int mCommentPageNo;
    /**
     * Post shown by the last refreshView; the like button ignores taps while it is null.
     */
    private FeedInfoBean mFeedInfo;
    /**
     * Author of the comment being replied to; drives the input hint and is cleared whenever the
     * keyboard hides.
     */
    private UserInfoBean mReplayUser;
    private View mTopView;
    private InputMethodManager mInputMethodManager;
    /**
     * Set from layout shifts of rlComment and read by the list scroll listener.
     */
    private boolean mIsKeyShow;
    /**
     * When the keyboard was last asked for or seen to open; starts the 1500 ms grace period before
     * a scroll may close it.
     */
    private long showSoftKeyTime;
    /**
     * Bottom edge of rlComment at the previous layout pass; 0 means no baseline yet, so the first
     * pass only records it.
     */
    private int mLastBottom;
    /**
     * One inflated page per photo for the pager, rebuilt each time showMorePhotos runs.
     */
    private ArrayList<View> ivList;
    private int start_x,start_y,current_x,current_y;
    private MODE mode = MODE.NONE;//初始化模式
    /**
     * Finger distance at the previous move event, so each move scales by the change since the last
     * event, not since the pinch began.
     */
    private float beforeLenght,afterLenght;//两触点距离
    private float scale_temp =1;//缩放值
    private int current_Left,current_Top,current_Right,current_Bottom;//当前左、上、右、下的位置
    /**
     * True after a long press fires, making the photo touch handler skip events until the next
     * ACTION_DOWN.
     */
    private boolean mIsTouchFinish;
    /**
     * Share fields are filled from the detail response; share taps do nothing while the title or
     * URL is empty.
     */
    private String mShareTitle;
    private String mShareUrl;
    private String mShareText;
    private String mShareImg;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quanzi_detail;
    }

    /**
     * Resets the load state so onStart will fetch, wires the list, header and buttons, and sets up
     * keyboard tracking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void initView(View v) {
        // -1 makes the mFeedId <= 0 check in onStart pass on the first start.
        mFeedId = -1;
        mIsRefrshing = false;
        mCommentPageNo = 0;

        final PullToRefreshListView listView = (PullToRefreshListView) v.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        // Routes pull-down to onRefresh and pull-up to onLoadMore on this fragment.
        listView.setPullToRefreshListViewListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling closes the keyboard only once it has been open for more than 1500 ms,
                // so scrolls right after it opens do not close it again.
                if (mIsKeyShow && (System.currentTimeMillis() - showSoftKeyTime) > 1500) {
                    showOrHideSoftKey(false);
                }
            }
        });

        // Inflated without a parent and added before onStart sets the adapter; it stays hidden
        // until refreshView has data to show.
        mTopView = LayoutInflater.from(getActivity()).inflate(R.layout.quanzi_detail_top_view, null);
        listView.addHeaderView(mTopView);

        v.findViewById(R.id.ivBack).setOnClickListener(this);
        v.findViewById(R.id.ivShare).setOnClickListener(this);
        v.findViewById(R.id.rlBottom).setOnClickListener(this);
        v.findViewById(R.id.ivDianzan).setOnClickListener(this);
        v.findViewById(R.id.ivTransfer).setOnClickListener(this);

        mTopView.setVisibility(View.GONE);
        mTopView.findViewById(R.id.rlLikes).setOnClickListener(this);
        mTopView.findViewById(R.id.recyclerView).setOnClickListener(this);

        EditText editText = (EditText) getView().findViewById(R.id.etComment);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The keyboard's Send key posts a comment, or a reply when mReplayCommentId is set;
        // signed-out users get a toast instead.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isActionConsumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!DataManger.getInstance().isUserLogin()) {
                        Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                        isActionConsumed =  true;
                    } else {
                        // The reply id is sent as a string, or as "" for a top-level comment.
                        createComment(mReplayCommentId == 0 ? "" : String.valueOf(mReplayCommentId));
                        isActionConsumed =  true;
                    }
                }

                return isActionConsumed;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus restarts the grace period that keeps the scroll listener from
                    // closing the keyboard.
                    showSoftKeyTime = System.currentTimeMillis();
                }
            }
        });

        final View rlComment = v.findViewById(R.id.rlComment);
        mLastBottom = 0;
        // Infers keyboard visibility from how far rlComment's bottom edge moves between layout
        // passes, because the resized window pushes the input bar up and down.
        rlComment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a bottom edge that goes from 700 to 1200 gives +500, so the keyboard
                // has closed; from 1200 to 700 gives -500, so it has opened. Shifts of 100 px or
                // less change nothing.
                if (mLastBottom != 0) {
                    int heightDiff = rlComment.getBottom() - mLastBottom;
                    // On close, the reply target and hint are cleared and the input bar is swapped
                    // back for the bottom bar.
                    if (heightDiff > 100) {
                        mIsKeyShow = false;
                        mReplayUser = null;
                        mReplayCommentId = 0;
                        resetEtCommentHint();
                        getView().findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.rlComment).setVisibility(View.GONE);
                    } else if (heightDiff < -100) {
                        mIsKeyShow = true;
                        showSoftKeyTime = System.currentTimeMillis();
                    }

                }
                // Recorded on every pass so the next comparison is against the latest position.
                mLastBottom = rlComment.getBottom();
            }
        });

        // Cleared so the share buttons do nothing until the first detail response arrives.
        mShareTitle = null;
        mShareUrl = null;
        mShareText = null;
        mShareImg = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the first start after initView loads the post; later starts, such as returning from
        // the like list, keep what is shown.
        if (mFeedId <= 0) {
            // Installs the adapter and item click listener before the fetch, so refreshView and
            // new comments find them.
            getCommentAdapter();
            // A missing argument yields 0, which passes the mFeedId <= 0 check again on the next
            // start.
            mFeedId = getArguments().getInt("post_id", 0);
            if (!mIsRefrshing) {
                mCommentPageNo = 0;
                getPostDetail();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:

                showOrHideSoftKey(false);
                goBack();
                break;
            case R.id.ivShare:
            case R.id.ivTransfer:
                // Sharing needs both a title and a URL from the detail response; without them the
                // tap is ignored.
                if (TextUtils.isEmpty(mShareTitle) || TextUtils.isEmpty(mShareUrl)) {
                    return;
                }

                showOrHideSoftKey(false);
                showSharePlatformPopWindow();
                break;
            case R.id.rlBottom:
                // Swaps the bottom bar for the comment input bar and opens the keyboard; the
                // layout listener swaps them back when the keyboard closes.
                v.setVisibility(View.GONE);
                getView().findViewById(R.id.rlComment).setVisibility(View.VISIBLE);
                showOrHideSoftKey(true);
                break;
            case R.id.ivDianzan:
                if (!DataManger.getInstance().isUserLogin()) {
                    Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Before the detail has loaded there is no post to like, so the tap is ignored.
                if (mFeedInfo != null) {
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            String data = Constants.getDoOperatorLikeData(Constants.getSessionId(BaseApplication.getAppContext()),
                                    Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                                    String.valueOf(mFeedInfo.getFeed_id()));
                            // is_like of 1 removes the like and any other value adds one;
                            // refreshView sets is_like from the like list.
                            final ServerResultBean<ResponseObject> bean = mFeedInfo.getIs_like() == 1 ?
                                    DataManger.getInstance().deleteLike(data) : DataManger.getInstance().createLike(data);
                            final Activity activity = getActivity();
                            // The fragment may have been detached while the request ran; the
                            // result is then dropped.
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bean.isSuccess() && bean.getData() != null) {
                                        // On success the whole post is fetched again so the like
                                        // list, count and icon reflect the change.
                                        onRefresh();
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            // The like strip and its avatar row both open the like list for this post.
            case R.id.rlLikes:
            case R.id.recyclerView:
                showOrHideSoftKey(false);
                Bundle bundle = new Bundle();
                bundle.putInt("post_id", mFeedId);
                gotoPager(LikeListFragment.class, bundle);
                break;
        }
    }

    /**
     * Each platform button calls showShare with that platform's share name and the content editor
     * enabled.
     */
    private void showSharePlatformPopWindow() {
        SharePlatformPopWindow sharePlatformPopWindow = new SharePlatformPopWindow(getActivity(), new SharePlatformPopWindow.SharePlatformListener() {
            @Override
            public void onSinaWeiboClicked() {

                showShare(getActivity(), "SinaWeibo", true);
            }

            @Override
            public void onWeChatClicked() {

                showShare(getActivity(), "Wechat", true);
            }

            @Override
            public void onWechatMomentsClicked() {

                showShare(getActivity(), "WechatMoments", true);
            }

            @Override
            public void onCancelBtnClicked() {

            }
        });
        sharePlatformPopWindow.initView();
        sharePlatformPopWindow.showAtLocation(getView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sends mShareTitle, mShareText, mShareUrl and mShareImg to the one-key share dialog for one
     * platform.
     */
    private void showShare(Context context, String platformToShare, boolean showContentEdit) {
        OnekeyShare oks = new OnekeyShare();
        // Silent mode is the opposite of showContentEdit; every caller here passes true, so the
        // editor is shown.
        oks.setSilent(!showContentEdit);
        if (platformToShare != null) {
            oks.setPlatform(platformToShare);
        }

        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();

        // 在自动授权时可以禁用SSO方式
        oks.disableSSOWhenAuthorize();

        // The title is set for every platform; the text, URL and image depend on the platform
        // below.
        oks.setTitle(mShareTitle);

        // Weibo receives the link appended to its text. The other platforms get the image and URL
        // as separate fields.
        if (platformToShare.equalsIgnoreCase("SinaWeibo")) {
            oks.setText(mShareText + "\n" + mShareUrl);// 添加超链接
        } else {
            oks.setText(mShareText);
            oks.setImageUrl(mShareImg);
            oks.setUrl(mShareUrl);
        }

        // 启动分享GUI
        oks.show(context);
    }

    private String getComment() {
        return ((EditText) getView().findViewById(R.id.etComment)).getText().toString();
    }

    /**
     * Posts the input text as a comment on mFeedId, or as a reply when replayId is non-empty, then
     * adds the result to the list.
     */
    private void createComment(final String replayId) {
        final String comment = getComment();
        // Empty input shows a toast and sends nothing.
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(getActivity(), "请输入评论！", Toast.LENGTH_SHORT).show();
        } else {
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The text is URL-encoded as UTF-8 before it goes into the request; a
                        // space, for example, becomes "+".
                        String data = Constants.getCreateCommentDate(Constants.getSessionId(BaseApplication.getAppContext()),
                                URLEncoder.encode(comment, "utf-8"), replayId, String.valueOf(mFeedId),
                                Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                        final ServerResultBean<CommentInfoBean> result = DataManger.getInstance().createComment(data);
                        final Activity activity = getActivity();
                        // The UI work is posted only when the call succeeded and the fragment
                        // still has a view and an activity.
                        if (result.isSuccess() && result.getData() != null && getView() != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess() && result.getData() != null) {
                                        getCommentAdapter().addData(result.getData());
                                        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                        // The new comment may change whether more pages remain, so
                                        // the load-more switch is recomputed.
                                        listView.setPullLoadEnable(getCommentAdapter().isCanLoadMore());
                                        ((EditText) getView().findViewById(R.id.etComment)).setText("");
                                        // Scrolls to the last row after the input is cleared.
                                        listView.setSelection(getCommentAdapter().getCount());
                                        Toast.makeText(getActivity(), getString(R.string.comment_succcessful), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported by the platform, so this branch is not
                        // expected to run.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the list's CommentAdapter, creating and attaching it on the first call; both the UI
     * thread and the post-back runnables rely on this to reach the same adapter.
     */
    public CommentAdapter getCommentAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        CommentAdapter adapter;
        // The first call creates the adapter and installs the item click listener, so the listener
        // is set once.
        if (listView.getAdapter() == null) {
            adapter = new CommentAdapter(getActivity());
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions 0 and 1 are not comments here, so the first comment is at
                    // position 2; position 5, for example, maps to adapter item 3.
                    if (position > 1) {
                        final CommentInfoBean commentInfoBean = getCommentAdapter().getItem(position - 2);
                        // Tapping one's own comment offers to delete it; tapping another's sets it
                        // as the reply target and opens the input bar.
                        if (commentInfoBean.getFrom_user_info().getUser_id() == Constants.getUserId(getActivity())) {
                            showDeleteCommentDialog(commentInfoBean);
                        } else {
                            mReplayUser = commentInfoBean.getFrom_user_info();
                            mReplayCommentId = commentInfoBean.getComment_id();
                            // Opens the input bar as the bottom bar's click does, then the keyboard.
                            onClick(getView().findViewById(R.id.rlBottom));
                        }
                    }
                }
            });
        } else {
            // Once headers exist, ListView wraps the adapter in a HeaderViewListAdapter, so it is
            // unwrapped to reach the CommentAdapter.
            Adapter adapter1 = listView.getAdapter();
            if (adapter1 instanceof HeaderViewListAdapter) {
                adapter = (CommentAdapter) ((HeaderViewListAdapter) adapter1).getWrappedAdapter();
            } else {
                adapter = (CommentAdapter) listView.getAdapter();
            }
        }
        return adapter;
    }

    /**
     * Hint is the plain add-comment text, or a reply prompt with the target's nickname while
     * mReplayUser is set.
     */
    private void resetEtCommentHint() {
        EditText etComment = (EditText) getView().findViewById(R.id.etComment);
        if (mReplayUser == null) {
            etComment.setHint(getString(R.string.add_comment));
        } else {
            etComment.setHint(getString(R.string.replay_somebody, mReplayUser.getProfile().getNickname()));
        }
    }

    /**
     * Asks for confirmation, then deletes the comment on the server and removes it from the
     * adapter only if the call succeeds.
     */
    private void showDeleteCommentDialog(final CommentInfoBean commentInfoBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.are_you_sure_delete));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GBExecutionPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The request carries both the comment id and the post id.
                        String data = Constants.getCommentDeleteData(String.valueOf(commentInfoBean.getComment_id()),
                                Constants.getSessionId(BaseApplication.getAppContext()),
                                Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                                String.valueOf(mFeedId));
                        final ServerResultBean<ResponseObject> result = DataManger.getInstance().deletePostComment(data);
                        final Activity activity = getActivity();
                        if (getView() != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row is removed locally without reloading the post;
                                    // nothing changes on failure.
                                    if (result.isSuccess()) {
                                        getCommentAdapter().removeData(commentInfoBean);
                                        Toast.makeText(getActivity(), getString(R.string.delete_succcessful), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Fetched once and cached for later show/hide calls.
     */
    private InputMethodManager getInputMethodManager() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }

        return mInputMethodManager;
    }

    /**
     * 显示或者隐藏虚拟键盘
     *
     * @param isShow true 显示， false 隐藏
     */
    public void showOrHideSoftKey(boolean isShow) {
        EditText et = (EditText) getView().findViewById(R.id.etComment);
        if (isShow) {
            // Opening starts the grace period that keeps scrolls from closing the keyboard right
            // away.
            showSoftKeyTime = System.currentTimeMillis();
            // toggleSoftInput flips the current state, so this opens the keyboard when it is
            // closed; focus then moves to the input.
            getInputMethodManager().toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
            et.requestFocus();
        } else {
            // Hiding also drops any reply target, so the next comment is top-level unless another
            // comment is tapped.
            mReplayUser = null;
            mReplayCommentId = 0;
            if (getInputMethodManager().isActive()) {
                getInputMethodManager().hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        }

        // Runs in both branches so the hint always matches mReplayUser.
        resetEtCommentHint();
    }

    /**
     * Binds one post to the header view and the bottom like icon, and derives is_like from the
     * like list; every getPostDetail success calls it, including after like toggles.
     */
    @SuppressLint("StringFormatInvalid")
    private void refreshView(final FeedInfoBean feedInfo) {
        mFeedInfo = feedInfo;
        // Restores the header if it is missing, using the same layout initView adds.
        if (mTopView == null) {
            PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
            mTopView = LayoutInflater.from(getActivity()).inflate(R.layout.quanzi_detail_top_view, null);
            listView.addHeaderView(mTopView);
        }

        mTopView.setVisibility(View.VISIBLE);

        UserInfoBean postUser = feedInfo.getPost_user_info();
        if (postUser != null) {
            ImageView iv = (ImageView) mTopView.findViewById(R.id.ivAvater);
            Utils.loadImage(BaseApplication.getAppContext(),
                    R.drawable.user_photo, postUser.getProfile().getAvatar(), iv);

            TextView tv = (TextView) mTopView.findViewById(R.id.tvUserName);
            tv.setText(postUser.getProfile().getNickname());
        }

        // The brand icon stays hidden unless the post has a favourite car with a non-empty brand
        // URL.
        ImageView ivBrandIcon = (ImageView) mTopView.findViewById(R.id.ivBrandIcon);
        ivBrandIcon.setVisibility(View.GONE);
        if (feedInfo.getUser_favourite_car() != null) {
            BrandInfoBean brandInfoBean = feedInfo.getUser_favourite_car().getBrand_info();
            if (brandInfoBean != null && !TextUtils.isEmpty(brandInfoBean.getBrand_url())) {
                ivBrandIcon.setVisibility(View.VISIBLE);
                Utils.loadImage(BaseApplication.getAppContext(),
                        R.drawable.default_bg_ratio_1, brandInfoBean.getBrand_url(), ivBrandIcon);
            }
        }

        // The delete button shows only when the post's author is the current user.
        TextView tvDelete = (TextView) mTopView.findViewById(R.id.tvDelete);
        tvDelete.setVisibility(View.GONE);
        if (postUser != null && postUser.getUser_id() == Constants.getUserId(getActivity())) {
            tvDelete.setVisibility(View.VISIBLE);
        }
        // The click reads the post from the tag, so it acts on the post bound by the latest
        // refresh.
        tvDelete.setTag(feedInfo);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideSoftKey(false);
                final FeedInfoBean feedInfo = (FeedInfoBean) v.getTag();

                GBExecutionPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The post is deleted through the comment-delete request with an empty
                        // comment id and the post's feed id.
                        String data = Constants.getCommentDeleteData("", Constants.getSessionId(BaseApplication.getAppContext()),
                                Constants.getDeviceIdentifier(BaseApplication.getAppContext()), String.valueOf(feedInfo.getFeed_id()));
                        final ServerResultBean<ResponseObject> result = DataManger.getInstance().deletePostComment(data);
                        final Activity activity = getActivity();
                        if (getView() != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        // On success the DataManger data is replaced with an empty
                                        // FeedInfoBean before leaving the page.
                                        DataManger.getInstance().setData(new FeedInfoBean());
                                        Toast.makeText(getActivity(), getString(R.string.delete_succcessful), Toast.LENGTH_SHORT).show();
                                        goBack();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        TextView tvContent = (TextView) mTopView.findViewById(R.id.tvText);
        if (TextUtils.isEmpty(feedInfo.getPost_content())) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(feedInfo.getPost_content());
        }

        TextView tvTime = (TextView) mTopView.findViewById(R.id.tvTime);
        // created is in seconds and is scaled to milliseconds; 1500000000 becomes 1500000000000.
        tvTime.setText(Utils.getTimeStr(getActivity(), feedInfo.getCreated() * 1000L));

        ArrayList<PostFileBean> postFileBean = feedInfo.getPost_files();
        ShowMorePhotosView ivPhones = (ShowMorePhotosView) mTopView.findViewById(R.id.ivPhotos);
        ivPhones.setPhotos(postFileBean);
        // The file list is kept as the view's tag and passed to showMorePhotos when the view is
        // tapped.
        ivPhones.setTag(postFileBean);
        ivPhones.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOrHideSoftKey(false);
                if (v.getTag() != null) {
                    ArrayList<PostFileBean> files = (ArrayList<PostFileBean>) v.getTag();
                    showMorePhotos(files);
                }
            }
        });

        ArrayList<UserInfoBean> likeList = feedInfo.getLike_list();
        View rlLikes = mTopView.findViewById(R.id.rlLikes);
        TextView tvDianzan = (TextView) mTopView.findViewById(R.id.tvZanguo);
        // is_like is derived here: 2 when nobody liked the post, 1 when the current user is among
        // the likers, otherwise the server value is kept.
        if (Utils.isListNullOrEmpty(likeList)) {
            rlLikes.setVisibility(View.GONE);
            feedInfo.setIs_like(2);
        } else {
            rlLikes.setVisibility(View.VISIBLE);
            tvDianzan.setText(getString(R.string.zan_guo, String.valueOf(feedInfo.getLike_num())));
            RecyclerView recyclerView = (RecyclerView) mTopView.findViewById(R.id.recyclerView);
            // The horizontal layout manager and avatar adapter are set up once; later refreshes
            // only swap the data list.
            if (recyclerView.getLayoutManager() == null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(linearLayoutManager);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity());
                recyclerView.setAdapter(adapter);
                adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_USER_AVATER);
            }

            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            adapter.setDataList(likeList);
            adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object data, int position) {
                    // Tapping an avatar acts like tapping the like strip, opening the like list.
                    mTopView.findViewById(R.id.rlLikes).performClick();
                }
            });

            for (UserInfoBean bean : likeList) {
                if (bean.getUser_id() == Constants.getUserId(getActivity())) {
                    feedInfo.setIs_like(1);
                    break;
                }
            }
        }

        TextView tvCommentNum = (TextView) mTopView.findViewById(R.id.tvCommentNum);
        tvCommentNum.setText(getString(R.string.tiao, String.valueOf(feedInfo.getComment_num())));
        // The comment list is the post's own list, which getPostDetail has already extended with
        // that response's page of comments.
        getCommentAdapter().setDataList(feedInfo.getComment_list());

        ImageView ivDianzan = (ImageView) getView().findViewById(R.id.ivDianzan);
        ivDianzan.setTag(feedInfo);
        // The bottom like icon and the like toggle in onClick both read the same is_like value.
        ivDianzan.setImageResource(feedInfo.getIs_like() == 1 ? R.drawable.yizan : R.drawable.dianzan);
    }

    /**
     * Opens the full-screen photo overlay with one pager page and one indicator dot per file;
     * tapping a page closes it and long-pressing offers to save the image.
     */
    public void showMorePhotos(final ArrayList<PostFileBean> files) {
        getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.VISIBLE);
        final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll);
        int size = files.size();
        if (ivList == null) {
            ivList = new ArrayList<View>();
        }
        // Pages and dots are rebuilt on every open, so a previous post's photos do not remain.
        ivList.clear();
        ll.removeAllViews();
        // Dots are 8 dp squares spaced 5 dp apart; the first dot gets no left margin.
        int width = Utils.dip2px(getActivity(), 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lp.leftMargin = Utils.dip2px(getActivity(), 5);
        for (int i=0; i<size; i++) {
            View view = new View(getActivity());
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_dot));
            if (i == 0) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, width);
                ll.addView(view, llp);
            } else {
                ll.addView(view, lp);
            }
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.see_photo_view, null);
            ivList.add(v);
            // Tapping the page or its image closes the overlay.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
                }
            });

            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
                }
            });

            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returns false, leaving the event unconsumed by this listener.
                    showSavePhotoWindow((ImageView) v);
                    return false;
                }
            });

            // Cleared for each new page so the touch handlers start accepting events.
            mIsTouchFinish = false;
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // After a long press, events are ignored until a new ACTION_DOWN starts
                    // another gesture.
                    if (!mIsTouchFinish || event.getAction() == MotionEvent.ACTION_DOWN) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {

                            case MotionEvent.ACTION_DOWN:
                                mIsTouchFinish = false;
                                mTapTime = System.currentTimeMillis();
                                onTouchDown(event);
                                break;

                            case MotionEvent.ACTION_UP://抬手
                                // A one-finger release within 1500 ms counts as a tap and triggers
                                // the click that closes the overlay; any other release resets the
                                // mode.
                                if (mode == MODE.DRAG && System.currentTimeMillis() - mTapTime < 1500) {
                                    v.performClick();
                                } else {
                                    mode = MODE.NONE;
                                }
                                break;

                            case MotionEvent.ACTION_POINTER_DOWN:
                                // A second finger switches to zoom mode.
                                onPointerDown(event);
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                                // Lifting one of two fingers ends the zoom, and later moves no
                                // longer scale.
                                mode = MODE.NONE;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                //一个手指按住超过1.5秒视为长按
                                if (mode == MODE.DRAG && System.currentTimeMillis() - mTapTime > 1500) {
                                    // The long press opens the save window, and mIsTouchFinish
                                    // then blocks the rest of this gesture.
                                    v.performLongClick();
                                    mIsTouchFinish = true;
                                } else {
                                    // Other moves go to onTouchMove, which scales only in ZOOM
                                    // mode.
                                    onTouchMove(v, event);
                                }
                                break;

                        }
                    }
                    // Every event is consumed, so the image's own click and long-click listeners
                    // fire only through performClick and performLongClick above.
                    return true;
                }
            });
        }

        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Page count equals the number of photo files, since ivList got one view per file.
                return ivList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(ivList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Each page's image is loaded only when the pager creates that page.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(ivList.get(position));
                ImageView iv = (ImageView) ivList.get(position).findViewById(R.id.iv);
                PostFileBean file = files.get(position);
                Utils.loadImage(BaseApplication.getAppContext(),
                        R.drawable.default_bg_ratio_1, file.getFile_url(), iv);
                return ivList.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected dot is coloured, and only its two neighbours are reset to white,
                // which covers a move of one page.
                GradientDrawable background = (GradientDrawable) ll.getChildAt(position).getBackground();
                background.setColor(getResources().getColor(R.color.color_194_158_103));

                if (position > 0) {
                    background = (GradientDrawable) ll.getChildAt(position - 1).getBackground();
                    background.setColor(Color.WHITE);
                }

                if (position < ll.getChildCount() - 1) {
                    background = (GradientDrawable) ll.getChildAt(position + 1).getBackground();
                    background.setColor(Color.WHITE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starts on the first photo with only the first dot coloured, because onPageSelected may
        // not fire for the initial page.
        viewPager.setCurrentItem(0);
        GradientDrawable background = (GradientDrawable) ll.getChildAt(0).getBackground();
        background.setColor(getResources().getColor(R.color.color_194_158_103));
        for (int i=1; i<ll.getChildCount(); i++) {
            background = (GradientDrawable) ll.getChildAt(i).getBackground();
            background.setColor(getResources().getColor(R.color.color_255_255_255));
        }
    }

    //按下事件
    private void onTouchDown(MotionEvent event) {

        // One finger down starts a drag and records where it began.
        mode = MODE.DRAG;
        start_x = (int) event.getX();
        start_y = (int) event.getY();
    }

    private void onPointerDown(MotionEvent event) {

        // Zoom starts only when exactly two pointers are down; the distance between them becomes
        // the reference for the first move.
        if (event.getPointerCount() == 2) {//判断多点触控的点数
            mode = MODE.ZOOM;
            beforeLenght = getDistance(event);//获取两点的距离
        }
    }

    /**
     * In zoom mode, scales the view by the ratio of the current finger distance to the previous
     * one, then redraws.
     */
    private void onTouchMove(View view, MotionEvent event) {

        if (mode == MODE.ZOOM) {

            afterLenght = getDistance(event);//获取两点的距离

            // Example: fingers moving from 200 px to 220 px apart give a scale of 1.1 for this
            // step.
            scale_temp = afterLenght / beforeLenght;//当前缩放值
            setScale(view, scale_temp);
            // Storing the new distance makes the next move's ratio relative to this one.
            beforeLenght = afterLenght;

        }
        view.invalidate();//重画
    }

    //设置图片放置位置
    private void setPosition(View v, int left, int top, int right, int bottom) {

        // Sets the view's bounds directly through layout, which is how the zoom grows and shrinks
        // the image.
        v.layout(left, top, right, bottom);
    }

    //获取两触点之间的距离
    private float getDistance(MotionEvent event) {

        // Straight-line distance between the first two pointers; offsets of 3 and 4 px give 5 px.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    //设置图片放大缩小后的位置
    private void setScale(View view, float scale) {

        //每条边的位移量
        int disX = (int) (view.getWidth() * Math.abs(1 - scale)) / 4;
        // Each edge moves a quarter of the size change; a width of 800 and a scale of 1.1 give
        // (int)(80.0) / 4 = 20, so left and right each move 20 px and the width grows by 40 px.
        int disY = (int) (view.getHeight() * Math.abs(1 - scale)) / 4;
        // A scale of exactly 1 leaves the bounds unchanged.
        if (scale > 1) {//放大
            current_Left = view.getLeft() - disX;
            current_Top = view.getTop() - disY;
            current_Right = view.getRight() + disX;
            current_Bottom = view.getBottom() + disY;
            setPosition(view, current_Left, current_Top, current_Right, current_Bottom);
        } else if (scale < 1) {
            // Shrinking moves every edge inward by the same amounts.
            current_Left = view.getLeft() + disX;
            current_Top = view.getTop() + disY;
            current_Right = view.getRight() - disX;
            current_Bottom = view.getBottom() - disY;
            setPosition(view, current_Left, current_Top, current_Right, current_Bottom);
        }
    }

    /**
     * Offers to save the long-pressed image to the app album; only the first button does anything.
     */
    public void showSavePhotoWindow(final ImageView iv) {
        MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(),
                new MorePopupWindow.MorePopupWindowClickListener() {
                    @Override
                    public void onFirstBtnClicked() {

                        Bitmap bmpPic;
                        // The bitmap is taken from either a Glide drawable or a plain
                        // BitmapDrawable; any other drawable makes the save silently do nothing.
                        if (iv.getDrawable() instanceof GlideBitmapDrawable) {
                            bmpPic = ((GlideBitmapDrawable)iv.getDrawable()).getBitmap();
                        } else if (iv.getDrawable() instanceof BitmapDrawable) {
                            bmpPic = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                        } else {
                            return;
                        }
                        // The success toast follows the save call directly and does not depend on
                        // its outcome.
                        Utils.savePhotoToAppAlbum(bmpPic, getActivity());
                        Toast.makeText(getActivity(), getString(R.string.save_to_album_successful), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSecondBtnClicked() {

                    }

                    @Override
                    public void onThirdBtnClicked() {

                    }

                    @Override
                    public void onFourthBtnClicked() {

                    }

                    @Override
                    public void onCancelBtnClicked() {

                    }
                }, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_SAVE_PHOTO);

        morePopupWindow.initView();
        morePopupWindow.showAtLocation(getView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Fetches the post and one page of comments for mFeedId on the executor, then on the UI thread
     * stops both pull indicators and, on success, stores the share data and calls refreshView.
     */
    private void getPostDetail() {
        if (!mIsRefrshing) {
            // Clamps the page so a negative value is never sent.
            if (mCommentPageNo < 0) {
                mCommentPageNo = 0;
            }

            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String data = Constants.getPostDetail(Constants.getSessionId(BaseApplication.getAppContext()),
                            String.valueOf(mCommentPageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            String.valueOf(mFeedId));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getPostDetail(data);
                    final Activity activity = getActivity();
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    // Both indicators are stopped whatever the outcome, because
                                    // either gesture may have started this fetch.
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    if (result.isSuccess() && result.getData() != null) {
                                        // Share data from the response enables the share buttons.
                                        mShareTitle = result.getData().getShare_title();
                                        mShareUrl = result.getData().getShare_url();
                                        mShareText = result.getData().getShare_txt();
                                        mShareImg = result.getData().getShare_img();

                                        // The response's page of comments is appended to the
                                        // post's own comment list, which refreshView then hands to
                                        // the adapter.
                                        if (result.getData().getComment_list() != null) {
                                            result.getData().getFeed_info().getComment_list().addAll(result.getData().getComment_list());
                                        }

                                        refreshView(result.getData().getFeed_info());

                                    } else {
                                        // On failure the page number steps back one, not below 0;
                                        // a load-more that moved it from 1 to 2 and failed returns
                                        // it to 1.
                                        mCommentPageNo = mCommentPageNo <= 0 ? 0 : (mCommentPageNo - 1);
                                    }

                                    // Whether more comments can load is taken from the adapter
                                    // after each response.
                                    listView.setPullLoadEnable(getCommentAdapter().isCanLoadMore());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Pull-down reloads from page 0.
     */
    @Override
    public void onRefresh() {
        if (!mIsRefrshing) {
            mCommentPageNo = 0;
            getPostDetail();
        }
    }

    /**
     * Pull-up requests the next page; getPostDetail rolls the number back if the request fails.
     */
    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            ++mCommentPageNo;
            getPostDetail();
        }
    }
}
