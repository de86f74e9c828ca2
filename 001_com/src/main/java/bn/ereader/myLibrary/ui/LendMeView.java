/*
 * Builds the lend screen for one book. It inflates the lend layout into this frame, shows the
 * title, and fills in a status line from the item's lend recipient, date and status. A lent or
 * pending item switches from the entry form (view1) to the status panel (view2). The button's
 * LendMeClickListener receives this view, and the static helpers getInputError and sendLend read
 * its fields: the first checks the recipient field, and the second hands item id, recipient,
 * message and status to the activity. Later, showPendingLend switches to the panel and marks the
 * item PENDINGLEND.
 */
package bn.ereader.myLibrary.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.util.Logger;
import bn.ereader.util.Preferences;
import bn.ereader.views.CommonUI;
import com.bn.gpb.sync.SyncGPB.LendStatus;

import java.text.DateFormat;

/**
 * LendMeView is a view created to show the UI for Lend View.
 */
public class LendMeView extends FrameLayout {
    /** Item data for lending */
    BookItem item;
    /** The user's own e-mail address */
    String email;
    /** To mail text box */
    EditText toField;
    /** Message text box ("optional") */
    EditText messageField;
    /** Reference to the book details activity. */
    BookDetailsActivity activity;

    /**
     * Constructor
     * @param activity BookDetailsActivity
     * @param item the item selected
     */
    public LendMeView(BookDetailsActivity activity, BookItem item) {
        super(activity);
        this.activity = activity;
        this.item = item;
        final LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame (third argument true) makes the layout's views children of this
        // view, so the findViewById calls below can find them.
        inflater.inflate(R.layout.book_details_lendme, this, true);
        setBackgroundColor(getResources().getColor(R.color.white));

        final TextView titleView = (TextView) this.findViewById(R.id.product_title);
        boolean isPhone = EReaderApp.getSizeType() != 2;
        CommonUI.initDetailsTitle(getContext(), titleView, isPhone);
        // A null item leaves the title empty; the rest of the constructor skips its item-based
        // setup in the same case.
        titleView.setText(this.item != null ? item.getTitle() : "");

        // The user's own address, or null when none is stored; getInputError uses it to refuse
        // lending to oneself.
        email = Preferences.getString("email", null);

        toField = (EditText) findViewById(R.id.book_details_lendme_tab_to);
        messageField = (EditText) findViewById(R.id.book_details_lendme_tab_optional_msg);

        final Button lend = (Button) findViewById(R.id.book_details_lendme_tab_button);
        lend.setOnClickListener(new LendMeClickListener(this));

        if (item != null) {

            // Recipient and date default to empty strings, so the format below still gets both
            // arguments when either is missing.
            String to = "";
            if (!b.a.a.c.d.a(item.getLendRecipient())) {
                to = item.getLendRecipient();
            }

            String date = "";
            if (item.getLendDate() != null) {
                date = DateFormat.getDateInstance().format(item.getLendDate());
            }

            // Any status other than PENDINGLEND picks the accepted text, so the text depends only
            // on that one status.
            int format = item.getLendStatus() == LendStatus.PENDINGLEND
                    ? R.string.book_details_lendme_lend_pending
                    : R.string.book_details_lendme_lend_accepted;
            // The recipient and the locale-formatted date are passed in that order to the chosen
            // string.
            String msg = String.format(getContext().getString(format), to, date);
            ((TextView) findViewById(R.id.book_details_lendme_lend_sent_msg_tv)).setText(msg);

            // Only LENT and PENDINGLEND swap the form for the status panel; any other status keeps
            // the layout's own visibility.
            if (item.getLendStatus() == LendStatus.LENT
                    || item.getLendStatus() == LendStatus.PENDINGLEND) {
                findViewById(R.id.book_details_lendme_view2).setVisibility(View.VISIBLE);
                findViewById(R.id.book_details_lendme_view1).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the recipient address.
     * @param view the lend view
     * @return the id of the error message, or 0 if the address can be used
     */
    static int getInputError(LendMeView view) {
        // Zero means usable; the checks run in order (empty field, own address, address shape) and
        // the first failure decides the message.
        int error = 0;
        if (b.a.a.c.d.a(view.toField.getText())) {
            error = R.string.book_details_lendme_missing_fields_error_txt;
        } else if (!b.a.a.c.d.a(view.email) && view.toField.getText().toString().equals(view.email)) {
            error = R.string.book_details_lendme_bad_email_addr_error_txt;
        } else {
            String to = view.toField.getText().toString();
            int at = to.indexOf("@");
            int lastDot = to.lastIndexOf(".");
            if (at != -1 && lastDot != -1) {
                // The last dot must come after the @; "a.b@com" gives at=3 and lastDot=1 and is
                // rejected.
                if (at > lastDot) {
                    error = R.string.book_details_lendme_bad_email_addr_error_txt;
                } else {
                    // count the "@" signs, exactly one is allowed
                    int atCount;
                    if (!b.a.a.c.d.a(to) && !b.a.a.c.d.a("@")) {
                        int from = 0;
                        atCount = 0;
                        while (true) {
                            int found = to.indexOf("@", from);
                            if (found == -1) {
                                break;
                            }
                            atCount++;
                            from = found + "@".length();
                        }
                    } else {
                        atCount = 0;
                    }
                    if (atCount != 1) {
                        error = R.string.book_details_lendme_bad_email_addr_error_txt;
                    }
                }
            } else {
                // An address with no @ or with no dot at all is rejected.
                error = R.string.book_details_lendme_bad_email_addr_error_txt;
            }
        }
        return error;
    }

    /**
     * Sends the lend request for the current item.
     * @param view the lend view
     */
    static void sendLend(LendMeView view) {
        // Without an item nothing is sent and the activity is not called.
        if (view.item != null) {
            String itemId = view.item.getItemId();
            String to = view.toField.getText().toString();
            String message = view.messageField.getText().toString();
            if (Logger.DEBUG) {
                // The line is written only in debug builds, and it includes both addresses and the
                // message text.
                Logger.debug("LendMeView", String.format("from: %s/tto: %s/t msg: %s", view.email, to, message));
            }
            LendStatus status = view.item.getLendStatus();
            // The item's current lend status goes to the activity unchanged, with the id,
            // recipient and message.
            view.activity.lendBook(itemId, to, message, status);
        }
    }

    /**
     * Show Pending lending.
     * @param item details info.
     */
    public final void showPendingLend(BookItem item) {
        // A null item is ignored; otherwise it replaces the stored item and the status panel is
        // shown in place of the form.
        if (item != null) {
            this.item = item;
            findViewById(R.id.book_details_lendme_view2).setVisibility(View.VISIBLE);
            findViewById(R.id.book_details_lendme_view1).setVisibility(View.GONE);
            // The stored Book is loaded by id only to supply the recipient when the field gives
            // none.
            Book book = (Book) ItemStore.getItem(this.item.getItemId(),
                    getContext().getContentResolver());
            String to;
            // The text typed in the recipient field is used when b.a.a.c.d.d returns true for it;
            // otherwise the stored book's recipient is used.
            if (b.a.a.c.d.d(((TextView) findViewById(R.id.book_details_lendme_tab_to)).getText())) {
                to = ((TextView) findViewById(R.id.book_details_lendme_tab_to)).getText().toString();
            } else {
                to = book.getRecipient();
            }

            String date = "";
            if (this.item != null && this.item.getLendDate() != null) {
                date = DateFormat.getDateInstance().format(this.item.getLendDate());
            }
            // The pending text is always used here, whatever status the item had before.
            String msg = String.format(
                    getContext().getString(R.string.book_details_lendme_lend_pending),
                    to, date);
            ((TextView) findViewById(R.id.book_details_lendme_lend_sent_msg_tv)).setText(msg);

            if (this.item != null) {
                // The passed item is marked PENDINGLEND after the text is set, so a LendMeView
                // later built with that same item opens on the status panel.
                this.item.setLendStatus(LendStatus.PENDINGLEND);
            }
        }
    }
}
