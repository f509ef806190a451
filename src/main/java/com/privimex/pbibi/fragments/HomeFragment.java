/*
 * Shows a pageable, filterable list of cars and the drop-down panels used to narrow it. The sort,
 * filter, brand/series and more panels write the user's choices into fields, and each path that
 * changes those fields resets the page counter and calls getCarList. getCarList builds a request
 * string from the fields on a pool thread and applies the result on the UI thread. Each panel is
 * inflated once, cached in a field, and added to the activity's rootView under the divider line. A
 * shared clickView overlay in the activity appears with the panels, and clicking it removes
 * whichever panel is attached; mIsRefrshing allows one car-list request at a time.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.CarInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.ResponCarListBean;
import com.beans.SeriesInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.BrandAdapter;
import com.privimex.pbibi.adapters.CarItemAdapter;
import com.privimex.pbibi.adapters.SeriesAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SelectStartEndView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * 所有车
 */
public class HomeFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener
{
    /**
     * Value of the SELECT_CAR_TYPE argument meaning no preset brand or series; initView also uses
     * it when the fragment has no arguments.
     */
    public static final int TYPE_SELECT_DEFAULT = 0;
    
    /**
     * Argument value that makes initView show the top bar with a back button and preset the brand
     * and series from the DreamCarInfoBean held in DataManger.
     */
    public static final int TYPE_SAME_DREAMCAR = 1;
    
    /**
     * Bundle key that initView reads to choose between TYPE_SELECT_DEFAULT and TYPE_SAME_DREAMCAR;
     * a missing key falls back to TYPE_SELECT_DEFAULT.
     */
    public static final String SELECT_CAR_TYPE = "select_car_type";
    
    /**
     * Sort orders offered in the sort panel. getValue is the number sent in the car-list request,
     * and getTextId is the label put back on tvSort when the sort panel closes.
     */
    public enum SORT_TYPE
    {
        /**
         * Value 0, shown with the default_sort label and highlighted on the default row when no
         * other sort matches.
         */
        TYPE_DEFAULT(0),
        
        /**
         * 价格从低到高
         */
        TYPE_MIN_PRICE(1),
        
        /**
         * 价格从高到低
         */
        TYPE_MAX_PRICE(2),
        
        /**
         * 距离最短
         */
        TYPE_MIN_DISTANCE(3),
        
        /**
         * 最新发帖
         */
        TYPE_NEWEST(4);
        
        /**
         * Sort code, converted with String.valueOf and passed into Constants.getCarListData.
         */
        private int value;
        
        private SORT_TYPE(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
        
        /**
         * Picks the label by the numeric value, not by the constant. Value 0, or any value without
         * a case, keeps R.string.default_sort. For example, TYPE_MIN_DISTANCE has value 3 and gets
         * distance_shortest.
         */
        public int getTextId()
        {
            int stringId = R.string.default_sort;
            switch (value)
            {
                case 1:
                    stringId = R.string.least_price;
                    break;
                
                case 2:
                    stringId = R.string.most_price;
                    break;
                
                case 3:
                    stringId = R.string.distance_shortest;
                    break;
                
                case 4:
                    stringId = R.string.newest_post;
                    break;
                
                default:
                    break;
            }
            return stringId;
        }
    }
    
    /**
     * 当前车的类型
     */
    private int mCurrentSelectType;
    
    /**
     * Zero-based page of the car list to request. It is reset to 0 for a fresh list, incremented
     * by onLoadMore, and stepped back by one when a request fails.
     */
    private int mCarListPageNo;
    
    /**
     * Set when a car-list request starts and cleared on the UI thread when its result is handled.
     * While it is set, getCarList, onRefresh, onLoadMore and the empty-list load in onStart start
     * nothing new.
     */
    private boolean mIsRefrshing;
    
    /**
     * 排序view
     */
    private View mSortView;
    
    /**
     * 筛选view
     */
    private View mSelectView;
    
    /**
     * 品牌选择view
     */
    private View mSelectBrandsView;
    
    /**
     * 车系view
     */
    private View mSelectSeriesView;
    
    /**
     * 更多view
     */
    private View mMoreView;
    
    /**
     * Current sort. It stays null until onStart first sets TYPE_DEFAULT; getCarList and the sort
     * label code read it without a null check.
     */
    private SORT_TYPE mCurrentSortType;
    
    /**
     * New/old choice tapped in the filter panel before btnOk; only btnOk copies it into
     * mCarNewOld. Its values are the button tags set in showSelectView: "", "1" or "2".
     */
    private String mTempCarNewOld = "";
    
    /**
     * Pending source choice. btnOk copies it to mCarSource only when the committed new/old value
     * is not "1".
     */
    private String mTempCarSource = "";
    
    /**
     * Committed new/old filter sent with each car-list request; the empty string is the tag of
     * tvOldOrNewNoLimit.
     */
    private String mCarNewOld = "";
    
    /**
     * Committed source filter; btnOk empties it whenever the committed new/old value is "1".
     */
    private String mCarSource = "";
    
    /**
     * 最低价
     */
    private int mMinPrice = 0;
    
    /**
     * 最高价
     */
    private int mMaxPrice = 0;
    
    /**
     * 开始公里
     */
    private int mMinMileage = 0;
    
    /**
     * 结束公里
     */
    private int mMaxMileage = 0;
    
    /**
     * 开始车龄
     */
    private int mMinBroadTime = 0;
    
    /**
     * 结束车龄
     */
    private int mMaxBroadTime = 0;
    
    /**
     * Brand used by the car-list request; null sends an empty brand id. It is set from a dream car
     * in initView, or from mTempSelectBrand once a series row is clicked.
     */
    private BrandInfoBean mSelectBrand;
    
    /**
     * Brand row tapped in the brand list, held until a series is chosen. If the series layer is
     * dismissed instead, mSelectBrand stays as it was.
     */
    private BrandInfoBean mTempSelectBrand;
    
    /**
     * Series sent with the car-list request; null sends an empty series id. It is cleared whenever
     * the no-limit brand row is chosen.
     */
    private SeriesInfoBean mSelectSeries;
    
    /**
     * Brand groups keyed by the string used as the index letter, as returned by getCarBrand. The
     * sorted map keeps both the rows and the letter column in key order. When it is null or empty,
     * showSelectBrandView fetches it.
     */
    private SortedMap<String, ArrayList<BrandInfoBean>> mAllBrands;
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_home;
    }
    
    /**
     * Reads the selection type, optionally presets the brand and series from a dream car, and
     * wires the list and header click listeners. It leaves page 0 and a cleared request flag, so
     * the first load happens in onStart.
     */
    @Override
    protected void initView(View rootView)
    {
        // 当前车状态类型
        if (getArguments() == null)
        {
            mCurrentSelectType = TYPE_SELECT_DEFAULT;
        }
        else
        {
            mCurrentSelectType = getArguments().getInt(SELECT_CAR_TYPE, TYPE_SELECT_DEFAULT);
        }
        
        // Only the dream-car type shows the top bar and its back button; the default type keeps
        // the bar hidden as laid out.
        if (mCurrentSelectType == TYPE_SAME_DREAMCAR)
        {
            View topView = rootView.findViewById(R.id.topView);
            topView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ivBack).setOnClickListener(this);
            
            // Precondition for this type: DataManger must hold a DreamCarInfoBean, because the
            // cast and the calls after it need one. The slot is cleared right after reading, so a
            // later reader does not see the same car.
            DreamCarInfoBean carInfo = (DreamCarInfoBean) DataManger.getInstance().getData();
            mSelectBrand = carInfo.getBrand_info();
            mSelectSeries = carInfo.getSeries_info();
            // A series id of zero or below is treated as no series. The request is then limited by
            // brand only, and the label shows just the brand name.
            if (mSelectSeries != null && mSelectSeries.getSeries_id() <= 0)
            {
                mSelectSeries = null;
            }
            DataManger.getInstance().setData(null);
            // Puts the preset brand, or the shortened brand-and-series form, on the tvAllBrand
            // label.
            resetBrandTextView();
        }
        
        PullToRefreshListView listview = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // Pull-down maps to onRefresh and pull-up to onLoadMore, through the listener set just
        // below.
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(true);
        listview.setPullToRefreshListViewListener(this);
        
        rootView.findViewById(R.id.ivShowType).setOnClickListener(this);
        rootView.findViewById(R.id.tvSort).setOnClickListener(this);
        rootView.findViewById(R.id.tvSelect).setOnClickListener(this);
        rootView.findViewById(R.id.tvAllBrand).setOnClickListener(this);
        
        mIsRefrshing = false;
        mCarListPageNo = 0;
    }
    
    /**
     * Jumps the car list back to its first row; it does nothing once the fragment has no view.
     */
    public void scrollToTop()
    {
        if (getView() != null)
        {
            PullToRefreshListView listview = (PullToRefreshListView) getView().findViewById(R.id.listView);
            listview.setSelection(0);
        }
    }
    
    /**
     * Runs on each start in this order. It sets the default sort if none is set, loads page 0 if
     * the list is empty and idle, closes any panel left open, and reloads if DataManger holds a
     * CarInfoBean.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (mCurrentSortType == null)
        {
            mCurrentSortType = SORT_TYPE.TYPE_DEFAULT;
        }
        
        // The empty-and-idle check stops a return to this fragment from reloading a list that
        // already has rows. The first call to getCarItemAdapter here also creates the adapter.
        if (getCarItemAdapter().getCount() == 0 && mIsRefrshing == false)
        {
            mCarListPageNo = 0;
            getCarList(false);
            ((ImageView) getView().findViewById(R.id.ivShowType)).setImageResource(R.drawable.big_list_t);
        }
        
        // click view是否显示，显示的话，关闭
        View clickView = getClickView();
        // performClick runs the clickView branch of onClick, which removes any attached panel and
        // hides the overlay.
        if (clickView.getVisibility() == View.VISIBLE)
        {
            clickView.performClick();
        }

        // A CarInfoBean left in the shared slot by another screen triggers a fresh page-0 load,
        // and the slot is cleared so this happens once. If a load is already running, getCarList
        // ignores the call, but the slot is still cleared.
        Object tmpdata = DataManger.getInstance().getData();
        if(tmpdata != null && tmpdata instanceof CarInfoBean)
        {
            mCarListPageNo = 0;
            getCarList(false);
            DataManger.getInstance().setData(null);
        }
    }
    
    /**
     * The overlay lives in the host activity's layout, so this needs a non-null getActivity.
     */
    private View getClickView()
    {
        return getActivity().findViewById(R.id.clickView);
    }
    
    /**
     * Bottom edge of the divider line in this fragment's layout. The panels use it as their top
     * margin, so they open just under the header row.
     */
    private int getLineBottom()
    {
        return getView().findViewById(R.id.line).getBottom();
    }
    
    /**
     * Single click handler for the header controls, the overlay, and the controls inside the
     * cached panels. Each panel registers this fragment as the listener for its controls when it
     * is shown.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.clickView:
                // A panel that has a parent is currently attached to rootView; getParent is how
                // each branch tells which panel is open. Closing the sort panel also writes the
                // current sort label back onto tvSort.
                if (mSortView != null && mSortView.getParent() != null)
                {
                    RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
                    rl.removeView(mSortView);
                    setRightDrawable((TextView) getView().findViewById(R.id.tvSort), false);
                    ((TextView) getView().findViewById(R.id.tvSort)).setText(getResources().getString(mCurrentSortType.getTextId()));
                }
                if (mSelectView != null && mSelectView.getParent() != null)
                {
                    RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
                    rl.removeView(mSelectView);
                    setRightDrawable((TextView) getView().findViewById(R.id.tvSelect), false);
                }
                if (mSelectBrandsView != null && mSelectBrandsView.getParent() != null)
                {
                    // When the series layer is open, the first tap only stops its refresh and
                    // hides it. The break returns early, so the brand panel and overlay stay, and
                    // a second tap closes them.
                    if (mSelectSeriesView != null && mSelectSeriesView.getVisibility() == View.VISIBLE)
                    {
                        PullToRefreshListView listView = (PullToRefreshListView) mSelectSeriesView.findViewById(R.id.listViewCarSeries);
                        listView.stopRefresh();
                        mSelectSeriesView.setVisibility(View.GONE);
                        break;
                    }
                    else
                    {
                        RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
                        rl.removeView(mSelectBrandsView);
                        setRightDrawable((TextView) getView().findViewById(R.id.tvAllBrand), false);
                    }
                }
                // The more panel has no header label to reset, so it is only removed.
                if (mMoreView != null && mMoreView.getParent() != null)
                {
                    RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
                    rl.removeView(mMoreView);
                }
                showOrHideClickView(false);
                
                break;
            // Back from the dream-car variant, whose top bar is the only one that shows ivBack.
            case R.id.ivBack:
                goBack();
                break;
            
            case R.id.ivShowType:
                // changeType switches the adapter's display mode and returns the new one. The icon
                // becomes big_list for TYPE_DETAIL and big_list_t otherwise.
                CarItemAdapter.CAR_ITEM_SHOW_TYPE type = getCarItemAdapter().changeType();
                if (type == CarItemAdapter.CAR_ITEM_SHOW_TYPE.TYPE_DETAIL)
                {
                    ((ImageView) v).setImageResource(R.drawable.big_list);
                }
                else
                {
                    ((ImageView) v).setImageResource(R.drawable.big_list_t);
                }
                break;
            // The sort, filter and brand headers each open their panel and mark their label as
            // open. The overlay click later resets the label colour and arrow.
            case R.id.tvSort:
                showSortView();
                setRightDrawable((TextView) v, true);
                break;
            case R.id.tvSelect:
                showSelectView();
                setRightDrawable((TextView) v, true);
                break;
            
            case R.id.tvAllBrand:
                showSelectBrandView();
                setRightDrawable((TextView) v, true);
                break;
            case R.id.llPostCar: // 发车
                // Logged-out users are sent to LoginFragment without closing the overlay.
                // Logged-in users get the post popup, and the more panel is closed.
                if(!DataManger.getInstance().isUserLogin())
                {
                    //登录
                    gotoPager(LoginFragment.class, null);
                }
                else
                {
                    //发车
                    showPostCarWindow();
                    getClickView().performClick();
                }
                break;
            // Search opens its page, then closes the more panel through the overlay.
            case R.id.llSearch: // 搜索
                gotoPager(SearchFragment.class, null);
                getClickView().performClick();
                break;
            case R.id.llHistory: // 我的足迹
                if(!DataManger.getInstance().isUserLogin())
                {
                    gotoPager(LoginFragment.class, null);
                }
                else
                {
                    // Here the panel closes before navigation; the logged-out path leaves it open.
                    getClickView().performClick();
                    gotoPager(HistoryFragment.class, null);
                }
                break;
            
            // The three new/old buttons share one path. The tag set in showSelectView is the
            // option, and until btnOk only the pending value and the button colours change.
            case R.id.tvOldOrNewNoLimit:
            case R.id.tvOnlyNew:
            case R.id.tvOnlySecondHand:
                mTempCarNewOld = (String) v.getTag();
                changeNewOrOldBtn();
                break;
            // The source buttons work the same way, storing into mTempCarSource.
            case R.id.tvSourceNoLimit:
            case R.id.tvProfileSource:
            case R.id.tvShopSource:
                mTempCarSource = (String) v.getTag();
                changeSourceBtn();
                break;
            // Commits the filter panel: closes it, restarts at page 0, and copies the pending
            // values and range views into the request fields. If the pending new/old value is "1",
            // source, mileage and age are emptied or set to 0 whatever the hidden range views
            // hold. With "2" or "", they are all copied.
            case R.id.btnOk:
                getClickView().performClick();
                mCarListPageNo = 0;
                mCarNewOld = mTempCarNewOld;
                SelectStartEndView selectPriceView = (SelectStartEndView) mSelectView.findViewById(R.id.selectPriceView);
                mMinPrice = selectPriceView.getStart();
                mMaxPrice = selectPriceView.getEnd();
                if (!mCarNewOld.equals("1"))
                {
                    mCarSource = mTempCarSource;
                    SelectStartEndView selectDisView = (SelectStartEndView) mSelectView.findViewById(R.id.selectDisView);
                    mMinMileage = selectDisView.getStart();
                    mMaxMileage = selectDisView.getEnd();
                    
                    SelectStartEndView selectYearView = (SelectStartEndView) mSelectView.findViewById(R.id.selectYearView);
                    mMinBroadTime  = selectYearView.getStart();
                    mMaxBroadTime = selectYearView.getEnd();
                }
                else
                {
                    mCarSource = "";
                    mMinMileage = 0;
                    mMaxMileage = 0;
                    mMinBroadTime = 0;
                    mMaxBroadTime = 0;
                }
                getCarList(false);
                break;
            //选择排序
            case R.id.tvDefaultSort:
            // Each sort row carries its SORT_TYPE as a tag from showSortView. Choosing the current
            // sort again does nothing and leaves the panel open.
            case R.id.tvMinPrice:
            case R.id.tvMaxPrice:
            case R.id.tvNewestPost:
            case R.id.tvMinDis:
                if(v.getTag() != null)
                {
                    SORT_TYPE sortType = (SORT_TYPE) v.getTag();
                    if(mCurrentSortType != sortType)
                    {
                        mCarListPageNo = 0;
                        mCurrentSortType = sortType;
                        getCarList(false);
                        // Closing the panel here also puts the new sort's label on tvSort, because
                        // mCurrentSortType has just changed.
                        getClickView().performClick();
                    }
                }
                break;
        }
    }
    
    /**
     * For an open panel, shows the up arrow and the highlight colour on the right of the header
     * label; for a closed one, the down arrow and the normal colour.
     */
    private void setRightDrawable(TextView tv, boolean isShow)
    {
        Drawable img = null;
        if (isShow)
        {
            img = getResources().getDrawable(R.drawable.up);
            tv.setTextColor(getResources().getColor(R.color.color_194_158_103));
        }
        else
        {
            img = getResources().getDrawable(R.drawable.down);
            tv.setTextColor(getResources().getColor(R.color.color_53_54_55));
        }
        // setCompoundDrawables uses the bounds already on the drawable, so they are set to its
        // minimum size first. A drawable with no bounds set would draw nothing.
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        tv.setCompoundDrawables(null, null, img, null);
    }
    
    /**
     * Attaches the cached sort panel under the divider and highlights the current sort. The first
     * call creates match-parent by wrap-content params; later calls reuse the params kept on the
     * view, refreshing their top margin each time.
     */
    private void showSortView()
    {
        RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
        RelativeLayout.LayoutParams rlp = null;
        if (mSortView == null)
        {
            mSortView = LayoutInflater.from(getActivity()).inflate(R.layout.sort_car_view, null);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            rlp = (RelativeLayout.LayoutParams) mSortView.getLayoutParams();
        }
        // 获取分割线的位置
        rlp.topMargin = getLineBottom();
        // addView requires the panel to have no parent; the clickView branch of onClick removes it
        // when closing.
        rl.addView(mSortView, rlp);
        rlp.addRule(RelativeLayout.BELOW, R.id.topView);
        
        // All five rows are reset to the normal colour, then the row matching mCurrentSortType is
        // highlighted. TYPE_DEFAULT, or any unmatched value, lands on the default row.
        int normalColor = getResources().getColor(R.color.color_53_54_55);
        int selectColor = getResources().getColor(R.color.color_194_158_103);
        
        TextView tvDefaultSort = (TextView) mSortView.findViewById(R.id.tvDefaultSort);
        tvDefaultSort.setOnClickListener(this);
        tvDefaultSort.setTag(SORT_TYPE.TYPE_DEFAULT);
        tvDefaultSort.setTextColor(normalColor);
        
        TextView tvMinPrice = (TextView) mSortView.findViewById(R.id.tvMinPrice);
        tvMinPrice.setOnClickListener(this);
        tvMinPrice.setTag(SORT_TYPE.TYPE_MIN_PRICE);
        tvMinPrice.setTextColor(normalColor);
        
        TextView tvMaxPrice = (TextView) mSortView.findViewById(R.id.tvMaxPrice);
        tvMaxPrice.setOnClickListener(this);
        tvMaxPrice.setTag(SORT_TYPE.TYPE_MAX_PRICE);
        tvMaxPrice.setTextColor(normalColor);
        
        TextView tvNewestPost = (TextView) mSortView.findViewById(R.id.tvNewestPost);
        tvNewestPost.setOnClickListener(this);
        tvNewestPost.setTag(SORT_TYPE.TYPE_NEWEST);
        tvNewestPost.setTextColor(normalColor);
        
        TextView tvMinDis = (TextView) mSortView.findViewById(R.id.tvMinDis);
        tvMinDis.setOnClickListener(this);
        tvMinDis.setTag(SORT_TYPE.TYPE_MIN_DISTANCE);
        tvMinDis.setTextColor(normalColor);
        
        if (mCurrentSortType == SORT_TYPE.TYPE_MIN_PRICE)
        {
            tvMinPrice.setTextColor(selectColor);
        }
        else if (mCurrentSortType == SORT_TYPE.TYPE_MAX_PRICE)
        {
            tvMaxPrice.setTextColor(selectColor);
        }
        else if (mCurrentSortType == SORT_TYPE.TYPE_MIN_DISTANCE)
        {
            tvMinDis.setTextColor(selectColor);
        }
        else if (mCurrentSortType == SORT_TYPE.TYPE_NEWEST)
        {
            tvNewestPost.setTextColor(selectColor);
        }
        else
        {
            tvDefaultSort.setTextColor(selectColor);
        }
        
        showOrHideClickView(true);
    }
    
    /**
     * Attaches the cached more panel, fixed at 140 by 130 dp, below the top view at the right edge
     * with a 5 dp margin. Its three rows are handled in onClick.
     */
    public void showMoreView()
    {
        RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
        RelativeLayout.LayoutParams rlp = null;
        if (mMoreView == null)
        {
            mMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.more_view, null);
            rlp = new RelativeLayout.LayoutParams(Utils.dip2px(getActivity(), 140), Utils.dip2px(getActivity(), 130));
        }
        else
        {
            rlp = (RelativeLayout.LayoutParams) mMoreView.getLayoutParams();
        }
        rl.addView(mMoreView, rlp);
        rlp.addRule(RelativeLayout.BELOW, R.id.topView);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.rightMargin = Utils.dip2px(getActivity(), 5);
        
        // The listeners are set again on each open; they always point at this fragment.
        mMoreView.findViewById(R.id.llPostCar).setOnClickListener(this);
        mMoreView.findViewById(R.id.llSearch).setOnClickListener(this);
        mMoreView.findViewById(R.id.llHistory).setOnClickListener(this);
        
        showOrHideClickView(true);
    }
    
    /**
     * 显示发车弹出框
     */
    private void showPostCarWindow()
    {
        // The first two buttons open PostSaleCarFragment with IS_NEW_CAR set to true or false and
        // handle_type 0. The remaining callbacks do nothing.
        MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener()
        {
            @Override
            public void onFirstBtnClicked()
            {
                // 发新车
                Bundle params = new Bundle();
                params.putBoolean("IS_NEW_CAR", true);
                params.putInt("handle_type", 0);
                gotoPager(PostSaleCarFragment.class, params);
            }
            
            @Override
            public void onSecondBtnClicked()
            {
                // 发二手车
                Bundle params = new Bundle();
                params.putBoolean("IS_NEW_CAR", false);
                params.putInt("handle_type", 0);
                gotoPager(PostSaleCarFragment.class, params);
            }
            
            @Override
            public void onThirdBtnClicked()
            {}
            
            @Override
            public void onFourthBtnClicked()
            {}
            
            @Override
            public void onCancelBtnClicked()
            {}
        }, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_SALE_CAR);
        
        morePopupWindow.initView();
        morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
    /**
     * Attaches the cached filter panel and rebuilds its state from the pending fields: the option
     * tags, the button colours, which rows show, and the range views.
     */
    private void showSelectView()
    {
        RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
        RelativeLayout.LayoutParams rlp = null;
        if (mSelectView == null)
        {
            mSelectView = LayoutInflater.from(getActivity()).inflate(R.layout.select_car_view, null);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            rlp = (RelativeLayout.LayoutParams) mSelectView.getLayoutParams();
        }
        
        // 获取分割线的位置
        rlp.topMargin = getLineBottom();
        
        rl.addView(mSelectView, rlp);
        rlp.addRule(RelativeLayout.BELOW, R.id.topView);
        
        TextView tvOldOrNewNoLimit = (TextView) mSelectView.findViewById(R.id.tvOldOrNewNoLimit);
        // These tags are the values stored into mTempCarNewOld and mTempCarSource on click: "" for
        // the two no-limit buttons, and "1" or "2" for the others.
        tvOldOrNewNoLimit.setTag("");
        tvOldOrNewNoLimit.setOnClickListener(this);
        
        TextView tvOnlyNew = (TextView) mSelectView.findViewById(R.id.tvOnlyNew);
        tvOnlyNew.setTag("1");
        tvOnlyNew.setOnClickListener(this);
        
        TextView tvOnlySecondHand = (TextView) mSelectView.findViewById(R.id.tvOnlySecondHand);
        tvOnlySecondHand.setTag("2");
        tvOnlySecondHand.setOnClickListener(this);
        
        TextView tvSourceNoLimit = (TextView) mSelectView.findViewById(R.id.tvSourceNoLimit);
        tvSourceNoLimit.setTag("");
        tvSourceNoLimit.setOnClickListener(this);
        
        TextView tvProfileSource = (TextView) mSelectView.findViewById(R.id.tvProfileSource);
        tvProfileSource.setTag("1");
        tvProfileSource.setOnClickListener(this);
        
        TextView tvShopSource = (TextView) mSelectView.findViewById(R.id.tvShopSource);
        tvShopSource.setTag("2");
        tvShopSource.setOnClickListener(this);
        
        mSelectView.findViewById(R.id.btnOk).setOnClickListener(this);
        // Giving the panel a click listener makes it clickable, so taps on its background are
        // consumed by it rather than passed to the overlay.
        mSelectView.setOnClickListener(this);
        
        showOrHideClickView(true);
        // The colouring runs after the panel is attached, and it also sets which rows show from
        // the pending new/old value.
        changeNewOrOldBtn();
        changeSourceBtn();
        // setStartEnd is called with the same fixed values on every open. btnOk later reads
        // getStart and getEnd from these views.
        SelectStartEndView selectPriceView = (SelectStartEndView) mSelectView.findViewById(R.id.selectPriceView);
        selectPriceView.setStartEnd(0, 200);
        
        SelectStartEndView selectDisView = (SelectStartEndView) mSelectView.findViewById(R.id.selectDisView);
        selectDisView.setStartEnd(0, 15);
        
        SelectStartEndView selectYearView = (SelectStartEndView) mSelectView.findViewById(R.id.selectYearView);
        selectYearView.setStartEnd(0,10);
    }
    
    /**
     * Colours the three new/old buttons from mTempCarNewOld, then hides the source, distance and
     * age rows when the value is "1". Any value other than "1" or "2", such as "", highlights the
     * no-limit button.
     */
    private void changeNewOrOldBtn()
    {
        if (mSelectView != null)
        {
            TextView tvOldOrNewNoLimit = (TextView) mSelectView.findViewById(R.id.tvOldOrNewNoLimit);
            TextView tvOnlyNew = (TextView) mSelectView.findViewById(R.id.tvOnlyNew);
            TextView tvOnlySecondHand = (TextView) mSelectView.findViewById(R.id.tvOnlySecondHand);
            
            int normalColor = getResources().getColor(R.color.color_111_111_111);
            changeText(tvOldOrNewNoLimit, normalColor);
            changeText(tvOnlyNew, normalColor);
            changeText(tvOnlySecondHand, normalColor);
            
            int selectedColor = getResources().getColor(R.color.color_194_158_103);
            if (mTempCarNewOld.equals("1"))
            {
                changeText(tvOnlyNew, selectedColor);
            }
            else if (mTempCarNewOld.equals("2"))
            {
                changeText(tvOnlySecondHand, selectedColor);
            }
            else
            {
                changeText(tvOldOrNewNoLimit, selectedColor);
            }
            
            showViewByNewOld(mTempCarNewOld.equals("1") ? false : true);
        }
    }
    
    /**
     * true shows the source, distance and age controls and hides fillView; false does the reverse,
     * so fillView takes their place.
     */
    private void showViewByNewOld(boolean isShow)
    {
        if (isShow)
        {
            mSelectView.findViewById(R.id.tvSource).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.llSource).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.llDistance).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.selectDisView).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.viewDistance).setVisibility(View.VISIBLE);
            
            mSelectView.findViewById(R.id.llAge).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.selectYearView).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.viewAge).setVisibility(View.VISIBLE);
            mSelectView.findViewById(R.id.fillView).setVisibility(View.GONE);
        }
        else
        {
            mSelectView.findViewById(R.id.tvSource).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.llSource).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.llDistance).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.selectDisView).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.viewDistance).setVisibility(View.GONE);
            
            mSelectView.findViewById(R.id.llAge).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.selectYearView).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.viewAge).setVisibility(View.GONE);
            mSelectView.findViewById(R.id.fillView).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Colours the source buttons from mTempCarSource the same way changeNewOrOldBtn does, without
     * changing which rows show.
     */
    private void changeSourceBtn()
    {
        if (mSelectView != null)
        {
            TextView tvSourceNoLimit = (TextView) mSelectView.findViewById(R.id.tvSourceNoLimit);
            TextView tvProfileSource = (TextView) mSelectView.findViewById(R.id.tvProfileSource);
            TextView tvShopSource = (TextView) mSelectView.findViewById(R.id.tvShopSource);
            
            int normalColor = getResources().getColor(R.color.color_111_111_111);
            changeText(tvSourceNoLimit, normalColor);
            changeText(tvProfileSource, normalColor);
            changeText(tvShopSource, normalColor);
            
            int selectedColor = getResources().getColor(R.color.color_194_158_103);
            if (mTempCarSource.equals("1"))
            {
                changeText(tvProfileSource, selectedColor);
            }
            else if (mTempCarSource.equals("2"))
            {
                changeText(tvShopSource, selectedColor);
            }
            else
            {
                changeText(tvSourceNoLimit, selectedColor);
            }
        }
    }
    
    /**
     * Precondition: the button's background must be a GradientDrawable, or the cast throws. The
     * border is set to 1 dp in the same colour as the text.
     */
    private void changeText(TextView tv, int color)
    {
        tv.setTextColor(color);
        GradientDrawable drawable = (GradientDrawable) tv.getBackground();
        drawable.setStroke(Utils.dip2px(getActivity(), 1), color);
    }
    
    /**
     * Attaches the cached brand panel. The brand list is fetched the first time or while the map
     * is still empty; otherwise it is rebuilt from mAllBrands.
     */
    private void showSelectBrandView()
    {
        RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.rootView);
        RelativeLayout.LayoutParams rlp = null;
        if (mSelectBrandsView == null)
        {
            mSelectBrandsView = LayoutInflater.from(getActivity()).inflate(R.layout.select_car_series_view, null);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            rlp = (RelativeLayout.LayoutParams) mSelectBrandsView.getLayoutParams();
        }
        
        // 获取分割线的位置
        rlp.topMargin = getLineBottom();
        
        rl.addView(mSelectBrandsView, rlp);
        rlp.addRule(RelativeLayout.BELOW, R.id.topView);
        // getBrandList stores mAllBrands and calls refreshBrands from its UI-thread step. If that
        // fetch fails, the map stays as it was, so a still-empty map is fetched again on the next
        // open.
        if (mAllBrands == null || mAllBrands.isEmpty())
        {
            getBrandList();
        }
        else
        {
            refreshBrands();
        }
        
        showOrHideClickView(true);
    }
    
    /**
     * 刷新品牌列表
     */
    private void refreshBrands()
    {
        // Builds the list rows and the letter column together. Example: groups {A:[a1,a2], B:[b1]}
        // give rows [no limit, a1, a2, b1] and letters [#, A, B].
        if (mSelectBrandsView != null && (mAllBrands != null && !mAllBrands.isEmpty()))
        {
            Set<Map.Entry<String, ArrayList<BrandInfoBean>>> entry = mAllBrands.entrySet();
            Iterator<Map.Entry<String, ArrayList<BrandInfoBean>>> iterator = entry.iterator();
            final ArrayList<BrandInfoBean> brandList = new ArrayList<>();
            // 第一行添加 不限品牌
            BrandInfoBean brandInfo = new BrandInfoBean();
            // Placeholder row with brand id -1 and abbre "#", so tapping the "#" letter scrolls to
            // it.
            brandInfo.setAbbre("#");
            brandInfo.setBrand_url("");
            brandInfo.setBrand_id(-1);
            brandInfo.setBrand_name(getString(R.string.no_limit_brand));
            brandList.add(brandInfo);
            
            // 右边 字母列表
            final ArrayList<String> charList = new ArrayList<>();
            charList.add("#");
            Map.Entry<String, ArrayList<BrandInfoBean>> temp;
            while (iterator.hasNext())
            {
                temp = iterator.next();
                ArrayList<BrandInfoBean> tempList = temp.getValue();
                for (BrandInfoBean tempValue : tempList)
                {
                    // Each brand's abbre is overwritten with its group key, which is what the
                    // letter click matches on.
                    tempValue.setAbbre(temp.getKey());
                }
                brandList.addAll(tempList);
                
                charList.add(temp.getKey());
            }
            
            final PullToRefreshListView listView = (PullToRefreshListView) mSelectBrandsView.findViewById(R.id.listViewBrands);
            // Any refresh still showing is stopped before the listener and adapter are replaced.
            listView.stopRefresh();
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
            listView.setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Pull-down on the brand list fetches the groups again and rebuilds the panel
                    // through getBrandList.
                    getBrandList();
                }
                
                @Override
                public void onLoadMore()
                {}
            });
            
            // A new adapter is made on every rebuild, and the item listener below captures it
            // together with the current brandList.
            final BrandAdapter adapter = new BrandAdapter(getActivity());
            adapter.setDataList(brandList);

            
            
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Clicked positions are one more than the brandList index, as the position - 1
                    // lookup shows. Position 1 is the no-limit row, 2 and up are brands, and
                    // position 0 is ignored.
                    if (position == 1)
                    {
                        // 不限品牌
                        mTempSelectBrand = mSelectBrand = null;
                        mSelectSeries = null;
                        getClickView().performClick();
                        
                        // 更新列表
                        resetBrandTextView();
                        mCarListPageNo = 0;
                        getCarList(false);
                    }
                    else if (position > 1)
                    {
                        // Only the pending brand is set here; mSelectBrand does not change until a
                        // series row is clicked.
                        mTempSelectBrand = adapter.getItem(position - 1);
                        showSelectSeriesView(mTempSelectBrand.getBrand_id());
                    }
                }
            });
            
            // 右边显示abbre 列表
            LinearLayout llChars = (LinearLayout) mSelectBrandsView.findViewById(R.id.llChars);
            // Old letters are removed first, so repeated rebuilds do not stack duplicate columns.
            llChars.removeAllViews();
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            for (String str : charList)
            {
                TextView tv = new TextView(getActivity());
                tv.setTextSize(14);
                tv.setTextColor(getResources().getColor(R.color.color_53_54_55));
                tv.setText(str);
                llChars.addView(tv, llp);
                
                tv.setTag(str);
                tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Scans brandList for the first row with this abbre and selects i + 1, the
                        // same one-row offset the item click uses. Example: tag "B" with rows [no
                        // limit, a1, a2, b1] matches i = 3 and selects 4. With no match, the list
                        // stays where it is.
                        String tag = (String) v.getTag();
                        for (int i = 0, size = brandList.size(); i < size; i++)
                        {
                            BrandInfoBean temp = brandList.get(i);
                            if (tag.equals(temp.getAbbre()))
                            {
                                listView.setSelection(i + 1);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * 显示车系
     */
    private void showSelectSeriesView(final int brandId)
    {
        // Opens the series layer inside the brand panel for brandId with an empty adapter, then
        // starts the fetch that fills it. A new adapter and new listeners are attached on each
        // call.
        if (mSelectBrandsView != null)
        {
            // The series layer is part of the brand panel's own layout, so it is looked up there,
            // not inflated.
            mSelectSeriesView = mSelectBrandsView.findViewById(R.id.rlSelectSeries);
            mSelectSeriesView.setVisibility(View.VISIBLE);
            
            final PullToRefreshListView listView = (PullToRefreshListView) mSelectSeriesView.findViewById(R.id.listViewCarSeries);
            listView.stopRefresh();
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
            listView.setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    getSeriesListId(brandId);
                }
                
                @Override
                public void onLoadMore()
                {}
            });
            
            final SeriesAdapter adapter = new SeriesAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // 停止刷新
                    PullToRefreshListView listView = (PullToRefreshListView) mSelectSeriesView.findViewById(R.id.listViewCarSeries);
                    listView.stopRefresh();
                    mSelectSeriesView.setVisibility(View.GONE);
                    // Position 1 is the no-limit row that getSeriesListId inserts at the head of
                    // the list; other positions map to index position - 1.
                    if (position == 1)
                    {
                        // 不限车系
                        mSelectSeries = null;
                    }
                    else
                    {
                        mSelectSeries = adapter.getItem(position - 1);
                    }
                    // The pending brand is committed only here, together with the series, so the
                    // label and the request pick up both at once.
                    mSelectBrand = mTempSelectBrand;
                    // 更新列表
                    resetBrandTextView();
                    mCarListPageNo = 0;
                    getCarList(false);
                    getClickView().performClick();
                }
            });
            
            // The fetch starts after the listeners and the empty adapter are in place; its result
            // is dropped if the layer has been hidden by then.
            getSeriesListId(brandId);
            
            // Tapping the layer outside its rows stops the refresh and hides the layer. The brand
            // panel stays open, and the committed brand is unchanged.
            mSelectSeriesView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PullToRefreshListView listView = (PullToRefreshListView) mSelectSeriesView.findViewById(R.id.listViewCarSeries);
                    listView.stopRefresh();
                    v.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * 重置品牌选择
     */
    private void resetBrandTextView()
    {
        // With no committed brand the label is the all-brands string; with a brand but no series
        // it is the full brand name.
        String tvText = getResources().getString(R.string.all_car_brand);
        if (mSelectBrand != null)
        {
            tvText = mSelectBrand.getBrand_name();
            if (mSelectSeries != null)
            {
                // The label is the first two characters of the brand name, then "...", then the
                // last two of the series name. A brand of "ABCD" and a series of "WXYZ" gives
                // "AB...YZ"; a shorter name is taken whole.
                tvText = tvText.substring(0, Math.min(2, tvText.length())) + "..." + mSelectSeries.getSeries_name().substring(Math.max(0, mSelectSeries.getSeries_name().length() - 2));
            }
        }
        
        ((TextView) getView().findViewById(R.id.tvAllBrand)).setText(tvText);
    }
    
    /**
     * Showing also registers this fragment as the overlay's click listener, so the overlay click
     * reaches the clickView branch of onClick. Hiding only changes visibility.
     */
    private void showOrHideClickView(boolean isShow)
    {
        if (isShow)
        {
            getClickView().setVisibility(View.VISIBLE);
            getClickView().setOnClickListener(this);
        }
        else
        {
            getClickView().setVisibility(View.GONE);
        }
    }
    
    /**
     * 获取 所有车列表适配器
     */
    public CarItemAdapter getCarItemAdapter()
    {
        // Creates the CarItemAdapter on the first call and registers the row click that opens
        // CarDetailFragment; later calls return the adapter the list already holds. Precondition:
        // the fragment must have a view.
        PullToRefreshListView listview = (PullToRefreshListView) getView().findViewById(R.id.listView);
        CarItemAdapter adapter = null;
        if (listview.getAdapter() == null)
        {
            adapter = new CarItemAdapter(getActivity());
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // position - 1 skips the list's leading row; a null item opens nothing.
                    ResponCarListBean bean = getCarItemAdapter().getItem(position - 1);
                    if (bean != null)
                    {
                        Bundle params = new Bundle();
                        params.putString("car_id", bean.getCar_info().getCar_id());
                        gotoPager(CarDetailFragment.class, params);
                    }
                }
            });
        }
        else
        {
            Adapter adap = listview.getAdapter();
            // The list may wrap the adapter in a HeaderViewListAdapter, so the inner
            // CarItemAdapter is taken from it.
            if (adap instanceof HeaderViewListAdapter)
            {
                adapter = (CarItemAdapter) ((HeaderViewListAdapter) adap).getWrappedAdapter();
            }
            else
            {
                adapter = (CarItemAdapter) listview.getAdapter();
            }
        }
        return adapter;
    }
    
    // 刷新
    @Override
    public void onRefresh()
    {
        // Pull-down restarts from page 0 unless a load is running, in which case the pull is
        // ignored.
        if (mIsRefrshing == false)
        {
            mCarListPageNo = 0;
            getCarList(false);
        }
    }
    
    // 加载更多
    @Override
    public void onLoadMore()
    {
        if (mIsRefrshing == false)
        {
            // The page is incremented before the request, and getCarList steps it back if the
            // request fails. Example: with page 2 loaded, pull-up asks for 3, and a failure
            // returns the counter to 2.
            mCarListPageNo++;
            getCarList(true);
        }
    }
    
    /**
     * 获取车系列表
     */
    private void getSeriesListId(final int brandId)
    {
        // The network call runs on the shared executor. The UI step is posted only while the
        // fragment still has a view and an activity, and it checks the view again when it runs.
        GBExecutionPool.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                String pNameData = Constants.getCarSeriesById(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarBrandSeries(pNameData, brandId);
                final Activity activity = getActivity();
                if (getView() != null && activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getView() == null)
                                return;
                            // The result is dropped if the series layer was hidden in the
                            // meantime, for example by the overlay or by its own background tap.
                            if (mSelectSeriesView == null || mSelectSeriesView.getVisibility() != View.VISIBLE)
                                return;
                            PullToRefreshListView listView = (PullToRefreshListView) mSelectSeriesView.findViewById(R.id.listViewCarSeries);
                            listView.stopRefresh();
                            // The refresh stops before the failure check, so a failed fetch still
                            // ends the pull and leaves the rows unchanged.
                            if (!result.isSuccess() || result.getData() == null)
                            {
                                return;
                            }
                            
                            // The adapter lookup unwraps a HeaderViewListAdapter, as
                            // getCarItemAdapter does.
                            Adapter adapter = listView.getAdapter();
                            
                            SeriesAdapter seriesAdapter = null;
                            if (adapter == null)
                                seriesAdapter = new SeriesAdapter(getActivity());
                            else if (adapter instanceof HeaderViewListAdapter)
                            {
                                seriesAdapter = (SeriesAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                            }
                            else
                            {
                                seriesAdapter = (SeriesAdapter) adapter;
                            }
                            
                            // A no-limit row with brand id -1 is inserted at index 0 of the
                            // received list; this is the row the series click maps to position 1.
                            SeriesInfoBean temp = new SeriesInfoBean();
                            temp.setBrand_id(-1);
                            temp.setSeries_name(getString(R.string.no_limit));
                            result.getData().getSeries_list().add(0, temp);
                            seriesAdapter.setDataList(result.getData().getSeries_list());
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Fetches the brand groups on the pool thread. The UI step stops the brand list refresh and,
     * on success, stores the map and rebuilds the panel through refreshBrands.
     */
    private void getBrandList()
    {
        GBExecutionPool.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                String pNameData = Constants.getCarBrand(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarBrand(pNameData);
                final Activity activity = getActivity();
                if (getView() != null && activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getView() == null)
                                return;
                            // The UI step is skipped if the brand panel has never been inflated.
                            if (mSelectBrandsView == null)
                                return;
                            PullToRefreshListView listView = (PullToRefreshListView) mSelectBrandsView.findViewById(R.id.listViewBrands);
                            listView.stopRefresh();
                            if (!result.isSuccess() || result.getData() == null)
                            {
                                return;
                            }
                            mAllBrands = result.getData().getBrand_list();
                            refreshBrands();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 获取所有车列表
     */
    private void getCarList(final boolean isLoadMore)
    {
        // Only one car-list request may run at a time; a call made while one is in flight is
        // dropped. A filter or sort change made then is still kept in the fields and sent with the
        // next request.
        if (mIsRefrshing == false)
        {
            mIsRefrshing = true; // 正在刷新
            // A negative page is clamped to 0 before the request is built.
            mCarListPageNo = mCarListPageNo < 0 ? 0 : mCarListPageNo;
            
            GBExecutionPool.getExecutor().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The request reads the filter fields on the pool thread when it runs. A null
                    // source or new/old value becomes "", and an unset brand or series sends "".
                    String pListData = Constants.getCarListData(mCarSource == null ? "" : mCarSource, 
                            "360", String.valueOf(mMinMileage), 
                            "360", mCarNewOld == null ? "" : mCarNewOld,
                                    mSelectSeries == null ? "" : String.valueOf(mSelectSeries.getSeries_id()),
                                            "", String.valueOf(mCurrentSortType.getValue()), "",String.valueOf(mMinBroadTime), String.valueOf(mMaxBroadTime),
                                            String.valueOf(mCarListPageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                                            String.valueOf(mMinPrice), String.valueOf(mMaxPrice), String.valueOf(mMaxMileage),
                                            mSelectBrand == null ? "" : String.valueOf(mSelectBrand.getBrand_id()),
                                                    Constants.getSessionId(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarList(pListData);
                    final Activity activity = getActivity();
                    if (getView() != null && activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getView() != null)
                                {
                                    PullToRefreshListView listview = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    // Both the pull-down and pull-up spinners are stopped,
                                    // whichever one started this request.
                                    listview.stopRefresh();
                                    listview.stopLoadMore();
                                    // The flag is cleared before the result is checked, so a
                                    // failed request still allows the next one.
                                    mIsRefrshing = false;
                                    
                                    if (!result.isSuccess() || result.getData() == null)
                                    {
                                        // On failure the page steps back by one, undoing a
                                        // load-more increment, but never below 0; the server's
                                        // message is shown as a toast.
                                        mCarListPageNo = mCarListPageNo <= 0 ? 0 : mCarListPageNo - 1;
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    
                                    if (!isLoadMore)
                                    {
                                        // A fresh load replaces the rows; a load-more appends the
                                        // new page to the existing ones.
                                        getCarItemAdapter().setDataList(result.getData().getCar_list());
                                    }
                                    else
                                    {
                                        getCarItemAdapter().addDatas(result.getData().getCar_list());
                                    }
                                    // The divider colour is 0 when the list is empty and the
                                    // color_239_239_239 resource otherwise; its height is 0.5 dp
                                    // converted to pixels.
                                    listview.setDivider(new ColorDrawable(getCarItemAdapter().getCount() == 0 ? 0 : getResources().getColor(R.color.color_239_239_239)));
                                    listview.setDividerHeight(Utils.dip2px(getActivity(), 0.5f));
                                    // Pull-up loading follows the adapter's isCanLoadMore after
                                    // each page is applied, and stops after an empty page.
                                    listview.setPullLoadEnable(getCarItemAdapter().isCanLoadMore() && !Utils.isListNullOrEmpty(result.getData().getCar_list()));
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
