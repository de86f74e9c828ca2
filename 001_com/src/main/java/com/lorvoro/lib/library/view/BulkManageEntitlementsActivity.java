/*
 * Lets the user pick, category by category, which library items a selected profile is entitled to,
 * then writes the changes. onCreate reads the profile id and onCreateBlocking loads the profile.
 * For each media type from getMediaTypes, query supplies a cursor and createItemsByCategoryAdapter
 * builds an adapter, which is recorded under its profile's id. onSave, also reached through
 * onCompleteTask, gathers each adapter's adds and deletes on the UI thread, applies them on the
 * background handler, and finishes the activity either directly or when the add-done broadcast
 * arrives. A lock on mReceiver, shared by onDestroy and the background thread, guards the receiver
 * flags.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BulkManageEntitlementsActivity extends BulkManageContentActivity {
    private static final String TAG = "Lib_" + BulkManageEntitlementsActivity.class.getSimpleName();

    /**
     * -1 when the launching intent has no "selected_profile_id" extra; onCreateBlocking uses it to
     * load the profile.
     */
    private long mSelectedProfileId;
    /**
     * Stays null until onCreateBlocking returns, and also if no profile matches the id;
     * getActivityTitle then shows an empty title.
     */
    private Profile.ProfileInfo mSelectedProfile;
	
	/**
	 * Both flags are read and written only while holding the mReceiver lock, so the background
	 * thread never registers the receiver after onDestroy has run, and onDestroy unregisters only
	 * what was registered.
	 */
	private boolean isReceiverRegistered = false;
	private boolean isActivityDestroyed = false;
	/**
	 * One adapter per profile id; a second adapter for the same id replaces the earlier one, so
	 * only the latest adapter's adds and deletes reach onSave.
	 */
	private final HashMap<Long, EntitlementsByCategoryAdapter> mProfileIdToAdapterMap = new HashMap<Long, EntitlementsByCategoryAdapter>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that anything the base setup triggers already sees the id
		// rather than the field's default.
		mSelectedProfileId = getIntent().getLongExtra("selected_profile_id", -1L);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set only after registerReceiver has run. Unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		synchronized(mReceiver) {
			isActivityDestroyed = true;
			if(isReceiverRegistered) {
				unregisterReceiver(mReceiver);
				isReceiverRegistered = false;
			}
		}
		// Empties every adapter but keeps the map entries themselves.
		clearAdapters();
	}

    @Override
    protected CharSequence getActivityTitle() {
        CharSequence title = "";
        Profile.ProfileInfo profile = mSelectedProfile;
        if(profile != null) {
            title = getString(R.string.mp_title, profile.getFirstName());
        }
        return title;
    }

    @Override
    public Profile.ProfileInfo onCreateBlocking() {
        if(D.D) {Log.d(TAG, "onCreateBlocking starting...");}
        mSelectedProfile = Profile.getProfileFromProfileId(this, mSelectedProfileId);
        return mSelectedProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    public void onSave() {
    	showSaving();
        // The adapters' add and delete collections are fetched here on the UI thread; the
        // background runnable reads only these maps, never the adapters.
        final HashMap<Long, Collection<Product>> profileDeletesMap = new HashMap<Long, Collection<Product>>();
        final HashMap<Long, Collection<Product>> profileAddsMap = new HashMap<Long, Collection<Product>>();
        for(Map.Entry<Long, EntitlementsByCategoryAdapter> profileEntry : mProfileIdToAdapterMap.entrySet()) {
            profileDeletesMap.put(profileEntry.getKey(), profileEntry.getValue().getDeletes());
            profileAddsMap.put(profileEntry.getKey(), profileEntry.getValue().getAdds());
        }
        final ContentResolver resolver = getContentResolver();
        final Activity context = this;
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
            	boolean hasDelete = false;
                for(Map.Entry<Long, Collection<Product>> profileDeletesEntry : profileDeletesMap.entrySet()) {
                    final HashSet<String> deleteSet = new HashSet<String>();
                    for(Product info : profileDeletesEntry.getValue()) {
                        deleteSet.add(info.getEan());
                    }
                    if(D.D) {Log.d(TAG, "onSave: deleting " + deleteSet.size());}
                    if(deleteSet.size() > 0) {
                    	hasDelete = true;
                    }
                    // Called for every profile in the map, even when its delete set is empty.
                    Entitlements.deleteEntitlements(resolver, profileDeletesEntry.getKey(), deleteSet);
                }
                // Adds from all profiles go into one set, so one insert call covers them all; e.g.
                // 3 adds for profile 5 and 2 for profile 7 give 5 entries, each carrying its own
                // owner id.
                final HashSet<SyncManagerIface.EntitlementInfo> addSet = new HashSet<SyncManagerIface.EntitlementInfo>();
                for(Map.Entry<Long, Collection<Product>> profileAddsEntry : profileAddsMap.entrySet()) {
                    for(Product info : profileAddsEntry.getValue()) {
                        addSet.add(buildEntitlementInfo(info, profileAddsEntry.getKey()));
                    }
                }
                if(D.D) {Log.d(TAG, "onSave: adding " + addSet.size());}
                if(addSet.size() > 0) {
                    // A true result means completion is reported later through the done broadcast;
                    // on false nothing else will finish the activity, so it is finished at once.
                    boolean registered = Entitlements.insertEntitlementsAsNew(context, addSet);
                    if(registered) {
                    	// safety timeout to close the progress spinner if the done broadcast never arrives
                    	postSavingTimeout();
                    	synchronized(mReceiver) {
                    		// If onDestroy already ran, the receiver is not registered, since
                    		// nothing would unregister it afterwards.
                    		if(!isActivityDestroyed) {
                    			registerReceiver(mReceiver, new IntentFilter("com.bn.nook.intent.action.add.entitlements.done"));
                    			isReceiverRegistered = true;
                    		}
                    	}
                    } else { // didn't register - dismiss spinner and finish the activity.
                    	mUiHandler.post(new Runnable() {
							@Override
                            public void run() {
								cleanUpAndFinish(RESULT_OK);
                            }
                        });
                    }
                } else { // didn't add anything
                	// The receiver isn't registered on this path, so the activity finishes right
                	// away; a category sync is requested only when some profile had at least one
                	// EAN to delete.
                	if(hasDelete) {
                		CloudUtils.syncEntitlementsCategory(context);
                	}
                	mUiHandler.post(new Runnable() {
						@Override
                        public void run() {
							cleanUpAndFinish(RESULT_OK);
                        }
                    });
                }
            }
        });
    }

    // finishes the activity once the add-entitlements-done broadcast arrives
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Registered without a handler, so Android delivers this on the main thread.
        public void onReceive(Context context, Intent intent) {
        	cleanUpAndFinish(RESULT_OK);
        }
    };

    /**
     * Each entitlement pairs the item's locker delivery id, EAN and product type with the profile
     * that will own it.
     */
    private static SyncManagerIface.EntitlementInfo buildEntitlementInfo(Product lockerProduct, long ownerProfileId) {
        return new SyncManagerIface.EntitlementInfo(
                lockerProduct.getLockerDeliveryId(),
                lockerProduct.getEan(),
                ownerProfileId,
                lockerProduct.getProductType());
    }

    @Override
    protected void clearAdapters() {
        for(EntitlementsByCategoryAdapter adapter : mProfileIdToAdapterMap.values()) {
            adapter.clear();
        }
    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(final ItemsAdapter.OnChangedCountListener listener, Profile.ProfileInfo pi, LibraryItemCursor c, final LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
    	// Each adapter gets two listeners: a stack click swaps in a list of that stack's items,
    	// and checked-count changes update the mark-all checkbox.
    	final EntitlementsByCategoryAdapter newAdapter =  new EntitlementsByCategoryAdapter(this, listener, c, mediaType, sortType);
    	// when a stack is clicked we need to launch a view adapter showing the stack items
    	newAdapter.setManageItemStackClickListener(new ItemsAdapter.StackClickListener() {
    		public void onStackClicked(CursorBackedProduct stackProduct) {
    	    	final ListAdapter listAdapter = newAdapter.getListAdapterForStack((CursorBackedProduct)stackProduct);
    	    	flipToListView(listAdapter);
    		}
    	});
    	// when the manage parent check box clicked we need to update the manage parent check box state
    	newAdapter.setManageParentCheckBoxListener(new ItemsAdapter.MarlAllCheckboxClickListener() {
    		@Override
    		public void onChangedCount(int checkedCount, int totalCount) {
    			updateMarkAllCheckBoxState(checkedCount, totalCount);
    		}
    	});
		// The key is the profile passed in, which is how onSave knows whose adds and deletes each
		// adapter holds.
		mProfileIdToAdapterMap.put(pi.getId(), newAdapter);
        return newAdapter;
    }
    
    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
		try {
    	// App types go through queryMediaTypes, which returns a list; only its first cursor is
    	// used, and an empty list falls through to return null.
    	if ((mediaType == LibraryConstants.MediaType.NOOK_APPS) || (mediaType == LibraryConstants.MediaType.APPS)) {
            LibraryDao.DaoMediaType[] mediaTypes = {mediaType.getDaoMediaType()};
            List<LibraryItemCursor> cursorList = dao.queryMediaTypes(mediaTypes, sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS, LibraryDao.DaoExtraFilter.IN_CLOUD, LibraryDao.DaoExtraFilter.OUTER_PROFILE);
            if (cursorList.size() > 0) {
                return cursorList.get(0);
            }
        } else {
        	return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS, LibraryDao.DaoExtraFilter.IN_CLOUD, LibraryDao.DaoExtraFilter.OUTER_PROFILE);
        }
		} catch(Exception e) {
			// Any query failure is printed and the method returns null instead of throwing.
			e.printStackTrace();
		}
        return null;
    }

    @Override
    public boolean hasMarkAllCheckBox() { return true; }

    @Override
    public LibraryConstants.MediaType[] getMediaTypes() {
    	LibraryConstants.MediaType[] mediaTypes;
        // NOOK_APPS appears between VIDEOS and KIDS only when hasFeature(2) is true; the other
        // nine types and their order are the same in both lists.
        if(NookApplication.hasFeature(2)) {
        	mediaTypes = new LibraryConstants.MediaType[]{LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.NOOK_APPS,  LibraryConstants.MediaType.KIDS, LibraryConstants.MediaType.ARCHIVED, LibraryConstants.MediaType.UNSUPPORTED};
        } else {
        	mediaTypes = new LibraryConstants.MediaType[]{LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS, LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.KIDS, LibraryConstants.MediaType.ARCHIVED, LibraryConstants.MediaType.UNSUPPORTED};
        }
        return mediaTypes;
    }

	@Override
    public void onCompleteTask() {
		// Completing the task saves exactly as onSave does, including its asynchronous finish.
		onSave();
	}
}
