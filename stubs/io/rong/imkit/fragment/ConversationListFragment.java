// Stand-in for the RongCloud chat SDK's conversation list screen, which isn't available here: a
// plain support Fragment that keeps the list URI it is given; it draws nothing of its own, so a
// subclass supplies the view (e.g. from RongIM.getConversationList()).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

public class ConversationListFragment extends Fragment {
    private Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
