/*
 * A pager adapter that builds one MessageFragment per rich push message, from the list
 * InboxRootFragment passes to setRichPushMessages. It has zero pages until a list is set. Because
 * getItemPosition returns POSITION_NONE, each data change makes the pager rebuild every page.
 */
package com.lorvoro.app.ua;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

public class MessageFragmentAdapter extends FragmentStatePagerAdapter {
    private List<RichPushMessage> messages;

    public MessageFragmentAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        if (messages != null && position < messages.size())
            return MessageFragment.newInstance(messages.get(position).getMessageId());
        return null;
    }

    @Override
    public int getCount() {
        return messages == null? 0 : messages.size();
    }

    public void setRichPushMessages(List<RichPushMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
