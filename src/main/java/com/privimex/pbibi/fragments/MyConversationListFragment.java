/*
 * Builds the message page on the chat kit's conversation list fragment, but with this page's own
 * layout and a single ListView driven by MessageAdapter. The adapter's data is a copy of the chat
 * kit's conversation list, refreshed on resume and after a conversation is opened. Taps on rows 1
 * and 2 open the comment and like pages; rows 3 and later open the tapped conversation in the chat
 * kit.
 */
package com.privimex.pbibi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.adapters.MessageAdapter;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

/**
 * 消息列表: MessageAdapter's three fixed rows (system messages, comments, likes) followed by the
 * chat conversations. The list is read again every time the page resumes.
 */
public class MyConversationListFragment extends ConversationListFragment {

    private MessageAdapter mMessageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates this page's layout instead of the parent's, so the ListView below is what shows
        // the rows.
        return inflater.inflate(R.layout.fragment_my_conversation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // Created here, before onResume, so the first refresh finds the adapter in place.
        mMessageAdapter = new MessageAdapter(getActivity());
        listView.setAdapter(mMessageAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 has no tap action here.
                if (position == 1) {
                    ((BaseActivity) getActivity()).gotoPager(CommentMeFragment.class, null);
                } else if (position == 2) {
                    ((BaseActivity) getActivity()).gotoPager(LikeMeFragment.class, null);
                } else if (position >= 3) {
                    // Opening a conversation makes it the newest one.
                    Conversation conversation = mMessageAdapter.getItem(position);
                    RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                            conversation.getTargetId(), conversation.getConversationTitle());
                    refreshConversations();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshConversations();
    }

    private void refreshConversations() {
        // A fresh copy each time, so adapter calls that add or remove rows change only the copy
        // and never the chat kit's list.
        mMessageAdapter.setDataList(new ArrayList<Conversation>(RongIM.getInstance().getConversationList()));
    }
}
