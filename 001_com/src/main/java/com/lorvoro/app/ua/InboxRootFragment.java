/*
 * Shows the rich push inbox with three parts: a child InboxFragment lists the messages, an
 * optional CustomViewPager pages through message bodies, and a control bar acts on the list's
 * selection. onCreateView inflates and wires the views. onResume fetches the shared inbox,
 * registers this fragment as its listener and loads the messages; onPause unregisters it.
 * onInboxUpdated and the push checkbox re-run the load. The list and the pager adapter receive the
 * same messages list, so their positions match. Each read-state change and each deletion is
 * followed by a NEW_MESSAGE broadcast.
 */
package com.lorvoro.app.ua;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.viewpager.widget.ViewPager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import android.app.AlertDialog;
import com.lorvoro.view.CustomViewPager;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.util.UAStringUtil;

import java.util.HashSet;
import java.util.List;

public class InboxRootFragment extends Fragment implements
        InboxFragment.OnMessageListener, RichPushInbox.Listener, SlidingPaneLayout.PanelSlideListener {

    private InboxFragment inbox;
    private EmptyStateView mEmptyStateView;
    private CheckBox allowPushesCheckbox;
    private RichPushInbox richPushInbox;
    private ViewGroup mRoot;

    private CustomViewPager messagePager;
    private List<RichPushMessage> messages;
    private ViewGroup mControlBar;
    private Button actionSelectionButton;

    public static void startMe(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned root itself.
        mRoot = (ViewGroup) inflater.inflate(R.layout.inbox, null);
        setupControlBarView(mRoot);
        // The list fragment is declared in the inflated layout, so it is found through the child
        // fragment manager. Single choice mode lets a pager page change check exactly one row.
        inbox = (InboxFragment)getChildFragmentManager().findFragmentById(R.id.inbox);
        inbox.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        allowPushesCheckbox = (CheckBox) mRoot.findViewById(R.id.allowPushesCheckbox);
        // Mirrors the "pushEnabled" preference, which defaults to true. It is set before the
        // listener is attached, so this initial state triggers no report or reload.
        allowPushesCheckbox.setChecked(Preferences.getBoolean(getActivity(), "pushEnabled", true));
        allowPushesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reports the change through UaUtils, then reloads so the list is filled or
                // emptied to match the new state, then broadcasts NEW_MESSAGE.
                UaUtils.reportUserChangedPushEnabledCheckbox(NookApplication.getContext(), isChecked);
                updateRichPushMessages();

                AndroidUtils.sendBroadcastForO(NookApplication.getContext(),
                        new Intent("com.lorvoro.action.NEW_MESSAGE"));
            }
        });

        // message_pager may be absent from the layout. Every pager use checks for null, and
        // without a pager showMessage opens a separate message activity instead.
        messagePager = (CustomViewPager)mRoot.findViewById(R.id.message_pager);

        mEmptyStateView = (EmptyStateView)mRoot.findViewById(R.id.empty_state_view);

        return mRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateGooglePlayIfNeed();
    }

    public void onNewIntent(Intent intent) {
        CommonLaunchUtils.overridePendingTransitionNoAnim(getActivity());
        getActivity().setIntent(intent);
    }

    public void onResume() {
        super.onResume();
        // On phones the activity is locked to portrait.
        if (DeviceUtils.isPhone()) {
            AndroidUtils.setRequestedOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        allowPushesCheckbox.setChecked(Preferences.getBoolean(getActivity(), "pushEnabled", true));

        // Cached for showMessage, setupControlBarViewText and the delete action, which all read
        // this field.
        richPushInbox = UAirship.shared().getInbox();

        if(messagePager != null) {

            // A new, empty adapter is created on each resume and is filled by
            // updateRichPushMessages. It takes the activity's platform FragmentManager because
            // MessageFragmentAdapter extends the legacy FragmentStatePagerAdapter built on
            // android.app fragments.
            messagePager.setAdapter(new MessageFragmentAdapter(getActivity().getFragmentManager()));
            messagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // The position indexes the messages list set by updateRichPushMessages. Paging
                    // marks that message read, broadcasts, and checks the same row in the list,
                    // keeping list and pager in step.
                    messages.get(position).markRead();
                    AndroidUtils.sendBroadcastForO(NookApplication.getContext(),
                            new Intent("com.lorvoro.action.NEW_MESSAGE"));
                    inbox.getListView().setItemChecked(position, true);
                }
            });

        }

        // The listener added here is removed in onPause. An exception from any step is printed and
        // skips the steps after it.
        try {
            UAirship.shared().getInbox().addListener(this);

            updateRichPushMessages();
            // Runs after the load, because showMessage pages by the message's index in the
            // messages list.
            showPendingMessageId();
            showControlBarIfNecessary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The null check covers calls that arrive before onCreateView has set the checkbox. The
        // refresh is posted to run on the checkbox's message queue.
        if (isVisibleToUser && allowPushesCheckbox != null) {
            allowPushesCheckbox.post(new Runnable() {

                @Override
                public void run() {
                    allowPushesCheckbox
                            .setChecked(Preferences.getBoolean(getActivity(),
                                    "pushEnabled", true));
                }
            });
        }
    }

    private void updateGooglePlayIfNeed() {
        int version = LaunchUtils
                .getGooglePlayServicesVersion(NookApplication.getContext());
        // An installed version below this fixed threshold opens a dialog offering the Play
        // services store page.
        if (version < 7953438) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.update_play_services_dialog_message));
            builder.setTitle(getString(R.string.update_play_services_dialog_title));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                try {
                    // The market: URI needs a store app to handle it. Without one,
                    // ActivityNotFoundException falls back to the web page, and finally dismisses
                    // the dialog either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms&hl=en")));
                } finally {
                    dialog.dismiss();
                }
            });
            // The negative button only closes the dialog.
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so the inbox stops calling this fragment while it is
        // paused.
        UAirship.shared().getInbox().removeListener(this);
    }

    /**
     * Called when a list row is opened: shows the message, then reports it as viewed with its id
     * and title.
     */
    @Override
    public void onMessageOpen(RichPushMessage message) {
        Log.bugReport(getActivity(), "UA", "onMessageOpen : " + message);

        showMessage(message);

        LocalyticsUtils.getInstance();
        LocalyticsUtils.reportPushNotificationViewed(message.getMessageId(), message.getTitle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onSelectionChanged() {
        // Each selection change in the list shows or hides the control bar.
        showControlBarIfNecessary();
    }

    private void showPendingMessageId() {
        Log.bugReport(getActivity(), "UA", "showPendingMessageId");
        // If the activity was launched from a push notification, show the selected message
        if (getActivity().getIntent() != null) {
            String messageId = getActivity().getIntent().getStringExtra("bn.ereader.pushnotif.MESSAGE_ID_RECEIVED");

            Log.bugReport(getActivity(), "UA", "showPendingMessageId :  " + messageId);

            // A missing or empty id shows nothing.
            if (!UAStringUtil.isEmpty(messageId)) {
                // intent USED once
                getActivity().getIntent().removeExtra("bn.ereader.pushnotif.MESSAGE_ID_RECEIVED");

                Log.bugReport(getActivity(), "UA", "showPendingMessage Call: " + messageId);
                showMessage(messageId);
            }
        }
    }

    /** Show the message with the given ID, if available. */
    private void showMessage(String messageID) {
        Log.bugReport(getActivity(), "UA", "showMessage : " + messageID);

        // An id absent from the cached inbox gives null, which is only logged.
        RichPushMessage message = richPushInbox.getMessage(messageID);

        Log.bugReport(getActivity(), "UA", "RichPushMessage : " + message);

        if (message == null) {
            Log.bugReport(getActivity(), "UA", "showMessage : message is null " + messageID);
            return;
        }
        showMessage(message);
    }

    private void showMessage(RichPushMessage message) {
        Log.bugReport(getActivity(), "UA", "showMessage : " + message);
        // The message is marked read and NEW_MESSAGE is broadcast before the message is displayed.
        message.markRead();

        AndroidUtils.sendBroadcastForO(NookApplication.getContext(),
                new Intent("com.lorvoro.action.NEW_MESSAGE"));
        if(messagePager != null) {
            Log.bugReport(getActivity(), "UA", "showMessage: messagePager " + message);
            // With a pager, jumps to the message's index in the messages list and hides the empty
            // state.
            messagePager.setCurrentItem(messages.indexOf(message));
            showEmptyMessage(false);
        } else {
            Log.bugReport(getActivity(), "UA", "showMessage : launchMessageActivity : " + message);
            UaUtils.launchMessageActivity(getActivity(), message.getMessageId());
        }
    }

    // Show or hide the empty state view
    private void showEmptyMessage(boolean show) {
        // The category is set on each call, before visibility is changed.
        mEmptyStateView.setCategory(EmptyStateView.EmptyStateCategory.MESSAGES);
        mEmptyStateView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showControlBarIfNecessary() {
        try {
            // The bar is hidden when nothing is selected. Otherwise the button text is refreshed
            // before the bar appears, and any exception is printed and ignored.
            if (inbox.getSelectedMessages().isEmpty()) {
                mControlBar.setVisibility(View.GONE);
            }
            else {
                setupControlBarViewText();
                mControlBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateRichPushMessages() {
        // When pushes are allowed, the current messages go to the list, the pager adapter and the
        // empty state. When not, the list is emptied and the empty state shown, and the pager is
        // left unchanged.
        if (allowPushesCheckbox.isChecked()) {

            try {
                messages = UAirship.shared().getInbox()
                        .getMessages();

                Log.bugReport(getActivity(), "UA", "updateRichPushMessages Count: "
                        + (messages != null? messages.size():"Zero"));

                inbox.setMessages(messages);
                if(messagePager != null) {
                    ((MessageFragmentAdapter) messagePager.getAdapter()).setRichPushMessages(messages);
                }

                // For example, 0 messages shows the empty state and 3 messages hide it.
                showEmptyMessage(messages.size() == 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            inbox.setEmpty();
            showEmptyMessage(true);
        }
    }

    @Override
    public void onInboxUpdated() {
        Log.bugReport(getActivity(), "UA", "onInboxUpdated");
        // Each inbox update reloads the messages through the same path as onResume.
        updateRichPushMessages();
    }

    private void setupControlBarView(View view) {
        mControlBar = (ViewGroup) view.findViewById(R.id.controlbar);

        actionSelectionButton = (Button) mControlBar.findViewById(R.id.selection_button);

        // A single popup anchored to the control bar is built once and reused on every click.
        final PopupMenu popupMenu = new PopupMenu(getActivity(), mControlBar);
        popupMenu.getMenuInflater().inflate(R.menu.selection, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than deselect-all selects every message.
                if (item.getItemId() ==  R.id.menu_deselect_all) {
                    inbox.clearSelection();
                }
                else {
                    inbox.selectAll();
                }
                return true;
            }
        });

        actionSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Menu menu = popupMenu.getMenu();
                // Deselect-all is always offered. Select-all is offered only while the selected
                // count differs from the loaded count: 2 of 5 shows it, 5 of 5 hides it.
                menu.findItem(R.id.menu_deselect_all).setVisible(true);
                menu.findItem(R.id.menu_select_all).setVisible(inbox.getSelectedMessages().size() != messages.size());

                popupMenu.show();
            }
        });

        view.findViewById(R.id.delete_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected ids are copied into a new HashSet before the selection is cleared,
                // then the bar is updated and NEW_MESSAGE is broadcast.
                richPushInbox.deleteMessages(new HashSet<String>(inbox.getSelectedMessages()));
                inbox.clearSelection();
                showControlBarIfNecessary();

                AndroidUtils.sendBroadcastForO(NookApplication.getContext(),
                        new Intent("com.lorvoro.action.NEW_MESSAGE"));
            }
        });
    }

    /**
     * Scans the selected messages for read and unread ones, stopping once both are seen, then sets
     * the button text to the selected count through R.string.cab_selection. Every selected id must
     * still be in the cached inbox, because isRead is called on the lookup result.
     */
    public void setupControlBarViewText() {
        boolean hasAlreadyRead = false;
        boolean hasUnread = false;
        for (String messageId : inbox.getSelectedMessages()) {
            if (richPushInbox.getMessage(messageId).isRead()) {
                hasAlreadyRead = true;
            }
            else {
                hasUnread = true;
            }

            if (hasAlreadyRead && hasUnread) {
                break;
            }
        }

        // Show the number of selected messages
        if (actionSelectionButton != null) {
            String text = getString(R.string.cab_selection, inbox.getSelectedMessages().size());
            actionSelectionButton.setText(text);
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    /**
     * While the sliding pane is open the pager ignores touches; closing the pane turns them back
     * on.
     */
    @Override
    public void onPanelClosed(View panel) {
        if (messagePager != null) {
            messagePager.enableTouchEvents(true);
        }
    }

    @Override
    public void onPanelOpened(View panel) {
        if (messagePager != null) {
            messagePager.enableTouchEvents(false);
        }
    }
}
