// Stand-in for the RongCloud chat SDK (IMKit), which isn't available here: no chat server is
// reached. connect answers from the token alone, and startConversation only records the
// conversation (newest first, one entry per type + target id) for getConversationList; no chat
// screen opens.
package io.rong.imkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final String TAG = "RongIM";
    private static final RongIM instance = new RongIM();

    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private volatile UserInfo currentUserInfo;

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public static RongIM getInstance() {
        return instance;
    }

    /**
     * Answers on the calling thread: onTokenIncorrect for an empty token, otherwise onSuccess with
     * the current user's id (null while no current user is set).
     */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (TextUtils.isEmpty(token)) {
            callback.onTokenIncorrect();
        } else {
            UserInfo user = instance.currentUserInfo;
            callback.onSuccess(user == null ? null : user.getUserId());
        }
    }

    /** There is no chat screen here to show other users, so the provider is not kept. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
    }

    /** There is no chat screen here to show other users, so nothing is cached. */
    public void refreshUserInfoCache(UserInfo userInfo) {
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    /** No messages are sent here, so this changes nothing. */
    public void setMessageAttachedUserInfo(boolean state) {
    }

    /** Records the conversation as the newest one, replacing an earlier entry with the same type and target id. */
    public synchronized void startConversation(Context context, Conversation.ConversationType conversationType,
            String targetId, String title) {
        Iterator<Conversation> it = conversations.iterator();
        while (it.hasNext()) {
            Conversation c = it.next();
            if (c.getConversationType() == conversationType && TextUtils.equals(c.getTargetId(), targetId)) {
                it.remove();
            }
        }
        conversations.add(0, new Conversation(conversationType, targetId, title));
        Log.i(TAG, "conversation started: " + conversationType.getName() + " " + targetId + " (" + title + ")");
    }

    /** A copy of the recorded conversations, newest first. */
    public synchronized List<Conversation> getConversationList() {
        return new ArrayList<Conversation>(conversations);
    }
}
