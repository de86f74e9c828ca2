/*
 * Keeps the open book's annotations, bookmarks and dictionary lookup words in memory as one
 * process-wide instance, mirrors changes into core-context storage and into the reader engine's
 * highlights, and reports to a single UGCTasksDelegate. Most public methods start an AsyncTask on
 * the application executor. Its doInBackground edits a shared list under a lock and calls storage
 * or the engine, and its onPostExecute sets the delegate's in-memory and dirty flags and fires the
 * matching callback. Annotations are kept sorted, and each one's index is set to its list
 * position, because engine highlight removal goes by index. onNewBook creates the collections that
 * the load and edit methods fill.
 */
package com.bn.nook.reader.ugc;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.ui.ReaderMainView;
import com.bn.nook.reader.util.BookHandler;
import com.bn.nook.reader.util.Helper;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;
import com.lorvoro.lib.nookinterfaces.BookmarksStorage;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class UGCTasks
{
  private static final String TAG = UGCTasks.class.getSimpleName();

  /**
   * Created by getInstance on first use and never replaced, so state carries over from one book to
   * the next until onNewBook resets it.
   */
  private static UGCTasks sInstance;
  /**
   * All annotations of the open book, guarded by mAnnotationsLock; after every sort each entry's
   * index is set to its position in this list.
   */
  private List<UGCAnnotation> mAnnotations;
  /**
   * Annotations on or next to the current page, rebuilt by onPage and guarded by
   * mPageAnnotationsLock.
   */
  private List<UGCAnnotation> mPageAnnotations;
  /**
   * Bookmarks kept sorted by page number and guarded by the UGCTasks monitor, which the
   * synchronized methods and the synchronized (UGCTasks.this) blocks share.
   */
  private Vector<UGCBookmark> mBookmarks;
  /**
   * Replaced wholesale by SetLookupWordsTask with the result of dictionary-history storage; no
   * lock guards it.
   */
  private Vector<DictionaryLookup> mLookupWords;

  /**
   * The last started load and highlight tasks are kept so that a new request can cancel the
   * previous run before it starts its own.
   */
  private SetAnnotationsTask mSetAnnotationsTask;
  private SetBookmarksTask mSetBookmarksTask;
  private SetLookupWordsTask mSetLookupWordsTask;
  private HighlightAllAnnotationsTask mHighlightAllAnnotationsTask;

  private UGCTasksDelegate mDelegate;
  /**
   * onPage rebuilds the page annotation list only while this is true.
   */
  private boolean mIsShowHighlights = true;
  /**
   * While true, the next highlight pass that has at least one annotation sends message 24 and
   * clears it; the constructor, onNewBook and hideAnnotations set it.
   */
  private boolean mNeedReformat = false;
  // highlight range set on book open, handed to the delegate after highlighting and then cleared
  private String mBookOpenHighlightStart;
  private String mBookOpenHighlightEnd;

  /**
   * Orders bookmarks by numeric page number: pages "12" and "3" give 12 - 3 = 9, so "3" sorts
   * first, unlike string order; a page that fails to parse is logged and the pair compares as
   * equal.
   */
  private Comparator<UGCBookmark> mBookmarkSorter = new Comparator<UGCBookmark>()
  {
    @Override
    public int compare(UGCBookmark object1, UGCBookmark object2)
    {
      int ret = 0;
      try
      {
        int page1 = Integer.parseInt(object1.getPageNumber());
        int page2 = Integer.parseInt(object2.getPageNumber());
        ret = page1 - page2;
      }
      catch (NumberFormatException e)
      {
        Log.e(TAG, "parse page number failed: " + e);
      }
      return ret;
    }
  };

  /**
   * The page list and the full list each have their own lock; onPage takes mPageAnnotationsLock
   * before mAnnotationsLock, so other code that needs both should take them in that order.
   */
  private Object mAnnotationsLock;
  private Object mPageAnnotationsLock;

  /**
   * The lists stay null here; onNewBook or the load tasks create them.
   */
  private UGCTasks()
  {
    mNeedReformat = true;
    mAnnotationsLock = new Object();
    mPageAnnotationsLock = new Object();
  }

  public static UGCTasks getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new UGCTasks();
    }
    return sInstance;
  }

  public void setDelegate(UGCTasksDelegate delegate)
  {
    mDelegate = delegate;
  }

  /**
   * Stores the range that the next highlight-all completion passes to onHighlightAllAnnotations;
   * both values are cleared right after that callback.
   */
  public void setHighlightLocationOnBookOpen(String pageLocationStart, String pageLocationEnd)
  {
    mBookOpenHighlightStart = pageLocationStart;
    mBookOpenHighlightEnd = pageLocationEnd;
  }

  /**
   * Replaces the in-memory annotation whose id equals an's id, or drops it when removeAnnotation
   * is true, and keeps the engine highlights in step; storage is not written here. A spinner stays
   * on the main view until onPostExecute.
   */
  public void updateAnnotations(final UGCAnnotation an, final Book book, final boolean removeAnnotation)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected void onPreExecute()
      {
        if (mDelegate != null)
        {
          mDelegate.getReaderMainView().showSpinner(true);
        }
      }

      @Override
      protected Void doInBackground(Void... params)
      {
        if (Constants.DBG) Log.d(TAG, "updateAnnotations: " + an + ", removeAnnotation = " + removeAnnotation);
        // Both flags change before the list does; onPostExecute sets in-memory back to true on the
        // UI thread.
        setIsDirty(true);
        setAnnotationsInMemory(false);

        boolean found = false;
        boolean noteChanged = false;

        synchronized (mAnnotationsLock)
        {
          for (UGCAnnotation uGCAnnotation : mAnnotations)
          {
            // The match is by id; the loop breaks right after the remove, so the for-each iterator
            // is never advanced over the modified list.
            if (uGCAnnotation.getId() == an.getId())
            {
              if (Constants.DBG) Log.d(TAG, "updateAnnotations: Find annotation: " + uGCAnnotation);
              found = true;
              mAnnotations.remove(uGCAnnotation);
              // Records whether the note was added or dropped, which alone decides the redraw when
              // the annotation already existed.
              if (uGCAnnotation.hasNote() != an.hasNote()) noteChanged = true;
              if (removeAnnotation)
              {
                // The removal uses the old entry's index, which is still its position from the
                // last sort.
                ReaderActivity.getReaderEngine().removeHighlight(uGCAnnotation.getIndex());
              }
              else if (!an.hasNote())
              {
                if (mDelegate != null) mDelegate.getReaderMainView().removeNoteIcon(uGCAnnotation);
              }
              break;
            }
          }

          // The caller's object is added even when a match was found, so an update swaps the
          // stored instance for the new one.
          if (!removeAnnotation)
          {
            mAnnotations.add(an);
            if (!found)
            {
              // Default color, kept when no color is set or parsing fails; appliance mode uses the
              // fixed value below instead of the annotation's color.
              int c = -5840732;
              if (EpdUtils.isApplianceMode())
              {
                c = -3355444;
              }
              else
              {
                try
                {
                  if (an.getColor() != null)
                  {
                    // substring(2) drops the two-character prefix before the hex parse; for
                    // example "0x66BBD6" gives 6732758.
                    c = Integer.valueOf(an.getColor().substring(2), 16);
                  }
                }
                catch (Exception e)
                {
                  if (Constants.DBG) Log.d(TAG, "updateAnnotations", e);
                }
              }

              // Only a new annotation gets a fresh engine highlight; an existing one keeps the
              // highlight it has.
              ReaderActivity.getReaderEngine().highlightSelection(an.getStartLocation(), an.getEndLocation(), c);
              // Message 23 with args 1 and 2 goes to the book handler; sendMessage first drops
              // pending copies, so a burst of edits collapses into one message.
              sendMessage(23, 1, 2, null);
            }
            else if (noteChanged)
            {
              // note added or removed
              sendMessage(23, 1, 2, null);
            }
          }

            try
            {
              // Real PDFs sort with PDFAnnotationComparator and other books with the engine
              // page-position comparator, and the renumbering then sets each index to its
              // position; a failure is only logged.
              if (mAnnotations.size() > 0)
              {
                if (Book.getInstance().isReallyPDF())
                  Collections.sort(mAnnotations, new PDFAnnotationComparator());
                else
                  Collections.sort(mAnnotations, new AnnotationComparator());
                for (int p = 0; p < mAnnotations.size(); p++)
                  mAnnotations.get(p).setIndex(p);
              }
            }
            catch (Exception e)
            {
              if (Constants.DBG) Log.d(TAG, "updateAnnotations", e);
              else                Log.d(TAG, "updateAnnotations: " + e);
            }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        // Runs on the UI thread after the lock is released, so the delegate sees the list after
        // the change.
        setIsDirty(true);
        setAnnotationsInMemory(true);

        if (mDelegate != null)
        {
          mDelegate.getReaderMainView().showSpinner(false);
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Highlights a new annotation in the engine, saves it to storage, adds it to memory with the
   * storage row id, re-sorts and renumbers, then calls onAnnotationAdd.
   */
  public void annotationAdd(final UGCAnnotation an, final Book book)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected void onPreExecute()
      {
        if (mDelegate != null)
        {
          mDelegate.getReaderMainView().showSpinner(true);
        }
      }

      @Override
      protected Void doInBackground(Void... params)
      {
        if (Constants.DBG) Log.d(TAG, "addAnnotation");
        setIsDirty(true);
        setAnnotationsInMemory(false);
        int c = -5840732;
        if (EpdUtils.isApplianceMode())
        {
          c = -3355444;
        }
        else
        {
          try
          {
            if (an.getColor() != null)
            {
              c = Integer.valueOf(an.getColor().substring(2), 16);
            }
          }
          catch (Exception e)
          {
            if (Constants.DBG) Log.d(TAG, "annotationAdd", e);
          }
        }

        // The highlight and the redraw message go out before storage is written and before the
        // list changes.
        ReaderActivity.getReaderEngine().highlightSelection(an.getStartLocation(), an.getEndLocation(), c);
        sendMessage(23, 1, 2, null);

        // The storage add runs outside mAnnotationsLock; the returned Uri carries the new row id
        // in its last path segment.
        Uri uri = ReaderApplication.getCoreContext().getAnnotationsStorage().add(book.getProductID(), an, book.getBookDNA().ordinal());
        synchronized (mAnnotationsLock)
        {
          mAnnotations.add(an);
          if (uri != null)
          {
            if (Constants.DBG) Log.d(TAG, "addAnnotation: uri = " + uri);
            try
            {
              // A Uri ending in "/42" sets id 42; a non-numeric last segment leaves the id as it
              // was and logs a warning.
              an.setId(Long.parseLong(uri.getLastPathSegment()));
            }
            catch (NumberFormatException e)
            {
              Log.w(TAG, "annotationAdd: Cannot parse the row ID, uri = " + uri);
            }
          }

          try
          {
            if (mAnnotations.size() > 0)
            {
              if (Book.getInstance().isReallyPDF())
                Collections.sort(mAnnotations, new PDFAnnotationComparator());
              else
                Collections.sort(mAnnotations, new AnnotationComparator());
              for (int p = 0; p < mAnnotations.size(); p++)
                mAnnotations.get(p).setIndex(p);
            }
          }
          catch (Exception e)
          {
            if (Constants.DBG) Log.d(TAG, "annotationAdd", e);
            else               Log.d(TAG, "annotationAdd: " + e);
          }
        }
        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);

        if (mDelegate != null)
        {
          mDelegate.onAnnotationAdd();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Stamps the current time on the annotation when that same object is in memory, then writes the
   * caller's object to storage through add.
   */
  public void annotationAddNote(final UGCAnnotation an)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        setAnnotationsInMemory(false);
        setIsDirty(true);
        synchronized (mAnnotationsLock)
        {
          for (UGCAnnotation uGCAnnotation : mAnnotations)
          {
            // The comparison is by identity, so a copy with the same id does not get the new
            // timestamp.
            if (uGCAnnotation == an)
            {
              an.setTimeStamp(System.currentTimeMillis());
            }
          }
        }

        if (Constants.DBG) Log.d(TAG, "annotationAddNote: " + an);
        ReaderApplication.getCoreContext().getAnnotationsStorage().add(Book.getInstance().getProductID(), an, Book.getInstance().getBookDNA().ordinal());

        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);

        if (mDelegate != null)
        {
          mDelegate.onAnnotationAddNote();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Sets the new color string, recolors the existing engine highlight in place and saves the
   * annotation; the list is not re-sorted, since the sort order does not use color.
   */
  public void annotationChangeColor(final UGCAnnotation an, final String color)
  {
    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
    {
      @Override
      protected Integer doInBackground(Void... params)
      {
        setIsDirty(true);
        setAnnotationsInMemory(false);
        // The color is set before it is parsed, so the engine highlight and the stored record both
        // use the same string.
        an.setColor(color);
        int c = -5840732;
        if (EpdUtils.isApplianceMode())
        {
          c = -3355444;
        }
        else
        {
          try
          {
            if (an.getColor() != null)
            {
              c = Integer.valueOf(an.getColor().substring(2), 16);
            }
          }
          catch (Exception e)
          {
            if (Constants.DBG) Log.d(TAG, "annotationChangeColor", e);
          }
        }
        if (Constants.DBG) Log.d(TAG, " [READER]      [ANNOTATION COLOR CHANGE] " + an);
        ReaderActivity.getReaderEngine().colorHighlightAt(an.getStartLocation(), an.getEndLocation(), c);
        sendMessage(23, 1, 2, null);

        ReaderApplication.getCoreContext().getAnnotationsStorage().add(Book.getInstance().getProductID(), an, Book.getInstance().getBookDNA().ordinal());
        return 1;
      }

      /** The system calls this to perform work in the UI thread and delivers
       * the result from doInBackground() */
      protected void onPostExecute(Integer i)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);
        if (mDelegate != null)
        {
          mDelegate.onAnnotationChangeColor();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Removes the engine highlight by the annotation's current index, then drops it from memory,
   * renumbers the rest and deletes it from storage.
   */
  public void annotationRemove(final UGCAnnotation an)
  {
    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
    {
      @Override
      protected Integer doInBackground(Void... params)
      {
        setAnnotationsInMemory(false);
        setIsDirty(true);

        // This must run before the re-sort below; after renumbering, the index could point at a
        // different annotation.
        ReaderActivity.getReaderEngine().removeHighlight(an.getIndex());
        sendMessage(23, 1, 2, null);

        synchronized (mAnnotationsLock)
        {
          // List.remove matches with equals, so the removal depends on how UGCAnnotation defines
          // equality.
          mAnnotations.remove(an);
          try
          {
            if (mAnnotations.size() > 0)
            {
              if (Book.getInstance().isReallyPDF())
                Collections.sort(mAnnotations, new PDFAnnotationComparator());
              else
                Collections.sort(mAnnotations, new AnnotationComparator());
              for (int p = 0; p < mAnnotations.size(); p++)
                mAnnotations.get(p).setIndex(p);
            }
          }
          catch (Exception e)
          {
            if (Constants.DBG) Log.d(TAG, "annotationRemove", e);
            else               Log.d(TAG, "annotationRemove: " + e);
          }
        }
        ReaderApplication.getCoreContext().getAnnotationsStorage().remove(Book.getInstance().getProductID(), an);
        return 1;
      }

      /**
       * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
       */
      protected void onPostExecute(Integer i)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);
        if (mDelegate != null)
        {
          mDelegate.onAnnotationRemove();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Clears the note text and the note flag on the given object and saves it again through storage
   * add; neither the engine highlight nor the note icon is changed here.
   */
  public void annotationRemoveNote(final UGCAnnotation an)
  {
    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
    {
      @Override
      protected Integer doInBackground(Void... params)
      {
        setIsDirty(true);
        setAnnotationsInMemory(false);
        an.setNote("");
        an.setHasNote(false);
        ReaderApplication.getCoreContext().getAnnotationsStorage().add(Book.getInstance().getProductID(), an, Book.getInstance().getBookDNA().ordinal());
        return 1;
      }

      protected void onPostExecute(Integer i)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);
        if (mDelegate != null)
        {
          mDelegate.onAnnotationRemoveNote();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Builds a bookmark from the location, the current snippet and the book's current page, saves
   * it, and inserts it into the sorted list.
   */
  public void bookmarkAdd(final Book book, final String location)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        NookCoreContext coreContext = ReaderApplication.getCoreContext();

        UGCBookmark bookmark = new UGCBookmark(location, Helper.getBookmarkSnippet(), String.valueOf(book.getCurrentPage()), System.currentTimeMillis());

        // This monitor is the one held by getBookmarks and by the other bookmark tasks, so their
        // readers never see the list between the add and the sort.
        synchronized (UGCTasks.this)
        {
          // we just added a bookmark...so this is now invalid until onPostExecute
          setBookmarksInMemory(false);
          coreContext.getBookmarksStorage().add(book.getProductID(), bookmark.getReadPoint(), bookmark.getSnippet(), bookmark.getPageNumber(), book.getBookDNA().ordinal());
          mBookmarks.add(bookmark);
          Collections.sort(mBookmarks, mBookmarkSorter);
        }
        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setBookmarksInMemory(true);
        if (mDelegate != null)
        {
          mDelegate.onBookmarkAdd();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Removes the first bookmark whose read point equals location, ignoring case, or whose page
   * number equals the book's current page; bookmarks with an empty read point or page are skipped.
   * When nothing matches, only a warning is logged.
   */
  public synchronized void bookmarkRemove(final Book book, final String location)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      protected Void doInBackground(Void... params)
      {
        synchronized (UGCTasks.this)
        {
          NookCoreContext coreContext = ReaderApplication.getCoreContext();
          UGCBookmark bookmarkToRemove = null;

          // we just removed a bookmark...so this is now invalid until onPostExecute
          setBookmarksInMemory(false);

          if (!TextUtils.isEmpty(location) && book != null)
          {
            for (UGCBookmark bookmark : mBookmarks)
            {
              // Example: location "abc" on current page 7 matches a bookmark with read point "ABC"
              // or one on page "7", whichever comes first in page order.
              if (!TextUtils.isEmpty(bookmark.getReadPoint()) && !TextUtils.isEmpty(bookmark.getPageNumber())
                      && (bookmark.getReadPoint().equalsIgnoreCase(location) || bookmark.getPageNumber().equalsIgnoreCase(String.valueOf(book.getCurrentPage()))))
              {
                bookmarkToRemove = bookmark;
                break;
              }
            }

            if (bookmarkToRemove != null)
            {
              mBookmarks.remove(bookmarkToRemove);
              // Storage removal uses the matched bookmark's read point, which differs from
              // location when the match was by page.
              coreContext.getBookmarksStorage().remove(book.getProductID(), bookmarkToRemove.getReadPoint());
            }
            else
            {
              Log.w(TAG, " [READER]        Error: cannot find the bookmark to remove: location = " + location);
            }
          }
          else
          {
            if (book == null)
            {
              Log.e(TAG, " [READER]      Error: cannot remove a bookmark - the book is null");
            }
            else
            {
              Log.e(TAG, " [READER]      Error: cannot remove a bookmark - the location is null");
            }
          }
        }
        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setBookmarksInMemory(true);
      }
    };

    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Empties the in-memory bookmarks and calls bookmark storage with a null read point for the
   * book's product id.
   */
  public synchronized void bookmarksRemoveAll(final Book book)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      protected Void doInBackground(Void... params)
      {
        NookCoreContext coreContext = ReaderApplication.getCoreContext();
        synchronized (UGCTasks.this)
        {
          setBookmarksInMemory(false);
          setIsDirty(true);
          mBookmarks.removeAllElements();
          coreContext.getBookmarksStorage().remove(book.getProductID(), (String) null);
        }
        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setBookmarksInMemory(true);
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Returns the list itself, not a copy; the lock covers only the read of the field, not a
   * caller's later iteration.
   */
  public List<UGCAnnotation> getAnnotations()
  {
    synchronized (mAnnotationsLock)
    {
      return mAnnotations;
    }
  }

  public List<UGCAnnotation> getAnnotationsOnPage()
  {
    synchronized (mPageAnnotationsLock)
    {
      return mPageAnnotations;
    }
  }

  /**
   * Returns the vector itself; Vector's per-call locking covers single calls only.
   */
  public synchronized Vector<UGCBookmark> getBookmarks()
  {
    return mBookmarks;
  }

  /** Whether a bookmark of the open book stands on the given page number. */
  public boolean isCurrentPageBookmarked(int currentPageNumber)
  {
    return Helper.isCurrentPageBookmarked(getBookmarks(), currentPageNumber);
  }

  /**
   * Runs highlightAnnotations and reports to the delegate on the calling thread, while
   * highlightAnnotations(boolean) does the same work in HighlightAllAnnotationsTask.
   */
  public void highlightAnnotationsBlocked(boolean highlight)
  {
    if (highlight)
    {
      boolean reformated = highlightAnnotations();
      setShowHighlights(true);
      if (mDelegate != null)
      {
        // The book-open range is passed once and then cleared, so later highlight passes report
        // null start and end.
        mDelegate.onHighlightAllAnnotations(mBookOpenHighlightStart, mBookOpenHighlightEnd, reformated);
      }
      mBookOpenHighlightStart = null;
      mBookOpenHighlightEnd = null;
    }
    else
    {
      hideAnnotations();
    } 
  }
  
  /**
   * Starts a background highlight pass, cancelling any pass already running, and marks highlights
   * as shown at once, before that pass ends; false hides them on the calling thread.
   */
  public void highlightAnnotations(boolean highlight)
  {
    if (highlight)
    {
      launchHighlightAllAnnotationsTask();
      setShowHighlights(true);
    }
    else
    { 
      hideAnnotations();
    }
  }

  public Vector<DictionaryLookup> getLookupWords()
  {
    return mLookupWords;
  }

  /**
   * Runs on the calling thread: clears the in-memory vector and calls dictionary-history storage
   * with a null item for the current book's product id.
   */
  public void deleteAllLookupWords()
  {
    NookCoreContext coreContext = ReaderApplication.getCoreContext();
    if(mLookupWords != null)
      mLookupWords.clear();
    coreContext.getDictionaryHistoryStorage().remove(Book.getInstance().getProductID(), null);
  }

  public boolean isShowHighlights()
  {
    return mIsShowHighlights;
  }

  /**
   * Cancels and restarts the bookmark, annotation and lookup-word loads; each load writes its own
   * field, so this code needs no order between them.
   */
  public void loadUGC()
  {
    if (Constants.DBG) Log.d(TAG, "loadUGC");
    if (mSetBookmarksTask != null)
    {
      mSetBookmarksTask.cancel(true);
      mSetBookmarksTask = null;
    }
    if (mSetAnnotationsTask != null)
    {
      mSetAnnotationsTask.cancel(true);
      mSetAnnotationsTask = null;
    }
    mSetBookmarksTask = new SetBookmarksTask();
    mSetAnnotationsTask = new SetAnnotationsTask();
    mSetBookmarksTask.executeOnExecutor(ReaderApplication.getExecutor());
    mSetAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());
    
    if (mSetLookupWordsTask != null)
    {
      mSetLookupWordsTask.cancel(true);
      mSetLookupWordsTask = null;
    }
    mSetLookupWordsTask = new SetLookupWordsTask();
    mSetLookupWordsTask.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * Call this when a book opens, before loadUGC: it replaces every collection with a new empty one
   * and sets the reformat flag, so the first highlight pass reformats.
   */
  public void onNewBook()
  {
    mNeedReformat = true;
    synchronized (mAnnotationsLock)
    {
      mAnnotations = new ArrayList<UGCAnnotation>();
    }
    synchronized (mPageAnnotationsLock)
    {
      mPageAnnotations = new ArrayList<UGCAnnotation>();
    }
    mBookmarks = null;
    mBookmarks = new Vector<UGCBookmark>();
    mLookupWords = null;
    mLookupWords = new Vector<DictionaryLookup>();
  }

  /**
   * Rebuilds mPageAnnotations from mAnnotations only while highlights are shown. The engine page
   * position, cut to an int, plus one is compared with each annotation's page number.
   */
  public void onPage(int current)
  {
    if (mIsShowHighlights)
    {
      int currentPage = (int) ReaderActivity.getReaderEngine().getCurrentPagePosition() + 1;
      synchronized (mPageAnnotationsLock)
      {
        mPageAnnotations.clear();
        synchronized (mAnnotationsLock)
        {
          // keep annotations on the current page and its direct neighbours
          for (UGCAnnotation uGCAnnotation : mAnnotations)
          {
            // A page number that is not an integer throws NumberFormatException out of onPage.
            int annotationPageNum = Integer.parseInt(uGCAnnotation.getPageNumber());
            // Example: position 4.0 gives page 5, so annotations on pages 4, 5 and 6 are kept.
            int diff = annotationPageNum - currentPage;
            if (diff == 0 || diff == 1 || diff == -1) mPageAnnotations.add(uGCAnnotation); 
          }
        }
      }
    }
  }

  /**
   * Clears the in-memory annotations and calls annotation storage with a null annotation for the
   * book; no engine highlight is removed here.
   */
  public void annotationsRemoveAll(final Book book)
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        NookCoreContext coreContext = ReaderApplication.getCoreContext();
        setAnnotationsInMemory(false);
        setIsDirty(true);
        synchronized (mAnnotationsLock)
        {
          mAnnotations.clear();
        }
        coreContext.getAnnotationsStorage().remove(book.getProductID(), (AnnotationsStorage.Annotation) null);
        return null;
      }

      protected void onPostExecute(Void result)
      {
        setIsDirty(true);
        setAnnotationsInMemory(true);
        if (mDelegate != null)
        {
          mDelegate.onAnnotationsRemoveAll();
        }
      }
    };
    task.executeOnExecutor(ReaderApplication.getExecutor());
  }

  /**
   * The same cancel-and-restart as in loadUGC, for lookup words only.
   */
  public void refreshLookupWordsFromDB()
  {
    if (mSetLookupWordsTask != null)
    {
      mSetLookupWordsTask.cancel(true);
      mSetLookupWordsTask = null;
    }
    
    mSetLookupWordsTask = new SetLookupWordsTask();
    mSetLookupWordsTask.executeOnExecutor(ReaderApplication.getExecutor());
  }
  
  /**
   * Reloads the annotations from storage so that each one is rebuilt from its stored record;
   * bookmarks and lookup words stay as they are.
   */
  public void refreshAnnotationsForDateFormatChange()
  {
    if (Constants.DBG) Log.d(TAG, "refreshAnnotationsForDateFormatChange");
    if (mSetAnnotationsTask != null)
    {
      mSetAnnotationsTask.cancel(true);
      mSetAnnotationsTask = null;
    }
    mSetAnnotationsTask = new SetAnnotationsTask();
    mSetAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());
  }
  
  public void setShowHighlights(boolean show)
  {
    mIsShowHighlights = show;
  }
  
  /**
   * Marks highlighting on book open as done on the Book, turns off the show flag, resets all
   * engine highlights and notifies the delegate.
   */
  private void hideAnnotations()
  {
    Book.getInstance().setHighlightingDoneOnBookOpen(true);
    setShowHighlights(false);
    ReaderActivity.getReaderEngine().removeResetHighlight();
    // highlights were removed, so reformat when they are shown again
    mNeedReformat = true;
    if (mDelegate != null)
    {
      mDelegate.onHideAnnotations();
    }
  }

  private void setIsDirty(boolean isDirty)
  {
    if (mDelegate != null)
    {
      mDelegate.setIsDirty(isDirty);
    }
  }

  private void setBookmarksInMemory(boolean inMemory)
  {
    if (mDelegate != null)
    {
      mDelegate.setBookmarksInMemory(inMemory);
    }
  }

  private void setAnnotationsInMemory(boolean inMemory)
  {
    if (mDelegate != null)
    {
      mDelegate.setAnnotationsInMemory(inMemory);
    }
  }

  /**
   * Drops queued messages with the same code before sending, so only the latest stays pending;
   * nothing is sent when the delegate has no handler.
   */
  private void sendMessage(int message, int arg1, int arg2, Object obj)
  {
    if (mDelegate.getBookHandler() != null)
    {
      mDelegate.getBookHandler().removeMessages(message);
      mDelegate.getBookHandler().sendMessage(mDelegate.getBookHandler().obtainMessage(message, arg1, arg2, obj));
    }
  }

  /**
   * Rebuilds every engine highlight from mAnnotations in one call and returns whether message 24
   * was sent; it holds mAnnotationsLock the whole time, so editing tasks wait until it ends.
   */
  private boolean highlightAnnotations()
  {
    int i = 0;
    boolean reformated = false;
    synchronized (mAnnotationsLock)
    {
      int size = mAnnotations.size();
      int[] indicies = new int[size];
      int[] colorInt = new int[size];
      String[] startLocation = new String[size];
      String[] endLocation = new String[size];
      String[] color = new String[size];
      
      // All highlights are reset first, so an annotation that is no longer in memory loses its
      // highlight too.
      ReaderActivity.getReaderEngine().removeResetHighlight();
      for (UGCAnnotation uGCAnnotation : mAnnotations)
      {
        startLocation[i] = uGCAnnotation.getStartLocation();
        endLocation[i] = uGCAnnotation.getEndLocation();
        color[i] = uGCAnnotation.getColor();
        // Appliance mode paints every highlight the same fixed color; otherwise only the three
        // listed colors are kept, and any other value, null included, becomes the first one.
        if (EpdUtils.isApplianceMode())
        {
          color[i] = "0xCCCCCC";
        }
        else
        if ((color[i] == null) ||
            !(color[i].equalsIgnoreCase("0xA6E0A4") ||
              color[i].equalsIgnoreCase("0xFFDD90") ||
              color[i].equalsIgnoreCase("0x66BBD6")))
        {
          color[i] = "0xA6E0A4";
        }
        try
        {
          // For example "0xFFDD90" parses to 16768400.
          colorInt[i] = Integer.valueOf(color[i].substring(2), 16);
        }
        catch (Exception e)
        {
          if (Constants.DBG) Log.d(TAG, "highlightAnnotations", e);
          colorInt[i] = -5840732;
        }

        i++;
      }
      
      // With no annotations the engine is only reset, no reformat message goes out, and
      // mNeedReformat stays set for the next pass.
      if (size > 0)
      {
        try
        {
          long t1 = System.currentTimeMillis();
          ReaderActivity.getReaderEngine().highlightSelections(startLocation, endLocation, colorInt, indicies);
          if (mNeedReformat)
          {
            sendMessage(24, 0, 0, null);
            reformated = true;
            mNeedReformat = false;
          }
          if (Constants.DBG)
          {
            long t2 = System.currentTimeMillis();
            Log.d(TAG, "highlightAnnotations: Took " + (t2 - t1) + " ms");
          }

          // Re-sorting keeps each index equal to its sorted position, which annotationRemove and
          // updateAnnotations pass to removeHighlight.
          if (Book.getInstance().isReallyPDF())
            Collections.sort(mAnnotations, new PDFAnnotationComparator());
          else
            Collections.sort(mAnnotations, new AnnotationComparator());
          for (int p = 0; p < size; p++)
          {
            mAnnotations.get(p).setIndex(p);
          }
        }
        catch (Exception e)
        {
          if (Constants.DBG) Log.d(TAG, "highlightAnnotations", e);
        }
      }
    }
    return reformated;
  }
  
  private void launchHighlightAllAnnotationsTask()
  {
    if (Constants.DBG) Log.d(TAG, "launchHighlightAllAnnotationsTask");
    if (mHighlightAllAnnotationsTask != null)
    {
      mHighlightAllAnnotationsTask.cancel(true);
      mHighlightAllAnnotationsTask = null;
    }
    mHighlightAllAnnotationsTask = new HighlightAllAnnotationsTask();
    mHighlightAllAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());
  }
  
  /**
   * Loads the book's stored annotations under the lock, replacing the list's contents, turns each
   * record into a UGCAnnotation with its stored id, then sorts, renumbers and reports
   * onSetAnnotation. A null storage result leaves the list unchanged.
   */
  private class SetAnnotationsTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      if (Constants.DBG) Log.d(TAG, "SetAnnotationsTask.doInBackground");
      setAnnotationsInMemory(false);
      synchronized (mAnnotationsLock)
      {
        NookCoreContext coreContext = ReaderApplication.getCoreContext();
        List<AnnotationsStorage.Annotation> storedAnnotations = coreContext.getAnnotationsStorage().load(Book.getInstance().getProductID());
        if (storedAnnotations != null)
        {
          if (storedAnnotations.size() == 0)
          {
            // An empty storage result clears memory; a non-empty one refills the list from
            // scratch.
            if (mAnnotations != null) mAnnotations.clear();
          }
          else
          {
            if (mAnnotations == null)
              mAnnotations = new ArrayList<UGCAnnotation>();
            else
              mAnnotations.clear();

            for (AnnotationsStorage.Annotation annotation : storedAnnotations)
            {
              UGCAnnotation ann = new UGCAnnotation(annotation.getStartAbsOffset(), annotation.getEndAbsOffset(), annotation.getNoteText(), annotation.getHighlightedText(),
                      annotation.getPageNumber(), annotation.getModifiedTime(), annotation.isNoteAvailable(), annotation.isHightlightTextAvailable(), annotation.getColor(), 0);
              ann.setId(annotation.getId());
              mAnnotations.add(ann);
            }

            try
            {
              if (mAnnotations.size() > 0)
              {
                if (Book.getInstance().isReallyPDF())
                  Collections.sort(mAnnotations, new PDFAnnotationComparator());
                else
                  Collections.sort(mAnnotations, new AnnotationComparator());
                for (int p = 0; p < mAnnotations.size(); p++)
                  mAnnotations.get(p).setIndex(p);
              }
            }
            catch (Exception e)
            {
              if (Constants.DBG) Log.d(TAG, "SetAnnotationsTask", e);
              else               Log.d(TAG, "SetAnnotationsTask: " + e);
            }
          }
        }
        return null;
      }
    }
  
    @Override
    protected void onPostExecute(Void result)
    {
      if (Constants.DBG) Log.d(TAG, "SetAnnotationsTask.onPostExecute");
      setAnnotationsInMemory(true);
      if (mDelegate != null)
      {
        mDelegate.onSetAnnotation();
      }
    }
  }
  
  /**
   * Runs highlightAnnotations off the UI thread, then passes the result and the book-open range to
   * the delegate and clears the range, as highlightAnnotationsBlocked does.
   */
  private class HighlightAllAnnotationsTask extends AsyncTask<Void, Void, Void>
  {
    private boolean mReformated = false;
    
    @Override
    protected Void doInBackground(Void... params)
    {
      if (Constants.DBG) Log.d(TAG, "HighlightAllAnnotationsTask.doInBackground: mNeedReformat = " + mNeedReformat);
      mReformated = highlightAnnotations();
      return null;
    }
    
    protected void onPostExecute(Void result)
    {
      if (Constants.DBG) Log.d(TAG, "HighlightAllAnnotationsTask.onPostExecute: mReformated = " + mReformated);
      if (mDelegate != null)
      {
        mDelegate.onHighlightAllAnnotations(mBookOpenHighlightStart, mBookOpenHighlightEnd, mReformated);
      }
      mBookOpenHighlightStart = null;
      mBookOpenHighlightEnd = null;
    }
  }

  /**
   * Reads all stored bookmarks for the current book outside the lock, then swaps in a new sorted
   * vector under the monitor.
   */
  private class SetBookmarksTask extends AsyncTask<Void, Void, Void>
  {
    protected Void doInBackground(Void... params)
    {
      NookCoreContext coreContext = ReaderApplication.getCoreContext();
      List<BookmarksStorage.Bookmark> bookmarks = coreContext.getBookmarksStorage().load(Book.getInstance().getProductID());
      synchronized (UGCTasks.this)
      {
        setBookmarksInMemory(false);
        // The field gets a new vector, so a reference taken earlier from getBookmarks keeps the
        // old contents.
        mBookmarks = new Vector<UGCBookmark>(bookmarks.size());

        for (BookmarksStorage.Bookmark bookmark : bookmarks)
        {
          mBookmarks.add(new UGCBookmark(bookmark.getPosition(), bookmark.getTitle(), bookmark.getPageNumber(), bookmark.getTime()));
        }
        Collections.sort(mBookmarks, mBookmarkSorter);
      }
      return null;
    }

    protected void onPostExecute(Void result)
    {
      setBookmarksInMemory(true);
    }
  }
  
  /**
   * Clears the old vector, then replaces the field with the storage result, which can be a
   * different object.
   */
  private class SetLookupWordsTask extends AsyncTask<Void, Void, Void>
  {
    protected Void doInBackground(Void... args)
    {
      NookCoreContext coreContext = ReaderApplication.getCoreContext();
      if (mLookupWords != null) mLookupWords.clear();
      mLookupWords = coreContext.getDictionaryHistoryStorage().load(Book.getInstance().getProductID());
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      if (mDelegate != null)
      {
        mDelegate.onSetLookupWords();
      }
    }
  }
  
  /**
   * Used for real PDFs, whose start locations are comma-separated integer fields.
   */
  public static class PDFAnnotationComparator<T> implements Comparator<UGCAnnotation>
  {
    // compares the comma-separated start locations numerically: field 1 first,
    // then fields 2 to 7; field 0 is ignored
    @Override
    public int compare(UGCAnnotation ann1, UGCAnnotation ann2)
    {
      int result = 0;
      try
      {
        String[] start = ann1.getStartLocation().split(",");
        String[] end = ann2.getStartLocation().split(",");

        result = compare(start[1], end[1]);
        if (result == 0)
        {
          for (int i = 2; i < 8; i++)
          {
            int r = compare(start[i], end[i]);
            // result is 0 here, so the first field from 2 to 7 that differs decides; for example
            // "0,3,10" comes before "0,4,2" already at field 1, because 3 < 4.
            if (r != result)
            {
              result = r;
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any exception, such as fewer than eight fields or a field that is not an integer, is
        // logged and the pair compares as equal.
        if (Constants.DBG) Log.d(TAG, "PDFAnnotationComparator", e);
        else               Log.d(TAG, "PDFAnnotationComparator: " + e);
      }
      return result;
    }

    private int compare(String s1, String s2)
    {
      Integer i1 = Integer.valueOf(s1);
      Integer i2 = Integer.valueOf(s2);
      return i1.compareTo(i2);
    }
  }

  /**
   * Orders annotations by the engine page position of their start locations, so the reader engine
   * must be available.
   */
  public static class AnnotationComparator<T> implements Comparator<UGCAnnotation>
  {
    @Override
    public int compare(UGCAnnotation ann1, UGCAnnotation ann2)
    {
      return Double.compare(ReaderActivity.getReaderEngine().getPagePosition(ann1.getStartLocation()), ReaderActivity.getReaderEngine().getPagePosition(ann2.getStartLocation()));
    }
  }

  /**
   * The on... callbacks run from onPostExecute, except onHighlightAllAnnotations and
   * onHideAnnotations, which can run on the thread of the highlight method that triggered them.
   * The flag setters, getBookHandler and getReaderMainView are also called from background
   * threads.
   */
  public interface UGCTasksDelegate
  {
    void onSetAnnotation();
    void onHighlightAllAnnotations(String startLocation, String endLocation, boolean reformated);
    void onAnnotationAdd();
    void onAnnotationAddNote();
    void onAnnotationChangeColor();
    void onAnnotationRemove();
    void onAnnotationRemoveNote();
    void onAnnotationsRemoveAll();
    void onBookmarkAdd();
    void onHideAnnotations();
    void onSetLookupWords();
    /**
     * Set to false in doInBackground before a change and to true in onPostExecute after it;
     * setBookmarksInMemory follows the same pattern for bookmarks.
     */
    void setAnnotationsInMemory(boolean inMemory);
    void setBookmarksInMemory(boolean inMemory);
    void setIsDirty(boolean isDirty);
    BookHandler getBookHandler();
    ReaderMainView getReaderMainView();
  }
}
