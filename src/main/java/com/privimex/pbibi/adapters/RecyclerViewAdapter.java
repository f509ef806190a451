/*
 * Shows a horizontal list in one of three layouts, chosen for the whole adapter by setDataType:
 * liker avatars, car cards with price, brand, series, model, year, mileage and seller, or a car
 * picture with its brand name. The type must be set before views are created, because
 * onCreateViewHolder inflates by it and ignores its view type argument. Each holder keeps the item
 * and position it was last bound to, and a tap passes both to the optional OnItemClickListener.
 */
package com.privimex.pbibi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.CarInfoBean;
import com.beans.FeedUserBean;
import com.beans.FileBean;
import com.beans.ResponCarListBean;
import com.beans.UserInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

import java.util.ArrayList;

public class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerViewAdapter<T>.MyViewHolder> {

    private ArrayList<T> mDataList;

    /**
     * Each constructor accepts the int passed to a constant but does not store it; only the
     * constants themselves are compared.
     */
    public enum DATA_TYPE {
        TYPE_USER_AVATER(0),
        TYPE_SAME_CAR_DETAIL(1),
        TYPE_CAR_PICTURE_NAME(2);

        DATA_TYPE(int value) {}
    }

    private DATA_TYPE mCurrentDataType;
    private Context mContext;

    public RecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public void setDataList(ArrayList<T> dataList) {
        // Stores the caller's list itself, not a copy, so changes the caller makes to that list
        // appear after the next redraw.
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void setDataType(DATA_TYPE dataType) {
        mCurrentDataType = dataType;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView;
        // Any type other than the first two, including none set, falls through to the car picture
        // and name layout.
        if (mCurrentDataType == DATA_TYPE.TYPE_USER_AVATER) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.user_avater_item, null);
        } else if (mCurrentDataType == DATA_TYPE.TYPE_SAME_CAR_DETAIL) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.recommend_item, null);
        } else {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.car_picture_name_item, null);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        // The stored position is the one at bind time and is only refreshed by a later bind.
        viewHolder.setViewByType(mDataList.get(position), mCurrentDataType);
        viewHolder.setPosition(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can be shown before data arrives.
        return mDataList == null ? 0 : mDataList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Object data, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {


        private ImageView ivAvater;
        /**
         * The item and position from the last bind, read by the click listener set in the
         * constructor.
         */
        private T mData;
        private int mPosition;
        private View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mData, mPosition);
                    }
                }
            });
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @SuppressLint("StringFormatInvalid")
        public void setViewByType(T data, DATA_TYPE dataType) {
            mData = data;
            if (dataType == DATA_TYPE.TYPE_USER_AVATER) {
                // The avatar view is looked up once and cached; the other layouts look up their
                // views on every bind.
                if (ivAvater == null) {
                    ivAvater = mView.findViewById(R.id.ivAvater);
                }
                // Avatar mode accepts a FeedUserBean or a UserInfoBean; any other item leaves the
                // image as it was.
                if (data instanceof FeedUserBean) {
                    FeedUserBean user = (FeedUserBean) data;
                    Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, user.getAvatar(), ivAvater);
                } else if(data instanceof  UserInfoBean){
                    UserInfoBean user = (UserInfoBean) data;
                    Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo,
                            user.getProfile().getAvatar(), ivAvater);
                }
            } else if (mCurrentDataType == DATA_TYPE.TYPE_SAME_CAR_DETAIL) {
                CarInfoBean car = (CarInfoBean) data;
                ImageView ivCarIcon = mView.findViewById(R.id.ivCarIcon);
                // The first file's URL is the car picture; with no files, the placeholder is
                // loaded with an empty URL.
                ArrayList<FileBean> carFiles = car.getFiles();
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                        Utils.isListNullOrEmpty(carFiles) ? "" : carFiles.get(0).getFile_url(), ivCarIcon);

                TextView tvPrice = mView.findViewById(R.id.tvPrice);
                tvPrice.setText(String.valueOf(car.getPrice()));

                TextView tvRect1 = mView.findViewById(R.id.tvRect1);
                tvRect1.setText(car.getBrand_info().getBrand_name());

                TextView tvRect2 = mView.findViewById(R.id.tvRect2);
                tvRect2.setText(car.getSeries_info().getSeries_name());

                TextView tvModelName = mView.findViewById(R.id.tvModelName);
                tvModelName.setText(car.getModel_info().getModel_name());

                TextView tvYear = mView.findViewById(R.id.tvYear);
                tvYear.setText(mContext.getString(R.string.year_mileage, car.getBoard_time(), String.valueOf(car.getMileage())));

                ImageView ivUserAvater = mView.findViewById(R.id.ivUserAvater);
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, car.getUser_info().getProfile().getAvatar(), ivUserAvater);

                TextView tvUserName = mView.findViewById(R.id.tvUserName);
                tvUserName.setText(car.getUser_info().getProfile().getNickname());

            } else {
                // This branch expects each item to be a ResponCarListBean and casts it.
                CarInfoBean car = ((ResponCarListBean) data).getCar_info();

                ImageView iv = mView.findViewById(R.id.iv);
                TextView tv = mView.findViewById(R.id.tv);
                // A car with no car info shows the placeholder and no name.
                if (car == null) {
                    Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, "", iv);
                    tv.setText("");
                    return;
                }

                ArrayList<FileBean> files = car.getFiles();
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                        Utils.isListNullOrEmpty(files) ? "" : files.get(0).getFile_url(), iv);
                tv.setText(car.getBrand_info().getBrand_name());
            }
        }

    }

}
