/*
 * Decides how a book opens in the DRP/CBZ reader. Each resume shows a non-cancellable loading
 * dialog, reads the BookItem from the intent and applies the profile entitlement and age-gate
 * checks. It then hands off to DRPReaderActivity at once, reuses an already converted file, or
 * starts a ConversionTask whose CallbackListener takes over. The hand-off in dismissProgressDialog
 * closes this activity and starts the reader with the book path, EAN, item and current DebugLog
 * flags. Any exception while opening is logged and closes the activity, and onStop flags a running
 * conversion as cancelled.
 */
package bn.ereader.reading.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import bn.drpreader.DRPReaderActivity;
import bn.drpreader.DrmUtils;
import com.lorvoro.app.lib.R;
import bn.ereader.app.AppFlags;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.data.EntitlementChecker;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.items.BookItem;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.util.DebugLog;

import java.io.File;

public class DrpPageActivity extends BnBaseActivity {

	String bookPath;
	private BookItem item;
	private String ean;
	private ConversionTask loader = null;
	ProgressDialog loadingDialog;

	public final void dismissProgressDialog() {
		// finish only schedules this activity to close, so the reader launched below still starts
		// and this page does not stay behind it.
		this.finish();
		final String path = this.bookPath;
		final String ean = this.ean;
		final BookItem item = this.item;

		final Intent intent = new Intent(this, DRPReaderActivity.class);

		// Determine which reader to use
		if (DrmUtils.isCbz(path)) {
			intent.setDataAndType(Uri.parse(path), "application/cbz");
		} else {
			intent.setDataAndType(Uri.parse(path), "application/drp");
		}

		intent.putExtra("ean", ean);
		intent.putExtra("eReaderItem", item);
		intent.putExtra("log_dbg_enabled", DebugLog.debugEnabled);
		intent.putExtra("log_err_enabled", DebugLog.errorEnabled);
		intent.putExtra("log_inf_enabled", DebugLog.infoEnabled);
		intent.putExtra("log_vrb_enabled", DebugLog.verboseEnabled);
		intent.putExtra("log_wrn_enabled", DebugLog.warningEnabled);
		startActivity(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookpage);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// The dialog id is the string resource of the loading text, matching the showDialog call
		// in onResume.
		case R.string.drp_loading_txt:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			dialog = loadingDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout's own progress bar is hidden because the modal dialog shown next serves as
		// the loading indicator.
		findViewById(R.id.bookpage_loading_progressbar).setVisibility(View.INVISIBLE);
		showDialog(R.string.drp_loading_txt);
		PrepareTask openPrepare = new PrepareTask(this);
		openPrepare.start();

		try {
			final Intent intent = getIntent();
			if (intent == null) {
				throw new RuntimeException("Null intent");
			}
			final Bundle extras = intent.getExtras();
			if (extras == null) {
				throw new RuntimeException("Null extras");
			}

			final BookItem item = (BookItem) extras.getSerializable("eReaderItem");
			if (item == null) {
				throw new RuntimeException("Null item parameter");
			}
			if (item.getFile() == null) {
				throw new RuntimeException("Item doesn't contain EPUB file");
			}
			this.item = item;

			bookPath = item.getFile().getAbsolutePath();

			ean = item.getEan();

			// Under adult restriction the active profile must be entitled to this EAN; otherwise a
			// toast is shown and the activity closes before the open is recorded.
			if (AppFlags.isAdultRestricted()) {
				final String activeProfile = ProfileAdapter.getActiveProfile();
				if (!EntitlementChecker.isEntitled(activeProfile, ean)) {
					Toast.makeText(this, EReaderApp.appContext.getString(R.string.profile_not_entitled_to_read),
							Toast.LENGTH_SHORT).show();
					this.finish();
					return;
				}
			}

			if (AppFlags.isAgeGateEnabled() && !BookUtils.checkAgeRestriction(item, null)) {
				Toast.makeText(this, EReaderApp.appContext.getString(R.string.switch_to_parent_open_adult_title),
						Toast.LENGTH_SHORT).show();
				this.finish();
				return;
			}

			// On devices without animation support, a book that needs the DRP reader gets an alert
			// with its title instead, after the loading dialog is dismissed.
			if (DrmUtils.requiresDrpReader(item) && !EReaderApp.supportsAnimations) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				final String title = this.item.getTitle();
				final String message = getResources().getString(R.string.WebserviceError_Item_Not_Supported_On_Device);
				final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.ok, new PositiveClickListener(this)).create();
				alertDialog.setOnDismissListener(new DismissListener(this));

				alertDialog.show();

				return;
			}

			File bookFile = null;
			if (DrmUtils.requiresDrpReader(item)) {
				dismissProgressDialog();
			} else {
				// Check if the book is already converted.
				bookFile = new File(DrmUtils.resolvePath(bookPath));
				if (!bookFile.exists()) {
					loader = new ConversionTask(this, new CallbackListener(this, this));
					loader.start();
				} else {
					bookPath = DrmUtils.resolvePath(bookPath);
					dismissProgressDialog();
				}

			}

			// The open is recorded for the active profile even while a conversion is still
			// running.
			ItemStore.recordBookOpen(this, item.getEan(), ProfileAdapter.getActiveProfile());
			ItemStore.recordProfileBook(this, ProfileAdapter.getActiveProfile(), item.getOwnerId());
			item.setCurrentlyOpen(true);
		} catch (final Exception e) {
			DebugLog.error("DrpPageActivity", "DRP opening error: " + e.getMessage());
			this.finish();
			return;
		}

	}

	@Override
	public void onStop() {
		if (loader != null) {
			loader.cancelled = true;
		}

		super.onStop();
	}
}
