/*
 * Shows a car-loan form for one car: the user picks a down-payment share and a repayment term,
 * sees the down payment and monthly instalment recomputed, and submits a name and phone number.
 * The car arrives through the DataManger singleton, which initView reads once and then clears;
 * onStart leaves the screen via goBack when no car was handed over. Each option click stores the
 * view's tag in mFirstPayType or mPeriodizationType, restyles that row and calls resetMoney.
 * Submission reads the form on the UI thread, sends the request from a GBExecutionPool thread and
 * posts the outcome back with runOnUiThread.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ServerResultBean;
import com.beans.CarInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class LoanFragment extends BaseFragment {

    //车对象
    private CarInfoBean mCarInfoBean;
    //首付类型
    private int mFirstPayType;
    //期限类型
    private int mPeriodizationType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_loan;
    }

    @Override
    protected void initView(View view) {
        //提交申请
        view.findViewById(R.id.tvSubmitApply).setOnClickListener(this);

        //首付20%~80%
        initSubView(view.findViewById(R.id.tvFirstPay20), 1);
        // The numbers 1 to 4 become view tags that onClick casts back to Integer, so every option
        // view must pass through initSubView or the click would fail on a null tag.
        initSubView(view.findViewById(R.id.tvFirstPay40), 2);
        initSubView(view.findViewById(R.id.tvFirstPay60), 3);
        initSubView(view.findViewById(R.id.tvFirstPay80), 4);

        //期限 12期，24期，36期，60期
        initSubView(view.findViewById(R.id.tvPeriodization12), 1);
        initSubView(view.findViewById(R.id.tvPeriodization24), 2);
        initSubView(view.findViewById(R.id.tvPeriodization36), 3);
        initSubView(view.findViewById(R.id.tvPeriodization60), 4);

        // Reading the shared value and then setting it to null means the handoff is consumed once;
        // if nothing was set, mCarInfoBean stays null and onStart backs out.
        if (DataManger.getInstance().getData() != null)
        {
            mCarInfoBean = (CarInfoBean) DataManger.getInstance().getData();
            DataManger.getInstance().setData(null);
        }
    }

    private void initSubView(View v, int tag)
    {
        v.setTag(tag);
        v.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a car there is no price to compute with, so the screen returns instead of
        // rendering.
        if (mCarInfoBean == null)
        {
            goBack();
        }
        else
        {
            // Defaults apply only while a type is still 0, so a later restart keeps the user's
            // choice; option 2 for both means 40% down over 24 months, and both rows are restyled
            // before resetMoney reads the types.
            if (mFirstPayType <= 0)
                mFirstPayType = 2;
            if (mPeriodizationType <= 0)
                mPeriodizationType = 2;
            resetFirstPayViewByType();
            resetPeriodizationViewByType();
            resetMoney();
        }
    }

    private String getContactName()
    {
        return ((EditText)getView().findViewById(R.id.etName)).getText().toString().trim();
    }

    private String getPhoneNumber()
    {
        return ((EditText)getView().findViewById(R.id.etPhoneNumber)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tvFirstPay20: //首付20%
            case R.id.tvFirstPay40: //首付40%
            case R.id.tvFirstPay60: //首付60%
            case R.id.tvFirstPay80: //首付80%
                // The tag set in initSubView gives the option number; the row is restyled and both
                // amounts are recomputed at once.
                mFirstPayType = (Integer) v.getTag();
                resetFirstPayViewByType();
                resetMoney();
                break;
            case R.id.tvPeriodization12: //12期
            case R.id.tvPeriodization24: //24期
            case R.id.tvPeriodization36: //36期
            case R.id.tvPeriodization60: //60期
                // Same handling as the down-payment options, applied to the term row.
                mPeriodizationType = (Integer) v.getTag();
                resetPeriodizationViewByType();
                resetMoney();
                break;
            case R.id.tvSubmitApply: //提交申请
                // Repeats onStart's check because the request needs the car id.
                if (mCarInfoBean == null)
                {
                    goBack();
                    return;
                }
                if (TextUtils.isEmpty(getContactName()))
                {
                    Toast.makeText(getActivity(), getString(R.string.please_input_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(getPhoneNumber()))
                {
                    Toast.makeText(getActivity(), getString(R.string.please_input_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The views and resources are read here, on the UI thread, while the screen is shown.
                final String contactName = getContactName(), phoneNumber = getPhoneNumber();
                // The label of the chosen option is found by building a string-resource name from
                // the type number, e.g. type 3 gives firset_pay_3, so resources firset_pay_1 to
                // firset_pay_4 and periodization_1 to periodization_4 must exist for getString to
                // succeed.
                final String firstPay = getString(getResources().getIdentifier("firset_pay_"+mFirstPayType, "string", getActivity().getPackageName()));
                final String periodization = getString(getResources().getIdentifier("periodization_"+mPeriodizationType, "string", getActivity().getPackageName()));
                GBExecutionPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Name and both labels are URL-encoded as UTF-8 before
                            // Constants.getLoanApplyData assembles the request; the phone number
                            // and car id are passed as they are. Java always supports UTF-8, so
                            // the catch below only logs.
                            String data = Constants.getLoanApplyData(URLEncoder.encode(contactName, "utf-8"), Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                                    phoneNumber, mCarInfoBean.getCar_id(), URLEncoder.encode(firstPay, "utf-8"),
                                    URLEncoder.encode(periodization, "utf-8"));
                            // The result comes back synchronously on this worker thread, which is
                            // why the call runs on the pool rather than the UI thread.
                            final ServerResultBean<String> result = DataManger.getInstance().applyLoan(data);
                            final Activity activity = getActivity();
                            // The fragment may have been detached while the request ran; the check
                            // is repeated on the UI thread because it can also be detached between
                            // posting and running.
                            if (getView() != null && activity != null)
                            {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() != null)
                                        {
                                            // On success the screen closes; on failure it stays
                                            // open with the server's message so the form can be
                                            // sent again.
                                            if (result.isSuccess())
                                            {
                                                Toast.makeText(getActivity(), getString(R.string.applay_successful), Toast.LENGTH_SHORT).show();
                                                goBack();
                                            }
                                            else
                                            {
                                                Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Recomputes both amounts from the car price and the current types and needs mCarInfoBean and
     * the view to exist. Example: price 30 with down-payment type 1 and term type 4 gives scale
     * 0.2, a first pay of 6.0 shown as 6.00, a 60-month term, factor 0.0031, and a monthly value
     * of (30 - 6) * 10000 * 1.0031 / 60 + 0.5 = 4012.9, truncated to 4012.
     */
    public void resetMoney()
    {
        TextView tvFistPayMoney = (TextView) getView().findViewById(R.id.tvFistPayMoney);
        TextView tvMonthlyPayMoney = (TextView) getView().findViewById(R.id.tvMonthlyPayMoney);
        // Types 1 to 4 map to 20%, 40%, 60% and 80% of the price.
        float fistPayScale = 0.2f * mFirstPayType;
        int periodization = 60;
        if (mPeriodizationType <= 3)
            periodization = mPeriodizationType * 12;
        float firstPay = mCarInfoBean.getPrice() * fistPayScale;
        // Two decimal places, rounded by DecimalFormat's default half-even mode.
        DecimalFormat decimalFormat=new DecimalFormat(".00");
        String firstPayStr = decimalFormat.format(firstPay);
        tvFistPayMoney.setText(getString(R.string._wan, firstPayStr));

        // A per-term factor applied once to the whole financed amount, not compounded per month.
        float monthlyAdd;
        if (mPeriodizationType == 1)
        {
            monthlyAdd = 0.0033f;
        }
        else if (mPeriodizationType == 2)
        {
            monthlyAdd = 0.0033f;
        }
        else if (mPeriodizationType == 3)
        {
            monthlyAdd = 0.0034f;
        }
        else
            monthlyAdd = 0.0031f;
        // The price difference is scaled by 10000, spread over the months, and adding 0.5 before
        // the int cast rounds a positive result half up.
        int monthlyPay = (int) ((mCarInfoBean.getPrice() - firstPay) * 10000 * (1+monthlyAdd) / periodization + 0.5f);
        tvMonthlyPayMoney.setText(String.valueOf(monthlyPay));
    }

    /**
     * Resets all four down-payment views to the plain color and weight, then highlights only the
     * one matching mFirstPayType; a type outside 1 to 4 leaves none highlighted.
     */
    private void resetFirstPayViewByType()
    {
        TextView tvFirstPay20 = (TextView) getView().findViewById(R.id.tvFirstPay20); //首付20%
        TextView tvFirstPay40 = (TextView) getView().findViewById(R.id.tvFirstPay40); //首付40%
        TextView tvFirstPay60 = (TextView) getView().findViewById(R.id.tvFirstPay60); //首付60%
        TextView tvFirstPay80 = (TextView) getView().findViewById(R.id.tvFirstPay80); //首付80%
        int color = getResources().getColor(R.color.color_111_111_111);
        changeText(tvFirstPay20, color);
        changeText(tvFirstPay40, color);
        changeText(tvFirstPay60, color);
        changeText(tvFirstPay80, color);
        color = getResources().getColor(R.color.color_194_158_103);
        if (mFirstPayType == 1) {
            changeText(tvFirstPay20, color);
            TextPaint tp = tvFirstPay20.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        } else if (mFirstPayType == 2){
            changeText(tvFirstPay40, color);
            TextPaint tp = tvFirstPay40.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
        else if (mFirstPayType == 3){
            changeText(tvFirstPay60, color);
            TextPaint tp = tvFirstPay60.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
        else if (mFirstPayType == 4){
            changeText(tvFirstPay80, color);
            TextPaint tp = tvFirstPay80.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
    }

    /**
     * The same reset-then-highlight pattern as resetFirstPayViewByType, applied to the term row
     * and mPeriodizationType.
     */
    private void resetPeriodizationViewByType()
    {
        TextView tvPeriodization12 = (TextView) getView().findViewById(R.id.tvPeriodization12); //12期
        TextView tvPeriodization24 = (TextView) getView().findViewById(R.id.tvPeriodization24); //24期
        TextView tvPeriodization36 = (TextView) getView().findViewById(R.id.tvPeriodization36); //36期
        TextView tvPeriodization60 = (TextView) getView().findViewById(R.id.tvPeriodization60); //60期
        int color = getResources().getColor(R.color.color_111_111_111);
        changeText(tvPeriodization12, color);
        changeText(tvPeriodization24, color);
        changeText(tvPeriodization36, color);
        changeText(tvPeriodization60, color);
        color = getResources().getColor(R.color.color_194_158_103);
        if (mPeriodizationType == 1) {
            changeText(tvPeriodization12, color);
            TextPaint tp = tvPeriodization12.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        } else if (mPeriodizationType == 2){
            changeText(tvPeriodization24, color);
            TextPaint tp = tvPeriodization24.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
        else if (mPeriodizationType == 3){
            changeText(tvPeriodization36, color);
            TextPaint tp = tvPeriodization36.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
        else if (mPeriodizationType == 4){
            changeText(tvPeriodization60, color);
            TextPaint tp = tvPeriodization60.getPaint();
            tp.setFakeBoldText(true); //加粗显示
        }
    }

    /**
     * Sets text and border color together and clears bold; the view's background must be a
     * GradientDrawable or the cast throws ClassCastException, and the stroke is 1 dp converted to
     * pixels for the current screen.
     */
    private void changeText(TextView tv, int color)
    {
        tv.setTextColor(color);
        tv.getPaint().setFakeBoldText(false); //取消加粗显示
        GradientDrawable background = (GradientDrawable) tv.getBackground();
        background.setStroke(Utils.dip2px(getActivity(), 1), color);
    }
}
