package com.privimex.pbibi.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beans.BannerBean;
import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.fragments.BannerFragment;
import com.privimex.pbibi.manager.DataManger;

import java.util.ArrayList;

/**
 * Banner pages for AutoScrollViewPager, one image per BannerBean. With the infinite loop on, the
 * pager counts Integer.MAX_VALUE pages and getPosition maps each to a banner.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<BannerBean> mBannerBeanList;
    private boolean mIsInfiniteLoop;

    public BannerPagerAdapter(Context context) {
        mContext = context;
    }

    public BannerPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        mIsInfiniteLoop = isInfiniteLoop;
        return this;
    }

    public void setBannerBeanList(ArrayList<BannerBean> bannerBeanList) {
        mBannerBeanList = bannerBeanList;
        notifyDataSetChanged();
    }

    private int getSize() {
        return mBannerBeanList == null ? 0 : mBannerBeanList.size();
    }

    /**
     * Maps a pager position to a banner index: position % size in the infinite loop, else itself.
     */
    public int getPosition(int position) {
        return mIsInfiniteLoop ? position % getSize() : position;
    }

    @Override
    public int getCount() {
        return mIsInfiniteLoop && getSize() > 0 ? Integer.MAX_VALUE : getSize();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerBean bannerBean = mBannerBeanList.get(getPosition(position));
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Utils.loadImage(mContext, R.drawable.default_bg_ratio_1, bannerBean.getImgUrl(), imageView);
        // A tap opens the banner's page, which takes the bean from DataManger's shared slot.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManger.getInstance().setData(bannerBean);
                ((BaseActivity) mContext).gotoPager(BannerFragment.class, null);
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt when the banner list changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
