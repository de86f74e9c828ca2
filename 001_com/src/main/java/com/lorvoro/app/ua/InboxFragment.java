/*
 * The fragment keeps its own message list, which backs the adapter, and a separate list of
 * selected message ids. setMessages replaces the messages and drops selected ids that are no
 * longer present. Each selection change redraws the rows and then tells the parent fragment.
 * Events reach a listener only when the parent fragment implements OnMessageListener; otherwise
 * they are dropped.
 */
package com.lorvoro.app.ua;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the inbox's messages, one row a message with its title (unread ones marked). A tap
 * opens a message; a long press selects it, or takes it out of the selection, for the inbox's
 * actions on selected messages. The hosting fragment hears of both as the OnMessageListener.
 */
public class InboxFragment extends ListFragment {

    public interface OnMessageListener {
        void onMessageOpen(RichPushMessage message);

        void onSelectionChanged();
    }

    /**
     * This is the adapter's backing list, so clearing and refilling it and then notifying the
     * adapter updates the rows in place.
     */
    private final List<RichPushMessage> mMessages = new ArrayList<>();
    /**
     * Selection is kept by message id, not position, so it survives a reordered list; each id
     * appears at most once because the long press toggles it.
     */
    private final List<String> mSelected = new ArrayList<>();
    private ArrayAdapter<RichPushMessage> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here; messages given to setMessages earlier are already in
        // mMessages and show once it is set.
        mAdapter = new ArrayAdapter<RichPushMessage>(requireContext(), android.R.layout.simple_list_item_activated_1, mMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                RichPushMessage message = getItem(position);
                row.setText(message.getTitle());
                row.setEnabled(true);
                // Unread messages are shown in bold.
                row.setTypeface(null, message.isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
                // The activated row style is what marks a selected message.
                row.setActivated(mSelected.contains(message.getMessageId()));
                return row;
            }
        };
        setListAdapter(mAdapter);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            String messageId = mMessages.get(position).getMessageId();
            // remove returns false when the id was not selected, and then it is added, so one long
            // press toggles the message.
            if (!mSelected.remove(messageId)) {
                mSelected.add(messageId);
            }
            selectionChanged();
            // Returning true consumes the long press, so onListItemClick does not also open the
            // message.
            return true;
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        OnMessageListener listener = getListener();
        if (listener != null) {
            listener.onMessageOpen(mMessages.get(position));
        }
    }

    public void setMessages(List<RichPushMessage> messages) {
        mMessages.clear();
        mMessages.addAll(messages);
        List<String> ids = new ArrayList<>();
        for (RichPushMessage message : messages) {
            ids.add(message.getMessageId());
        }
        // For example, with "a" and "b" selected and a new list holding only "b", the selection
        // becomes "b".
        mSelected.retainAll(ids);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setEmpty() {
        setMessages(new ArrayList<>());
    }

    /** The ids of the selected messages. */
    public List<String> getSelectedMessages() {
        // A copy is returned, so callers cannot change the selection.
        return new ArrayList<>(mSelected);
    }

    public void clearSelection() {
        mSelected.clear();
        selectionChanged();
    }

    public void selectAll() {
        // Clearing first keeps each id once even when some were already selected.
        mSelected.clear();
        for (RichPushMessage message : mMessages) {
            mSelected.add(message.getMessageId());
        }
        selectionChanged();
    }

    private void selectionChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        OnMessageListener listener = getListener();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    private OnMessageListener getListener() {
        return getParentFragment() instanceof OnMessageListener ? (OnMessageListener) getParentFragment() : null;
    }
}
