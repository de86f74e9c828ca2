/*
 * Runs reader commands on the thread of the looper it is built with, mapping each message code to
 * a navigation, layout-setting or book open/close action. Most actions end in goToPageFromLocation
 * or goToPageFromPageNumber. These move the reader engine and then rebuild the page cache, through
 * CurlManager when curl animation is enabled and through the navigation manager otherwise. Layout
 * changes read the screen-start location before changing a setting and return to it with command
 * 29, which also saves the book settings locally. showDelayIndicator sets mIsPerformingAction and
 * posts message 41 to show a spinner, and message 38 (page data) clears it through
 * hideDelayIndicator when a book is open.
 */
package com.bn.nook.reader.lib.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bn.nook.reader.lib.acc.AnnouncementHelper;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.curlOGL.CurlManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.Texter;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.draverel.util.AdobeNativeInterface;

import instore.InStoreSessionManager;

public class BookHandlerLib extends Handler
{
  private static final String TAG = BookHandlerLib.class.getSimpleName();
  /**
   * Set by showDelayIndicator and cleared by hideDelayIndicator. Message 41 shows the spinner only
   * while this is still true, so a spinner request handled after the page data has arrived does
   * nothing.
   */
  private boolean mIsPerformingAction;
  
  protected BookHandlerLib(Looper looper)
  {
    super(looper);
  }  
  
  @Override
  public void handleMessage(Message msg)
  {
    // A message runs only if no other message with the same code is still queued, so a burst of
    // identical commands collapses to the last one. For example, with three code-12 taps queued,
    // the first two are dropped and only the third calls tapToPage.
    if (!hasMessages(msg.what))
    {
      switch(msg.what) 
      {
        case 19:
        {
          if(!ReaderApplication.getActivity().isBookOpen())
            break;
          Bundle b = (Bundle)msg.obj;
          // msg.obj is an optional Bundle. A missing bundle or a missing goto_location key leaves
          // loc null, which selects a stored last-read position below.
          String loc = b != null ? b.getString("goto_location") : null;
          String highlightStart, highlightEnd;
          if(b != null)
          {
            highlightStart = b.getString("highlight_loc_start");
            highlightEnd = b.getString("highlight_loc_end");
            // The highlight range is handed to UGCTasks before navigating, and either key may be
            // absent and passed as null.
            UGCTasks.getInstance().setHighlightLocationOnBookOpen(highlightStart, highlightEnd);
          }
          Constants.BookDNA bookDNA = Book.getInstance().getBookDNA();
          // Without an explicit location, in-store, sideloaded and deferred books resume at the
          // locally stored last-read position, and all other books resume at the synced one. Both
          // calls run the first-open path and force a refresh.
          if ((bookDNA == Constants.BookDNA.INSTORE_BOOK) || (bookDNA == Constants.BookDNA.SIDELOADED_BOOK) || (bookDNA == Constants.BookDNA.DEFERRED_BOOK))
            goToPageFromLocation(loc == null ? ReaderApplication.getActivity().getUGCLRP().getCurrentLocalLrp() : loc, 0, true, !Constants.BOOK_EVENT.BOOK_REOPENED, true);  
          else
            goToPageFromLocation(loc == null ? ReaderApplication.getActivity().getUGCLRP().getCurrentSyncLrp() : loc, 0, true, !Constants.BOOK_EVENT.BOOK_REOPENED, true);
          break;
        }
        case 12:
          // Codes 12 and 22 call tapToPage with true and false, and codes 11 and 21 do the same
          // for flingToPage.
          ReaderApplication.getNavigationManagerIface().tapToPage(true);
          break;
          
        case 22:
          ReaderApplication.getNavigationManagerIface().tapToPage(false);
          break;

        case 13:
          // msg.obj must be a location string, and arg1 == 1 forces a cache refresh even when the
          // engine is already at that location.
          goToPageFromLocation((String)msg.obj, 0, false, !Constants.BOOK_EVENT.BOOK_REOPENED, msg.arg1 == 1 ? true : false);
          break;

        case 14:
        case 15:
        case 16:
        case 17:
          // Codes 14 to 17 share one path that always forces a refresh.
          goToPageFromLocation((String)msg.obj, 0, false, !Constants.BOOK_EVENT.BOOK_REOPENED, true);
          break;
          
        case 10:
          goToNextChapter();
          break;
          
        case 20:
          goToPreviousChapter();
          break;
          
        case 7:
          goToChapterFromIndex(msg.arg1);
          break;
          
        case 35:
          fontSizeChanged(msg.arg1);
          break;
          
        case 34:
          fontFamilyChanged(msg.arg1);
          break;  
          
        case 36:
          setLineMargins(msg.arg1);
          break;
          
        case 37:
          setLineSpacing(msg.arg1);
          break;
          
        case 38:
          if(ReaderApplication.getActivity().isBookOpen())
          {
            // Handles page data after a layout pass. The total page count is updated, and the
            // 0-based fractional page position of the screen start is truncated and made 1-based,
            // so 4.7 becomes page 5. The spinner is then hidden.
            Book.getInstance().setTotalPageCount(ReaderApplication.getReaderEngineInterface().getNumPages());
            double pp = ReaderApplication.getReaderEngineInterface().getPagePosition(ReaderApplication.getReaderEngineInterface().getScreenStart());
            int pn = (int)pp + 1;
            ReaderApplication.getActivity().onPage(pn);
            hideDelayIndicator();
          }
          else
          {
            Log.i(TAG, "handleMessage: SET_PAGE_DATA_CMD: Book is closed.");
          }
          break;
   
        case 9:
          goToLink(msg.arg1);
          break;
          
        case 23:
          goToURLLink(msg);
          break;
          
        case 33:
          this.setBackgroundColor(msg.arg1);
          break;
          
        case 3:
          //Session Timed out for this book, close it and back to library
          if (((String)msg.obj).equalsIgnoreCase(Book.getInstance().getProductID()) 
            && (Book.getInstance().getBookDNA() == Constants.BookDNA.INSTORE_BOOK))
          {
            // msg.obj must be a non-null product ID string. The timeout is acted on only for the
            // open in-store book, and its in-store session ends before the book is closed and the
            // activity finished.
            InStoreSessionManager.getInstance().endSession();
            ReaderApplication.getActivity().getLoader().closeBook();
            ReaderApplication.getActivity().finish();
          }
          break;
 
        case 25:
          ReaderApplication.getActivity().loadBookOnOpenForFirstTime();
          break;
 
        case 27:
        {
          // Any open book is closed before the book described by the Bundle in msg.obj is opened.
          if(ReaderApplication.getActivity().isBookOpen())
          {
            ReaderApplication.getActivity().getLoader().closeBook();         
          }
          ReaderApplication.getActivity().onBookOpenForFirstTime((Bundle)msg.obj);
          break;
        }
        case 6:
          ReaderApplication.getActivity().getLoader().closeBook();
          break;
          
        case 28:
          // The last-read-position check is skipped when the book opens onto a highlight. msg.obj
          // is the location string and arg1 is passed through.
          if(!ReaderApplication.getActivity().isHighlightTextOnBookOpen())
            ReaderApplication.getActivity().getUGCLRP().startLrpCheck((String)msg.obj, msg.arg1);
          break;
          
        case 40:
          // Returning here has the same effect as break: codes 40 and 39 are ignored while the
          // activity is disabled.
          if(!ReaderApplication.getActivity().isEnabled())
            return;
          this.setPublisherSettingsOn();
          break;

        case 39:
          if(!ReaderApplication.getActivity().isEnabled())
            return;
          this.setPublisherSettingsOff(msg); 
          break;
          
        case 8:
          goToLaunchPage();
          break;

        case 31:
        {
          boolean inCurlMode = false;
          // When curl animation is enabled, arg2 must be 43 to request true, and otherwise it must
          // be 44. For example, with curl enabled and arg2 44, refreshPage gets false.
          if(ReaderApplication.getActivity().isCurlAnimationEnabled())
            inCurlMode = msg.arg2 == 43 ? true : false;
          else
            inCurlMode = msg.arg2 == 44 ? true : false;
          this.refreshPage(inCurlMode);
          break;
        }

        case 45:
        {
          this.reformatPage();
          break;
        }
        
        case 41: 
          
          if(mIsPerformingAction)
          {
            ReaderApplication.getReaderMainViewIface().showSpinner(true);
          }
  
          break;
          
        case 18:
          // Passes 18 rather than 29 as the command, so this jump saves no settings and does not
          // set the last reset flag.
          goToPageFromPageNumber(msg.arg1, 18);
          break;
  
        case 11:
          ReaderApplication.getNavigationManagerIface().flingToPage(true);
          break;
  
        case 21:
          ReaderApplication.getNavigationManagerIface().flingToPage(false);
          break;
      }
    }
  }

  private void fontFamilyChanged(int family)
  {
    // Layout-setting handlers do nothing while the activity is disabled.
    if(!ReaderApplication.getActivity().isEnabled())
      return;
    String familyName = ReaderCommonUIConstants.getInstance().getFontFamily(family);

    String newFontStyle = familyName;
    // The screen-start location is read before the book is closed and reopened with the new style
    // sheet, so the reader can return to the same text afterwards. In curl mode it is turned into
    // a 1-based page number, and otherwise navigation goes back by location with BOOK_REOPENED.
    String locationFamily = ReaderApplication.getReaderEngineInterface().getScreenStart();
    ReaderApplication.getActivity().getLoader().closeBook();
    ReaderApplication.getReaderEngineInterface().setFontStyleSheet(newFontStyle);
    ReaderApplication.getActivity().getLoader().openBook();

    UserPreferences.getInstance().setFontStyle(newFontStyle);
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      double pp = ReaderApplication.getReaderEngineInterface().getPagePosition(locationFamily);
      int pn = (int)pp + 1;
      goToPageFromPageNumber(pn, 29);
    }
    else
      goToPageFromLocation(locationFamily, 29, false, Constants.BOOK_EVENT.BOOK_REOPENED, true);

    // Book info is refreshed only after navigation has been issued for the new font.
    ReaderApplication.getActivity().setBookInfo(false);
  }  
  
  private void fontSizeChanged(int font)
  {
    if(!ReaderApplication.getActivity().isEnabled())
      return;
    double fontSize = ReaderCommonUIConstants.getInstance().getFontSize(font);
   
    // Unlike the font-family, colour and spacing changes, a font-size change does not close and
    // reopen the book. In curl mode it returns using the engine's current page position rather
    // than this saved location.
    String locationF = ReaderApplication.getReaderEngineInterface().getScreenStart();
    
    // One column is enforced whenever the activity reports that two-up layout is not used at this
    // size.
    AdobeNativeInterface.setEnforceOneColumn(!ReaderApplication.getActivity().use2Up(fontSize));
    //only on fontsize change
    Helper.getInstance().setJustified(fontSize);

    ReaderApplication.getReaderEngineInterface().setFontSize(fontSize);
    
    // product type 3: newspaper
    if (Book.getInstance().getProductType() == 3)
    {
      ReaderApplication.getReaderEngineInterface().setIsNewspaper(true);
    }

    UserPreferences.getInstance().setFontSize(fontSize);
    
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      double pp = ReaderApplication.getReaderEngineInterface().getCurrentPagePosition();
      int pn = (int)pp + 1;
      goToPageFromPageNumber(pn, 29);
    }
    else
      goToPageFromLocation(locationF, 29, false, !Constants.BOOK_EVENT.BOOK_REOPENED, true);
  }

  private void setBackgroundColor(int bColor)
  { 
    if(!ReaderApplication.getActivity().isEnabled())
      return;
    // Like the font-family change, this saves the screen start, then reopens the book with the new
    // colour and returns to that point. In curl mode the cached title bitmap is cleared first.
    String locationBG = ReaderApplication.getReaderEngineInterface().getScreenStart();
    ReaderApplication.getActivity().getLoader().closeBook();
    ReaderApplication.getReaderEngineInterface().setBackgroundColor(bColor);
    ReaderApplication.getActivity().getLoader().openBook();
    UserPreferences.getInstance().setBGColor(bColor);
    ReaderApplication.getReaderMainViewIface().setBackgroundThemeColor(ReaderCommonUIConstants.getInstance().getThemeColor(bColor));
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      Helper.getInstance().clearTitleBitmap();
      double pp = ReaderApplication.getReaderEngineInterface().getPagePosition(locationBG);
      int pn = (int)pp + 1;
      goToPageFromPageNumber(pn, 29);
    }
    else
      goToPageFromLocation(locationBG, 29, false, Constants.BOOK_EVENT.BOOK_REOPENED, true);
    // The options-menu refresh and the loader colour callback are posted to the UI thread, because
    // this handler runs on its own looper.
    ReaderApplication.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          ReaderApplication.getActivity().invalidateOptionsMenu(); 
          ReaderApplication.getActivity().getLoader().onColorChange(bColor);
        }
      }); 
  }

  private void setLineMargins(int margin)
  {
    if(!ReaderApplication.getActivity().isEnabled())
      return;
    String locationMargin = ReaderApplication.getReaderEngineInterface().getScreenStart();
    // Margins are applied natively without reopening the book, and the add-on manager is notified
    // with (11, 4) before the page cache is rebuilt.
    Helper.getInstance().setNativeMargins(ReaderCommonUIConstants.getInstance().getMarginSize(margin));
    AddOnManager.getInstance().handleMessage(11, 4);
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      double pp = ReaderApplication.getReaderEngineInterface().getPagePosition(locationMargin);
      int pn = (int)pp + 1;
      goToPageFromPageNumber(pn, 29);
    }
    else
      goToPageFromLocation(locationMargin, 29, false, !Constants.BOOK_EVENT.BOOK_REOPENED, true);
  }
 
  /**
   * The parameter named margin holds the line-spacing choice, which ReaderCommonUIConstants maps
   * to the engine line height.
   */
  private void setLineSpacing(int margin)
  {
    if(!ReaderApplication.getActivity().isEnabled())
      return;
    int newLineSpacing = ReaderCommonUIConstants.getInstance().getLineSpacing(margin);
    String locationLineSpacing = ReaderApplication.getReaderEngineInterface().getScreenStart();
    ReaderApplication.getActivity().getLoader().closeBook();
    ReaderApplication.getReaderEngineInterface().setLineHeight(newLineSpacing);
    ReaderApplication.getActivity().getLoader().openBook();

    UserPreferences.getInstance().setLineSpacing(newLineSpacing);
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      double pp = ReaderApplication.getReaderEngineInterface().getPagePosition(locationLineSpacing);
      int pn = (int)pp + 1;
      goToPageFromPageNumber(pn, 29);
    }
    else
      goToPageFromLocation(locationLineSpacing, 29, false, Constants.BOOK_EVENT.BOOK_REOPENED, true);
  }

  private void showDelayIndicator()
  { 
    mIsPerformingAction = true;
    // Any pending 41 is removed before posting, so at most one spinner request waits in the queue.
    this.removeMessages(41);
    this.sendEmptyMessage(41);
  }

  private void hideDelayIndicator() 
  {                
    mIsPerformingAction = false;
    ReaderApplication.getReaderMainViewIface().showSpinner(false);
  }
  
  /**
   * A null location goes to the book's beginning. If the engine's current location is null or
   * already equals the target, the engine is not moved and callResetCache becomes false. In curl
   * mode a first open sets the curl viewport and initialises CurlManager's cache, and otherwise
   * the cache is reset only if the engine moved or forceRefresh is set. Without curl, a first open
   * initialises the navigation cache, and every other call resets it. Command 29 saves settings in
   * curl mode always, and without curl only when it is not a first open.
   */
  private void goToPageFromLocation(String pageLocation, int arg, boolean goToPageOnOpenForFirstTime, boolean wasBookReopened, boolean forceRefresh)
  {
    showDelayIndicator();
    boolean callResetCache = true;
    if(pageLocation == null)
    {
      ReaderApplication.getReaderEngineInterface().goToLocation(ReaderApplication.getReaderEngineInterface().getBeginning());
    }
    else
    {
      String currLoc = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
      if ((currLoc != null) && ((currLoc.equals(pageLocation) == false)))
      {
        ReaderApplication.getReaderEngineInterface().goToLocation(pageLocation);
      }
      else
        callResetCache = false;
    }
    
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      if(goToPageOnOpenForFirstTime)
      {
        ReaderApplication.getActivity().setViewportInCurlMode();
        CurlManager.getInstance().initCache(goToPageOnOpenForFirstTime, wasBookReopened, ReaderApplication.getActivity().getWidthInCurlMode(), ReaderApplication.getActivity().getHeightInCurlMode(), Book.getInstance().isPDF(), false);
      }
      else if((callResetCache) || forceRefresh)
      {
        ReaderApplication.getNavigationManagerIface().resetCache(goToPageOnOpenForFirstTime, wasBookReopened, ReaderApplication.getActivity().getWidthInCurlMode(), ReaderApplication.getActivity().getHeightInCurlMode(), Book.getInstance().isPDF(), false);
      }
      
      if(arg == 29)
        UserPreferences.getInstance().saveBookSettingsLocally();
    }
    else
    {
      if(goToPageOnOpenForFirstTime)
        ReaderApplication.getNavigationManagerIface().initCache(true, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
      else
      {
        ReaderApplication.getNavigationManagerIface().resetCache(goToPageOnOpenForFirstTime, wasBookReopened, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
      
        if(arg == 29)
          UserPreferences.getInstance().saveBookSettingsLocally();
      }
    }
  }

  private void goToPageFromPageNumber(int pagenum, int cmd)
  {
    if (Helper.getInstance().isCurrentBookAccessibilityEnabled())
    {
      // With accessibility enabled, the jump is announced with its 1-based number before the
      // engine moves.
      AnnouncementHelper.getInstance().addAnnouncement("Go to page " + pagenum );
    }
    ReaderApplication.getReaderEngineInterface().goToPage(pagenum);
    showDelayIndicator();

    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
    {
      ReaderApplication.getActivity().setViewportInCurlMode();
      // Only command 29 passes true as the last reset flag and saves settings locally. The
      // non-curl path does neither.
      CurlManager.getInstance().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getWidthInCurlMode(), ReaderApplication.getActivity().getHeightInCurlMode(), Book.getInstance().isPDF(), cmd == 29 ? true : false);
      if(cmd == 29)
        UserPreferences.getInstance().saveBookSettingsLocally();
         
    }
    else
      ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }
  
  private void goToChapterFromIndex(int index)
  {
    showDelayIndicator();
    ReaderApplication.getReaderEngineInterface().goToChapterIndex(index);
    ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }

  private void goToNextChapter()
  {
    int chapterIndex = Book.getInstance().getCurrentChapterIndex();
    
    // On the last chapter this returns without a spinner or a reset. For example, with 10
    // chapters, index 9 stays.
    if(chapterIndex == (Book.getInstance().getMaxNumChapters() - 1))
      return;
    
    showDelayIndicator();

    ReaderApplication.getReaderEngineInterface().goToChapterIndex(chapterIndex+1);
    ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }

  private void goToPreviousChapter()
  {
    int chapterIndex = Book.getInstance().getCurrentChapterIndex();
    
    // On the first chapter (index 0) this returns without a spinner or a reset.
    if(chapterIndex == 0)
      return;
    
    showDelayIndicator();

    ReaderApplication.getReaderEngineInterface().goToChapterIndex(chapterIndex-1);
    ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }

  private void goToLink(int link)
  {
    showDelayIndicator();
    // The current location is stored as the previous location before following the link, so
    // goToLaunchPage can return to it. The add-on manager then gets message 8.
    Book.getInstance().setPrevLocation(ReaderApplication.getReaderEngineInterface().getCurrentLocation());
    ReaderApplication.getReaderEngineInterface().selectLink(link);
    ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
    AddOnManager.getInstance().handleMessage(8);
  }

  private void goToURLLink(Message msg)
  {
    String url = (String) msg.obj;
    Helper.getInstance().launchBrowser(url);
  }
  
  private void goToLaunchPage()
  {
    showDelayIndicator();

    // Returns to the location saved by goToLink and then clears it, so a second call has no saved
    // location.
    ReaderApplication.getReaderEngineInterface().goToLocation(Book.getInstance().getPrevLocation());
    Book.getInstance().setPrevLocation(null);
    ReaderApplication.getNavigationManagerIface().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }
  
  private void reformatPage()
  {
    if(!ReaderApplication.getActivity().isEnabled())
      return;

    // Constants.BOOK_EVENT.BOOK_REOPENED ? false : true is the same value the other paths pass as
    // !BOOK_REOPENED.
    if(ReaderApplication.getActivity().isCurlAnimationEnabled())
      CurlManager.getInstance().resetCache(false, Constants.BOOK_EVENT.BOOK_REOPENED ? false : true, ReaderApplication.getActivity().getWidthInCurlMode(), ReaderApplication.getActivity().getHeightInCurlMode(), Book.getInstance().isPDF(), false);
    else
      ReaderApplication.getNavigationManagerIface().resetCache(false, Constants.BOOK_EVENT.BOOK_REOPENED ? false : true, ReaderApplication.getActivity().getViewportWidth(), ReaderApplication.getActivity().getViewportHeight(), Book.getInstance().isPDF(), false);
  }
  
  private void refreshPage(boolean flag)
  {
    ReaderApplication.getNavigationManagerIface().refreshPage(flag);
    // The activity's onEnable runs after every page refresh.
    ReaderApplication.getActivity().onEnable();
  }

  private void setPublisherSettingsOn()
  {
    // Turns publisher defaults on, restores the book settings through the loader, and returns to
    // the saved screen start with command 29.
    UserPreferences.getInstance().setPublisherDefaultSettings(true);
    String screenStart = ReaderApplication.getReaderEngineInterface().getScreenStart();
    ReaderApplication.getActivity().getLoader().restoreBookSettings();

    goToPageFromLocation(screenStart, 29, false, Constants.BOOK_EVENT.BOOK_REOPENED, true);
  } 

  private void setPublisherSettingsOff(Message msg)
  {
    // msg.obj must be a Texter, which is passed with the book to update the preferences before the
    // settings are restored.
    UserPreferences.getInstance().updateOnPublisherSettingsOff(Book.getInstance(), (Texter)msg.obj);
    String screenStart = ReaderApplication.getReaderEngineInterface().getScreenStart();
    ReaderApplication.getActivity().getLoader().restoreBookSettings();
    goToPageFromLocation(screenStart, 29, false, Constants.BOOK_EVENT.BOOK_REOPENED, true);
  } 

}
