/*
 * Shows a credential prompt over the reader's main view and acts on its two buttons. onInit
 * replaces any earlier view with a fresh hidden one; onShow does the same, then wires the buttons,
 * clears old input, picks a layout and shows it. Unlock saves the entries to the activity's user
 * preferences, resets the open-book error, sends message 21 and raises a flag that callers read
 * with waitingForAuth and clear with resetWaitingForAuth. Cancel finishes the activity.
 */
package com.bn.nook.reader.credchecker;

import android.view.View;
import android.widget.RelativeLayout;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.commonui.CredCheckerView;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;

public class CredChecker {
	public static final String TAG = "CredChecker";
	/**
	 * Null until onInit runs, and replaced by a new instance on each onInit or onShow.
	 */
	private CredCheckerView mUserCredentialView;
	private ReaderActivity mReaderActivity;
	private boolean mWaitingAuth = false;

	public CredChecker(ReaderActivity readerActivity) {
		this.mReaderActivity = readerActivity;
	}

	/**
	 * Requires onInit or onShow to have run, since the view is only created there.
	 */
	public String getPasswordText() {
		return this.mUserCredentialView.getPasswordText();
	}

	public void onHide() {
		if (this.mUserCredentialView != null)
			this.mUserCredentialView.setVisibility(View.GONE);
	}

	public void onInit() {
		if (this.mUserCredentialView != null) {
			// The old view is detached before it is dropped, so repeated calls leave one prompt in
			// the main view.
			Helper.removeFromParent(this.mReaderActivity, this.mUserCredentialView);
			this.mUserCredentialView = null;
		}

		if (this.mUserCredentialView == null) {
			this.mUserCredentialView = new CredCheckerView(this.mReaderActivity);

			// Attaching is done on the UI thread, and onShow's runnable is queued after this one,
			// so it finds the view already added.
			this.mReaderActivity.runOnUiThread(new Runnable() {
				public void run() {
					CredChecker.this.mReaderActivity.getReaderMainView().addView(CredChecker.this.mUserCredentialView);
					CredChecker.this.mUserCredentialView.setVisibility(View.GONE);
				}
			});
		}
	}

	public void onShow(final int passwordStatus) {
		Log.d(TAG, "onShow: " + passwordStatus);
		onInit();

		this.mReaderActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					CredChecker.this.mUserCredentialView.setVisibility(View.GONE);
					CredChecker.this.mUserCredentialView.setButtonOnclickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int id = v.getId();

							// An encrypted PDF or any non-PDF stores user name and card number; an
							// unencrypted PDF stores only the password, with a null user name.
							if (id == Helper.getUserCredentialsUnlockButtonID()) {
								if (Book.getInstance().isReallyPDF()) {
									if (Book.getInstance().isEncrypted())
										CredChecker.this.mReaderActivity.getUserPreferences().setUserCredentials(CredChecker.this.mUserCredentialView.getUserName(), 
												CredChecker.this.mUserCredentialView.getCreditCardNumber());
									else
										CredChecker.this.mReaderActivity.getUserPreferences().setUserCredentials(null, 
												CredChecker.this.mUserCredentialView.getPasswordText());
								} else 
									CredChecker.this.mReaderActivity.getUserPreferences().setUserCredentials(CredChecker.this.mUserCredentialView.getUserName(), 
											CredChecker.this.mUserCredentialView.getCreditCardNumber());

								CredChecker.this.mReaderActivity.resetOpenBookError();
								CredChecker.this.mReaderActivity.sendMessage(21, 0, 0, null);
								CredChecker.this.mWaitingAuth = true;
							} else if (id == Helper.getUserCredentialsCancelButtonID()) {
								if (Book.getInstance().isReallyPDF()) {
									Book.getInstance().setEncrypted(false);
									Book.getInstance().setProtected(false);
								}

								CredChecker.this.mReaderActivity.finish();
							}

							// Reached after either button: the prompt and keyboard are hidden.
							CredChecker.this.mUserCredentialView.setVisibility(View.GONE);
							CredChecker.this.mUserCredentialView.hideSoftKeyboard(false);
						}
					});
					// Clearing before the layout switch keeps input from an earlier prompt from
					// showing again.
					CredChecker.this.mUserCredentialView.clearData();

					// Status -222 gets the alternate layout and no soft keyboard. Every other
					// status gets the standard layout: the password alone for a PDF's -777 (the
					// field that the unlock reads for it), else the name and card.
					if (passwordStatus == -222)
						CredChecker.this.mUserCredentialView.updateLayoutForAdobeCredentials();
					else {
						CredChecker.this.mUserCredentialView.updateLayoutUI(passwordStatus == -777 && Book.getInstance().isReallyPDF());	
					}
					
					CredChecker.this.mUserCredentialView.showSoftKeyboard(passwordStatus == -222 ? false : true);
					CredChecker.this.mUserCredentialView.setVisibility(View.VISIBLE);
				} catch (Throwable e) {
					// A failure anywhere above is only logged, and the prompt may stay hidden.
					Log.d(CredChecker.TAG, "onShow", e);
				}
			}
		});
	}

	public void resetWaitingForAuth() {
		this.mWaitingAuth = false;
	}

	public boolean waitingForAuth() {
		return this.mWaitingAuth;
	}
	
	/**
	 * Unlike the button handler, which passes false, this passes whether the book is a PDF.
	 */
	public void hideSoftkeyboard() {
		if (this.mUserCredentialView != null)
			this.mUserCredentialView.hideSoftKeyboard(Book.getInstance().isReallyPDF());
	}
}
