/*
 * Holds reader state for one mEAN and profile ID: the Application, a BookmarkHandler and a dirty
 * flag. onCreate must run first, because init and onTerminate both read the Application it stores.
 * init builds the handler and registers the bookmark observer, and onTerminate unregisters it. A
 * provider change sets the flag and reloads bookmarks for the stored mEAN and profile, and callers
 * read and clear the flag through isDirty and setDirty.
 */
package com.bn.nook.drpreader;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.bn.nook.db.Bookmarks;
import com.bn.nook.drpreader.bookmarks.BookmarkHandler;

import java.util.concurrent.locks.ReentrantLock;

public class DRPReaderApp {
private String mEAN;
private long mProfileID;
  private Application mApp;
  private static DRPReaderApp mInstance = null;
  private BookmarkHandler mBookmarkHandler;
  private static final String TAG = DRPReaderApp.class.getSimpleName();

  private ReentrantLock mScrapbookMutatorLock = new ReentrantLock();
/**
 * The Handler is made along with the object, so construction needs a thread with a Looper, and
 * onChange runs on that thread.
 */
private final ContentObserver mBookmarkObserver = new ContentObserver(new Handler()) {
	@Override
	public boolean deliverSelfNotifications(){
		return false;
	}
	@Override
        public void onChange(boolean selfChange) {
            DRPReaderApp.this.mIsDirty = true;
            if(DRPReaderApp.this.mBookmarkHandler != null)
            	DRPReaderApp.this.mBookmarkHandler.loadBookmarks(DRPReaderApp.this.mEAN, DRPReaderApp.this.mProfileID);
        }
};



private boolean mIsDirty;
  public BookmarkHandler getBookmarkHandler() {
	  return mBookmarkHandler;
  }
  
  
  
  public ReentrantLock getScrapbookMutatorLock() {
    return mScrapbookMutatorLock;
}



public void init(Handler handler, String ean, long profileID) {
        mEAN = ean;
        mProfileID = profileID;
        ContentResolver contentResolver = mApp.getContentResolver();
        this.mBookmarkHandler = new BookmarkHandler(handler, contentResolver);
        try {
        	// Passing true makes changes to any descendant URI notify as well. A failure is only
        	// logged, and bookmarks are then never reloaded on provider changes.
        	contentResolver.registerContentObserver(Bookmarks.CONTENT_URI, true, mBookmarkObserver);
        } catch (Exception e) {
        	Log.e(TAG, " [DRP]     failed to register content observer", e);
        }
}




  

public boolean isDirty() {
  return mIsDirty;
}


  public static DRPReaderApp getInstance() {
    return mInstance;
  }

  public Application getApplication() {
    return mApp;
  }

  public void onCreate(Application app) {
    mApp = app;
    // getInstance returns only the first instance to run onCreate.
    if (mInstance == null)
      mInstance = this;

    System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
  }

  

  public void onTerminate()
  {
	  ContentResolver contentResolver = mApp.getContentResolver();
      contentResolver.unregisterContentObserver(this.mBookmarkObserver);
  }

  public void setDirty(boolean dirty)
  {
    this.mIsDirty = dirty;
  }
}
