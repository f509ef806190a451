/*
 * Shows three feed tabs (follow, hot, newest), each backed by its own QuanziListViewFragment that
 * is registered in the activity's fragment manager under the tag String.valueOf(type). A tap on a
 * tab row reads the type stored as that row's view tag and stores it in mCurrentPostShowType.
 * changeLineColorbyType then recolors the three underlines and calls showQuanziListViewFragment,
 * which adds the list if needed and hides other visible fragments. onStart selects newest by
 * default, and when DataManger holds a FeedInfoBean in either data slot it forces newest,
 * refreshes that list and clears both slots. scrollToTop forwards to the list of the current type.
 */
package com.privimex.pbibi.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.beans.FeedInfoBean;
import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.QuanziListViewFragment.POST_SHOW_TYPE;
import com.privimex.pbibi.manager.DataManger;

import java.util.List;

/**
 * 圈子tab Fragment
 */
public class QuanziFragment extends BaseFragment
{

    /**
     * Stays null until the first onStart; onStart, onHiddenChanged and scrollToTop treat null as
     * "no list shown yet".
     */
    private QuanziListViewFragment.POST_SHOW_TYPE mCurrentPostShowType;


    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_quanzi;
    }

    @Override
    protected void initView(View v)
    {
        v.findViewById(R.id.rlFollow).setOnClickListener(this);
        // The tag holds the type that onClick reads back, so each row maps to exactly one
        // POST_SHOW_TYPE.
        v.findViewById(R.id.rlFollow).setTag(QuanziListViewFragment.POST_SHOW_TYPE.TYPE_FOLLOW);
        v.findViewById(R.id.rlHot).setOnClickListener(this);
        v.findViewById(R.id.rlHot).setTag(QuanziListViewFragment.POST_SHOW_TYPE.TYPE_HOT);
        v.findViewById(R.id.rlNewest).setOnClickListener(this);
        v.findViewById(R.id.rlNewest).setTag(QuanziListViewFragment.POST_SHOW_TYPE.TYPE_NEWEST);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Only the first start picks newest; later starts keep the tab the user chose.
        if (mCurrentPostShowType == null)
        {
            mCurrentPostShowType = QuanziListViewFragment.POST_SHOW_TYPE.TYPE_NEWEST;
            changeLineColorbyType();
        }
        Object data = DataManger.getInstance().getData();
        Object data2 = DataManger.getInstance().getData2();
        // The instanceof test already rejects null; both slots are cleared below, so one stored
        // bean triggers one refresh.
        if ((data != null && data instanceof FeedInfoBean) || (data2 != null && data2 instanceof FeedInfoBean))
        {
            mCurrentPostShowType = QuanziListViewFragment.POST_SHOW_TYPE.TYPE_NEWEST;
            // While another tab shows, the switch waits for onHiddenChanged: showing the list now
            // would hide that tab.
            if (!isHidden())
            {
                changeLineColorbyType();
            }
            // The tag is the enum constant's name, the same string showQuanziListViewFragment used
            // when it added the list.
            QuanziListViewFragment fragment = (QuanziListViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(QuanziListViewFragment.POST_SHOW_TYPE.TYPE_NEWEST));

            // 刚提交的事务可能还未执行,此时fragment尚未添加
            if (fragment != null)
            {
                fragment.onRefresh();
            }
            DataManger.getInstance().setData(null);
            DataManger.getInstance().setData2(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            // Re-running the switch on reveal shows the current list again, undoing any hide done
            // while another tab was in front.
            if (mCurrentPostShowType != null)
            {
                changeLineColorbyType();
            }
        }
    }

    /**
     * 让列表滑动到顶部,返回顶部
     */
    public void scrollToTop()
    {
        if (getView() == null)
            return;
        if (mCurrentPostShowType == null)
            return;

        QuanziListViewFragment fragment = (QuanziListViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(mCurrentPostShowType));
        if (fragment != null)
        {
            fragment.scrollToTop();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // There is no break: a logged-in user falls through to the shared case, while a guest
            // goes to login and the selected type stays unchanged.
            case R.id.rlFollow:
                if (!DataManger.getInstance().isUserLogin())
                {
                    gotoPager(LoginFragment.class, null);
                    return;
                }
            case R.id.rlNewest:
            case R.id.rlHot:
                POST_SHOW_TYPE tag = (POST_SHOW_TYPE) v.getTag();
                // Tapping the tab that is already selected starts no transaction.
                if (tag != mCurrentPostShowType)
                {
                    mCurrentPostShowType = tag;
                    changeLineColorbyType();
                }
                break;

            default:
                break;
        }
    }


    private void changeLineColorbyType()
    {
        // Without a view the lines don't exist; the chosen type is kept and applied later by
        // onStart or onHiddenChanged.
        if (getView() == null)
            return;

        View lineFollow = getView().findViewById(R.id.lineFollow);
        View lineNewest = getView().findViewById(R.id.lineNewest);
        View lineHot = getView().findViewById(R.id.lineHot);
        int nomalColor = getResources().getColor(R.color.color_111_111_111);
        int selectColor = getResources().getColor(R.color.color_194_158_103);
        lineFollow.setBackgroundColor(nomalColor);
        lineNewest.setBackgroundColor(nomalColor);
        lineHot.setBackgroundColor(nomalColor);

        if (mCurrentPostShowType == QuanziListViewFragment.POST_SHOW_TYPE.TYPE_FOLLOW)
        {
            lineFollow.setBackgroundColor(selectColor);
            showQuanziListViewFragment(POST_SHOW_TYPE.TYPE_FOLLOW);

        }
        else if (mCurrentPostShowType == QuanziListViewFragment.POST_SHOW_TYPE.TYPE_NEWEST)
        {
            lineNewest.setBackgroundColor(selectColor);
            showQuanziListViewFragment(POST_SHOW_TYPE.TYPE_NEWEST);
        }
        else
        {
            lineHot.setBackgroundColor(selectColor);
            showQuanziListViewFragment(POST_SHOW_TYPE.TYPE_HOT);
        }

    }

    /**
     * 根据类型,获取fragment
     */
    public BaseFragment getFragmentByTag(QuanziListViewFragment.POST_SHOW_TYPE postType)
    {
        // An existing list is returned as is; a new one gets its type before it is added, so its
        // initView already knows whether to build the hot banner.
        QuanziListViewFragment fragment = (QuanziListViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(postType));
        if (fragment == null)
        {
            fragment = (QuanziListViewFragment) QuanziListViewFragment.instantiate(getActivity(), QuanziListViewFragment.class.getName());
            fragment.setCurrentPostShowType(postType);
        }
        return fragment;
    }

    private boolean showQuanziListViewFragment(QuanziListViewFragment.POST_SHOW_TYPE postType)
    {
        BaseFragment newFragment = getFragmentByTag(postType);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Only a new fragment is added, under the type's tag, so later findFragmentByTag calls
        // find it.
        if (!newFragment.isAdded())
        {
            ft.add(R.id.quzi_container, newFragment, String.valueOf(postType));
        }
        List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
        if (list != null)
        {
            for (Fragment fragment : list)
            {
                // Every other visible fragment is hidden except this host and the conversation
                // list, which stay as they are.
                if ((fragment instanceof QuanziFragment) || (fragment instanceof MyConversationListFragment))
                {
                    continue;
                }

                if (fragment != null && fragment != newFragment && !fragment.isHidden())
                {
                    ft.hide(fragment);
                }
            }
        }
        ft.show(newFragment);

        // Each switch pushes a back-stack entry; commitAllowingStateLoss does not throw if the
        // activity state is already saved, and the commit runs later, which is why onStart may not
        // find the list yet.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        return true;

    }

}
