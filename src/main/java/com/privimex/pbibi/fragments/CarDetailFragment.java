/*
 * Shows one car's details in a pull-to-refresh list, with a full-screen photo viewer and a bottom
 * bar for collecting, sharing, VR viewing and contacting the seller. onStart reads the car id from
 * the arguments, and getCarDetail fetches the detail on a background executor and posts the result
 * to the UI thread. That result fills carDetailInfoBean and mCarInfo, which the bottom-bar actions
 * need before they do anything. Pulling up switches the adapter from ITEM_TYPE_1 to ITEM_TYPE_2
 * and reveals the photos/params tab bar. Pulling down in ITEM_TYPE_2 switches back, and in
 * ITEM_TYPE_1 it fetches the detail again. The photo viewer shares the gesture fields below across
 * all its pages, driving pinch zoom, tap-to-close and hold-to-save.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarDetailInfoBean;
import com.beans.CarInfoBean;
import com.beans.FileBean;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CarDetailAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SharePlatformPopWindow;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;

/**
 * The fragment is passed as the click listener for the tab and bottom-bar views, so onClick below
 * must handle each of those ids.
 */
public class CarDetailFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {

    /**
     * Gesture state for the photo viewer: DRAG after the first finger goes down, ZOOM when a
     * second one joins, and back to NONE when a finger lifts during zoom.
     */
    private enum MODE {
        NONE, DRAG, ZOOM
    }

    private MODE mode = MODE.NONE;
    /**
     * Starting touch point, recorded by onTouchDown.
     */
    private int start_x;
    private int start_y;
    private int current_x;
    private int current_y;
    /**
     * Finger distances before and after a move; their ratio is the scale applied for that one
     * move.
     */
    private float beforeLenght;
    private float afterLenght;
    /**
     * Holds the ratio from the latest move only, not a running total of the zoom.
     */
    private float scale_temp = 1.00f;
    /**
     * View bounds computed by setScale before they are applied with layout().
     */
    private int current_Left;
    private int current_Top;
    private int current_Right;
    private int current_Bottom;
    long start;

    private CarDetailAdapter mCarDetailAdapter;

    /**
     * Both stay null until the first successful getCarDetail, and most bottom-bar actions return
     * early while they are null.
     */
    private CarDetailInfoBean carDetailInfoBean;
    private CarInfoBean mCarInfo;

    /**
     * One inflated page per photo, rebuilt on each showMorePhotos call and read by position in the
     * pager adapter.
     */
    private ArrayList<View> ivList;
    /**
     * Empty until onStart reads the argument; getCarDetail leaves the page if it is still empty.
     */
    private String mCarId;
    /**
     * Set once a hold has fired the long click, so the rest of that gesture is swallowed until the
     * next ACTION_DOWN.
     */
    private boolean mIsTouchFinish;
    /**
     * Time of the last ACTION_DOWN, compared with the 1500 ms hold threshold in the touch
     * listener.
     */
    private long mTapTime;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_detail;
    }

    @Override
    protected void initView(View view) {
        // The adapter starts in ITEM_TYPE_1; onRefresh and onLoadMore switch it between
        // ITEM_TYPE_1 and ITEM_TYPE_2.
        mCarDetailAdapter = new CarDetailAdapter(getActivity());
        mCarDetailAdapter.setCarDetailType(CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1);
        mCarDetailAdapter.setFragment(this);

        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Both pulls are on, but pulling up switches the adapter mode rather than loading more
        // pages.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setPullToRefreshListViewListener(this);
        listView.setAdapter(mCarDetailAdapter);

        // The tab bar stays hidden until onLoadMore shows it in ITEM_TYPE_2.
        view.findViewById(R.id.llCarDetailTab).setVisibility(View.GONE);
        // onStart reads the argument only while the id is empty and fetches only while the car
        // info is null, so clearing both here makes a newly built view load again.
        mCarId = "";
        mCarInfo = null;

        view.findViewById(R.id.rlCarPhotos).setOnClickListener(this);
        view.findViewById(R.id.rlCarParams).setOnClickListener(this);
        // The photos tab starts highlighted and the params tab dimmed; onClick swaps these same
        // two color pairs.
        view.findViewById(R.id.lineCarPhotos).setBackgroundColor(getResources()
                .getColor(R.color.color_194_158_103));
        view.findViewById(R.id.lineCarParams).setBackgroundColor(getResources()
                .getColor(R.color.color_239_239_239));
        ((TextView)view.findViewById(R.id.tvCarPhotos)).setTextColor(getResources()
                .getColor(R.color.color_194_158_103));
        ((TextView)view.findViewById(R.id.tvCarParams)).setTextColor(getResources()
                .getColor(R.color.color_111_111_111));

        // The photo viewer overlay stays hidden until showMorePhotos is called.
        view.findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
        view.findViewById(R.id.rlSeeMorePhotos).setOnClickListener(this);
        view.findViewById(R.id.rlCollect).setOnClickListener(this);
        view.findViewById(R.id.rlShare).setOnClickListener(this);
        view.findViewById(R.id.rlVrSeeCar).setOnClickListener(this);
        view.findViewById(R.id.rlConnectToBuy).setOnClickListener(this);
    }

    /**
     * Builds one dot and one page per file, and the pager loads each image only when its page is
     * instantiated. The list must hold at least one file, because the first dot is read at the end
     * of the method.
     */
    public void showMorePhotos(final ArrayList<FileBean> files) {
        getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.VISIBLE);
        final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll);

        int size = files.size();

        // Both the pages and the dots are cleared first, so a repeated call does not pile up stale
        // entries.
        if (ivList == null)
            ivList = new ArrayList();
        ivList.clear();
        ll.removeAllViews();
        // Dots are 8 dp squares; every dot after the first gets a 5 dp left margin, so the row
        // starts flush.
        int width = Utils.dip2px(getActivity(), 8.0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lp.leftMargin = Utils.dip2px(getActivity(), 5.0f);

        for (int i = 0; i < size; i++) {
            View view = new View(getActivity());
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_dot));
            if (i == 0) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, width);
                ll.addView(view, llp);
            } else {
                ll.addView(view, lp);
            }

            // Inflated with no parent; instantiateItem attaches it to the pager.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.see_photo_view, null);
            ivList.add(v);
            // Tapping the page or its image hides the overlay; the image's click comes from
            // performClick in the touch listener, which consumes the raw events.
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
                }
            });

            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
                }
            });
            // Opens the save window; a hold also reaches here through performLongClick in the
            // touch listener.
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    showSavePhotoWindow((ImageView)v);
                    return true;
                }
            });

            // A single flag shared by every page, reset each time a page is built.
            mIsTouchFinish = false;
            iv.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // After a hold has fired, every event except a new ACTION_DOWN is swallowed.
                    if (mIsTouchFinish && (event.getAction() != MotionEvent.ACTION_DOWN)) {
                        return true;
                    }

                    // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP match
                    // whichever finger moved.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            mIsTouchFinish = false;
                            mTapTime = System.currentTimeMillis();
                            onTouchDown(event);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            onPointerDown(event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A one-finger move that comes more than 1500 ms after the down fires
                            // the long click; for example, down at 0 ms and a move at 1600 ms
                            // saves, while a move at 800 ms goes on to onTouchMove.
                            if ((mode == MODE.DRAG) && (System.currentTimeMillis() - mTapTime > 1500)) {
                                v.performLongClick();
                                mIsTouchFinish = true;
                            } else {
                                onTouchMove(v, event);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A one-finger release within 1500 ms counts as a tap and closes the
                            // viewer; any other release, such as after a zoom, just resets the
                            // mode.
                            if ((mode == MODE.DRAG) && (System.currentTimeMillis() - mTapTime < 1500)) {
                                v.performClick();
                            } else {
                                mode = MODE.NONE;
                            }
                            break;
                        // Lifting either finger ends the zoom, and moves of the remaining finger
                        // then change nothing, because onTouchMove scales only in ZOOM.
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = MODE.NONE;
                            break;
                    }
                    // Always returns true, so the image consumes every event, including the
                    // swallowed ones.
                    return true;
                }
            });
        }

        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPager);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count follows ivList at call time, so it matches the files passed in.
                return ivList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view that instantiateItem added; the view stays in ivList and
                // can be added again later.
                container.removeView(ivList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key object returned by instantiateItem is the page view itself.
                return (view == object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The image is loaded again, over the placeholder, each time a page is
                // instantiated.
                container.addView(ivList.get(position));

                ImageView iv = (ImageView) ivList.get(position).findViewById(R.id.iv);
                iv.requestLayout();
                // The files list has the same order and size as ivList, since both come from the
                // same loop.
                FileBean file = files.get(position);
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                        file.getFile_url(), iv);

                return ivList.get(position);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the selected dot and whitens only its direct neighbours; for example,
                // moving from page 2 to page 3 colors dot 3 and whitens dots 2 and 4.
                GradientDrawable background = (GradientDrawable) ll.getChildAt(position).getBackground();
                background.setColor(getResources().getColor(R.color.color_194_158_103));

                if (position > 0) {
                    GradientDrawable background2 = (GradientDrawable) ll.getChildAt(position - 1).getBackground();
                    background2.setColor(Color.WHITE);
                }

                // The bounds check skips the right neighbour when the last dot is selected.
                if (position < ll.getChildCount() - 1) {
                    GradientDrawable background2 = (GradientDrawable) ll.getChildAt(position + 1).getBackground();
                    background2.setColor(Color.WHITE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The dots are colored here directly rather than through the page listener: the first is
        // highlighted and the rest are set white.
        viewPager.setCurrentItem(0);
        GradientDrawable background = (GradientDrawable) ll.getChildAt(0).getBackground();
        background.setColor(getResources().getColor(R.color.color_194_158_103));

        for (int i = 1; i < ll.getChildCount(); i++) {
            GradientDrawable background1 = (GradientDrawable) ll.getChildAt(i).getBackground();
            background1.setColor(getResources().getColor(R.color.color_255_255_255));
        }
    }

    /**
     * A first finger starts a drag and records where it went down.
     */
    private void onTouchDown(MotionEvent event) {
        mode = MODE.DRAG;
        start_x = (int) event.getX();
        start_y = (int) event.getY();
    }

    private void onPointerDown(MotionEvent event) {
        // Zoom starts only when exactly two pointers are down, so a third finger does not reset
        // the starting distance.
        if (event.getPointerCount() == 2) {
            mode = MODE.ZOOM;
            beforeLenght = getDistance(event);
        }
    }

    /**
     * Each zoom move scales by the ratio of the new distance to the previous one and then makes
     * the new distance the baseline. For example, distances 100 then 110 then 121 give two steps
     * of 1.1.
     */
    private void onTouchMove(View view, MotionEvent event) {
        if (mode == MODE.ZOOM) {
            //缩放事件
            afterLenght = getDistance(event);
            scale_temp = afterLenght / beforeLenght;
            setScale(view, scale_temp);
            beforeLenght = afterLenght;
        }
        view.invalidate();
    }

    /**
     * Sets bounds with layout() directly, so they hold only until the parent next lays the view
     * out.
     */
    private void setPosition(View v, int left, int top, int right, int bottom) {
        v.layout(left, top, right, bottom);
    }

    /**
     * Straight-line distance between pointers 0 and 1; it needs two pointers to be down.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Moves each edge by a quarter of the size change. For example, width 400 and scale 1.1 give
     * disX = (int)(400 × 0.1) / 4 = 10, so the width becomes 420. A scale of exactly 1 leaves the
     * bounds alone.
     */
    private void setScale(View view, float scale) {
        int disX = (int) (view.getWidth() * Math.abs(1 - scale)) / 4;
        int disY = (int) (view.getHeight() * Math.abs(1 - scale)) / 4;
        if (scale > 1.00f) {
            // left,top   --   减
            current_Left = view.getLeft() - disX;
            current_Top = view.getTop() - disY;
            // right,bottom  --  加
            current_Right = view.getRight() + disX;
            current_Bottom = view.getBottom() + disY;
            setPosition(view, current_Left, current_Top, current_Right, current_Bottom);
        } else if (scale < 1.00f) {
            // left,top  --  加
            current_Left = view.getLeft() + disX;
            current_Top = view.getTop() + disY;
            //right,bottom  --  减
            current_Right = view.getRight() - disX;
            current_Bottom = view.getBottom() - disY;
            setPosition(view, current_Left, current_Top, current_Right, current_Bottom);
        }
    }

    /**
     * Only the first button of the save-photo popup does anything. It saves the shown bitmap when
     * the drawable is a Glide bitmap drawable or a plain BitmapDrawable; for any other drawable it
     * returns with no save and no toast.
     */
    public void showSavePhotoWindow(final ImageView iv) {
        MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
            @Override
            public void onFirstBtnClicked() {
                Bitmap bmpPic = null;
                if (iv.getDrawable() instanceof GlideBitmapDrawable) {
                    bmpPic = ((GlideBitmapDrawable) iv.getDrawable()).getBitmap();
                } else if (iv.getDrawable() instanceof BitmapDrawable) {
                    bmpPic = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                } else {
                    return;
                }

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

        // initView must run before the popup is shown at the bottom of the fragment's view.
        morePopupWindow.initView();
        morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing argument gives an empty id, which makes getCarDetail go back. A car that is
        // already loaded is not fetched again on a later onStart.
        if (TextUtils.isEmpty(mCarId))
            mCarId = getArguments().getString("car_id", "");
        if (mCarInfo == null)
            getCarDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlCarPhotos:
                // The tab clicks do nothing while the adapter is null or in ITEM_TYPE_1; the tab
                // bar is shown only in ITEM_TYPE_2.
                CarDetailAdapter.CARR_DETAIL_ITEM_TYPE type = mCarDetailAdapter.getCarDetailType();
                if (type == null || type == CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1)
                    return;
                // The photos tab selects ITEM_TYPE_2_1 and highlights itself; the params tab below
                // selects ITEM_TYPE_2_2 with the colors swapped.
                mCarDetailAdapter.setCarDetailItem2Type(CarDetailAdapter.CARR_DETAIL_ITEM_2_TYPE.ITEM_TYPE_2_1);
                getView().findViewById(R.id.lineCarPhotos).setBackgroundColor(getResources()
                        .getColor(R.color.color_194_158_103));
                getView().findViewById(R.id.lineCarParams).setBackgroundColor(getResources()
                        .getColor(R.color.color_239_239_239));
                ((TextView)getView().findViewById(R.id.tvCarPhotos)).setTextColor(getResources()
                        .getColor(R.color.color_194_158_103));
                ((TextView)getView().findViewById(R.id.tvCarParams)).setTextColor(getResources()
                        .getColor(R.color.color_111_111_111));
                break;
            case R.id.rlCarParams:
                type = mCarDetailAdapter.getCarDetailType();
                if (type == null || type == CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1)
                    return;
                mCarDetailAdapter.setCarDetailItem2Type(CarDetailAdapter.CARR_DETAIL_ITEM_2_TYPE.ITEM_TYPE_2_2);
                getView().findViewById(R.id.lineCarPhotos).setBackgroundColor(getResources()
                        .getColor(R.color.color_239_239_239));
                getView().findViewById(R.id.lineCarParams).setBackgroundColor(getResources()
                        .getColor(R.color.color_194_158_103));

                ((TextView)getView().findViewById(R.id.tvCarPhotos)).setTextColor(getResources()
                        .getColor(R.color.color_111_111_111));
                ((TextView)getView().findViewById(R.id.tvCarParams)).setTextColor(getResources()
                        .getColor(R.color.color_194_158_103));
                break;
            case R.id.rlCollect:
                // Collecting requires a logged-in user and a loaded car.
                if (!DataManger.getInstance().isUserLogin()) {
                    Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mCarInfo != null)
                    doOperateCarCollection();
                break;
            case R.id.rlShare:
                // Sharing requires login and a loaded detail bean, because showShare reads its
                // share fields.
                if (!DataManger.getInstance().isUserLogin()) {
                    Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (carDetailInfoBean != null)
                    showSharePlatformPopWindow();
                break;
            case R.id.rlVrSeeCar:
                if (mCarInfo == null)
                    return;
                // With no VR url a toast is shown. Otherwise the car is stored in DataManger's
                // shared data, and the url goes in the bundle for CarVRFragment.
                if (TextUtils.isEmpty(mCarInfo.getVr_url())) {
                    Toast.makeText(getActivity(), getString(R.string.car_no_vr), Toast.LENGTH_SHORT).show();
                } else {
                    DataManger.getInstance().setData(mCarInfo);

                    Bundle bundle = new Bundle();
                    bundle.putString("vr_url", mCarInfo.getVr_url());
                    gotoPager(CarVRFragment.class, bundle);
                }
                break;
            case R.id.rlConnectToBuy:
                // Contacting requires login. A car_type of 0 opens the call dialog; any other
                // value opens a private chat with the seller.
                if (!DataManger.getInstance().isUserLogin()) {
                    Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mCarInfo == null)
                    return;
                if (mCarInfo.getCar_type() == 0) {
                    showCallPhoneDialog();
                } else {
                    // The conversation target is the seller's user id as a string, with the
                    // seller's nickname as its title.
                    RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.PRIVATE,
                            String.valueOf(mCarInfo.getUser_info().getUser_id()),
                            mCarInfo.getUser_info().getProfile().getNickname());

                    // The provider answers the seller's id with the seller's profile, and any
                    // other id with null (unknown).
                    RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                        @Override
                        public UserInfo getUserInfo(String userId) {
                            if (!String.valueOf(mCarInfo.getUser_info().getUser_id()).equals(userId)) {
                                return null;
                            }
                            return new UserInfo(String.valueOf(mCarInfo.getUser_info().getUser_id()),
                                    mCarInfo.getUser_info().getProfile().getNickname(),
                                    Uri.parse(mCarInfo.getUser_info().getProfile().getAvatar()));
                        }
                    }, true);
                }
                break;
            case R.id.rlSeeMorePhotos:
                // Tapping the overlay background also hides the photo viewer.
                getView().findViewById(R.id.rlSeeMorePhotos).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The message and the dialled number both come from the connect_phone_number string.
     * ACTION_CALL places the call directly and needs the CALL_PHONE permission.
     */
    private void showCallPhoneDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.connect_to_buy));
        builder.setMessage(getString(R.string.connect_phone_number));
        builder.setIcon(R.mipmap.ic_launcher);

        //设置正面按钮
        builder.setPositiveButton(getString(R.string.call_phone), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + getString(R.string.connect_phone_number)));
                startActivity(intent);
            }
        });

        //设置反面按钮
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each platform button maps to a ShareSDK platform name; cancel does nothing.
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
        sharePlatformPopWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Silent mode is the inverse of showContentEdit. Every caller here passes true, so the edit
     * page is always shown, as a classic-theme dialog.
     */
    private void showShare(Context context, String platformToShare, boolean showContentEdit) {
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(!showContentEdit);
        if (platformToShare != null) {
            oks.setPlatform(platformToShare);
        }

        oks.setTheme(OnekeyShareTheme.CLASSIC);

        oks.setDialogMode();
        // 令编辑页面显示为Dialog模式
        oks.disableSSOWhenAuthorize();
        // 在自动授权时可以禁用SSO方式

        oks.setTitle(carDetailInfoBean.getShare_title());
        // Weibo gets the share text with the link appended. The other platforms get the text, the
        // image and the URL as separate fields.
        if (platformToShare.equalsIgnoreCase("SinaWeibo")) {
            oks.setText(carDetailInfoBean.getShare_txt() + "\n" + carDetailInfoBean.getShare_url());
        } else {
            oks.setText(carDetailInfoBean.getShare_txt());
            oks.setImageUrl(carDetailInfoBean.getShare_img());
            oks.setUrl(carDetailInfoBean.getShare_url());
        }

        oks.show(context);
    }

    /**
     * Toggles the favourite state: is_fav 1 sends a delete and any other value sends a create. On
     * success the flag flips between 1 and 2 and the icon follows; on failure nothing changes and
     * no message is shown.
     */
    private void doOperateCarCollection() {
        if (mCarInfo == null) return;

        GBExecutionPool.getExecutor().execute(new Runnable() {
            public void run() {
                // The request is built from the car id, the device identifier and the session id.
                final String data = Constants.getCollectData(mCarId,
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                        Constants.getSessionId(BaseApplication.getAppContext()));
                ServerResultBean<ResponseObject> result = null;
                // The request type is chosen from the flag at send time, and the UI step reads the
                // flag again to pick its new value.
                if (mCarInfo.getIs_fav() == 1)
                    result = DataManger.getInstance().favoriteCarDelete(data);
                else
                    result = DataManger.getInstance().favoriteCarCreate(data);

                // Skips the UI update if the fragment lost its view or activity during the network call.
                final Activity activity = getActivity();
                if (getView() == null || activity == null) return;
                final ServerResultBean<ResponseObject> bean = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view can go away between posting and running.
                        if (getView() == null) return;
                        if (bean.isSuccess() && bean.getData() != null) {
                            if (mCarInfo.getIs_fav() == 1) {
                                mCarInfo.setIs_fav(2);
                                Toast.makeText(getActivity(), getString(R.string.cancel_succcessful), Toast.LENGTH_SHORT).show();
                            } else {
                                mCarInfo.setIs_fav(1);
                                Toast.makeText(getActivity(), getString(R.string.collect_succcessful), Toast.LENGTH_SHORT).show();
                            }

                            ((ImageView)getView().findViewById(R.id.ivCollect)).setImageResource(
                                    mCarInfo.getIs_fav() == 1 ? R.drawable.collected : R.drawable.not_collect);
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty id leaves the page. Otherwise the fetch runs off the UI thread, and both list
     * indicators are stopped on the UI thread whether or not it succeeds.
     */
    private void getCarDetail() {
        if (TextUtils.isEmpty(mCarId)) {
            goBack();
            return;
        }
        GBExecutionPool.getExecutor().execute(new Runnable() {
            public void run() {
                String data = Constants.getCarDetail(mCarId,
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                        Constants.getSessionId(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarDetail(data);
                final Activity activity = getActivity();
                if (getView() == null || activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;

                        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                        listView.stopRefresh();
                        listView.stopLoadMore();

                        if (result.isSuccess() && result.getData() != null) {
                            // Replaces any earlier result. mCarInfo is taken from the new bean, so
                            // both always describe the same car.
                            carDetailInfoBean = new CarDetailInfoBean(result.getData());
                            mCarInfo = carDetailInfoBean.getCar_info();
                            ArrayList<CarDetailInfoBean> list = new ArrayList<CarDetailInfoBean>();
                            list.add(carDetailInfoBean);
                            // The adapter receives a one-element list holding the whole detail
                            // bean.
                            mCarDetailAdapter.setDataList(list);
                            ((ImageView)getView().findViewById(R.id.ivCollect)).setImageResource(
                                    mCarInfo.getIs_fav() == 1 ? R.drawable.collected : R.drawable.not_collect);

                            // Hides the contact button when the seller is the current user.
                            if (mCarInfo.getUser_info().getUser_id() == Constants.getUserId(getActivity()))
                                getView().findViewById(R.id.rlConnectToBuy).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * In ITEM_TYPE_1 a pull down fetches the detail again. In ITEM_TYPE_2 it returns to
     * ITEM_TYPE_1 after a pause, hiding the tab bar and turning pull-up back on. A null type does
     * nothing.
     */
    @Override
    public void onRefresh() {
        CarDetailAdapter.CARR_DETAIL_ITEM_TYPE type = mCarDetailAdapter.getCarDetailType();
        if (type == null) return;

        if (type == CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1)
            getCarDetail();
        else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The 500 ms pause runs on its own thread; an interrupt is printed and the
                    // switch still happens.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final Activity activity = getActivity();
                    if (getView() == null || activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            getView().findViewById(R.id.llCarDetailTab).setVisibility(View.GONE);
                            final PullToRefreshListView listView =
                                    (PullToRefreshListView) getView().findViewById(R.id.listView);
                            listView.setPullRefreshEnable(true);
                            listView.setPullLoadEnable(true);
                            listView.stopLoadMore();
                            listView.stopRefresh();

                            mCarDetailAdapter.setCarDetailType(CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_1);
                            // The selection runs 100 ms later and checks the view again first.
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() == null)
                                        return;
                                    listView.setSelection(130);
                                }
                            }, 100);
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * A pull up in ITEM_TYPE_1 switches to ITEM_TYPE_2 after a 500 ms pause, scrolls to the top
     * and shows the tab bar; in ITEM_TYPE_2 or with no type it does nothing.
     */
    @Override
    public void onLoadMore() {
        CarDetailAdapter.CARR_DETAIL_ITEM_TYPE type = mCarDetailAdapter.getCarDetailType();
        if (type == null || type == CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_2) return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final Activity activity = getActivity();
                if (getView() == null || activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        PullToRefreshListView listView =
                                (PullToRefreshListView) getView().findViewById(R.id.listView);
                        listView.setPullRefreshEnable(true);
                        // Pull-up is turned off in ITEM_TYPE_2 so it cannot fire again; onRefresh
                        // turns it back on when returning to ITEM_TYPE_1.
                        listView.setPullLoadEnable(false);
                        listView.stopLoadMore();
                        listView.stopRefresh();

                        mCarDetailAdapter.setCarDetailType(CarDetailAdapter.CARR_DETAIL_ITEM_TYPE.ITEM_TYPE_2);
                        listView.smoothScrollToPosition(0);
                        getView().findViewById(R.id.llCarDetailTab).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        thread.start();
    }
}
