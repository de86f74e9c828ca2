/*
 * Lets the user pick a screen-saver image from a grid and reports the choice by broadcast.
 * onCreate installs a CategoryFragment under the tag FRAG_MAIN, flagged as a screen-saver picker.
 * onResume gets that fragment's grid view, first reinstalling the fragment if the grid is missing,
 * and attaches a click listener. A click reads the item's path from the adapter, broadcasts it and
 * finishes the activity. A nested ContentContainer forwards its calls to whichever fragment holds
 * the FRAG_MAIN tag, while the ContentManager callbacks do nothing or return null, 0 or false.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.controller.Communicator;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.InputHandler;
import com.lorvoro.lib.library.controller.ShelvesHandler;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.view.CategoryFragment;
import com.lorvoro.lib.library.view.ContentContainer;
import com.lorvoro.lib.library.view.ScreenSaverAdapter;
import com.lorvoro.styleutils.NookStyle;

import java.io.Serializable;

public class ScreenSaverPickerActivity extends Activity implements ContentManager {
    
    private static final String TAG = ContentManagementActivity.class.getSimpleName();
    /**
     * Overwritten by every createMainFragment call, so it points at the newest fragment even
     * before that fragment's transaction has run.
     */
    private CategoryFragment mMainFragment;
    
    ContentContainer contentContainer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NookStyle.apply(this);

        setContentView(R.layout.content_management_layout); 
        
        // Each method looks the fragment up again on every call, so it follows replacements made
        // by createMainFragment; when no fragment, or one that is not a ContentContainer, holds
        // the tag, the getters return null and refreshView does nothing.
        contentContainer =  new ContentContainer() {
            @Override
            public void refreshView(boolean forceRefresh) {
                final Fragment iCurrent = getCurrentFragment();
                if (iCurrent instanceof ContentContainer) {
                    ((ContentContainer) iCurrent).refreshView(forceRefresh);
                }
            }

            @Override
            public LibraryConstants.MediaType getMediaType() {
                final Fragment iCurrent = getCurrentFragment();
                if (iCurrent instanceof ContentContainer) {
                    return ((ContentContainer) iCurrent).getMediaType();
                }
                return null;
            }

            // Ignores its argument, so getMediaType keeps reporting whatever the current fragment
            // returns.
            @Override
            public void setMediaType(LibraryConstants.MediaType mediaType) {
                
            }

            @Override
            public String getTitle() {
                final Fragment iCurrent = getCurrentFragment();
                if (iCurrent instanceof ContentContainer) {
                    return ((ContentContainer) iCurrent).getTitle();
                }
                return null;
            }

            
            @Override
            public ItemKey getItemKey() {
                final Fragment iCurrent = getCurrentFragment();
                if (iCurrent instanceof ContentContainer) {
                    return ((ContentContainer) iCurrent).getItemKey();
                }
                return null;
            }
            
        };
        
        // The commit inside is asynchronous, so the fragment's view and grid are built later; the
        // grid is wired up in onResume rather than here.
        createMainFragment(null);
        // Shows the Up affordance, whose android.R.id.home click is handled in
        // onOptionsItemSelected by finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        GridView gridView = mMainFragment.getGridView();
        // A null grid means the fragment has no usable view; a fresh fragment is installed and
        // executePendingTransactions applies that commit at once so the second lookup sees it.
        if(gridView == null){
            createMainFragment(null);
            getFragmentManager().executePendingTransactions();
            gridView = mMainFragment.getGridView();
            // If the new fragment still has no grid, no listener is set and taps on items do
            // nothing.
            if (gridView != null) {
                setupGridView(gridView);
            }
        } else {
            setupGridView(gridView);
        }
    }
    
    
    private void setupGridView(GridView gridView){
        
        gridView.setClickable(true);
        // Runs on every resume; setOnItemClickListener replaces the previous listener, so repeated
        // resumes do not stack listeners.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The adapter must be a ScreenSaverAdapter whose items are path strings; any other
               // adapter or item type throws ClassCastException here.
               ScreenSaverAdapter adapter = (ScreenSaverAdapter)gridView.getAdapter();
               String path = (String) adapter.getItem(position);
               // The activity applies nothing itself: it broadcasts the chosen path under
               // EXTRA_SCREEN_SAVER_PATH and finishes, so one pick closes the picker.
               Intent intent = new Intent("com.lorvoro.partner.action.SCREEN_SAVER_FROM_SDCARD");
               intent.putExtra("EXTRA_SCREEN_SAVER_PATH", path);
               sendBroadcast(intent);
               finish();
            }
        });
    }
    
    
    @Override
    public void onSeeAll(LibraryConstants.MediaType mediaType) {
        
    }
    
    @Override
    public void onSelect(LibraryConstants.MediaType mediaType, ItemKey itemKey) {
       
    }
    
    @Override
    public void onAppInitiatedSync() {
        
    }
    
    @Override
    public void onManageShelfContent(ShelfKey shelfKey, boolean newShelf) {
       
    }
    
    @Override
    public void refreshMainView() {
        
    }
    
    @Override
    public LibraryConstants.LocationType getLocationType() {
        return null;
    };
    
    @Override
    public LibraryConstants.StorageType getStorageType() {
        return null;
    };
    
    /**
     * Uses the same tag that createMainFragment passes to replace, so the fragment is found only
     * after that transaction has executed.
     */
    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentByTag("FRAG_MAIN");
    }
    
    private void createMainFragment(Serializable extraObj){
        final Fragment fRet = CategoryFragment.newInstance(LibraryConstants.MediaType.NONE);
        mMainFragment = (CategoryFragment) fRet;
        final Bundle args = new Bundle();
        // setArguments replaces any bundle the fragment already had, so these two entries,
        // MEDIA_TYPE NONE and a true args_is_screen_saver flag, are the arguments the fragment
        // receives.
        args.putSerializable("MEDIA_TYPE", LibraryConstants.MediaType.NONE);
        args.putBoolean("args_is_screen_saver",true);
        
        fRet.setArguments(args);
        final FragmentManager fm = this.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment is in R.id.content, so repeated calls leave a single
        // FRAG_MAIN fragment.
        ft.replace(R.id.content, fRet, "FRAG_MAIN");
        ft.commit();
    }
    
    
    @Override
    public long getProfileId() {
        return 0;
    }

    @Override
    public int getProfileType() {
        return 0;
    }

    @Override
    public ContentContainer getContentContainer() {
        return null;
    }

    @Override
    public boolean isAppsOnly() {
        return false;
    }

    @Override
    public InputHandler getInputHandler() {
        return null;
    }

    @Override
    public TouchHandler getTouchHandler() {
        return null;
    }

    @Override
    public ShelvesHandler getShelvesHandler() {
        return null;
    }

    @Override
    public Communicator getCommunicator() {
        return null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the activity, but the event still falls through to super, whose result is
            // returned.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
