/*
 * newInstance stores the message id in the fragment's arguments, so it is still there when the
 * fragment is recreated. Each time the view is built, the message is looked up in the shared
 * inbox. It is marked read before it is loaded into the view.
 */
package com.lorvoro.app.ua;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

/**
 * One inbox message in a rich push message view. A message that the inbox no longer holds leaves
 * the view empty.
 */
public class MessageFragment extends Fragment {
    private static final String ARG_MESSAGE_ID = "messageId";

    public static MessageFragment newInstance(String messageId) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built with the id even when the inbox lookup below finds nothing.
        String messageId = getArguments().getString(ARG_MESSAGE_ID);
        CustomRichPushMsgView view = new CustomRichPushMsgView(getActivity(), messageId);
        RichPushMessage message = UAirship.shared().getInbox().getMessage(messageId);
        if (message != null) {
            message.markRead();
            view.loadRichPushMessage(message);
        }
        return view;
    }
}
