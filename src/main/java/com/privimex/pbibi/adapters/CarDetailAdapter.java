/*
 * Renders car detail records in one of two layouts, chosen by a mode shared by the whole adapter.
 * The first is a full card with photo, price, stats, owner note, a loan entry and three horizontal
 * lists of related users and cars. The second shows either a page with one photo per file type or
 * a plain spec table. Callers switch modes with the setters, which refresh the list. getView then
 * reads a recycled view's id to tell which layout it came from and inflates a new one when it no
 * longer matches. Click handlers read their data from view tags and either forward to the fragment
 * given by setFragment or open pages through BaseActivity.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beans.CarDetailInfoBean;
import com.beans.CarInfoBean;
import com.beans.FileBean;
import com.beans.ModelDetailBean;
import com.beans.UserInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.fragments.CarDetailFragment;
import com.privimex.pbibi.fragments.LoanFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.manager.DataManger;

import java.util.ArrayList;

public class CarDetailAdapter extends MyBaseAdapter<CarDetailInfoBean> {

    /**
     * Selects which layout every row uses; the mode applies to the whole adapter, not to single
     * positions.
     */
    public enum CARR_DETAIL_ITEM_TYPE{
        ITEM_TYPE_1,
        ITEM_TYPE_2,
    }

    /**
     * Sub-mode read only when the main mode is ITEM_TYPE_2: ITEM_TYPE_2_1 shows the photo page,
     * and the other value shows the spec page.
     */
    public enum CARR_DETAIL_ITEM_2_TYPE{
        ITEM_TYPE_2_1,
        ITEM_TYPE_2_2,
    }

    private CARR_DETAIL_ITEM_TYPE mCarDetailType = CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1;
    /**
     * Stays null until setFragment is called, and until then photo clicks do nothing.
     */
    private CarDetailFragment mCarDetailFragment;
    private CARR_DETAIL_ITEM_2_TYPE mCarDetailItem2Type = CARR_DETAIL_ITEM_2_TYPE.ITEM_TYPE_2_1;

    public void setFragment(CarDetailFragment carDetailFragment){
        mCarDetailFragment = carDetailFragment;
    }

    /**
     * Calls notifyDataSetChanged so every visible row is rebound, and getView swaps in the layout
     * that matches the new mode.
     */
    public void setCarDetailType(CARR_DETAIL_ITEM_TYPE type){
        mCarDetailType = type;
        notifyDataSetChanged();
    }

    /**
     * Also refreshes every row, though the sub-mode only changes what rows show while the main
     * mode is ITEM_TYPE_2.
     */
    public void setCarDetailItem2Type(CARR_DETAIL_ITEM_2_TYPE type){
        mCarDetailItem2Type = type;
        notifyDataSetChanged();
    }

    public CARR_DETAIL_ITEM_TYPE getCarDetailType(){
        return mCarDetailType;
    }



    public CarDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each layout's root gets an id naming which layout it is. The recycle branch relies on
        // that id; without it, a view built from the other layout would be reused and the id
        // lookups would find the wrong views.
        if(convertView == null){
            if(mCarDetailType == CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.car_detail_item_1, null);
                convertView.setId(R.id.car_detail_item_1);
            }else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.car_detail_item_2, null);
                convertView.setId(R.id.car_detail_item_2);
            }

        }else{
            // A recycled view is kept only when its id matches the current mode. For example, mode
            // ITEM_TYPE_1 with a view marked car_detail_item_2 forces a new inflate, while a
            // matching id reuses the view as it is.
            int id = convertView.getId();
            if(mCarDetailType == CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1 && id == R.id.car_detail_item_2){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.car_detail_item_1, null);
                convertView.setId(R.id.car_detail_item_1);
            }else if(mCarDetailType == CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_2 && id == R.id.car_detail_item_1){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.car_detail_item_2, null);
                convertView.setId(R.id.car_detail_item_2);
            }

        }
        CarDetailInfoBean carDetailInfo = mDataList.get(position);
        CarInfoBean carInfoBean = carDetailInfo.getCar_info();
        if(mCarDetailType == CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1) {
            ImageView ivCarIcon = ViewHolder.getViewById(convertView, R.id.ivCarIcon);
            // When the car has files, the first file's photo becomes the main image.
            if(!Utils.isListNullOrEmpty(carInfoBean.getFiles())) {
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, carInfoBean.getFiles().get(0).getFile_url(), ivCarIcon);
            }else {
                // No photo: the placeholder replaces what a recycled row showed.
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, "", ivCarIcon);
            }
            TextView tvCarName = ViewHolder.getViewById(convertView, R.id.tvCarName);
            // The title is the brand, series and model names joined by single spaces.
            tvCarName.setText(carInfoBean.getBrand_info().getBrand_name() + " " +
                    carInfoBean.getSeries_info().getSeries_name() + " " +
                    carInfoBean.getModel_info().getModel_name());
            TextView tvPrice = ViewHolder.getViewById(convertView, R.id.tvPrice);
            // The price text is the currency symbol, a space, then the _wan string formatted with
            // the price value.
            tvPrice.setText(mContext.getString(R.string.cmb_symbol) + " " + mContext.getString(R.string._wan, String.valueOf(carInfoBean.getPrice())));
            // The extra price detail appears only when is_transfer equals 2; every other value
            // hides it.
            ViewHolder.getViewById(convertView,R.id.tvPriceDetail).setVisibility(carInfoBean.getIs_transfer() == 2?View.VISIBLE:View.GONE);
            TextView tvTime = ViewHolder.getViewById(convertView, R.id.tvTime);
            // Visibility is set in both branches because a recycled row may still carry the
            // previous row's hidden or shown state.
            if (TextUtils.isEmpty(carInfoBean.getCar_time())) {
                tvTime.setVisibility(View.GONE);
            } else {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(carInfoBean.getCar_time());
            }

            // The More label and the main image both hold the file list in tags, and their clicks
            // read it back from the tag. Each bind therefore only has to update the tag for a
            // click to act on the current car.
            TextView tvMore = ViewHolder.getViewById(convertView, R.id.tvMore);
            tvMore.setTag(carInfoBean.getFiles());
            tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing while no fragment is set or when the car had no file
                    // list.
                    if (mCarDetailFragment != null) {
                        if (v.getTag() != null) {
                            ArrayList<FileBean> files = (ArrayList<FileBean>) v.getTag();
                            mCarDetailFragment.showMorePhotos(files);
                        }
                    }
                }
            });
            // The main image stores the list under the R.id.tag key rather than the default tag.
            ivCarIcon.setTag(R.id.tag,carInfoBean.getFiles());
            ivCarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCarDetailFragment != null) {
                        if (v.getTag(R.id.tag) != null) {
                            ArrayList<FileBean> files = (ArrayList<FileBean>) v.getTag(R.id.tag);
                            mCarDetailFragment.showMorePhotos(files);
                        }
                    }
                }
            });
            ImageView iv1 = ViewHolder.getViewById(convertView, R.id.iv1);
            TextView tv1 = ViewHolder.getViewById(convertView, R.id.tv1);
            TextView tv1Num = ViewHolder.getViewById(convertView, R.id.tv1Num);
            ImageView iv2 = ViewHolder.getViewById(convertView, R.id.iv2);
            TextView tv2 = ViewHolder.getViewById(convertView, R.id.tv2);
            TextView tv2Num = ViewHolder.getViewById(convertView, R.id.tv2Num);
            ImageView iv3 = ViewHolder.getViewById(convertView, R.id.iv3);
            TextView tv3 = ViewHolder.getViewById(convertView, R.id.tv3);
            TextView tv3Num = ViewHolder.getViewById(convertView, R.id.tv3Num);

            View rl4 = ViewHolder.getViewById(convertView, R.id.rl4);
            // Every car_type other than 0 takes this branch, so values such as 1 or 2 all show
            // mileage, transfer count and plate date in the first three slots.
            if(carInfoBean.getCar_type() != 0){//非厂商车，隐藏第四项
                rl4.setVisibility(View.GONE);
                //里程

                iv1.setImageResource(R.drawable.legend);
                tv1.setText(mContext.getString(R.string.mileage));
                tv1Num.setText(String.valueOf(carInfoBean.getMileage()));//TODO:自编车是否没有这个字段

                //过户次数
                iv2.setImageResource(R.drawable.people);
                tv2.setText(mContext.getString(R.string.transfer_record_num));
                tv2Num.setText(String.valueOf(carInfoBean.getExchange_time()));

                //上牌时间
                iv3.setImageResource(R.drawable.date);
                tv3.setText(mContext.getString(R.string.first_brand));
                tv3Num.setText(carInfoBean.getBoard_time());
            }else {//这里的车 是厂商车
                ModelDetailBean modelDetail = carInfoBean.getModel_detail();
                // The fourth slot is made visible again here because a recycled row may have
                // hidden it for a car of the other kind. Its views are looked up only in this
                // branch, where it is filled with the model detail's displacement.
                rl4.setVisibility(View.VISIBLE);
                iv1.setImageResource(R.drawable.date);
                tv1.setText(mContext.getString(R.string.be_listed_time));
                tv1Num.setText(carInfoBean.getModel_info().getModel_year());

                iv2.setImageResource(R.drawable.consumption);
                tv2.setText(mContext.getString(R.string.consumption));
                tv2Num.setText(modelDetail.getPerf_ZongHeYouHao());

                iv3.setImageResource(R.drawable.speed);
                tv3.setText(mContext.getString(R.string.accelerate));
                tv3Num.setText(modelDetail.getPerf_AccelerateTime());

                ImageView iv4 = ViewHolder.getViewById(convertView, R.id.iv4);
                TextView tv4 = ViewHolder.getViewById(convertView, R.id.tv4);
                TextView tv4Num = ViewHolder.getViewById(convertView, R.id.tv4Num);
                iv4.setImageResource(R.drawable.cc);
                tv4.setText(mContext.getString(R.string.displacement_num));
                tv4Num.setText(modelDetail.getEngine_ExhaustForFloat());
            }
            // The owner avatar uses the user_photo drawable as its placeholder. The nickname gets
            // a trailing colon, and the owner's intro text follows it.
            ImageView ivCarUserAvater = ViewHolder.getViewById(convertView, R.id.ivCarUserAvater);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, carInfoBean.getUser_info().getProfile().getAvatar(), ivCarUserAvater);
            TextView tvUserName = ViewHolder.getViewById(convertView, R.id.tvUserName);
            tvUserName.setText(carInfoBean.getUser_info().getProfile().getNickname() + ":");
            TextView tvUserSaid = ViewHolder.getViewById(convertView, R.id.tvUserSaid);
            // A null intro becomes an empty string, so old text left in a recycled row is cleared.
            tvUserSaid.setText(carInfoBean.getCar_intro() == null ? "" :carInfoBean.getCar_intro());
            View rlLoan = ViewHolder.getViewById(convertView,R.id.rlLoan);
            // The loan entry holds this row's car in its tag. A click stores that car in the
            // DataManger singleton, then opens LoanFragment with no bundle, so the car goes
            // through the singleton rather than through arguments.
            rlLoan.setTag(carInfoBean);
            rlLoan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataManger.getInstance().setData(v.getTag());
                    ((BaseActivity)mContext).gotoPager(LoanFragment.class,null);
                }
            });

            // Each of the three related lists follows the same pattern. Its section is hidden when
            // the list is null or empty. Otherwise a header counts the items (four users format
            // same_car_user with "4") and the list is fed to the nested adapter.
            RecyclerView rvSameUser = ViewHolder.getViewById(convertView, R.id.recyclerViewSameUser);
            if (Utils.isListNullOrEmpty(carDetailInfo.getCar_users())) {
                ViewHolder.getViewById(convertView, R.id.rlSameCarUser).setVisibility(View.GONE);
            } else {
                ViewHolder.getViewById(convertView, R.id.rlSameCarUser).setVisibility(View.VISIBLE);
                TextView tvSameCarUser = ViewHolder.getViewById(convertView, R.id.tvSameCarUser);
                tvSameCarUser.setText(mContext.getString(R.string.same_car_user,String.valueOf(carDetailInfo.getCar_users().size())));
                // A RecyclerView with no layout manager has never been set up. Its manager,
                // adapter, data type and click listener are created once per inflated row and kept
                // across rebinds, so later binds only replace the data list.
                if (rvSameUser.getLayoutManager() == null) {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    rvSameUser.setLayoutManager(linearLayoutManager);
                    RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
                    rvSameUser.setAdapter(adapter);
                    adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_USER_AVATER);
                    adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object data, int position) {
                            // Tapping an avatar needs a logged-in user; otherwise a toast asks the
                            // user to log in and nothing opens. A non-null user opens
                            // OtherUserFragment with its id under "user_id".
                            if (!DataManger.getInstance().isUserLogin()) {
                                Toast.makeText(mContext,mContext.getString(R.string.please_login_first),Toast.LENGTH_SHORT).show();
                            } else {
                                UserInfoBean user = (UserInfoBean) data;
                                if (user != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("user_id", user.getUser_id());
                                    ((BaseActivity) mContext).gotoPager(OtherUserFragment.class, bundle);
                                }
                            }
                        }
                    });

                }

                // This is the adapter set up on this view's first bind, so the cast holds on every
                // later rebind.
                RecyclerViewAdapter adapter = (RecyclerViewAdapter) rvSameUser.getAdapter();
                adapter.setDataList(carDetailInfo.getCar_users());

            }

            RecyclerView rvSameCarRecommend = ViewHolder.getViewById(convertView, R.id.recyclerViewSameCarRecommend);
            if (Utils.isListNullOrEmpty(carDetailInfo.getRelated_style_car_list())) {
                ViewHolder.getViewById(convertView, R.id.rlSameCarRecommend).setVisibility(View.GONE);
            } else {
                ViewHolder.getViewById(convertView, R.id.rlSameCarRecommend).setVisibility(View.VISIBLE);
                TextView tvSameCarRecommend = ViewHolder.getViewById(convertView, R.id.tvSameCarRecommend);
                tvSameCarRecommend.setText(mContext.getString(R.string.same_car_recommend,String.valueOf(carDetailInfo.getRelated_style_car_list().size())));
                if (rvSameCarRecommend.getLayoutManager() == null) {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    rvSameCarRecommend.setLayoutManager(linearLayoutManager);
                    RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
                    rvSameCarRecommend.setAdapter(adapter);
                    // Tapping a same-style car opens a new CarDetailFragment for it, with its id
                    // under "car_id".
                    adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_SAME_CAR_DETAIL);
                    adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object data, int position) {
                            CarInfoBean bean = (CarInfoBean) data;
                            Bundle bundle = new Bundle();
                            bundle.putString("car_id", bean.getCar_id());
                            ((BaseActivity) mContext).gotoPager(CarDetailFragment.class, bundle);
                        }
                    });
                }

                RecyclerViewAdapter adapter = (RecyclerViewAdapter) rvSameCarRecommend.getAdapter();
                adapter.setDataList(carDetailInfo.getRelated_style_car_list());

            }

            RecyclerView rvSamePriceRecommend = ViewHolder.getViewById(convertView, R.id.recyclerViewPriceRecommend);
            if (Utils.isListNullOrEmpty(carDetailInfo.getRelated_price_car_list())) {
                ViewHolder.getViewById(convertView, R.id.rlSamePriceRecommend).setVisibility(View.GONE);
            } else {
                ViewHolder.getViewById(convertView, R.id.rlSamePriceRecommend).setVisibility(View.VISIBLE);
                TextView tvSamePriceRecommend = ViewHolder.getViewById(convertView, R.id.tvSamePriceRecommend);
                tvSamePriceRecommend.setText(mContext.getString(R.string.same_price_recommend,String.valueOf(carDetailInfo.getRelated_price_car_list().size())));
                if (rvSamePriceRecommend.getLayoutManager() == null) {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    rvSamePriceRecommend.setLayoutManager(linearLayoutManager);
                    RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
                    rvSamePriceRecommend.setAdapter(adapter);
                    // The same-price list uses the same item type and click handling as the
                    // same-style list.
                    adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_SAME_CAR_DETAIL);
                    adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object data, int position) {
                            CarInfoBean bean = (CarInfoBean) data;
                            Bundle bundle = new Bundle();
                            bundle.putString("car_id", bean.getCar_id());
                            ((BaseActivity) mContext).gotoPager(CarDetailFragment.class, bundle);
                        }
                    });
                }

                RecyclerViewAdapter adapter = (RecyclerViewAdapter) rvSamePriceRecommend.getAdapter();
                adapter.setDataList(carDetailInfo.getRelated_price_car_list());

            }
        }else {
            //显示item类型2的地方
            if(mCarDetailItem2Type == CARR_DETAIL_ITEM_2_TYPE.ITEM_TYPE_2_1) {
                // The second layout shows only one of its two pages at a time; this branch shows
                // the photo page and hides the spec page.
                LinearLayout llPage1 = ViewHolder.getViewById(convertView,R.id.llPage1);
                llPage1.setVisibility(View.VISIBLE);
                ViewHolder.getViewById(convertView,R.id.llPage2).setVisibility(View.GONE);
                ArrayList<FileBean> files = carInfoBean.getFiles();
                int fileSize = files.size();
                // Photo rows are rebuilt only when the count changes. A view holding 3 children
                // keeps them for a car with 3 files, while a car with 5 files clears it and adds
                // 5.
                if(llPage1.getChildCount() != fileSize){//如果不相等的话，则重新添加
                    llPage1.removeAllViews();
                    LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                    for (int i = 0; i < fileSize; i++) {
                        llPage1.addView(layoutInflater.inflate(R.layout.show_car_by_type,null));
                    }
                }

                // Every child is rebound even when it is reused, since kept children still show
                // the previous car's images and labels.
                for (int i = 0; i < fileSize; i++) {
                    View view = llPage1.getChildAt(i);
                    TextView tvCarTypeText = (TextView) view.findViewById(R.id.tvCarTypeText);
                    // The caption is a string resource looked up by name from the file type, so
                    // file type 2 resolves car_photo_str_2 in the app's package.
                    tvCarTypeText.setText(mContext.getResources().getIdentifier("car_photo_str_" + files.get(i).getFile_type(),"string",mContext.getPackageName()));
                    ImageView ivCarTypePhoto = (ImageView) view.findViewById(R.id.ivCarTypePhoto);
                    Utils.loadImage(BaseApplication.getAppContext(),R.drawable.default_bg_ratio_1,files.get(i).getFile_url(),ivCarTypePhoto);
                }

            }else{
                // The spec page copies the brand, series, model, plate date, transfer count,
                // displacement and the two expiry dates straight into their labels.
                ViewHolder.getViewById(convertView,R.id.llPage1).setVisibility(View.GONE);
                ViewHolder.getViewById(convertView,R.id.llPage2).setVisibility(View.VISIBLE);

                ((TextView)ViewHolder.getViewById(convertView,R.id.tvBrand)).setText(carInfoBean.getBrand_info().getBrand_name());//品牌
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvSeies)).setText(carInfoBean.getSeries_info().getSeries_name());//车系
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvModel)).setText(carInfoBean.getModel_info().getModel_name());//型号
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvPlateTime)).setText(carInfoBean.getBoard_time());//上牌时间
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvTransferRecordNum)).setText(String.valueOf(carInfoBean.getExchange_time()));//过户次数
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvDisplacement)).setText(carInfoBean.getDisplacement());//排量
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvSecureEnd)).setText(carInfoBean.getInsurance_due_time());//交强险截止
                ((TextView)ViewHolder.getViewById(convertView,R.id.tvYearlyInspectionEnd)).setText(carInfoBean.getCheck_expiration_time());//年检截止
            }
        }
        return convertView;
    }
}
