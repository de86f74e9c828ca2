/*
 * Opens a book through the reader engine, applies user or publisher display settings, and falls
 * back to DRM unlocking when the first open does not succeed. getContent is the entry point. It
 * calls openContent, which sets fonts and colors, calls openBook unless the book is flagged
 * encrypted, and turns the recorded open status into exceptions. If content is still missing,
 * isProtected checks for protection and unlockContent retries with stored hashes, then with a hash
 * built from user credentials. State is shared through the Book singleton's open status, the
 * activity's has-content flag, and mIsBookOpen, which is guarded by mBookOpenLock.
 */
package com.bn.nook.reader.controller;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.exceptions.CannotOpenBookException;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.enhanced.EpubVideo;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.util.ReaderUtils;

import java.io.IOException;
import java.util.zip.ZipFile;

public class LoaderLib {
    public static final String TAG = LoaderLib.class.getSimpleName();
    /**
     * Dedicated monitor for mIsBookOpen, so setBookOpen and isBookOpen, which are not synchronized
     * on the instance, still read and write the flag consistently with closeBook.
     */
    private Object mBookOpenLock = new Object();

    private boolean mIsBookOpen;
    private ReaderActivity mReaderActivity;
    /**
     * True only while restoreBookSettings runs; it makes openContent repeat the engine's
     * first-time initialization and clear the activity's first-time flag.
     */
    private boolean mIsRestoreSettings;

    public LoaderLib(ReaderActivity activity) {
        mReaderActivity = activity;
        mIsBookOpen = false;
        mIsRestoreSettings = false;
    }

    /**
     * The engine is closed only when the flag says a book is open, but media files are deleted on
     * every call.
     */
    public synchronized void closeBook() {
        synchronized (mBookOpenLock) {
            if (mIsBookOpen) {
                Log.d(TAG, "closeBook");
                ReaderActivity.getReaderEngine().closePDF();
                mIsBookOpen = false;
            }
        }
        EpubVideo.deleteMediaFiles();
    }

    /**
     * Returns at once when content is already present. Otherwise it tries a normal open; on
     * failure it checks protection and either unlocks or throws with the status it collected.
     */
    public synchronized boolean getContent() throws CannotOpenBookException {
        if (Constants.DBG)
            Log.d(TAG, "getContent: Has content? " + mReaderActivity.isHasContent());
        
        if (mReaderActivity.isHasContent()) {
            return true;
        }
        
        int status = 0;
        try {
            mReaderActivity.setHasContent(openContent());
            // A false return from openContent carries no exception, so the failure status is taken
            // from the last open attempt recorded on Book.
            if (!mReaderActivity.isHasContent())
                status = Book.getInstance().getOpenStatus();
        } catch (CannotOpenBookException e) {
            status = e.getStatus();
            // These statuses are rethrown immediately; any other status falls through to the
            // protection check. For example, a thrown -1 leaves has-content false, and an
            // unprotected book then gets CannotOpenBookException(-1).
            if (status == -333 || status == -555 || status == -444 || status == -222 || status == -888 ||
                    status == -999 || status == 8000) {
                throw e;
            }
        }

        if (!mReaderActivity.isHasContent()) {
            boolean isLocked = isProtected(); // whether the book is marked as DRM protected
            
            if (Constants.DBG)
                Log.d(TAG, "getContent: isProtected? " + isLocked);
            
            if (isLocked) {
                // unlockContent returns 0 or throws, so reaching the next line from here always
                // means the unlock succeeded.
                status = unlockContent(); // if we're locked, try to unlock the content
            } else if (status != 0) {
                throw new CannotOpenBookException(status);
            }
            
            // Status 0 from either branch marks the content as present, and the encrypted flag is
            // then cleared.
            mReaderActivity.setHasContent(status == 0 ? true : false); // didnt have it open up top but we ended up with it open down here
            if (mReaderActivity.isHasContent()) // if we were able to open it up later after unlocking it we have to make sure encrypted is false
                Book.getInstance().setEncrypted(false);
        }
        
        return mReaderActivity.isHasContent();
    }

    /**
     * Resets the protected flag first so a value left by an earlier call cannot leak through.
     * CannotOpenBookException is thrown without a throws clause here, so it must be unchecked.
     */
    private boolean isProtected() {
        Book.getInstance().setProtected(false);

        // For a PDF, status -777 counts as protected without setting any flags, while -666 sets
        // both protected and encrypted. A PDF with any other status reaches the zip check.
        if ((Book.getInstance().isReallyPDF() && Book.getInstance().getOpenStatus() == -777)) {
            return true;
        } else if (Book.getInstance().isReallyPDF()
                && Book.getInstance().getOpenStatus() == -666) {
            Book.getInstance().setProtected(true);
            Book.getInstance().setEncrypted(true);
            return true;
        }

        try {
            // Opens path plus "/" plus file name as a zip archive; an encryption.xml entry under
            // META-INF marks the book protected.
            ZipFile zipFile = new ZipFile(Book.getInstance().getPath() + "/" + Book.getInstance().getFileName());

            if (zipFile.getEntry("META-INF/encryption.xml") != null) {
                Book.getInstance().setProtected(true);
            }

            zipFile.close();
        } catch (IOException e) {
            if (Constants.DBG)
                Log.d(TAG, "isProtected", e);
            else
                Log.e(TAG, "isProtected: Error when unzipping the book: " + e);

            // Any IOException, including a file that is not a zip archive, becomes status -10.
            throw new CannotOpenBookException(-10);
        }

        if (Constants.DBG)
            Log.d(TAG, "isProtected: " + Book.getInstance().isProtected());

        return Book.getInstance().isProtected();
    }

    /**
     * The color is resolved on the calling thread, while the view update and add-on message 1 run
     * on the UI thread. Exceptions there are logged rather than thrown.
     */
    public void onColorChange(int index) {
        final int color = ReaderCommonUIUtils.getThemeColor(index);

        mReaderActivity.runOnUiThread(() -> {
            try {
                mReaderActivity.getReaderMainView().setBackgroundThemeColor(color);

                mReaderActivity.getAddOnManager().handleMessage(1, index);
            } catch (Exception e) {
                Log.e(TAG, "onColorChange: " + e);
            }
        });
    }

    /**
     * The engine status is stored on Book before anything else, so Book's open status always
     * reflects the latest attempt. Only status 0 sets the viewport, the newspaper flag and the
     * open flag.
     */
    public synchronized int openBook() {
        int productType = -1;
        int openStatus = ReaderActivity.getReaderEngine().openPDF(Book.getInstance().getFile());

        Log.d(TAG, "openBook: '" + Book.getInstance().getFile() + "', status = " + openStatus);
        Book.getInstance().setOpenStatus(openStatus);

        if (openStatus == 0) {
            if (Constants.DBG)
                Log.d(TAG, "openBook: Successful. Set viewport " + mReaderActivity.getViewportWidth() + "x" + mReaderActivity.getViewportHeight());

            ReaderActivity.getReaderEngine().setViewportSize(mReaderActivity.getViewportWidth(), mReaderActivity.getViewportHeight());
            productType = Book.getInstance().getProductType();

            if (Constants.DBG)
                Log.d(TAG, "openBook: Current product type = " + productType);

            // product type 3 is a newspaper
            if (productType == 3) {
                mReaderActivity.setIsNewspaper(true);
            } else {
                mReaderActivity.setIsNewspaper(false);
            }

            setBookOpen(true);
        }

        return openStatus;
    }

    public boolean openContent() {
        // Color index 1 is used unless the user's own settings supply a background color.
        int colorIndex = 1;

        if (Constants.DBG)
            Log.d(TAG, "openContent: Publisher default? " + mReaderActivity.getUserPreferences().isPublisherDefaultSettings());
        
        if (mReaderActivity.getUserPreferences().isPublisherDefaultSettings()) {
            // set default font style
            ReaderActivity.getReaderEngine().setFontStyleSheet(ReaderCommonUIUtils.getDefaultFontFamily());
        } else {
            // set user font style
            colorIndex = mReaderActivity.getUserPreferences().getBGColor();
            ReaderActivity.getReaderEngine().setFontStyleSheet(mReaderActivity.getUserPreferences().getFontStyle());
        }

        // PDFs always get color index 1, whatever the user preference is.
        if (Book.getInstance().isReallyPDF()) {
            onColorChange(1);
        } else {
            onColorChange(colorIndex);
        }

        if (mIsRestoreSettings || mReaderActivity.isFirstTime()) {
            if (mReaderActivity.getUserPreferences().isPublisherDefaultSettings()) {
                // Publisher-default mode passes a fixed line spacing of 100; user mode passes the
                // stored line spacing.
                Helper.initRMSDKForFirstTime(ReaderCommonUIUtils.getBackgroundColorRGB(colorIndex),
                        ReaderCommonUIUtils.getTitleFontColor(colorIndex), 100);
            } else {
                Helper.initRMSDKForFirstTime(ReaderCommonUIUtils.getBackgroundColorRGB(colorIndex),
                        ReaderCommonUIUtils.getTitleFontColor(colorIndex),
                        mReaderActivity.getUserPreferences().getLineSpacing());
            }
        }

        // Encrypted books skip the open, so the status read next is whatever an earlier attempt
        // left on Book.
        if (!Book.getInstance().isEncrypted())
            openBook();

        int status = Book.getInstance().getOpenStatus();

        Log.d(TAG, "openContent: status = " + status);

        // Each listed status, including -1, is thrown as is. Status 0 or any unlisted value
        // continues, and the method returns false if no book is marked open.
        if (status == -555) {
            throw new CannotOpenBookException(status);
        } else if (status == -444) {
            throw new CannotOpenBookException(status);
        } else if (status == -333) {
            throw new CannotOpenBookException(status);
        } else if (status == -222) {
            throw new CannotOpenBookException(status);
        } else if (status == -888) {
            throw new CannotOpenBookException(status);
        } else if (status == -777) {
            throw new CannotOpenBookException(-777);
        } else if (status == -999) {
            throw new CannotOpenBookException(-999);
        } else if (status == -666) {
            throw new CannotOpenBookException(-666);
        } else if (status == -1) {
            throw new CannotOpenBookException(-1);
        } else {
            if (!isBookOpen()) {
                return false;
            }

            if (mIsRestoreSettings || mReaderActivity.isFirstTime()) {
                mReaderActivity.setFirstTime(false);
            }

            double fontSize = mReaderActivity.getUserPreferences().getFontSize();
            // use a single column unless two-up fits the font size
            if (!mReaderActivity.use2Up(fontSize)) {
                ReaderActivity.getReaderEngine().setEnforceOneColumn(true);
            } else {
                ReaderActivity.getReaderEngine().setEnforceOneColumn(false);
            }

            Helper.setFontWeight(mReaderActivity.getResources(), mReaderActivity.getUserPreferences());
            Helper.setJustification(mReaderActivity.getUserPreferences().getJustification());
            // set font size
            ReaderActivity.getReaderEngine().setFontSize(fontSize);

            // The default margins are set between disabling and re-enabling publisher settings, so
            // the engine receives them while publisher mode is off.
            if (mReaderActivity.getUserPreferences().isPublisherDefaultSettings()) {
                float[] paddingVal = ReaderCommonUIUtils.getMargins(ReaderCommonUIUtils.getDefaultMarginSize());
                ReaderActivity.getReaderEngine().setUsePublisherSettings(false);
                ReaderActivity.getReaderEngine().setMargins(paddingVal[0], paddingVal[1], paddingVal[2], paddingVal[3]);
                ReaderActivity.getReaderEngine().setUsePublisherSettings(true);
            } else {
                ReaderActivity.getReaderEngine().setUsePublisherSettings(false);
                Helper.setNativeMargins(mReaderActivity);
            }
        }

        return true;
    }

    /**
     * Sets the restore flag so openContent repeats first-time initialization. The flag is cleared
     * if openContent throws, so it cannot stay set. Afterwards the viewport and the publisher or
     * native margins are applied again.
     */
    public synchronized void restoreBookSettings() {
        if (Constants.DBG)
            Log.d(TAG, "restoreBookSettings");

        mIsRestoreSettings = true;
        try {
            openContent();
        } catch (RuntimeException e) {
            mIsRestoreSettings = false;
            throw e;
        }
        mReaderActivity.setViewport();

        if (mReaderActivity.getUserPreferences().isPublisherDefaultSettings()) {
            ReaderActivity.getReaderEngine().setUsePublisherSettings(true);
        } else {
            ReaderActivity.getReaderEngine().setUsePublisherSettings(false);
            Helper.setNativeMargins(mReaderActivity);
        }

        mIsRestoreSettings = false;
    }

    /**
     * Tries each stored book hash in order and stops at the first that opens the book.
     * returnStatus keeps the status of the last CannotOpenBookException, or -11 if none occurred.
     */
    public int unlockContent() throws CannotOpenBookException {
        String ccHash = null;
        boolean unlocked = false;
        int returnStatus = -11;

        for (String hash : ReaderUtils.getBookHashes(mReaderActivity)) {
            try {
                unlockContent(hash);
                unlocked = true;
                break;
            } catch (Exception e) {
                Log.d(TAG, "unlockContent: " + e.toString());
                
                if (e instanceof CannotOpenBookException) {
                    CannotOpenBookException be = (CannotOpenBookException)e;
                    returnStatus = be.getStatus();
                }
            }
        }

        Log.d(TAG, "unlockContent: didWeUnlock? " + unlocked);

        // When no stored hash works, a hash derived from the user name and card number is tried.
        // Its CannotOpenBookException propagates immediately; other exceptions are only logged.
        if (!unlocked) {
            ccHash = Helper.getDrmHashFromUserCreds(Book.getInstance().isReallyPDF(),
                    Book.getInstance().isEncrypted(), mReaderActivity.getUserPreferences().getUserName(),
                    mReaderActivity.getUserPreferences().getCreditCardNumber());

            Log.d(TAG, "unlockContent: hash available? " + (ccHash != null));

            if (ccHash != null) {
                try {
                    Log.d(TAG, "unlockContent: trying I/P CC Hash");
                    unlockContent(ccHash);
                    unlocked = true;
                } catch (Exception e) {
                    if (e instanceof CannotOpenBookException) {
                        throw (CannotOpenBookException) e;
                    }

                    Log.d(TAG, "unlockContent: " + e.toString());
                }
            }
        }

        if (!unlocked) {
            throw new CannotOpenBookException(returnStatus);
        }

        return 0;
    }

    /**
     * Opens the book first without the hash. If that gives 0, the book is marked open and the hash
     * is never used.
     */
    public void unlockContent(String drmHash) throws CannotOpenBookException {
        Log.d(TAG, "unlockContent");
        
        if (openBook() != 0) {
            int hashStat = 0;

            // A null or empty hash skips setHash, so the second open repeats the first with no new
            // key.
            if ((drmHash != null) && (drmHash.length() > 0)) {
                hashStat = ReaderActivity.getReaderEngine().setHash(drmHash);
            }

            int status = openBook();
            if (Constants.DBG)
                Log.d(TAG, "unlockContent: status = " + status + ", hashStat = " + hashStat);
            
            if (status == -555) {
                setBookOpen(false);

                throw new CannotOpenBookException(status);
            } else if (status == -444) {
                setBookOpen(false);

                throw new CannotOpenBookException(status);
            } else if (status == -333) {
                setBookOpen(false);

                throw new CannotOpenBookException(status);
            } else if (status == -222) {
                setBookOpen(false);

                throw new CannotOpenBookException(status);
            } else if (status == -888) {
                setBookOpen(false);

                throw new CannotOpenBookException(status);
            } else if (status == -777) {
                setBookOpen(false);

                throw new CannotOpenBookException(-777);
            } else if (status == -666) {
                setBookOpen(false);

                throw new CannotOpenBookException(-666);
            } else if (status == -999) {
                setBookOpen(false);

                throw new CannotOpenBookException(-999);
            } else if (status != 0) {
                setBookOpen(false);

                throw new CannotOpenBookException(-1);
            }
        } else {
            setBookOpen(true);
        }
    }

    public void setBookOpen(boolean isBookOpen) {
        synchronized (mBookOpenLock) {
            mIsBookOpen = isBookOpen;
        }
    }

    public boolean isBookOpen() {
        synchronized (mBookOpenLock) {
            return mIsBookOpen;
        }
    }
}
