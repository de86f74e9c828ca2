/*
 * Opens, reopens and closes the current book through the reader engine, and unlocks protected
 * books with stored or derived hashes. getContent is the entry point: it calls openContent, which
 * applies font, colour and margin settings and calls openBook unless the book is flagged
 * encrypted. Each openBook records its engine status on the Book singleton, and openContent,
 * unlockContent and isProtected all read that shared status later. When the first open fails
 * without a listed fatal status, isProtected and unlockContent run, and openContent is tried a
 * second time.
 */
package com.bn.nook.reader.lib.controller;

import android.database.Cursor;

import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.exceptions.ExceptionCannotOpenBook;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.model.enhanced.EpubVideo;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.draverel.util.AdobeNativeInterface;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LoaderLib {
	public static final String TAG = LoaderLib.class.getSimpleName();
	/**
	 * Created lazily by getInstance on first use and reused afterwards.
	 */
	private static LoaderLib sInstance = null;
	/**
	 * While true, openContent re-runs first-time engine setup; restoreBookSettings sets it and
	 * clears it on both its normal and failure paths.
	 */
	public boolean mIsRestoreSettings;
	public static LoaderLib getInstance () {
		if (sInstance == null) {
			sInstance = new LoaderLib ();
		}
		return sInstance;
	}


	/**
	 * The status returned by openBook is discarded here; callers read it from Book if they need
	 * it.
	 */
	public synchronized void closeAndReopenBook() {
		closeBook();
		openBook();
	}
	
	public synchronized void closeBook() {	    
		// The engine is closed only when the activity says a book is open, so a second call does
		// not close it twice; media files are deleted in both cases.
		if (ReaderApplication.getActivity().isBookOpen()) {
			ReaderApplication.getActivity().setBookOpen(false);
			ReaderApplication.getReaderEngineInterface().closePDF();
		}
		EpubVideo.deleteMediaFiles();
	}

	/**
	 * If content was already loaded, returns at once without touching the engine.
	 */
	public synchronized boolean getContent() throws ExceptionCannotOpenBook {
		// Return true if activity thread can continue with content dependent work

		if (ReaderApplication.getActivity().isHasContent()) {
			return true;
		}
		try {
			ReaderApplication.getActivity().setHasContent(openContent());
		} catch (ExceptionCannotOpenBook ecob) {
			// Only the six listed statuses propagate. Others, such as -666 or -777, are swallowed
			// here, so hasContent stays false and the unlock path below runs.
			int status = ecob.getStatus();
			if (status == -333 ||
					status == -555 ||
					status == -444 ||
					status == -222 ||
					status == -888 ||
					status == -999
			) {
				throw ecob;
			}
		}
		// Example: a PDF opens with -666. isProtected marks it protected and encrypted, so
		// unlockContent runs. The second openContent then skips openBook and reads the status left
		// by the unlock, throwing if that status is one of its listed failures.
		if (!ReaderApplication.getActivity().isHasContent()) {
			// We were not able to open content for reading.
			if (isProtected()) {
				// Try to unlock the book with the known hashes.
				unlockContent();

			}
			// Now try opening the content again.
			ReaderApplication.getActivity().setHasContent(openContent());
			
			// Encrypted is cleared only after a successful reopen, so later openContent calls go
			// back to opening the book directly.
			if (ReaderApplication.getActivity().isHasContent()) {
				Book.getInstance().setEncrypted(false);
			}
		}

		return ReaderApplication.getActivity().isHasContent();
	}

	/**
	 * Returns true straight away for PDFs with status -777 or -666. All other books are checked by
	 * looking for an encryption entry inside the archive.
	 */
	public boolean isProtected() {
		// Determine whether this ePub is protected or not.

		Book.getInstance().setProtected(false);	// Assume it's not protected
		if (Book.getInstance().isPDF() && Book.getInstance().getOpenStatus() == -777) {
			// Reported as protected without changing the book's flags
		} else if (Book.getInstance().isPDF() && Book.getInstance().getOpenStatus() == -666) {
			Book.getInstance().setProtected(true);
			Book.getInstance().setEncrypted(true);
		} else {
			
			// The archive is read on a separate thread so that a slow read cannot block the caller
			// for more than about five seconds.
			final Thread isEncryptedThread = new Thread(
					new Runnable() {

						public void run() {
							try {

								String s = Book.getInstance().getPath() + "/" + Book.getInstance().getFileName();

								ZipFile zip = new ZipFile(s);
								ZipEntry ze = zip.getEntry("META-INF/encryption.xml");

								if (ze != null) {
									// File is encrypted
									Book.getInstance().setProtected(true);
								}
								zip.close();
							}

							catch (IOException e) {
								// Could not read the archive, leave it as not protected.
							}
						}
					});

			isEncryptedThread.start();
			// Wait about 5 seconds for determination.
			long end = System.currentTimeMillis() + 5000;
			// Polls every 500 ms. If the thread is still running at the deadline, the flag as it
			// stands at that moment is returned, which is false unless the entry was already
			// found.
			while (isEncryptedThread.isAlive() && (System.currentTimeMillis() <= end)) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			return Book.getInstance().isProtected();
		}
		return true;
	}


	/**
	 * The new colour is computed on the calling thread; only the view update and add-on
	 * notification run on the UI thread.
	 */
	public void onColorChange(int oldColor) {
		
		final int newColor = ReaderCommonUIConstants.getInstance().getThemeColor(oldColor); 
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				// Failures are printed and swallowed so a UI-thread error does not propagate out
				// of the posted task.
				try {
		ReaderApplication.getReaderMainViewIface().setBackgroundThemeColor(newColor);
		AddOnManager.getInstance().handleMessage(1, oldColor);
		
				}	
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the raw engine status; 0 means opened. Any non-zero status leaves the open flag
	 * unchanged.
	 */
	public synchronized int openBook() {
		long time = System.currentTimeMillis();

		int status  = ReaderApplication.getReaderEngineInterface().openPDF (Book.getInstance().getFile());

		// Stored before anything else so that openContent and isProtected can read the status
		// after this call returns.
		Book.getInstance().setOpenStatus(status);

		if (status == 0) {
			ReaderApplication.getReaderEngineInterface().setViewportSize(ReaderApplication.getActivity().getViewportWidth(),
					ReaderApplication.getActivity().getViewportHeight());
			if (status == 0 && Book.getInstance().getProductType() == 3) {
				ReaderApplication.getReaderEngineInterface().setIsNewspaper(true);
			}
			ReaderApplication.getActivity().setBookOpen(true);
		}
		return status;
	}

	/**
	 * Returns true only when the book ends up open. An ExceptionCannotOpenBook is thrown for any
	 * of the eight listed failure statuses.
	 */
	public boolean openContent() {
		boolean ret = false;
		int color = 1;
		if(UserPreferences.getInstance().isPublisherDefaultSettings()){
			ReaderApplication.getReaderEngineInterface().setFontStyleSheet(ReaderCommonUIConstants.getInstance().getDefaultFontFamily());
			color = 1;
		}else{
			ReaderApplication.getReaderEngineInterface().setFontStyleSheet(UserPreferences.getInstance().getFontStyle());
			color = UserPreferences.getInstance().getBGColor();
		}
		// PDFs always use colour 1, regardless of the user's background colour.
		if (Book.getInstance().isPDF()) {
			onColorChange(1);
		}else{
			onColorChange(color);
		}
		if (mIsRestoreSettings || ReaderApplication.getActivity().isFirstTime()) {
			// Initialize RM SDK on first open or when restoring settings
			if(UserPreferences.getInstance().isPublisherDefaultSettings()){
				// Line spacing 100 is passed when publisher defaults are active.
				Helper.getInstance().initRMSDKForFirstTime(color, 100);
			}else{
				Helper.getInstance().initRMSDKForFirstTime(color, UserPreferences.getInstance().getLineSpacing());
			}
		}

		// For encrypted books the engine is not called, so the status checked below is whatever
		// the last openBook, such as one inside unlockContent, left behind.
		if (!Book.getInstance().isEncrypted()) {
			// Not encrypted, so safe to attempt an open now
			openBook();
		}

		int status = Book.getInstance().getOpenStatus();

		if (status == -555) {
			throw new ExceptionCannotOpenBook (status);
		}
		if (status == -444) {
			throw new ExceptionCannotOpenBook (status);
		}
		if (status == -333) {
			throw new ExceptionCannotOpenBook (status);
		}
		if(status == -222) {
			throw new ExceptionCannotOpenBook (status);
		}

		if(status == -888) {
			throw new ExceptionCannotOpenBook (status);
		}

		if (status == -777) {
			throw new ExceptionCannotOpenBook (-777);
		}
		
		if(status == -999) {
			throw new ExceptionCannotOpenBook (-999);
		}

		if (status == -666) {
			throw new ExceptionCannotOpenBook (-666);
		}

		if(ReaderApplication.getActivity().isBookOpen()) {
			if (mIsRestoreSettings || ReaderApplication.getActivity().isFirstTime()) {
				// Only do this when first opening the book or restoring settings
				ReaderApplication.getActivity().setFirstTime(false);
			}
			double fontSize = UserPreferences.getInstance().getFontSize();
			// Whether two-page layout is used depends on the font size; one column is enforced
			// whenever it is not.
			boolean use2Up = ReaderApplication.getActivity().use2Up(fontSize);
			
			AdobeNativeInterface.setEnforceOneColumn(!use2Up);
			
			Helper.getInstance().setJustified(fontSize);

			ReaderApplication.getReaderEngineInterface().setFontSize(fontSize);
			// Margins are applied while publisher settings are switched off, and publisher
			// settings are switched back on afterwards.
			if(UserPreferences.getInstance().isPublisherDefaultSettings()){
				float publisherMarginArray[] = ReaderCommonUIConstants.getInstance().getMargins(ReaderCommonUIConstants.getInstance().getDefaultMarginSize());
				ReaderApplication.getReaderEngineInterface().setUsePublisherSettings(false);
				ReaderApplication.getReaderEngineInterface().setMargins(publisherMarginArray[0],publisherMarginArray[1],publisherMarginArray[2],publisherMarginArray[3]);
				ReaderApplication.getReaderEngineInterface().setUsePublisherSettings(true);
			} else {
				ReaderApplication.getReaderEngineInterface().setUsePublisherSettings(false);
				Helper.getInstance().setNativeMargins();
			}
			ret = true;
		}

		return ret;
	}

	public synchronized void restoreBookSettings() {
		mIsRestoreSettings = true;
		closeBook();
		try {
			// The boolean result is ignored; only an exception stops the viewport and margin steps
			// below.
			openContent();
		} catch (RuntimeException e) {
			// Cleared before rethrowing so that a failed restore does not force setup on the next
			// open.
			mIsRestoreSettings = false;
			throw e;
		}
		if(ReaderApplication.getActivity().isCurlAnimationEnabled()) {
			ReaderApplication.getActivity().setViewportInCurlMode();
		}
		if(UserPreferences.getInstance().isPublisherDefaultSettings()) {
			ReaderApplication.getReaderEngineInterface().setUsePublisherSettings(true);
		} else {
			ReaderApplication.getReaderEngineInterface().setUsePublisherSettings(false);
			Helper.getInstance().setNativeMargins();
		}	 
		
		mIsRestoreSettings = false;
	}

	public void unlockContent() throws ExceptionCannotOpenBook {
		Vector<String> hashes = null;

		// Reads the hash column of every row. A null or empty cursor leaves hashes null and goes
		// straight to the credential fallback.
		Cursor c = ReaderApplication.getActivity().getContentResolver().query(com.bn.nook.core.Constants.CCHASH_EPUB_CONTENT_URI,
				null, null, null, null);
		if (c != null) { 
			if (c.getCount() == 0) {
				// Nothing  
			} else {
				if (c.moveToFirst()) {
					hashes = new Vector <String> ();

					while (!c.isAfterLast()) {
						hashes.add(c.getString(c.getColumnIndex("hash")));
						c.moveToNext();
					}
				}
			}
			c.close();
		}

		boolean didWeUnlock = false;

		if (hashes != null) {

			// Stored hashes are tried until one succeeds. A single call that does not
			// throw counts as unlocked.
			for (String hash: hashes) {
				try {
					this.unlockContent(hash);
					didWeUnlock = true;
					break;
				} catch (Exception e) {
					// Ignore, try the next hash.
				}
			}
		}

		// Fallback: a hash is built by Helper from the user name and card number and tried once.
		if (!didWeUnlock) {
			String hash = Helper.getInstance().getDrmHashFromUserCreds(Book.getInstance().isPDF(), Book.getInstance().isEncrypted(), 
					UserPreferences.getInstance().getUserName(), UserPreferences.getInstance().getCreditCardNumber());
			if (hash != null) {
				try {
					this.unlockContent(hash);
					didWeUnlock = true;
				} catch (Exception e) {
				}
			}
		}		
		// Status 5 means neither a stored nor a derived hash opened the book.
		if (!didWeUnlock) {
			throw new ExceptionCannotOpenBook(5);
		}
	}

	public void unlockContent(String hash) throws ExceptionCannotOpenBook {

		
		// The plain open is tried first; the hash is sent only if it fails, and an empty or null
		// hash is skipped, so the retry uses the engine's current state.
		int status = openBook();
		if (status == 0) {
			// no - op
		} else {		
			if (hash != null && hash.length() > 0) { 
				ReaderApplication.getReaderEngineInterface().setHash(hash);
			}

			status = openBook();

			if (status == -555) {
				throw new ExceptionCannotOpenBook (status);
			}
			if (status == -444) {
				throw new ExceptionCannotOpenBook (status);
			}
			if (status == -333) {
				throw new ExceptionCannotOpenBook (status);
			}
			if(status == -222) {
				throw new ExceptionCannotOpenBook (status);
			}
			if(status == -888) {
				throw new ExceptionCannotOpenBook (status);
			}
			if (status == -777) {
				throw new ExceptionCannotOpenBook (-777);
			}
			if (status == -666) {
				throw new ExceptionCannotOpenBook (-666);
			}
			// Any other non-zero status from the retry becomes status 6.
			if (status != 0) {
				throw new ExceptionCannotOpenBook (6);
			}
			
			if(status == -999) {
				throw new ExceptionCannotOpenBook (-999);
			}
		}

		if (status == 0) {
			ReaderApplication.getActivity().setBookOpen(true);
		}
	}

}
