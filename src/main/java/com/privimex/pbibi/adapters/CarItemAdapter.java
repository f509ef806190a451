/*
 * Binds each ResponCarListBean's car info into a list row, using one of two layouts chosen by a
 * display mode that changeType flips. getView reuses or inflates a row and replaces a recycled row
 * whose layout belongs to the other mode. It then fills the icon, name, price, mileage or sales
 * line, a badge and a favourite icon. Tapping the favourite icon sends a logged-out user to
 * LoginFragment. Otherwise it runs a create or delete favourite request on GBExecutionPool, then
 * posts back to the icon's thread to flip is_fav, show a toast and redraw the icon if the row
 * still shows the same car.
 */
package com.privimex.pbibi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarInfoBean;
import com.beans.FileBean;
import com.beans.ResponCarListBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.manager.DataManger;

import java.util.ArrayList;

public class CarItemAdapter extends MyBaseAdapter<ResponCarListBean> {
	public static enum CAR_ITEM_SHOW_TYPE {
		TYPE_NORMAL, TYPE_DETAIL
	}

	/**
	 * Current display mode. Both getView and the favourite callback read it, so it selects the row
	 * layout and which heart drawables are used.
	 */
	private CAR_ITEM_SHOW_TYPE mType = CAR_ITEM_SHOW_TYPE.TYPE_NORMAL;

	public CarItemAdapter(Context context) {
		super(context);
	}

	/**
	 * Flips between the two modes and calls notifyDataSetChanged so every visible row is rebound
	 * with the matching layout. Returns the mode now in effect.
	 */
	public CAR_ITEM_SHOW_TYPE changeType() {
		if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
			mType = CAR_ITEM_SHOW_TYPE.TYPE_DETAIL;
		} else {
			mType = CAR_ITEM_SHOW_TYPE.TYPE_NORMAL;
		}
		this.notifyDataSetChanged();
		return mType;
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row gets its layout id as its view id, so later recycling can tell which layout it
		// was inflated from.
		if (convertView == null) {
			if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_car_item_1, null);
				convertView.setId(R.id.list_car_item_1);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_car_item_2, null);
				convertView.setId(R.id.list_car_item_2);
			}
		}

		// A recycled row may come from the other mode, and its id tells which layout it has. For
		// example, a list_car_item_1 row reused after switching to TYPE_DETAIL is dropped and
		// list_car_item_2 is inflated in its place.
		int id = convertView.getId();
		if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL && id == R.id.list_car_item_2) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_car_item_1, null);
			convertView.setId(R.id.list_car_item_1);
		} else if (mType == CAR_ITEM_SHOW_TYPE.TYPE_DETAIL && id == R.id.list_car_item_1) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_car_item_2, null);
			convertView.setId(R.id.list_car_item_2);
		}

		ResponCarListBean carListInfoBean = mDataList.get(position);
		final CarInfoBean carInfoBean = carListInfoBean.getCar_info();
		// An entry without car info is hidden rather than removed, so positions stay aligned with
		// mDataList.
		if (carInfoBean != null) {
			convertView.setVisibility(View.VISIBLE);
			// 车辆图标
			ImageView iv = ViewHolder.getViewById(convertView, R.id.ivCarIcon);
			ArrayList<FileBean> files = carInfoBean.getFiles();
			// With no files an empty URL is passed along with the default_bg_ratio_1 drawable.
			Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
					Utils.isListNullOrEmpty(files) ? "" : files.get(0).getFile_url(), iv);
			// 车辆名称
			TextView tvName = ViewHolder.getViewById(convertView, R.id.tvCarName);
			tvName.setText(carInfoBean.getCar_name());
			// 车辆金额
			TextView tvPrice = ViewHolder.getViewById(convertView, R.id.tvPrice);
			tvPrice.setText(mContext.getResources().getString(R.string._wan,
					String.valueOf(carInfoBean.getPrice())));
			// 车辆里程或者销量
			TextView tvCarDistance = ViewHolder.getViewById(convertView,
					R.id.tvCarDistance);
			ImageView ivNewCar = ViewHolder.getViewById(convertView, R.id.ivNewCar);
			// car_type 0 shows sales volume and the new-car badge. Any other value shows board
			// time and mileage.
			if (carInfoBean.getCar_type() == 0) { // 新车
				tvCarDistance.setText(mContext.getResources().getString(R.string.car_sales_volume,
						String.valueOf(carInfoBean.getSales_volume())));
				ivNewCar.setVisibility(View.VISIBLE);
				ivNewCar.setImageResource(R.drawable.newcar);
			} else {// 二手车
				tvCarDistance.setText(mContext.getResources().getString(
						R.string.time_wan_kilo, carInfoBean.getBoard_time(),
						String.valueOf(carInfoBean.getMileage())));
				// Only verify_status 4 shows the saled badge. Other statuses hide the badge, which
				// matters because a recycled row may still show one.
				if (carInfoBean.getVerify_status() == 4) {
					ivNewCar.setVisibility(View.VISIBLE);
					ivNewCar.setImageResource(R.drawable.saled);
				} else {
					ivNewCar.setVisibility(View.GONE);
				}
			}
			// 喜欢
			ImageView ivLike = ViewHolder.getViewById(convertView, R.id.ivLike);
			// Each mode has its own drawable pair. is_fav 1 gets the liked icon, and any other
			// value gets the not-liked icon.
			if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
				ivLike.setImageResource(carInfoBean.getIs_fav() == 1 ? R.drawable.like_2
						: R.drawable.notlike_2);
			} else {
				ivLike.setImageResource(carInfoBean.getIs_fav() == 1 ? R.drawable.like
						: R.drawable.notlike);
			}
			// The listener reads the bean from the tag at click time, so it acts on the car bound
			// to the row at that moment.
			ivLike.setTag(carInfoBean);
			ivLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final CarInfoBean carInfoBean = (CarInfoBean) v.getTag();
					// Logged-out users are sent to LoginFragment, which requires mContext to be a
					// BaseActivity for the cast to succeed.
					if (!DataManger.getInstance().isUserLogin()) {
						((BaseActivity) mContext).gotoPager(LoginFragment.class, null);
					} else {
						// The request runs on the pool, off the thread that handles the click.
						GBExecutionPool.getExecutor().execute(new Runnable() {

							@Override
							public void run() {
								// The request payload is built from the car id, the device
								// identifier and the session id.
								String data = Constants.getCollectData(carInfoBean.getCar_id(),
										Constants.getDeviceIdentifier(BaseApplication
												.getAppContext()), Constants
												.getSessionId(BaseApplication.getAppContext()));
								final ServerResultBean<ResponseObject> bean;
								// The current is_fav picks the request: 1 deletes the favourite,
								// and any other value creates it.
								if (carInfoBean.getIs_fav() == 1) {
									bean = DataManger.getInstance().favoriteCarDelete(data);
								} else {
									bean = DataManger.getInstance().favoriteCarCreate(data);
								}
								// v.post returns to the view's thread before the bean, the toast
								// and the icon are touched.
								v.post(new Runnable() {
									@Override
									public void run() {
										// On failure or null data nothing changes, so is_fav and
										// the icon keep their old state.
										if (bean.isSuccess() && bean.getData() != null) {
											String toastStr = "";
											if (carInfoBean.getIs_fav() == 1) {
												// After a cancel, is_fav becomes 2 rather than 0.
												// getView treats any value other than 1 as not
												// favourited.
												carInfoBean.setIs_fav(2);
												toastStr = mContext.getString(R.string.cancel_succcessful);
											} else {
												carInfoBean.setIs_fav(1);
												toastStr = mContext.getString(R.string.collect_succcessful);
											}
											Toast.makeText(mContext, toastStr, Toast.LENGTH_SHORT)
													.show();
											if (v.getTag() != carInfoBean) {
												// The row was rebound to another car meanwhile and
												// keeps that car's icon.
											} else if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
												((ImageView) v)
														.setImageResource(carInfoBean.getIs_fav() == 1 ? R.drawable.like_2
																: R.drawable.notlike_2);
											} else {
												((ImageView) v)
														.setImageResource(carInfoBean.getIs_fav() == 1 ? R.drawable.like
																: R.drawable.notlike);
											}
										}
									}
								});

							}
						});
					}
				}
			});
		} else {
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
