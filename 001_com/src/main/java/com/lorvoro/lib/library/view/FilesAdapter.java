/*
 * Shows each file-path row of a cursor as a ProductView2 badge: directories get the extension "/"
 * and no size, files get their extension and a formatted size. When async binding is on and the
 * list is moving, bindBadge first binds a light placeholder. It then runs a BadgeBinderTask, which
 * may sleep during flings and then posts the full bind, spaced out by the foreground delay. Each
 * view's tag holds a ViewContainer with a weak reference to its latest task, and the posted
 * runnable binds only if that task still matches, so a recycled view never takes a stale bind. The
 * scroll state only updates if this adapter is registered as the list's scroll listener.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class FilesAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
  Context context;
  LayoutInflater inflater;
  LibraryConstants.SortType sortType;
  LibraryConstants.ViewType viewType;
  /**
   * Read on the main thread and inside doInBackground, and written only by onScrollStateChanged.
   */
  private int mScrollState = SCROLL_STATE_IDLE;
  /**
   * Uptime in milliseconds at which the most recently scheduled deferred bind will run.
   */
  private long mLastBindTime = 0;
  private boolean mAsyncBinderEnable = false;
  /**
   * Milliseconds a task sleeps in the background during a fling, and the minimum spacing between
   * deferred binds while scrolling.
   */
  private int mAsyncBinderBackgroundDelay = 50;
  private int mAsyncBinderForegroundDelay = 33;

  public FilesAdapter(Context context, FilesCursor c, LibraryConstants.SortType sortType, LibraryConstants.ViewType viewType) {
    // False turns off automatic requery for the cursor.
    super(context, c, false);

    this.context = context;
    this.sortType = sortType;
    this.viewType = viewType;

    inflater = LayoutInflater.from(context);
  }

  /**
   * Set as the tag of every view made by newView; getBadgeBinderTask and bindBadge cast the tag,
   * so views must come from newView.
   */
  public static class ViewContainer {
    public WeakReference<BadgeBinderTask> badgeBinderTaskReference;
  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    mScrollState = scrollState;
  }

  public void setAsyncBinderEnable(boolean set) {
    mAsyncBinderEnable = set;
  }

  public void setAsyncBinderDelays(int asyncBinderBackgroundDelay, int asyncBinderForegroundDelay)
  {
    mAsyncBinderBackgroundDelay = asyncBinderBackgroundDelay;
    mAsyncBinderForegroundDelay = asyncBinderForegroundDelay;
  }

  private static BadgeBinderTask getBadgeBinderTask(ProductView2 productView) {
    if (productView != null) {
      final ViewContainer viewContainer = (ViewContainer)productView.getTag();
      if (viewContainer.badgeBinderTaskReference != null) {
        return viewContainer.badgeBinderTaskReference.get();
      }
    }
    return null;
  }

  class BadgeBinderTask extends AsyncTask<BadgeInfo, Void, Boolean> {
    private final WeakReference<ProductView2> productViewReference;
    private BadgeInfo bindBadgeInfo = null;

    public BadgeBinderTask(ProductView2 pv) {
      productViewReference = new WeakReference<>(pv);
    }

    @Override
    protected Boolean doInBackground(BadgeInfo... params) {
      if(!isCancelled()) {
        bindBadgeInfo = params[0];
        // The sleep only happens during a fling and only for a positive delay; an interrupt, such
        // as one from cancel(true), is swallowed.
        if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && mAsyncBinderBackgroundDelay > 0) {
          try {
            Thread.sleep(mAsyncBinderBackgroundDelay);
          } catch (Exception e) {
            e.getLocalizedMessage();
          }
        }
      }
      // Returns true even when cancelled; onPostExecute checks isCancelled itself.
      return true;
    }

    @Override
    protected void onCancelled(){
      bindBadgeInfo = null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Binding is also dropped if async binding was turned off while the task ran.
      if(isCancelled() || !mAsyncBinderEnable){
        bindBadgeInfo = null;
        return;
      }

      if(result && productViewReference != null &&  bindBadgeInfo != null) {
        final ProductView2 productView = productViewReference.get();
        final BadgeBinderTask task  = this;

        long currentTime = SystemClock.uptimeMillis();
        long delayTime = 0;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          delayTime = 0;
        } else {
          // With a 33 ms delay and the last bind 20 ms ago, the wait is 13 ms; if it was 40 ms
          // ago, -7 is clamped to 0.
          delayTime = mAsyncBinderForegroundDelay - (currentTime - mLastBindTime);
          if (delayTime < 0)
            delayTime = 0;
        }
        // The scheduled time is recorded rather than the current time, so deferred binds end up at
        // least the foreground delay apart while the list is not idle.
        mLastBindTime = currentTime + delayTime;

        // onPostExecute runs on the main thread, so this Handler posts to the main looper.
        Handler handler = new Handler();
        Runnable run = new Runnable() {
          @Override
          public void run() {
            BadgeBinderTask bindTask = getBadgeBinderTask(productView);
            // A mismatch means the view was rebound or bound directly since this task started, so
            // this result is discarded.
            if (task == bindTask)  {
              if(productView != null) {
                bindBadgeInfo.setShowTitleAuthorIfImageIsUnavailable(true);
                try {
                  productView.bind(Boolean.FALSE, bindBadgeInfo);
                } catch (Exception e) {
                  Log.e("FilesAdapter", "Error in ProductView2! Please file a bug against UI-Common.", e);
                }
              }
            }
          }
        };
        handler.postDelayed(run, delayTime);
      }
    }
  }

  public void bindBadge(BadgeInfo bid, ProductView2 productView) {
    if(!mAsyncBinderEnable || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      // The direct path cancels any pending task and clears the reference, so a runnable that is
      // already posted no longer matches and does nothing.
      cancelPotentialBind(bid, productView);
      ((ViewContainer)productView.getTag()).badgeBinderTaskReference = null;
      bid.setShowTitleAuthorIfImageIsUnavailable(true);
      try {
        productView.bind(Boolean.FALSE, bid);
      } catch (Exception e) {
        Log.e("FilesAdapter", "Error in ProductView2! Please file a bug against UI-Common.", e);
      }
    } else {
      // False means the same BadgeInfo is already being bound, so nothing is done.
      if (cancelPotentialBind(bid, productView)) {
        final BadgeBinderTask task = new BadgeBinderTask(productView);
        final ViewContainer viewContainer = (ViewContainer)productView.getTag();
        viewContainer.badgeBinderTaskReference = new WeakReference<>(task);

        // The placeholder bind uses TRUE with title and author hidden; the deferred bind later
        // uses FALSE with them shown.
        bid.setShowTitleAuthorIfImageIsUnavailable(false);
        try {
          productView.bind(Boolean.TRUE, bid);
        } catch (Exception e) {
          Log.e("FilesAdapter", "Error in ProductView2! Please file a bug against UI-Common.", e);
        }
        task.execute(bid);
      }
    }
  }

  /**
   * Compares by reference, and bindBadgeInfo stays null until doInBackground runs. A task that
   * hasn't started is therefore always cancelled, since bindView creates a new BadgeInfo for every
   * bind.
   */
  public static boolean cancelPotentialBind(BadgeInfo bid, ProductView2 productView) {
    final BadgeBinderTask badgeBinderTask = getBadgeBinderTask(productView);

    if (badgeBinderTask != null ) {
      BadgeInfo bindBID = badgeBinderTask.bindBadgeInfo;
      if (bindBID != bid) {
        badgeBinderTask.cancel(true);
      } else {
        // The same bid is already being bound.
        return false;
      }
    }
    // No task associated with the product view, or an existing task was
    // cancelled.
    return true;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    ProductView2 pv2 = new ProductView2(context, parent, ProductView2.ProductMix.DOCS_ONLY, viewType.getLayoutType(), viewType.getSize());
    ViewContainer vc = new ViewContainer();
    pv2.setTag(vc);
    return pv2;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ProductView2 pv2 = (ProductView2) view;

    // Get the data from the file
    File file = new File(cursor.getString(1));
    String ext ;
    if(file.isDirectory()) {
      ext = "/";
    } else {
      ext = IOUtils.getFileExtension(file.getName());
    }
    String size = file.isDirectory() ? null : Formatter.formatFileSize(context, file.length());

    // Set up the BadgeInfo for the file information
    BadgeInfo bid = new BadgeInfo.NonProductBuilder().create(ProductView2.ProductType.DOC, ext, null, null, file.getName(), size);
    bindBadge(bid, pv2);
  }

  public String getFilePath(int position) {
    // CursorAdapter returns its cursor moved to the given position.
    Cursor cursor = (Cursor)getItem(position);
    return cursor.getString(1);
  }
}
