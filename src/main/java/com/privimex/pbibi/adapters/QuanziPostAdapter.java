/*
 * Binds a list of posts into rows showing the author, an optional brand icon, the time, the text,
 * photos, a horizontal strip of users who liked the post, and comment and like counts. Click
 * handlers read the bound post back from view tags, so a recycled row acts on the post it now
 * shows. Delete and like run server calls on GBExecutionPool, then return to the UI thread to show
 * a result or update the post, and redraw the whole list. Sharing is handed to an optional
 * OnShareToPlatform callback.
 */
package com.privimex.pbibi.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.FeedInfoBean;
import com.beans.FeedUserBean;
import com.beans.PostFileBean;
import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.ShowMorePhotosView;

import java.util.ArrayList;

public class QuanziPostAdapter extends MyBaseAdapter<FeedInfoBean> {
    /**
     * Receives the post whose share control was tapped; it is set through setOnShareToPlatform,
     * and while none is set a tap does nothing.
     */
    public interface OnShareToPlatform {
        void share(FeedInfoBean postInfo);
    }

    public OnShareToPlatform mOnShareToPlatform;

    public QuanziPostAdapter(Context context) {
        super(context);
    }


    public void setOnShareToPlatform(OnShareToPlatform onShareToPlatform) {
        mOnShareToPlatform = onShareToPlatform;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; the code below resets each
        // view it touches, since a reused row still holds the previous post's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.quanzi_list_item, null);
        }

        final FeedInfoBean feedInfo = mDataList.get(position);
        // Attaches the bound post to the row itself, so the post a row currently shows can be read
        // back from the view.
        convertView.setTag(R.id.tag, feedInfo);
        UserInfoBean postUser = feedInfo.getPost_user_info();
        if (postUser != null) {
            ImageView iv = ViewHolder.getViewById(convertView, R.id.ivAvater);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, postUser.getProfile().getAvatar(), iv);
            TextView tv = ViewHolder.getViewById(convertView, R.id.tvUserName);
            tv.setText(postUser.getProfile().getNickname());

            // The avatar click reads the user id from this tag at click time rather than from a
            // captured variable, so it follows the row's current post; the (int) cast unboxes the
            // stored id.
            iv.setTag(R.id.tag, postUser.getUser_id());
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not logged in get a toast instead of navigation; the cast
                    // below requires the adapter's context to be a BaseActivity.
                    if (!DataManger.getInstance().isUserLogin()) {
                        Toast.makeText(mContext, mContext.getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    } else {
                        int userId = (int) v.getTag(R.id.tag);
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", userId);
                        ((BaseActivity) mContext).gotoPager(OtherUserFragment.class, bundle);

                    }

                }
            });

            final TextView tvDelete = ViewHolder.getViewById(convertView, R.id.tvDelete);
            tvDelete.setTag(feedInfo);
            // The control is hidden first and shown only when the author's id equals the stored id
            // of the current user, so a recycled row never keeps a delete control from someone
            // else's post.
            tvDelete.setVisibility(View.GONE);
            if (postUser.getUser_id() == Constants.getUserId(mContext)) {
                tvDelete.setVisibility(View.VISIBLE);
            }

            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading the post from the tag, not from the outer variable, deletes
                    // whichever post the row shows at tap time.
                    final FeedInfoBean feedInfo = (FeedInfoBean) v.getTag();
                    // The post leaves the list and the list redraws before the request is sent;
                    // the row is not put back if the call fails, and only the success toast
                    // depends on the result.
                    mDataList.remove(feedInfo);
                    notifyDataSetChanged();

                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The request is built from the session id, the device identifier and
                            // the feed id, with an empty string as the first argument.
                            String data = Constants.getCommentDeleteData("", Constants.getSessionId(BaseApplication.getAppContext()),
                                    Constants.getDeviceIdentifier(BaseApplication.getAppContext()), String.valueOf(feedInfo.getFeed_id()));
                            final ServerResultBean<ResponseObject> retObject = DataManger.getInstance().deletePostComment(data);
                            // Posting through the view brings the result back to the UI thread,
                            // where the toast has to be shown.
                            tvDelete.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (retObject.isSuccess()) {
                                        Toast.makeText(mContext, mContext.getString(R.string.delete_succcessful), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            });


        } else {
            // A post with no author info clears the author views and the delete control, which a
            // recycled row may still hold for an earlier post.
            ImageView iv = ViewHolder.getViewById(convertView, R.id.ivAvater);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, "", iv);
            iv.setOnClickListener(null);
            ((TextView) ViewHolder.getViewById(convertView, R.id.tvUserName)).setText("");
            ViewHolder.getViewById(convertView, R.id.tvDelete).setVisibility(View.GONE);
        }

        // The icon is hidden by default and shown only when the favourite car has brand info with
        // a non-empty URL, so a recycled row never keeps an earlier brand.
        final ImageView ivBrandIcon = ViewHolder.getViewById(convertView, R.id.ivBrandIcon);
        ivBrandIcon.setVisibility(View.GONE);
        if(feedInfo.getUser_favourite_car() != null) {
            BrandInfoBean brandInfoBean = feedInfo.getUser_favourite_car().getBrand_info();
            if (brandInfoBean != null && !TextUtils.isEmpty(brandInfoBean.getBrand_url())) {
                ivBrandIcon.setVisibility(View.VISIBLE);
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, brandInfoBean.getBrand_url(), ivBrandIcon);
            }
        }
        TextView tvTime = ViewHolder.getViewById(convertView, R.id.tvTime);
        // The 1000L factor makes the product a long, so a value such as 1,700,000,000 becomes
        // 1,700,000,000,000 without int overflow.
        tvTime.setText(Utils.getTimeStr(mContext, feedInfo.getCreated() * 1000L));

        TextView tvContent = ViewHolder.getViewById(convertView, R.id.tvText);
        // Empty or null text hides the text view instead of leaving a blank gap.
        if (TextUtils.isEmpty(feedInfo.getPost_content())) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(feedInfo.getPost_content());
        }
        ArrayList<PostFileBean> postFileBean = feedInfo.getPost_files();
        ShowMorePhotosView ivPhones = ViewHolder.getViewById(convertView, R.id.ivPhotos);
        ivPhones.setPhotos(postFileBean);


        RecyclerView recyclerView = ViewHolder.getViewById(convertView, R.id.recyclerView);
        View line1 = ViewHolder.getViewById(convertView, R.id.line1);
        ArrayList<FeedUserBean> feeds = feedInfo.getFeeds();
        // With no likers, both the strip and its divider line are hidden.
        if (Utils.isListNullOrEmpty(feeds)) {
            recyclerView.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            // A row's layout manager and adapter are created once, on the first bind that has
            // likers; later binds of the same recycled row reuse them and only swap in the new
            // list. The click listener receives the FeedUserBean held by the tapped avatar's
            // holder.
            if (recyclerView.getLayoutManager() == null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(linearLayoutManager);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter<FeedUserBean>(mContext);
                recyclerView.setAdapter(adapter);
                adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_USER_AVATER);
                adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object data, int position) {
                        if (!DataManger.getInstance().isUserLogin()) {
                            Toast.makeText(mContext, mContext.getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                        } else {
                            FeedUserBean user = (FeedUserBean) data;
                            if (user != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", user.getUser_id());
                                ((BaseActivity) mContext).gotoPager(OtherUserFragment.class, bundle);

                            }

                        }

                    }
                });
            }

            ((RecyclerViewAdapter) recyclerView.getAdapter()).setDataList(feeds);

            line1.setVisibility(View.VISIBLE);
        }

        TextView tvCommentNum = ViewHolder.getViewById(convertView, R.id.tvCommentNum);
        tvCommentNum.setText(String.valueOf(feedInfo.getComment_num()));

        TextView tvDianzanNum = ViewHolder.getViewById(convertView, R.id.tvDianzanNum);
        tvDianzanNum.setText(String.valueOf(feedInfo.getLike_num()));
        final ImageView ivDianzan = ViewHolder.getViewById(convertView, R.id.ivDianzan);
        // An is_like value of 1 means liked and picks the filled icon; any other value shows the
        // empty one.
        ivDianzan.setImageResource(feedInfo.getIs_like() == 1 ? R.drawable.yizan : R.drawable.dianzan);
        tvDianzanNum.setText(String.valueOf(feedInfo.getLike_num()));

        View llDianzan = ViewHolder.getViewById(convertView, R.id.llDianzan);
        // As with delete, the handler reads the post from this tag, so it acts on the row's
        // current post.
        llDianzan.setTag(feedInfo);
        llDianzan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out tap opens the login page when the context is HomeActivity and
                // otherwise only shows a toast; either way nothing is sent.
                if (!DataManger.getInstance().isUserLogin()) {
                    if (mContext instanceof HomeActivity) {
                        ((BaseActivity) mContext).gotoPager(LoginFragment.class, null);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                final FeedInfoBean feedInfo = (FeedInfoBean) v.getTag();
                if (feedInfo != null) {
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            String data = Constants.getDoOperatorLikeData(Constants.getSessionId(BaseApplication.getAppContext()),
                                    Constants.getDeviceIdentifier(BaseApplication.getAppContext()), String.valueOf(feedInfo.getFeed_id()));

                            final ServerResultBean<ResponseObject> retObject;
                            // The direction is fixed on the worker thread from the post's state
                            // when the task runs: is_like 1 sends deleteLike, and anything else
                            // sends createLike.
                            final boolean unlike = feedInfo.getIs_like() == 1;
                            if (unlike) {
                                retObject = DataManger.getInstance().deleteLike(data);
                            } else {
                                retObject = DataManger.getInstance().createLike(data);
                            }
                            // Results return through runOnUiThread, which needs the context to be
                            // an Activity, so the post and the list are only changed on the UI
                            // thread.
                            if (mContext != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Local state changes only when the call succeeds and
                                        // returns data, and only if it is still the state the
                                        // request was sent from: a second tap sent before the
                                        // first reply changes nothing more. The returned user is
                                        // treated as the one who liked.
                                        if (retObject.isSuccess() && retObject.getData() != null && unlike == (feedInfo.getIs_like() == 1)) {

                                            // When liking, a post with is_like 2 and like_num 5
                                            // becomes is_like 1 and like_num 6, and the returned
                                            // user joins the likers strip unless a liker with the
                                            // same user_id is already there. When unliking,
                                            // like_num goes from 5 to 4 and is_like becomes 2, but
                                            // the strip's list is left as it was.
                                            if (feedInfo.getIs_like() != 1) {
                                                feedInfo.setIs_like(1);
                                                ArrayList<FeedUserBean> feeds = feedInfo.getFeeds();
                                                boolean isAdd = true;
                                                // A linear scan over the likers keeps the same user
                                                // from being added twice.
                                                for (FeedUserBean bean : feeds) {
                                                    if (bean.getUser_id() == retObject.getData().getUser_id()) {
                                                        isAdd = false;
                                                        break;
                                                    }
                                                }
                                                if(isAdd) {
                                                    FeedUserBean userInfoBean = new FeedUserBean();
                                                    userInfoBean.setUser_id(retObject.getData().getUser_id());
                                                    userInfoBean.setAvatar(retObject.getData().getProfile().getAvatar());
                                                    userInfoBean.setNickname(retObject.getData().getProfile().getNickname());
                                                    feeds.add(userInfoBean);
                                                }
                                                feedInfo.setLike_num(feedInfo.getLike_num() + 1);
                                            } else {
                                                feedInfo.setIs_like(2);
                                                feedInfo.setLike_num(feedInfo.getLike_num() - 1);
                                            }

                                            // Redrawing rebinds the row, which passes the same
                                            // feeds list back to the strip's adapter and so shows
                                            // the added avatar.
                                            notifyDataSetChanged();
                                        }

                                    }
                                });
                            }


                        }
                    });

                }
            }
        });

        final View llShare = ViewHolder.getViewById(convertView, R.id.llShare);
        llShare.setTag(feedInfo);
        // The handler reads the tag from llShare at tap time; each bind sets that tag to the row's
        // current post.
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnShareToPlatform != null) {
                    mOnShareToPlatform.share((FeedInfoBean) llShare.getTag());
                }
            }
        });


        return convertView;
    }

}
