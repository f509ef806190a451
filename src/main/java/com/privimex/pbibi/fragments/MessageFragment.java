/*
 * Shows the chat conversation list and connects the RongIM client before it is used. initView
 * connects with the stored chat token, or, when none is stored, logs in again on a worker thread.
 * That login saves the session, token and user id to preferences and then connects. initView also
 * gives RongIM the cached user's id, nickname and avatar, places a conversation list fragment in
 * the message container and sets a conversation-list URI on it.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.MyUserInfoBean;
import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class MessageFragment extends BaseFragment{


    /**
     * A new instance is created on each initView call, and enterFragment needs it to be set before
     * it runs.
     */
    private MyConversationListFragment mConversationListFragment;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initView(View rootView) {

        // A null or empty token takes the re-login path. On that path, connect runs later on the
        // UI thread, and only after a successful login response.
        String chatToken = Constants.getChatToken(getActivity());
        if (!TextUtils.isEmpty(chatToken)){
             connect(chatToken);
         }else getChatToken();

        // When the token had to be fetched again, getChatToken fills this cache only after its
        // login returns, which is later than this line runs. Without cached info this step is
        // skipped, but the conversation list is still shown.
        MyUserInfoBean myUserInfo = DataManger.getInstance().getMyUserInfo();
        if (myUserInfo!=null) {
            UserInfoBean userInfoBean = myUserInfo.getUser_info();
            // The numeric user id becomes RongIM's string user id. The nickname and avatar come
            // from the profile, and the avatar string is parsed as a URI.
            UserInfo userInfo = new UserInfo(String.valueOf(userInfoBean.getUser_id()), userInfoBean.getProfile().getNickname(), Uri.parse(userInfoBean.getProfile().getAvatar()));
            RongIM.getInstance().refreshUserInfoCache(userInfo);
            RongIM.getInstance().setCurrentUserInfo(userInfo);

        }
        // Makes RongIM attach user info to messages. Because of the calls above, that info is the
        // cached user's.
        RongIM.getInstance().setMessageAttachedUserInfo(true);
        mConversationListFragment = new MyConversationListFragment();
        // Uses the activity's fragment manager rather than a child manager. Allowing state loss
        // keeps the replace from throwing if the activity's state was already saved, and the
        // commit is scheduled rather than run at once.
        android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.message_container, mConversationListFragment, MyConversationListFragment.class.getName());
        fragmentTransaction.commitAllowingStateLoss();

        // Must come after the fragment is created above, because it sets the URI on that instance.
        enterFragment();

    }

    private void enterFragment() {
        /**
         * 会话列表界面
         */
        Uri uri = Uri.parse("rong://" +getActivity().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话是否聚合显示
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//群组
                .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")//讨论组
                .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")//系统
                .build();

        mConversationListFragment.setUri(uri);
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * 获取聊天token调用接口
     */

    private void getChatToken() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Logs in again with the stored device identifier, account and password. This
                // blocking call runs on the pool thread, not on the UI thread.
                String data = Constants.getLoginData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getAccount(BaseApplication.getAppContext()), Constants.getPassword(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().userLogin(data);

                // If the fragment is detached by the time the login returns, getActivity is null
                // and the result is dropped without saving anything.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure or empty data nothing is saved and no connection is
                            // attempted.
                            if (result.isSuccess() && result.getData() != null) {
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());
                               MyUserInfoBean myUserInfoBean = new MyUserInfoBean();
                                myUserInfoBean.setUser_info(result.getData().getUser_info());
                                DataManger.getInstance().setMyUserInfo(myUserInfoBean);
                                // The token is read back through Constants instead of being taken
                                // straight from the response.
                                connect(Constants.getChatToken(BaseApplication.getAppContext()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 连接融云服务器
     *
     * @param token
     */
    private void connect(final String token) {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Only the incorrect-token and error callbacks log anything. The success callback
                // is empty, and an incorrect token is neither retried nor fetched again.
                RongIM.connect(token, new RongIMClient.ConnectCallback() {

                    @Override
                    public void onTokenIncorrect() {
                        Log.d("BaseActivity", "--onTokenIncorrect");
                    }

                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        Log.d("BaseActivity", "--onError" + errorCode);
                    }
                });
            }
        });
    }
}
