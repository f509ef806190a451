/*
 * Adds pull-to-refresh and load-more to a ListView through a header row whose height follows the
 * finger and a footer row shown while loading. onTouchEvent turns vertical finger travel into
 * header height. On release it either starts a refresh and holds the header open, or animates the
 * header closed. The wrapped scroll listener and upward pulls start load-more. mRefreshing blocks
 * a second refresh and any load-more, mLoadingMore blocks a second load-more, and the caller
 * clears them with stopRefresh and stopLoadMore. The open height is the layout height of the
 * header's inner llPtrHeader view.
 */
package com.privimex.pbibi.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.privimex.pbibi.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 * Its own header row (the refresh indicator) is always row 0, so adapter item n is at position
 * n + 1 (plus any headers the caller adds). Pulling the top down past the indicator's height and
 * letting go calls onRefresh; scrolling or pulling up at the end calls onLoadMore while load-more
 * is enabled. Each keeps its indicator until stopRefresh or stopLoadMore.
 */
public class PullToRefreshListView extends ListView {

    public interface PullToRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * firstVisibleItem counts the list's own header row, so adapter item 0 is reported as 1.
     */
    public interface OnListViewScrollListener {
        void onScroll(int firstVisibleItem);
    }

    /**
     * Finger travel per pixel the header opens.
     */
    private static final float PULL_RATIO = 2f;

    private View mHeaderView;
    private TextView mHeaderText;
    private View mHeaderProgress;
    private View mFooterContent;
    /**
     * Height that a release must reach to refresh, and the height held while refreshing: 56dp, for
     * example 168 px at density 3.
     */
    private int mRefreshHeight;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    /**
     * Raw screen y of the last touch, or -1 while no finger is down; setHeaderHeight reads it to
     * choose its text.
     */
    private float mLastY = -1;
    /**
     * Lets onScroll tell scrolls the user made from scrolls caused by layout.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private ValueAnimator mHeaderAnimator;
    private PullToRefreshListener mListener;
    private OnListViewScrollListener mListViewScrollListener;
    private OnScrollListener mScrollListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (56 * getResources().getDisplayMetrics().density);

        mHeaderView = LayoutInflater.from(context).inflate(R.layout.view_pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeaderView.findViewById(R.id.tvPtrHeader);
        mHeaderProgress = mHeaderView.findViewById(R.id.pbPtrHeader);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing false for selectable keeps the indicator row from being clicked or selected.
        addHeaderView(mHeaderView, null, false);

        View footerView = LayoutInflater.from(context).inflate(R.layout.view_pull_to_refresh_footer, this, false);
        // Only the inner content is shown or hidden, so the footer row itself stays attached to
        // the list.
        mFooterContent = footerView.findViewById(R.id.llPtrFooter);
        addFooterView(footerView, null, false);

        // Goes to super because this class overrides setOnScrollListener to store the caller's
        // listener instead.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a scroll the user made reaches the end; a relayout alone loads nothing.
                if (mScrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoadMore();
                }
                if (mListViewScrollListener != null) {
                    mListViewScrollListener.onScroll(firstVisibleItem);
                }
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setPullToRefreshListViewListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    public void setOnListViewScrollListener(OnListViewScrollListener listener) {
        mListViewScrollListener = listener;
    }

    /**
     * The list keeps its own scroll listener and passes every call on to this one.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        // Disabling closes a header that is partly pulled open. A running refresh keeps its header
        // until stopRefresh.
        if (!enable && !mRefreshing && getHeaderHeight() > 0) {
            animateHeader(0);
        }
    }

    /**
     * Whether more can load; off hides the loading row.
     */
    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        if (!enable) {
            stopLoadMore();
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        if (getHeaderHeight() > 0) {
            animateHeader(0);
        }
    }

    public void stopLoadMore() {
        mLoadingMore = false;
        mFooterContent.setVisibility(GONE);
    }

    private void startLoadMore() {
        // Needs at least one row of the caller's data.
        int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        // Returns without calling the listener when disabled, already loading, refreshing, without
        // a listener, or when the list has no data rows.
        if (!mPullLoadEnable || mLoadingMore || mRefreshing || mListener == null || dataCount <= 0) {
            return;
        }
        mLoadingMore = true;
        mFooterContent.setVisibility(VISIBLE);
        mListener.onLoadMore();
    }

    private int getHeaderHeight() {
        return mHeaderView.findViewById(R.id.llPtrHeader).getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        View content = mHeaderView.findViewById(R.id.llPtrHeader);
        // Clamped at 0, so pushing up past the closed state cannot give a negative height.
        content.getLayoutParams().height = Math.max(0, height);
        content.requestLayout();
        if (mRefreshing) {
            mHeaderText.setText(R.string.ptr_refreshing);
        } else {
            // "Release" only while a finger is down; a closing header says "pull".
            mHeaderText.setText(mLastY >= 0 && height >= mRefreshHeight ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
        }
        mHeaderProgress.setVisibility(mRefreshing ? VISIBLE : GONE);
    }

    private void animateHeader(int height) {
        if (mHeaderAnimator != null) {
            // Cancels any running animation first, so two animators never resize the header at the
            // same time.
            mHeaderAnimator.cancel();
        }
        mHeaderAnimator = ValueAnimator.ofInt(getHeaderHeight(), height);
        mHeaderAnimator.setDuration(200);
        mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        mHeaderAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // If no down was seen, the first move only sets the baseline and gives a delta of
                // 0.
                if (mLastY < 0) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    if (mHeaderAnimator != null) {
                        mHeaderAnimator.cancel();
                    }
                    // Example: 40 px of downward travel opens the header by 20 px, so reaching 168
                    // px takes 336 px of travel.
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RATIO));
                    // Keeps the list at the top so the growing header is not scrolled out of view.
                    setSelection(0);
                } else if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    // Pulling up with the end in view also loads more, e.g. when all rows fit.
                    startLoadMore();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // Refresh needs the header at or past the threshold on release; mRefreshing is set
                // before the callback so a quick stopRefresh inside onRefresh is not overwritten.
                if (mPullRefreshEnable && !mRefreshing && getHeaderHeight() >= mRefreshHeight && mListener != null) {
                    mRefreshing = true;
                    animateHeader(mRefreshHeight);
                    mListener.onRefresh();
                } else if (!mRefreshing && getHeaderHeight() > 0) {
                    animateHeader(0);
                }
                break;
        }
        // Always passed to super, so the list still scrolls and handles clicks as usual.
        return super.onTouchEvent(ev);
    }
}
