/*
 * Activity that hosts one content-organisation screen chosen from the launching intent. onCreate
 * settles manageType, builds the matching MainFragment.RunningModeInterface, then places either a
 * MainFragment with that handler or a NewShelfFragment under the tag FRAG_MAIN. The shelves
 * handler and communicator fragments have no UI. They are added once, looked up by tag after a
 * restore, and exposed through the ContentManager getters. contentContainer, key dispatch and
 * onManageShelfContent all act on whichever fragment holds FRAG_MAIN, so changing screens means
 * replacing that fragment.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.controller.Communicator;
import com.lorvoro.lib.library.controller.CommunicatorFragment;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.InputHandler;
import com.lorvoro.lib.library.controller.ShelvesHandler;
import com.lorvoro.lib.library.controller.ShelvesHandlerFragment;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.view.AddToShelfHandler;
import com.lorvoro.lib.library.view.ArchiveItemsModeHandler;
import com.lorvoro.lib.library.view.ContentContainer;
import com.lorvoro.lib.library.view.DeleteItemsModeHandler;
import com.lorvoro.lib.library.view.MainFragment;
import com.lorvoro.lib.library.view.ManageProfileModeHandler;
import com.lorvoro.lib.library.view.ManageShelfHandler;
import com.lorvoro.lib.library.view.MoveExternalModeHandler;
import com.lorvoro.lib.library.view.NewShelfFragment;
import com.lorvoro.lib.library.view.RemoveItemsModeHandler;
import com.lorvoro.styleutils.NookStyle;

/**
 * This activity manages all actions that are related to content organization
 * such as creating/editing shelves, deleting, archiving, moving and parental
 * control of selected items.
 */
public class ContentManagementActivity extends Activity implements ContentManager {
    private static final String TAG = ContentManagementActivity.class.getSimpleName();

    /**
     * Intent extra key whose value is a serialized RUNNING_MODE.
     */
    public static String MANAGE_ARG = "manage_type";

    /**
     * Stays CREATE_SHELF when the intent is null, carries no mode extra and has no action.
     */
    private LibraryConstants.RUNNING_MODE manageType = LibraryConstants.RUNNING_MODE.CREATE_SHELF;
    private MainFragment.RunningModeInterface mRunningModeInterface;
    ContentContainer contentContainer = null;

    /**
     * Guards addNonUiFragments so the two tagged fragments are added at most once per activity
     * instance.
     */
    private boolean nonUiFragmentsAdded;
    private ShelvesHandlerFragment shelvesHandlerFragment;
    CommunicatorFragment communicatorFragment;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        NookStyle.apply( this );

        Intent intent = getIntent();
        // manageType must be settled before createRunningModeInterface runs, because that switch
        // reads the field; with a null intent the mode stays CREATE_SHELF and no handler is built.
        if (intent != null) {
            Log.d(TAG, "intent is not null");
            // check for profile content management
            String action = intent.getAction();
            // get manage type
            LibraryConstants.RUNNING_MODE type =
                    (LibraryConstants.RUNNING_MODE)intent.getSerializableExtra(MANAGE_ARG);
            // A null extra keeps the current value, so an absent mode never clears manageType.
            if (type != null) {
                manageType = type;
            }

            // Any intent action overrides the serialized extra and forces profile content
            // management. A missing extra keeps the default CREATE_SHELF type.
            if (action != null) {
                manageType = LibraryConstants.RUNNING_MODE.MANAGE_PROFILE_CONTENT;
            }

            // create the running mode interface
            mRunningModeInterface = createRunningModeInterface(intent);
        }

        // The layout must be set before createMainFragment, whose transaction targets R.id.content
        // inside it.
        setContentView(R.layout.content_management_layout);

        // Create a fragment container instance.
        contentContainer = new ContentContainer() {
            // Each method looks up FRAG_MAIN when called, so once the fragment is replaced calls
            // reach the new one; if it does not implement ContentContainer, setters do nothing and
            // getters return null.
            @Override
            public void refreshView(boolean updateSourceData) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContentContainer) {
                    ((ContentContainer) fragment).refreshView(updateSourceData);
                }
            }

            @Override
            public LibraryConstants.MediaType getMediaType() {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContentContainer) {
                    return ((ContentContainer) fragment).getMediaType();
                } else {
                    return null;
                }
            }

            @Override
            public void setMediaType( LibraryConstants.MediaType type ) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContentContainer) {
                    ((ContentContainer) fragment).setMediaType(type);
                }
            }

            @Override
            public String getTitle() {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContentContainer) {
                    return ((ContentContainer) fragment).getTitle();
                } else {
                    return null;
                }
            }

            @Override
            public ItemKey getItemKey() {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ContentContainer) {
                    return ((ContentContainer) fragment).getItemKey();
                } else {
                    return null;
                }
            }
        };

        // create main fragment container
        createMainFragment();

        // create and add the non-UI fragments, or reuse the restored ones
        if (savedInstanceState == null) {
            createNonUiFragments();
            addNonUiFragments();
        } else {
            // After a restore the framework re-creates the tagged fragments, so they are fetched
            // by the same tags that addNonUiFragments used, and the flag blocks a second add. The
            // main fragment is still replaced anew by createMainFragment above.
            FragmentManager mgr = getFragmentManager();
            shelvesHandlerFragment = (ShelvesHandlerFragment) mgr.findFragmentByTag("FRAG_SHELVES_HANDLER");
            communicatorFragment = (CommunicatorFragment) mgr.findFragmentByTag("FRAG_COMMUNICATOR");
            nonUiFragmentsAdded = true;
        }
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
    }

    /**
     * A method to get the current fragment.
     *
     * @return The current fragment
     */
    private Fragment getCurrentFragment() {
        // Fragment commits run asynchronously, so this can return null until the FRAG_MAIN
        // transaction has executed.
        FragmentManager mgr = getFragmentManager();
        Fragment fragment = mgr.findFragmentByTag("FRAG_MAIN");
        return fragment;
    }

    /**
     * A method to create the RunningModeInterface object to manage content
     * organization.
     *
     * @param intent The intent which contains the information needed for creating
     *               a particular type of RunningModeInterface.
     * @return A RunningModeInterface object.
     */
    private MainFragment.RunningModeInterface createRunningModeInterface(Intent intent) {
        // The handler is chosen from the manageType field, not from the intent's extra;
        // CREATE_SHELF falls to the default and yields null, since that mode shows
        // NewShelfFragment instead.
        MainFragment.RunningModeInterface runningModeInterface = null;

        switch (manageType) {
            case EDIT_SHELF:
            {
                ShelfKey shelfKey = (ShelfKey) intent.getSerializableExtra("SHELF_KEY");
                boolean newCreated = intent.getBooleanExtra("SHELF_CREATED", false);
                ManageShelfHandler modeHandler = new ManageShelfHandler(shelfKey, newCreated);
                runningModeInterface = modeHandler;
                break;
            }
            case REMOVE_FROM_DEVICE:
            {
                runningModeInterface = new RemoveItemsModeHandler();
                break;
            }
            case MOVE_TO_EXTERNAL:
            {
                runningModeInterface = new MoveExternalModeHandler(true);
                break;
            }
            case MOVE_TO_INTERNAL:
            {
                runningModeInterface = new MoveExternalModeHandler(false);
                break;
            }
            case MANAGE_PROFILE_CONTENT:
            {
                // A missing profile id gives -1; the quick-settings flag is read from getIntent(),
                // which in onCreate is the same intent that was passed in.
                long id = intent.getLongExtra("selected_profile_id", -1);
                ManageProfileModeHandler modeHandler = new ManageProfileModeHandler(id,
                        getIntent().getBooleanExtra("inQuickSettings", false));
                runningModeInterface = modeHandler;
                break;
            }
            case ADD_TO_SHELF:
            {
                // A missing PRODUCT_EAN extra yields a null media id.
                String mediaId = intent.getStringExtra("PRODUCT_EAN");
                AddToShelfHandler modeHandler = new AddToShelfHandler(mediaId, this);
                runningModeInterface = modeHandler;
                break;
            }
            case ARCHIVE_ITEMS:
            {
                ArchiveItemsModeHandler modeHandler = new ArchiveItemsModeHandler();
                runningModeInterface = modeHandler;
                break;
            }
            case DELETE_ITEMS:
            {
                DeleteItemsModeHandler modeHandler = new DeleteItemsModeHandler();
                runningModeInterface = modeHandler;
                break;
            }
            default:
            {
                break;
            }
        }

        return (runningModeInterface);
    }

    /**
     * A method to create the main UI fragment which is the MainFragment or the
     * NewShelfFragment.
     */
    private void createMainFragment() {
        // Every MainFragment mode shares mRunningModeInterface, so that field must already match
        // the current manageType when this runs.
        Fragment fragment = null;

        switch (manageType) {
            case EDIT_SHELF:
            case REMOVE_FROM_DEVICE:
            case MOVE_TO_EXTERNAL:
            case MOVE_TO_INTERNAL:
            case MANAGE_PROFILE_CONTENT:
            case ADD_TO_SHELF:
            case ARCHIVE_ITEMS:
            case DELETE_ITEMS:
                fragment = new MainFragment(mRunningModeInterface);
                break;
            case CREATE_SHELF:
                NewShelfFragment newShelfFragment = new NewShelfFragment();
                // The new-shelf screen gets the launching intent's extras as its arguments.
                newShelfFragment.setArguments(getIntent().getExtras());
                fragment = newShelfFragment;
                break;
            default:
                Log.d(TAG, "Unsupported management type");
                finish();
                break;
        }

        FragmentManager mgr = getFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        // Replacing under one tag keeps a single FRAG_MAIN, which getCurrentFragment and the
        // container and key forwarding depend on.
        transaction.replace(R.id.content, fragment, "FRAG_MAIN");
        transaction.commit();
    }

    /**
     * A method to create the non-UI fragments which are the ShelvesHandler
     * and the Communicator.
     */
    private void createNonUiFragments() {
        Log.d(TAG, "Creating TouchHandler");

        Log.d(TAG, "Creating ShelvesHandler");
        shelvesHandlerFragment = new ShelvesHandlerFragment();

        Log.d(TAG, "Creating Communicator");
        communicatorFragment = new CommunicatorFragment();
    }

    /**
     * A method to add the data processing non-UI fragments to the container.
     */
    private void addNonUiFragments() {
        if (nonUiFragmentsAdded) {
            Log.d(TAG, "Non-UI fragments already added.");
        } else {
            Log.d(TAG, "Adding non-UI fragments...");

            FragmentManager mgr = getFragmentManager();
            FragmentTransaction ftx = mgr.beginTransaction();

            // These fragments are added without a container view because they have no UI; onCreate
            // uses these tags to find them again after a restore.
            ftx.add(shelvesHandlerFragment, "FRAG_SHELVES_HANDLER");
            ftx.add(communicatorFragment, "FRAG_COMMUNICATOR");

            ftx.commit();
            nonUiFragmentsAdded = true;
        }
    }

    /**
     * These navigation, selection and sync callbacks of ContentManager do nothing in this
     * activity.
     */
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
    public void onManageShelfContent(ShelfKey shelfKey, boolean created) {
        // Switches this activity into shelf editing in place: the mode and handler are updated
        // before createMainFragment, so the replacing MainFragment gets the new handler.
        manageType = LibraryConstants.RUNNING_MODE.EDIT_SHELF;
        ManageShelfHandler modeHandler = new ManageShelfHandler(shelfKey, created);
        mRunningModeInterface = modeHandler;
        createMainFragment();

    }

    @Override
    public void refreshMainView() {

    }

    /**
     * The profile and location queries return fixed values here: profile id and type 0, not
     * apps-only, and no location or storage type.
     */
    @Override
    public long getProfileId() {
        return 0;
    }

    @Override
    public int getProfileType() {
        return 0;
    }

    @Override
    public boolean isAppsOnly() {
        return false;
    }

    @Override
    public LibraryConstants.LocationType getLocationType() {
        return null;
    }

    @Override
    public LibraryConstants.StorageType getStorageType() {
        return null;
    }

    /**
     * The container is null until onCreate builds it.
     */
    @Override
    public ContentContainer getContentContainer() {
        return  contentContainer;
    }

    /**
     * No input or touch handler is provided, so callers get null.
     */
    @Override
    public InputHandler getInputHandler() {
        return  null;
    }

    @Override
    public TouchHandler getTouchHandler() {
        return  null;
    }

    @Override
    public ShelvesHandler getShelvesHandler() {
        return  shelvesHandlerFragment;
    }

    @Override
    public Communicator getCommunicator() {
        return  communicatorFragment;
    }

    /**
     * Lets fragments read the mode this activity was started in or later switched to.
     */
    public LibraryConstants.RUNNING_MODE getManageType() {
        return manageType;
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Pagination keys go to the FRAG_MAIN fragment when it supports them. The event is passed
        // to super either way, so the normal handling still runs.
        Fragment frag = getCurrentFragment();
        if (frag instanceof EpdPageKeyEventInterface) {
            EpdUtils.handlePaginationKeyEvent(
                    event, (EpdPageKeyEventInterface) frag);
        }
        return super.dispatchKeyEvent(event);
    }
}
