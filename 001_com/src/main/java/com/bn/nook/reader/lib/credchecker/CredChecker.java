/*
 * Shows, hides and reads a single credential prompt layered over the reader's main view, and
 * stores what the user enters in UserPreferences. getInstance keeps one shared CredChecker, and
 * mUserCredentialView holds the one live prompt view. onShow calls onInit first, which throws away
 * any old view and attaches a new hidden one. onShow then wires the buttons, picks a layout and
 * makes the view visible. All view changes in onInit and onShow go through runOnUiThread. onHide,
 * onUpdate and hideSoftkeyboard do nothing until a view exists.
 */
package com.bn.nook.reader.lib.credchecker;

import android.view.View;

import com.bn.nook.reader.lib.interfaces.CredCheckerUIInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.commonui.CredCheckerView;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class CredChecker implements CredCheckerUIInterface {
    private static CredChecker sInstance;
    private CredCheckerView mUserCredentialView;

    /**
     * Creates the instance lazily on first call, so every caller after that shares the same view
     * field.
     */
    public static CredChecker getInstance() {
        if (sInstance == null) {
            sInstance = new CredChecker();
        }
        return sInstance;
    }

    /**
     * Unlike the other accessors, there is no null check here, so this needs onInit or onShow to
     * have run first.
     */
    public String getPasswordText() {
        return mUserCredentialView.getPasswordText();
    }

    public void onHide() {
        if (mUserCredentialView != null) {
            mUserCredentialView.setVisibility(View.GONE);
        }
    }

    /**
     * After the old view is detached and cleared, the second check is always true, so each call
     * builds a brand-new view.
     */
    public void onInit() {
        if (mUserCredentialView != null) {
            Helper.getInstance().removeFromParent(mUserCredentialView);
            mUserCredentialView = null;
        }
        if (mUserCredentialView == null) {
            mUserCredentialView = new CredCheckerView(ReaderApplication.getActivity());
            ReaderApplication.getActivity()
                    .runOnUiThread(new Runnable() {
                        public void run() {
                            // The parent check keeps a view that is already attached from being
                            // added to the main view a second time.
                            if (mUserCredentialView.getParent() == null) {
                                ReaderApplication.getReaderMainViewIface().addView(mUserCredentialView);
                            }
                            mUserCredentialView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    public void onShow(final int msg) {
        // onInit's runnable is queued before the one below, so the fresh view is attached before
        // it is set up and shown.
        onInit();
        ReaderApplication.getActivity()
                .runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            boolean z = true;
                            // The view stays hidden while it is configured, so if anything below
                            // throws, the catch leaves it hidden rather than half set up.
                            mUserCredentialView.setVisibility(View.GONE);
                            mUserCredentialView
                                    .setButtonOnclickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            int id = v.getId();
                                            if (id == Helper.getInstance()
                                                    .getUserCredentialsUnlockButtonID()) {
                                                // Unlock stores a user name and card number, except
                                                // for a PDF that is not encrypted, which stores only
                                                // the password text with a null user name.
                                                if (Book.getInstance().isPDF()) {
                                                    if (Book.getInstance().isEncrypted()) {
                                                        UserPreferences.getInstance().setUserCredentials(
                                                                mUserCredentialView.getUserName(),
                                                                mUserCredentialView.getCreditCardNumber());
                                                    } else {
                                                        UserPreferences.getInstance().setUserCredentials(null,
                                                                mUserCredentialView.getPasswordText());
                                                    }
                                                } else {
                                                    UserPreferences.getInstance().setUserCredentials(
                                                            mUserCredentialView.getUserName(),
                                                            mUserCredentialView.getCreditCardNumber());
                                                }
                                                // The message is sent after the credentials are
                                                // stored, whichever branch stored them.
                                                ReaderApplication.getActivity()
                                                		.sendMessage(27, 0, 0, null);
                                            } else if (id == Helper.getInstance()
                                                    .getUserCredentialsCancelButtonID()) {
                                                Helper.getInstance().goBackToLibrary();
                                            }
                                            // Every click hides the prompt and its keyboard,
                                            // whether it was unlock, cancel or any other button.
                                            mUserCredentialView.setVisibility(View.GONE);
                                            mUserCredentialView.hideSoftKeyboard(false);
                                        }
                                    });
                            mUserCredentialView.clearData();
                            // -222: Adobe DRM credentials are required
                            if (msg == -222) {
                                mUserCredentialView.updateLayoutForAdobeCredentials();
                            } else {
                                // The flag is the negation of isProtected, so a protected book
                                // gets false and any other book gets true.
                                mUserCredentialView.updateLayoutUI(Book.getInstance().isProtected()
                                        ? false : true);
                            }
                            CredCheckerView credCheckerView = mUserCredentialView;
                            // z mirrors the layout flag above: it stays true unless the book is
                            // protected.
                            if (Book.getInstance().isProtected()) {
                                z = false;
                            }
                            credCheckerView.showSoftKeyboard(z);
                            mUserCredentialView.setVisibility(View.VISIBLE);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Passes the activity's current orientation so an existing prompt can re-lay itself out, for
     * example after rotation.
     */
    public void onUpdate() {
        if (mUserCredentialView != null) {
            mUserCredentialView.onOrientationUpdate(
                    ReaderApplication.getActivity().getOrientation());
        }
    }

    public void hideSoftkeyboard() {
        if (mUserCredentialView != null) {
            // Here the keyboard flag comes from whether the book is a PDF, while the click handler
            // always passes false.
            mUserCredentialView.hideSoftKeyboard(Book.getInstance().isPDF());
        }
    }
}
