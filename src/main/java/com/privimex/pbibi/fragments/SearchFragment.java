/*
 * Runs a keyword search over either cars or users and shows the results in a pull-to-refresh list,
 * with a tab for each kind of search. Between searches the list shows the saved keyword history,
 * which is kept as a JSON array string under the "search_keywords" preference. Each kind of search
 * keeps its adapter, page number and in-flight flag in a SEARCH_TYPE enum constant. Those
 * constants are static, so they are shared by every instance of this fragment and are reset in
 * initView and onDestroy. A request is built and sent on an executor thread, and its result is
 * applied on the UI thread.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ResponseObject2;
import com.bean.ServerResultBean;
import com.beans.FeedUserBean;
import com.beans.ResponCarListBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CarItemAdapter;
import com.privimex.pbibi.adapters.MyBaseAdapter;
import com.privimex.pbibi.adapters.SearchKeyWordAdapter;
import com.privimex.pbibi.adapters.SearchUserAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the list's pull listener, so pulling down calls onRefresh and pulling up
 * calls onLoadMore; it also handles clicks on the cancel button and both tabs.
 */
public class SearchFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    /**
     * 当前选取的搜索方式
     */
    private SEARCH_TYPE mCurrentSearchType;
    /**
     * 搜索关键字适配器
     */
    private SearchKeyWordAdapter mSearchKeyWordAdapter;
    /**
     * 搜索关键字数组
     */
    private ArrayList<String> mKeywords;
    /**
     * 搜索关键字JSON数组
     */
    private JSONArray mKeywordArray;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    /**
     * Wires the list, the tabs and the search box; load-more starts disabled and is only enabled
     * once a result page arrives.
     */
    @Override
    protected void initView(View rootView) {
        final PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setPullToRefreshListViewListener(this);


        rootView.findViewById(R.id.tvCancel).setOnClickListener(this);
        rootView.findViewById(R.id.rlCar).setOnClickListener(this);
        rootView.findViewById(R.id.rlUser).setOnClickListener(this);

        //搜素框
        getEtSearch().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves the
                // editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Page 0 makes the result replace the adapter's rows instead of being appended
                    // to them.
                    mCurrentSearchType.pageNo = 0;
                    String se = getKeyWord();
                    if (!TextUtils.isEmpty(se)) {
                        if (mCurrentSearchType == SEARCH_TYPE.TYPE_CAR) {
                            getCarList(se);
                        } else {
                            getSearchUser(se);
                        }
                        // Only a non-empty keyword that started a search is stored in the history.
                        addKeywords(se);

                        // Swaps the list from the keyword history to the current type's result
                        // adapter, which the request fills when it returns.
                        listView.setAdapter(mCurrentSearchType.adapter);

                    }
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The kind of adapter attached to the list decides what a tap does: open a car,
                // open a user, or rerun a history keyword.
                MyBaseAdapter adapter = getMyBaseAdapter();
                if (adapter instanceof CarItemAdapter) {
                    // The position is reduced by one to skip the header row that precedes the
                    // adapter's rows, as the header wrapping in getMyBaseAdapter shows.
                    ResponCarListBean bean = ((CarItemAdapter) adapter).getItem(position - 1);
                    if (bean != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("car_id", bean.getCar_info().getCar_id());
                        gotoPager(CarDetailFragment.class, bundle);
                    }
                } else if (adapter instanceof SearchUserAdapter) {
                    // Opening another user's page needs a login; without one, only a toast is
                    // shown.
                    if (!DataManger.getInstance().isUserLogin()) {
                        Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    } else {
                        FeedUserBean bean = ((SearchUserAdapter) adapter).getItem(position - 1);
                        if (bean != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("user_id", bean.getUser_id());
                            gotoPager(OtherUserFragment.class, bundle);
                        }
                    }
                } else if (adapter instanceof SearchKeyWordAdapter) {
                    // A tapped history keyword is put in the box and searched again, but
                    // addKeywords is not called because the word is already stored.
                    String se = ((SearchKeyWordAdapter) adapter).getItem(position - 1);
                    getEtSearch().setText(se);
					mCurrentSearchType.pageNo = 0;
                    String str = getKeyWord();
                    // Keywords added here come from getKeyWord, which trims them, so the trimmed
                    // length puts the cursor at the end of the text.
                    getEtSearch().setSelection(str.length());
					if (!TextUtils.isEmpty(str)) {
                        if (mCurrentSearchType == SEARCH_TYPE.TYPE_CAR) {
                            getCarList(str);
                        } else {
                            getSearchUser(str);
                        }
                        listView.setAdapter(mCurrentSearchType.adapter);
                    }
                }
            }
        });

        // The enum constants outlive this fragment, so a previous instance's adapters, page
        // numbers or in-flight flags would carry over without this reset; a null type also makes
        // onStart choose car search.
        mCurrentSearchType = null;
        SEARCH_TYPE.TYPE_CAR.resetDatas();
        SEARCH_TYPE.TYPE_USER.resetDatas();
    }

    /**
     * The list wraps its adapter in a HeaderViewListAdapter when it has header or footer rows, so
     * the real adapter is unwrapped first; with no adapter set this returns null and none of the
     * instanceof checks match.
     */
    public MyBaseAdapter getMyBaseAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        Adapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return (MyBaseAdapter) (((HeaderViewListAdapter) adapter).getWrappedAdapter());
        } else {
            return (MyBaseAdapter) listView.getAdapter();
        }
    }

    /**
     * 获取输入框中的字符
     *
     * @return 输入字符
     */
    private String getKeyWord() {
        // Trimming makes whitespace-only input count as empty, so it never triggers a search or
        // enters the history.
        return getEtSearch().getText().toString().trim();
    }

    /**
     * 获取搜素输入框的控件
     *
     * @return EditText
     */
    private EditText getEtSearch() {
        // Looked up on each call through getView(), so it can only be used while the fragment's
        // view exists.
        return (EditText) getView().findViewById(R.id.etSearch);

    }

    /**
     * The first start picks car search with a new adapter; later starts keep whichever tab was
     * chosen, then redraw for it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCurrentSearchType == null) {
            mCurrentSearchType = SEARCH_TYPE.TYPE_CAR;
            mCurrentSearchType.adapter = new CarItemAdapter(getActivity());
        }
        changeViewByCurrentSelect();
    }

    /**
     * Underlines the selected tab and then puts the screen in one of three states: results, the
     * not-found panel, or the keyword history.
     */
    private void changeViewByCurrentSelect() {
        if (mCurrentSearchType == SEARCH_TYPE.TYPE_CAR) {
            getView().findViewById(R.id.lineCar).setBackgroundColor(getResources().getColor(R.color.color_194_158_103));
            getView().findViewById(R.id.lineUser).setBackgroundColor(getResources().getColor(R.color.color_239_239_239));
        } else {
            getView().findViewById(R.id.lineUser).setBackgroundColor(getResources().getColor(R.color.color_194_158_103));
            getView().findViewById(R.id.lineCar).setBackgroundColor(getResources().getColor(R.color.color_239_239_239));
        }

        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        // A data list that holds zero rows means a search ran and found nothing; with rows,
        // load-more stays on only for a multiple of ten, so 20 rows keeps it on and 23 turns it
        // off.
        if (mCurrentSearchType.adapter != null && mCurrentSearchType.adapter.getDatas() != null) {
            if (mCurrentSearchType.adapter.getCount() == 0) {
                getView().findViewById(R.id.rlNoFound).setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.rlNoFound).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setPullLoadEnable(mCurrentSearchType.adapter.getCount() % 10 == 0);
            }
        } else {
            // With no adapter or no data list yet, no search has filled this type, so the
            // not-found panel stays hidden and the history check below takes over.
            getView().findViewById(R.id.rlNoFound).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        }

        // The history shows only when the not-found panel is hidden and there is nothing to list;
        // the null check comes first so getCount is never called on a missing adapter.
        if (getView().findViewById(R.id.rlNoFound).getVisibility() == View.GONE && (mCurrentSearchType.adapter == null || mCurrentSearchType.adapter.getCount() == 0)) {
            // The history adapter is built once and reused; its delete callback removes the word
            // from both the cached list and the stored preference.
            if (mSearchKeyWordAdapter == null) {
                mSearchKeyWordAdapter = new SearchKeyWordAdapter(getActivity());
                mSearchKeyWordAdapter.setOnDeleteKeyword(new SearchKeyWordAdapter.OnDeleteKeyword() {
                    @Override
                    public void onDelete(String keyword) {
                        removeKeywords(keyword);
                    }
                });
            }
            // getKeywords returns the cached list itself, so the adapter shows the same list that
            // addKeywords and removeKeywords change.
            mSearchKeyWordAdapter.setDataList(getKeywords());
            listView.setAdapter(mSearchKeyWordAdapter);
            // The history is a plain list, so it can neither be refreshed nor paged.
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);
        } else {
            listView.setAdapter(mCurrentSearchType.adapter);
        }
    }

    /**
     * A keyword already in the list is ignored, so the history holds no duplicates; a new one is
     * appended to both the list and the JSON array, and the whole array is written back.
     */
    public void addKeywords(String keyword) {
        if (mKeywords == null) {
            mKeywords = getKeywords();
        }
        if (!mKeywords.contains(keyword)) {
            mKeywords.add(keyword);
            // Calling getKeywordArray loads the array if needed, so mKeywordArray is set when it
            // is serialized on the next line.
            getKeywordArray().put(keyword);
            PreferencesWrapper.getInstanse(getActivity()).setPreferenceStringValue("search_keywords", mKeywordArray.toString());
        }
    }

    /**
     * Only the first matching entry is removed; the JSON array is then rebuilt from the list so
     * the two stay identical before saving.
     */
    public void removeKeywords(String keyword) {
        if (mKeywords == null) {
            mKeywords = getKeywords();
        }
        if (mKeywords.contains(keyword)) {
            mKeywords.remove(keyword);
            mKeywordArray = new JSONArray();
            // The rebuilt array comes from the filtered list, so any empty strings that were
            // stored are dropped on the first removal.
            for (String str : mKeywords) {
                mKeywordArray.put(str);
            }
            PreferencesWrapper.getInstanse(getActivity()).setPreferenceStringValue("search_keywords", mKeywordArray.toString());
        }
    }

    /**
     * Loads the history once from the JSON array and caches it; empty strings are skipped, and a
     * JSONException is logged while the entries read before it are kept.
     */
    public ArrayList<String> getKeywords() {
        if (mKeywords == null) {
            mKeywords = new ArrayList<String>();
            try {
                mKeywordArray = getKeywordArray();
                int length = mKeywordArray.length();
                for (int i = 0; i < length; i++) {
                    String str = (String) mKeywordArray.get(i);
                    if (!TextUtils.isEmpty(str)) {
                        mKeywords.add(str);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mKeywords;
    }

    /**
     * Parses the stored string once and caches the array; with no stored value it starts an empty
     * array, so a first search saves "[\"word\"]".
     */
    public JSONArray getKeywordArray() {
        if (mKeywordArray == null) {
            String keywords = PreferencesWrapper.getInstanse(getActivity()).getPreferenceStringValue("search_keywords", "");
            if (!TextUtils.isEmpty(keywords)) {
                try {
                    mKeywordArray = new JSONArray(keywords);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mKeywordArray = new JSONArray();
            }
        }
        return mKeywordArray;
    }

    /**
     * Each tab's adapter is built once and then kept, so switching tabs shows that type's earlier
     * results instead of running a new search.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                goBack();
                break;
            case R.id.rlCar:   //车型
                mCurrentSearchType = SEARCH_TYPE.TYPE_CAR;
                if (mCurrentSearchType.adapter == null) {
                    mCurrentSearchType.adapter = new CarItemAdapter(getActivity());
                }
                changeViewByCurrentSelect();
                break;
            case R.id.rlUser:  //用户
                // Without a login the user tab is not selected; the login page opens and the
                // current type is left as it was.
                if (!DataManger.getInstance().isUserLogin()) {
                    gotoPager(LoginFragment.class, null);
                } else {
                    mCurrentSearchType = SEARCH_TYPE.TYPE_USER;
                    if (mCurrentSearchType.adapter == null) {
                        mCurrentSearchType.adapter = new SearchUserAdapter(getActivity());
                    }
                    changeViewByCurrentSelect();
                }
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        String se = getKeyWord();
        if (mCurrentSearchType == SEARCH_TYPE.TYPE_CAR) {
            if (TextUtils.isEmpty(se)) {
                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                listView.stopRefresh();
                mCurrentSearchType.pageNo = 0;
                if (mCurrentSearchType.adapter == null) {
                    mCurrentSearchType.adapter = new CarItemAdapter(getActivity());
                }
                mCurrentSearchType.adapter.clearData();
            }
            if (!mCurrentSearchType.isRefreshing && !TextUtils.isEmpty(se)) {
                mCurrentSearchType.pageNo = 0;
                getCarList(se);
            }
        } else {
            if (TextUtils.isEmpty(se)) {
                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                listView.stopRefresh();
                mCurrentSearchType.pageNo = 0;
                if (mCurrentSearchType.adapter == null) {
                    mCurrentSearchType.adapter = new SearchUserAdapter(getActivity());
                }
                mCurrentSearchType.adapter.clearData();
            }
            if (!mCurrentSearchType.isRefreshing && !TextUtils.isEmpty(se)) {
                mCurrentSearchType.pageNo = 0;
                getSearchUser(se);
            }
        }
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        String se = getKeyWord();
        if (mCurrentSearchType == SEARCH_TYPE.TYPE_CAR) {
            if (TextUtils.isEmpty(se)) {
                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                listView.stopLoadMore();
                mCurrentSearchType.pageNo = 0;
                if (mCurrentSearchType.adapter == null) {
                    mCurrentSearchType.adapter = new CarItemAdapter(getActivity());
                }
                mCurrentSearchType.adapter.clearData();
            }
            if (!mCurrentSearchType.isRefreshing && !TextUtils.isEmpty(se)) {
                mCurrentSearchType.pageNo++;
                getCarList(se);
            }
        } else {
            if (TextUtils.isEmpty(se)) {
                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                listView.stopLoadMore();
                mCurrentSearchType.pageNo = 0;
                if (mCurrentSearchType.adapter == null) {
                    mCurrentSearchType.adapter = new SearchUserAdapter(getActivity());
                }
                mCurrentSearchType.adapter.clearData();
            }
            if (!mCurrentSearchType.isRefreshing && !TextUtils.isEmpty(se)) {
                mCurrentSearchType.pageNo++;
                getSearchUser(se);
            }
        }
    }

    /**
     * 获取车列表
     *
     * @param se 搜素关键字
     */
    private void getCarList(final String se) {
        // Callers call this only while car search is current, so the flag checked here is the car
        // type's own, and a second request cannot start while one is pending.
        if (mCurrentSearchType.isRefreshing || TextUtils.isEmpty(se)) {
            return;
        }
        // The car constant is captured instead of the current type, so the result lands in the car
        // adapter even if the user switches tabs before it returns.
        final SEARCH_TYPE searchType = SEARCH_TYPE.TYPE_CAR;
        // The flag is set before the task is queued, which blocks overlapping requests; it is
        // cleared on the UI thread when the result is applied.
        searchType.isRefreshing = true;
        // A negative page is clamped to 0 before it is sent.
        searchType.pageNo = searchType.pageNo < 0 ? 0 : searchType.pageNo;
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String jsonBody;
                try {
                    // The keyword is URL-encoded as UTF-8 and the type's zero-based page number is
                    // sent as a string.
                    jsonBody = Constants.getCarListData("", "360", "0", "360", "", "", URLEncoder.encode(se, "utf-8"), "0", "", "0", "0", String.valueOf(searchType.pageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), "0", "0", "0", "", Constants.getSessionId(BaseApplication.getAppContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                // The request runs here on the executor thread, off the main thread, and its
                // result is applied afterwards on the UI thread.
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarList(jsonBody);
                final Activity activity = getActivity();
                // If the fragment has lost its view or its activity while the request ran, the
                // result is dropped.
                if (getView() == null || activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view can be destroyed between posting this
                        // runnable and running it.
                        if (getView() == null) {
                            return;
                        }
                        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                        listView.setVisibility(View.VISIBLE);

                        // Load-more is switched on before the result is read, so a failed request
                        // leaves the user free to pull up and retry.
                        listView.setPullRefreshEnable(true);
                        listView.setPullLoadEnable(true);
                        listView.stopRefresh();
                        listView.stopLoadMore();

                        searchType.isRefreshing = false;

                        if (searchType.adapter == null) {
                            searchType.adapter = new CarItemAdapter(getActivity());
                        }
                        if (result.isSuccess() && result.getData() != null) {
                            // Page 0 replaces the rows and any later page appends to them, so a
                            // refresh starts the list over.
                            if (searchType.pageNo == 0) {
                                searchType.adapter.setDataList(result.getData().getCar_list());
                            } else {
                                searchType.adapter.addDatas(result.getData().getCar_list());
                            }

                            // The list and the not-found panel are changed only if car search is
                            // still the selected tab, because the list may now be showing user
                            // results.
                            if (searchType == mCurrentSearchType) {
                                listView.setPullLoadEnable(true);
                                if (searchType.adapter.getCount() == 0) {
                                    listView.setVisibility(View.GONE);
                                    getView().findViewById(R.id.rlNoFound).setVisibility(View.VISIBLE);
                                    listView.setPullLoadEnable(false);
                                } else {
                                    // Pages hold ten rows, so a count that is not a multiple of
                                    // ten means the last page came back short and there is nothing
                                    // more to load. For example, 20 rows keeps load-more on and 23
                                    // turns it off, as does a page that brought no rows.
                                    if (searchType.adapter.getCount() % 10 != 0 || Utils.isListNullOrEmpty(result.getData().getCar_list())) {
                                        listView.setPullLoadEnable(false);
                                    }
                                    getView().findViewById(R.id.rlNoFound).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // A failed page steps pageNo back so the next load-more asks for the
                            // same page again; for example, page 3 failing sets it to 2, and page
                            // 0 stays at 0.
                            searchType.pageNo = searchType.pageNo <= 0 ? 0 : searchType.pageNo - 1;
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取搜索用户
     *
     * @param se 搜索字符
     */
    private void getSearchUser(final String se) {
        // Same flow as getCarList for users; unlike the car search, load-more is not switched on
        // before the result, so a failed page leaves it as it was.
        if (mCurrentSearchType.isRefreshing || TextUtils.isEmpty(se)) {
            return;
        }
        // The user constant is captured, so the result always lands in the user adapter, whichever
        // tab is showing when it returns.
        final SEARCH_TYPE searchType = SEARCH_TYPE.TYPE_USER;
        searchType.isRefreshing = true;
        searchType.pageNo = searchType.pageNo < 0 ? 0 : searchType.pageNo;

        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String jsonBody;
                try {
                    // Sends the session, the UTF-8 URL-encoded keyword, the zero-based page and
                    // the device identifier.
                    jsonBody = Constants.getSearchUserData(Constants.getSessionId(BaseApplication.getAppContext()), URLEncoder.encode(se, "utf-8"), String.valueOf(searchType.pageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                final ServerResultBean<ResponseObject2> result = DataManger.getInstance().getSearchUserList(jsonBody);
                final Activity activity = getActivity();
                if (getView() == null || activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                        listView.setVisibility(View.VISIBLE);

                        listView.setPullRefreshEnable(true);
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        searchType.isRefreshing = false;

                        if (searchType.adapter == null) {
                            searchType.adapter = new SearchUserAdapter(getActivity());
                        }
                        if (result.isSuccess() && result.getData() != null) {
                            // Page 0 replaces the user rows and later pages append to them.
                            if (searchType.pageNo == 0) {
                                searchType.adapter.setDataList(result.getData().getList());
                            } else {
                                searchType.adapter.addDatas(result.getData().getList());
                            }

                            if (searchType == mCurrentSearchType) {
                                listView.setPullLoadEnable(true);
                                if (searchType.adapter.getCount() == 0) {
                                    listView.setVisibility(View.GONE);
                                    getView().findViewById(R.id.rlNoFound).setVisibility(View.VISIBLE);
                                    listView.setPullLoadEnable(false);
                                } else {
                                    // Uses the same ten-row paging rule as the car search to
                                    // decide whether more pages remain.
                                    if (searchType.adapter.getCount() % 10 != 0 || Utils.isListNullOrEmpty(result.getData().getList())) {
                                        listView.setPullLoadEnable(false);
                                    }
                                    getView().findViewById(R.id.rlNoFound).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // On failure the page is stepped back so the same page is asked for
                            // again, never going below 0.
                            searchType.pageNo = searchType.pageNo <= 0 ? 0 : searchType.pageNo - 1;
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the shared enum state so the next instance starts on car search with no old adapters,
     * page numbers or in-flight flags; it also drops adapters that were built with this fragment's
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCurrentSearchType = null;
        SEARCH_TYPE.TYPE_CAR.resetDatas();
        SEARCH_TYPE.TYPE_USER.resetDatas();
    }

    /**
     * 搜索的类型
     */
    enum SEARCH_TYPE {
        /**
         * Each constant is a single shared instance, so the mutable fields below are shared by
         * every SearchFragment and must be reset between uses.
         */
        TYPE_CAR(0), TYPE_USER(1);

        /**
         * Built lazily by the fragment for the matching kind of search; it is null again after
         * resetDatas.
         */
        public MyBaseAdapter adapter;
        /**
         * True from the moment a request is queued until its result is applied on the UI thread;
         * it blocks overlapping requests of the same type.
         */
        public boolean isRefreshing;
        /**
         * Zero-based page index sent with the request; it is reset to 0 for a new search and
         * stepped back when a page fails.
         */
        public int pageNo;
        private int value;

        SEARCH_TYPE(int value) {
            this.value = value;
            this.isRefreshing = false;
            this.pageNo = 0;
        }

        /**
         * Returns the constant to its starting state, with no adapter, page 0 and nothing in
         * flight.
         */
        public void resetDatas() {
            this.isRefreshing = false;
            this.pageNo = 0;
            adapter = null;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
