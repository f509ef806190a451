/*
 * Bottom popup with up to three NumberPicker wheels, filled in initView according to the window
 * type. For dates, changing the year or month rebuilds the day wheel. For provinces and cities,
 * each selected province starts a background city load whose reply fills the second wheel on the
 * main thread. OK reads each wheel's index and value and sends them to the listener. Call order is
 * constructor, then initView, then show; setProvinceList may come at any point.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CityBean;
import com.beans.ProvinceBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 滚轮选择框
 * Bottom window with up to three wheels and cancel/OK. OK reports each wheel's index and value:
 * <ul>
 * <li>TYPE_DATA: year (index 0 is ten years before this year, up to ten years after), month
 * (index 0 is January), day (index 0 is the 1st); values are the shown texts.</li>
 * <li>TYPE_NUMBER: 0 to 20, index equals the number.</li>
 * <li>TYPE_YES_NO: index 0 no, 1 yes; value is the shown text.</li>
 * <li>TYPE_GENDER: index 0 man, 1 woman; value is the shown text.</li>
 * <li>TYPE_PROVICE_CITY: the ProvinceBean and the CityBean (null while the cities are loading).</li>
 * </ul>
 * Unused wheels report index 0 and a null value.
 */
public class WheelViewPopupWindow extends PopupWindow implements View.OnClickListener {

    public enum WHEEL_VIEW_WINDOW_TYPE {
        TYPE_DATA, TYPE_NUMBER, TYPE_YES_NO, TYPE_GENDER, TYPE_PROVICE_CITY
    }

    public interface OnSelectItemListener {
        void onSelect(int firstIndex, Object firstValue, int secondIndex, Object secondValue, int thirdIndex, Object thirdValue);
    }

    /**
     * MAX_NUMBER gives 21 entries, 0 to 20. YEARS_AROUND gives 21 years, from this year minus 10
     * to this year plus 10.
     */
    private static final int MAX_NUMBER = 20;
    private static final int YEARS_AROUND = 10;

    private Context mContext;
    private OnSelectItemListener mListener;
    private WHEEL_VIEW_WINDOW_TYPE mType;
    private ArrayList<ProvinceBean> mProvinceList;
    /**
     * Null while a load runs or after a failed one; OK then reports a null city.
     */
    private ArrayList<CityBean> mCityList;
    /**
     * The wheels are null until initView runs, which is how setProvinceList knows whether it can
     * fill them yet.
     */
    private NumberPicker mFirstWheel;
    private NumberPicker mSecondWheel;
    private NumberPicker mThirdWheel;

    public WheelViewPopupWindow(Context context, OnSelectItemListener listener, WHEEL_VIEW_WINDOW_TYPE type) {
        super(context);
        mContext = context;
        mListener = listener;
        mType = type;
    }

    /**
     * Provinces for TYPE_PROVICE_CITY; may come before or after initView. The cities of the
     * selected province are then loaded.
     */
    public void setProvinceList(ArrayList<ProvinceBean> provinceList) {
        mProvinceList = provinceList;
        // Before initView the list is only stored; showProvinces in initView uses it later.
        if (mFirstWheel != null) {
            showProvinces();
        }
    }

    /**
     * Builds the content; call before showing.
     */
    public void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_wheel_popup_window, null);
        view.findViewById(R.id.tvWheelCancel).setOnClickListener(this);
        view.findViewById(R.id.tvWheelOk).setOnClickListener(this);
        mFirstWheel = (NumberPicker) view.findViewById(R.id.npWheelFirst);
        mSecondWheel = (NumberPicker) view.findViewById(R.id.npWheelSecond);
        mThirdWheel = (NumberPicker) view.findViewById(R.id.npWheelThird);
        // Hidden wheels are never given values, so their index reads 0, and getShownValue returns
        // null for them.
        mSecondWheel.setVisibility(View.GONE);
        mThirdWheel.setVisibility(View.GONE);

        switch (mType) {
            case TYPE_DATA:
                Calendar now = Calendar.getInstance();
                String[] years = new String[YEARS_AROUND * 2 + 1];
                for (int i = 0; i < years.length; i++) {
                    years[i] = String.valueOf(now.get(Calendar.YEAR) - YEARS_AROUND + i);
                }
                setValues(mFirstWheel, years);
                // Index 10 is the middle of the 21 years, which is this year.
                mFirstWheel.setValue(YEARS_AROUND);
                String[] months = new String[12];
                for (int i = 0; i < months.length; i++) {
                    months[i] = String.valueOf(i + 1);
                }
                setValues(mSecondWheel, months);
                // Calendar.MONTH is zero-based, which matches index 0 being January.
                mSecondWheel.setValue(now.get(Calendar.MONTH));
                mSecondWheel.setVisibility(View.VISIBLE);
                mThirdWheel.setVisibility(View.VISIBLE);
                // updateDays reads the year and month wheels, so they must be set first. The day
                // wheel must exist before today's day, minus 1, can be selected.
                updateDays();
                mThirdWheel.setValue(now.get(Calendar.DAY_OF_MONTH) - 1);
                // One listener serves both year and month. When the new month is shorter,
                // setMaxValue lowers a selected day beyond it; the 31st becomes the 30th on a
                // switch to April.
                NumberPicker.OnValueChangeListener dateChanged = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        updateDays();
                    }
                };
                mFirstWheel.setOnValueChangedListener(dateChanged);
                mSecondWheel.setOnValueChangedListener(dateChanged);
                break;
            case TYPE_NUMBER:
                String[] numbers = new String[MAX_NUMBER + 1];
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = String.valueOf(i);
                }
                setValues(mFirstWheel, numbers);
                break;
            case TYPE_YES_NO:
                setValues(mFirstWheel, new String[]{mContext.getString(R.string.no), mContext.getString(R.string.yes)});
                break;
            case TYPE_GENDER:
                setValues(mFirstWheel, new String[]{mContext.getString(R.string.man), mContext.getString(R.string.woman)});
                break;
            case TYPE_PROVICE_CITY:
                mSecondWheel.setVisibility(View.VISIBLE);
                // A single empty entry gives both wheels a valid displayed value before provinces
                // and cities arrive.
                setValues(mFirstWheel, new String[]{""});
                setValues(mSecondWheel, new String[]{""});
                // Every change of province starts a new city load.
                mFirstWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        loadCities(newVal);
                    }
                });
                // Fills provinces now if setProvinceList already ran; otherwise that call fills
                // them later.
                showProvinces();
                break;
        }

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setValues(NumberPicker wheel, String[] values) {
        // Displayed values are cleared first, since the old array must fit the new range.
        wheel.setDisplayedValues(null);
        // Minimum 0 makes each index equal the array position. Wrap is off, so the ends don't
        // loop. Blocking descendant focus keeps the picker's text field from taking input, so
        // values can't be typed in.
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Day wheel follows the length of the selected month, e.g. 29 days for February 2016.
     */
    private void updateDays() {
        Calendar month = Calendar.getInstance();
        // Clearing the calendar drops the current time fields before year, month and day 1 are
        // set. getActualMaximum then gives 28 to 31, and the year is parsed from the year wheel's
        // shown text.
        month.clear();
        month.set(Integer.parseInt(mFirstWheel.getDisplayedValues()[mFirstWheel.getValue()]), mSecondWheel.getValue(), 1);
        String[] days = new String[month.getActualMaximum(Calendar.DAY_OF_MONTH)];
        for (int i = 0; i < days.length; i++) {
            days[i] = String.valueOf(i + 1);
        }
        setValues(mThirdWheel, days);
    }

    private void showProvinces() {
        // A null or empty list leaves the placeholder in place.
        if (mProvinceList == null || mProvinceList.isEmpty()) {
            return;
        }
        String[] names = new String[mProvinceList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mProvinceList.get(i).getProvince();
        }
        setValues(mFirstWheel, names);
        // Reads the value after setValues, which may have lowered it to fit the new list.
        loadCities(mFirstWheel.getValue());
    }

    /**
     * Loads the province's cities in the background; a reply for a province no longer selected is
     * dropped.
     */
    private void loadCities(final int provinceIndex) {
        // Cleared before the load starts, so OK during the load reports a null city over the
        // placeholder.
        mCityList = null;
        setValues(mSecondWheel, new String[]{""});
        // The province is read here, on the caller's thread, so the background task never touches
        // the list.
        final ProvinceBean province = mProvinceList.get(provinceIndex);
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Builds the request body from the stored device identifier and calls the server
                // on the executor thread.
                String data = Constants.getProvinceCityListData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCityList(province.getProvince_id(), data);
                // Posting to the wheel runs the reply on the main thread, where views may be
                // changed.
                mSecondWheel.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply is dropped if another province is now selected. It is also
                        // dropped if the call failed or returned no cities, which leaves the
                        // placeholder shown and mCityList null.
                        if (mFirstWheel.getValue() != provinceIndex || !result.isSuccess() || result.getData() == null
                                || result.getData().getCity_list() == null || result.getData().getCity_list().isEmpty()) {
                            return;
                        }
                        mCityList = result.getData().getCity_list();
                        String[] names = new String[mCityList.size()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = mCityList.get(i).getCity_name();
                        }
                        setValues(mSecondWheel, names);
                    }
                });
            }
        });
    }

    private Object getShownValue(NumberPicker wheel) {
        // A visible wheel reports its shown text, and a hidden one reports null.
        return wheel.getVisibility() == View.VISIBLE ? wheel.getDisplayedValues()[wheel.getValue()] : null;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the window; only OK goes on to report.
        dismiss();
        if (v.getId() != R.id.tvWheelOk) {
            return;
        }
        if (mType == WHEEL_VIEW_WINDOW_TYPE.TYPE_PROVICE_CITY) {
            // Province is null without a list and city is null while loading, but both indices are
            // still reported.
            ProvinceBean province = mProvinceList == null || mProvinceList.isEmpty() ? null : mProvinceList.get(mFirstWheel.getValue());
            CityBean city = mCityList == null ? null : mCityList.get(mSecondWheel.getValue());
            // The third wheel is unused for this type, so it reports 0 and null.
            mListener.onSelect(mFirstWheel.getValue(), province, mSecondWheel.getValue(), city, 0, null);
        } else {
            mListener.onSelect(mFirstWheel.getValue(), getShownValue(mFirstWheel), mSecondWheel.getValue(),
                    getShownValue(mSecondWheel), mThirdWheel.getValue(), getShownValue(mThirdWheel));
        }
    }
}
