/*
 * Static helpers shared by the cloud code: they format contributor names into display strings,
 * fill ContentValues columns for author and image data, and join a download URL from a protobuf
 * URL list. They also classify error codes and read a saved video position from the content
 * provider. Most remaining methods only build an Intent with fixed action and extra names and
 * broadcast it through AndroidUtils.sendBroadcastForO, for download, sync, heartbeat and
 * entitlement requests. The sync helpers also set a matching flag on the usage singleton's
 * syncData before broadcasting. The only state is the sync manager reference held in a static
 * field.
 */
package com.bn.nook.cloud.iface;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.app.NookApplication;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

public final class CloudUtils {
	private static final String TAG = CloudUtils.class.getSimpleName();

	/**
	 * Set by registerSyncManager and read by getSyncManager. It is not synchronized, so the last
	 * registration wins and null may be stored.
	 */
	private static SyncManagerIface sSyncManager;

	public static void registerSyncManager(SyncManagerIface syncManager) {
		sSyncManager = syncManager;
	}

	/**
	 * The sync manager last registered, or null before one is.
	 */
	public static SyncManagerIface getSyncManager() {
		return sSyncManager;
	}

	/**
	 * Joins contributors in list order as A, B and C: entries before the last two get a comma, and
	 * the one before the last gets and. With two entries this gives A and B, with one just A, and
	 * an empty list gives an empty string.
	 */
	public static String formatAuthor(List<ProductInfo.ContributorV1> list) {
		String author = "";
		int outer;
		int count = list.size();
		for (outer = 0; outer < count; ++outer) {
			ProductInfo.ContributorV1 contributor = list.get(outer);
			author += formatAuthor(contributor);
			if (count > 1) {
				if (outer < count - 2) {
					author += ", ";
				} else if (outer < count - 1) {
					author += " and ";
				}
			}
		}
		return author;
	}

	/**
	 * First and middle names each get a trailing space only when non-empty. For example, first F,
	 * empty middle and last L give F L; an empty last name leaves a trailing space.
	 */
	public static String formatAuthor(ProductInfo.ContributorV1 person) {
		String fName = person.getFirstName();
		String mName = person.getMiddleName();
		String lName = person.getLastName();

		String fullName = "";

		if (fName.length() > 0) {
			fName = fName + " ";
		}
		if (mName.length() > 0) {
			mName = mName + " ";
		}
		fullName = fName + mName + lName;
		return fullName;
	}

	/**
	 * Defaults isAppUpdate to false.
	 */
	static public void sendDownloadIntent(Context context, String ean, int productType) {
		sendDownloadIntent(context, ean, productType, false);
	}

	/**
	 * Defaults appName to null, so the app path extra is put with a null value.
	 */
	static public void sendDownloadIntent(Context context, String ean, int productType, boolean isAppUpdate) {
		sendDownloadIntent(context, ean, productType, isAppUpdate, null);
	}

	static public void sendDownloadIntent(Context context, String ean, int productType, boolean isAppUpdate,
			String appName) {
		Intent intent = new Intent("com.bn.nook.intent.action.do.download");
		intent.putExtra("com.bn.intent.extra.do.download.ean", ean);
		intent.putExtra("com.bn.intent.extra.do.download.product.type", productType);
		intent.putExtra("com.bn.intent.extra.do.download.app.update", isAppUpdate);
		intent.putExtra("com.bn.intent.extra.do.download.app.path", appName);

        AndroidUtils.sendBroadcastForO(context, intent);
        
	}

	/**
	 * Each sync helper sets its category's flag on the usage singleton's syncData, then broadcasts
	 * the do.sync action with the matching SyncManagerIface category constant.
	 */
	public static void syncLibraryCategory(Context context) {
		Log.d(TAG, "syncLibraryCategory: sending ACTION_BN_DO_SYNC");
		LocalyticsUtils.getInstance().syncData.libraryObjectCategory = true;
		Intent savedDataIntent = new Intent("com.bn.nook.intent.action.do.sync");
		savedDataIntent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);

		AndroidUtils.sendBroadcastForO(context, savedDataIntent);
	}

	public static void syncUserProfilesCategory(Context context) {
		Log.d(TAG, "syncUserProfilesCategory: sending ACTION_BN_DO_SYNC");
		LocalyticsUtils.getInstance().syncData.userprofileCategory = true;
		Intent syncintent = new Intent("com.bn.nook.intent.action.do.sync");
		syncintent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_USERPROFILES);
		AndroidUtils.sendBroadcastForO(context, syncintent);
	}

	public static void syncEntitlementsCategory(Context context) {
		Log.d(TAG, "syncEntitlementsCategory: sending ACTION_BN_DO_SYNC");
		LocalyticsUtils.getInstance().syncData.entitlementCategory = true;
		Intent syncintent = new Intent("com.bn.nook.intent.action.do.sync");
		syncintent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_ENTITLEMENTS);
		AndroidUtils.sendBroadcastForO(context, syncintent);
	}

	public static void syncDeviceContentCategory(Context context) {
		Log.d(TAG, "syncDeviceContentCategory: sending ACTION_BN_DO_SYNC");
		LocalyticsUtils.getInstance().syncData.deviceContentCategory = true;
		Intent syncintent = new Intent("com.bn.nook.intent.action.do.sync");
		syncintent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_DEVICECONTENT);
		AndroidUtils.sendBroadcastForO(context, syncintent);
	}

	/**
	 * The heartbeat broadcast carries no extras.
	 */
	public static void doHeartBeat(Context context) {
		Log.d(TAG, "doHeartBeat");
		Intent syncintent = new Intent("com.bn.nook.intent.action.do.heart_beat");
		AndroidUtils.sendBroadcastForO(context, syncintent);
	}

	/**
	 * A null pair leaves values untouched. The large image fills cover_image and a derived
	 * local_cover_image path, the small image fills thumb_image, and each key is written only when
	 * that image is present.
	 */
	public static void getImageURLs(ProductInfo.ImagePairV1 imagePair, ContentValues values) {
		if (imagePair != null) {
			String imageURL = null;
			if (imagePair.hasLargeImage()) {
				imageURL = imagePair.getLargeImage().getUrl();
				if (imageURL != null) {
					values.put("cover_image", imageURL);
					String local_image = getLocalFilePathFromImageUrl(imageURL);
					if (local_image != null){
						values.put("local_cover_image", local_image);
					}					
				}
			}
			if (imagePair.hasSmallImage()) {
				imageURL = imagePair.getSmallImage().getUrl();
				if (imageURL != null) {
					values.put("thumb_image", imageURL);
				}
			}
		}
	}

	/**
	 * Builds a file URI under the app files directory, named by the URL's hashCode in hex. For
	 * example, a hashCode of -1 becomes ffffffff.cache and 255 becomes ff.cache. The same URL
	 * always maps to the same name, and distinct URLs with equal hash codes share one file.
	 */
	public static String getLocalFilePathFromImageUrl(String imageURL) {
		if (null == imageURL)
			return null;

		String local_image_path = "file://"
				+ NookApplication.getContext().getFilesDir().getPath()
				+ "/" + Integer.toHexString(imageURL.hashCode())
				+ ".cache";

		return local_image_path;

	}


	public static void getAuthorValues(com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2 product, ContentValues values) {
		// Takes the sorted path only when there is at least one contributor and the first one in
		// protobuf order has a non-null last name. Otherwise authors and mainAuthorLastName are
		// set to Unknown, and the first and middle name columns are not written.
		if (product.getContributorsCount() > 0 && product.getContributorsList().toString() != null
				&& product.getContributorsList().get(0).getLastName() != null) {
			// sort the contributors by display order and then add them
			List<ProductInfo.ContributorV1> collection = product.getContributorsList();
			// Copied into an ArrayList because a protobuf repeated-field list cannot be sorted in
			// place.
			List<ProductInfo.ContributorV1> contributors = new ArrayList<ProductInfo.ContributorV1>(collection);
			// Sorts by ascending display order, so the contributor with the smallest displayOrder
			// becomes the main author. Collections.sort is stable, so equal orders keep their
			// protobuf order.
			Collections.sort(contributors, new Comparator<ProductInfo.ContributorV1>()
			{
				@Override
				public int compare(ProductInfo.ContributorV1 first, ProductInfo.ContributorV1 second) 
				{
					return first.getDisplayOrder() - second.getDisplayOrder();
				}
			});

			ProductInfo.ContributorV1 mainAuthor = contributors.get(0);
			String authors = formatAuthor(contributors);
			// Removes repeated names from the joined string; for example, X, Y and X becomes X and
			// Y.
			authors = getModifiedAuthors(authors);
			values.put("authors", authors);
			Log.d(TAG,"getItemValues: (constrained column) AUTHOR = "+ authors);
			String mainAuthorFirstName = mainAuthor.getFirstName();
			// Name parts are trimmed before storing, while the authors column keeps the untrimmed
			// formatting.
			if(null != mainAuthorFirstName) mainAuthorFirstName = mainAuthorFirstName.trim();
			values.put("mainAuthorFirstName", mainAuthorFirstName);
			Log.d(TAG,"getItemValues: (constrained column) MAIN_AUTHOR_FIRST_NAME = "+ mainAuthorFirstName);
			String mainAuthorMiddleName = mainAuthor.getMiddleName();
			if(null != mainAuthorMiddleName) mainAuthorMiddleName = mainAuthorMiddleName.trim();
			values.put("mainAuthorMiddleName", mainAuthorMiddleName);
			String mainAuthorLastName = mainAuthor.getLastName();
			if(null != mainAuthorLastName) mainAuthorLastName = mainAuthorLastName.trim();
			values.put("mainAuthorLastName", mainAuthorLastName);
		} else {
			Log.d(TAG,"getAuthorValues: (constrained column) AUTHOR is missing !!!!!!!!!!!!!!!");
			values.put("authors", "Unknown");
			Log.d(TAG,"getAuthorValues: (constrained column) MAIN_AUTHOR_LAST_NAME is missing !!!!!!!!!!!!!!!");
			values.put("mainAuthorLastName", "Unknown");
		}
	}

	public static String getModifiedAuthors(String authors) {
		// The regex splits on a comma followed by a space, or on a space followed by and and
		// whitespace. These are exactly the separators formatAuthor adds, so A, B and C splits
		// into A, B, C, but a name that itself contains " and " is split too. The LinkedHashSet
		// drops later duplicates while keeping first-seen order.
		LinkedHashSet<String> mainLinkedHashSet = new LinkedHashSet<String>(Arrays.asList(authors.split("(,) | (and\\s+)")));
		List<String> list = new ArrayList<String>(mainLinkedHashSet);

		String author = "";
		int outer;
		int count = list.size();
		// Rejoins the unique names with the same comma and and rules as formatAuthor(List).
		for (outer = 0; outer < count; ++outer) {
			String name = list.get(outer);
			author += name;
			if (count > 1) {
				if (outer < count - 2) {
					author += ", ";
				} else if (outer < count - 1) {
					author += " and ";
				}
			}
		}
		return author;
	}

	/**
	 * Only the first BASE_URL and the first EPUB entry with a non-empty URL are kept; later
	 * entries with those keys, and all other keys, are only logged. The result is base followed by
	 * source, so base B and EPUB P give BP. If either is missing only the other is returned, and
	 * with neither the result is empty.
	 */
	public static String getDownloadUrl( List<GpbCommons.DownloadURLV1> downloadURLList ) {
		String baseUrl = "";
		String srcUrl = "";
		for (GpbCommons.DownloadURLV1 url : downloadURLList) {
			if (baseUrl.length() == 0 && url.getKey().equals("BASE_URL")) {
				baseUrl = url.getUrl();
				Log.d(TAG, "baseUrl = " + baseUrl);
			} else if (srcUrl.length() == 0 && url.getKey().equals("EPUB")) {
				srcUrl = url.getUrl();
				Log.d(TAG, "ePubUrl = " + srcUrl);
			} else {
				String safetyUrl = url.getUrl();
				Log.d(TAG, "Infourl = " + safetyUrl);
			}
		}
		return baseUrl + srcUrl;
	}

	/**
	 * All three entitlement helpers broadcast the same add.entitlements action and differ only in
	 * how the entitlements are named. Here it is one profile id for all; below it is an
	 * EntitlementInfo list, or an ean with a profile id. The remove.existing extra is added only
	 * for initial provisioning, so on later calls it is absent rather than false.
	 */
	public static void addAllEntitlements(Context context, long entitleAllProfileId, boolean initialProvisioning, boolean notNew) {
		Log.d(TAG, "Inserting all entitlements for entitleAllProfileId = " + entitleAllProfileId);
		Intent entIntent = new Intent("com.bn.nook.intent.action.add.entitlements");
		entIntent.putExtra("com.bn.intent.extra.entitlement.all.profile.id", entitleAllProfileId);
		entIntent.putExtra("com.bn.intent.extra.entitlement.not.new", notNew);

		if (initialProvisioning) {
			entIntent.putExtra("com.bn.intent.extra.entitlement.remove.existing", true);
		}

		AndroidUtils.sendBroadcastForO(context, entIntent);
	}

	public static void addEntitlements(Context context, ArrayList<SyncManagerIface.EntitlementInfo> entitlementList, boolean initialProvisioning, boolean notNew) {
		Log.d(TAG, "Inserting entitlements... " + entitlementList);
		Intent entIntent = new Intent("com.bn.nook.intent.action.add.entitlements");
		entIntent.putExtra("com.bn.intent.extra.entitlement.list", entitlementList);
		entIntent.putExtra("com.bn.intent.extra.entitlement.not.new", notNew);

		if (initialProvisioning) {
			entIntent.putExtra("com.bn.intent.extra.entitlement.remove.existing", true);
		}

		AndroidUtils.sendBroadcastForO(context, entIntent);
	}

	/**
	 * The ean is sent as a single string under the manage.eans key.
	 */
	public static void addEntitlements(Context context, String ean, long profileId, boolean initialProvisioning, boolean notNew) {
		Log.d(TAG, "Inserting entitlements... " + ean);
		Intent entIntent = new Intent("com.bn.nook.intent.action.add.entitlements");
		entIntent.putExtra("com.bn.intent.extra.entitlement.manage.profile.id", profileId);
		entIntent.putExtra("com.bn.intent.extra.entitlement.manage.eans", ean);
		entIntent.putExtra("com.bn.intent.extra.entitlement.not.new", notNew);

		if (initialProvisioning) {
			entIntent.putExtra("com.bn.intent.extra.entitlement.remove.existing", true);
		}

		AndroidUtils.sendBroadcastForO(context, entIntent);
	}

	/**
	 * Matches the code against a fixed set of eleven negative numbers compared as exact decimal
	 * strings. For example, -131 matches, but 131 or -131 with a leading space does not; null
	 * returns false.
	 */
	public static boolean hasServiceErrorOccurred(String errorCode) {

		if (errorCode != null) {
			if (errorCode.equals(String.valueOf(-1))
					|| errorCode.equals(String.valueOf(-131))
					|| errorCode.equals(String.valueOf(-119))
					|| errorCode.equals(String.valueOf(-111))
					|| errorCode.equals(String.valueOf(-201))
					|| errorCode.equals(String.valueOf(-117))
					|| errorCode.equals(String.valueOf(-113))
					|| errorCode.equals(String.valueOf(-132))
					|| errorCode.equals(String.valueOf(-101))
					|| errorCode.equals(String.valueOf(-114))
					|| errorCode.equals(String.valueOf(-122))) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Pattern.matches tests the whole string, so ab1234 counts as an error code but ab12345 does
	 * not. Null and empty values return false before any matching.
	 */
	public static boolean isCloudError(String value) {
		// error codes have six characters: two letters followed by four digits.
		if (!TextUtils.isEmpty(value) && Pattern.matches("^[A-Za-z]{2}[0-9]{4}", value)) {
			return true;
		}

		return false;
	}

	/** The position (ms) in a video that the profile last played and the cloud kept, or 0. */
	public static long getLastPlayedVideoPosition(Context context, String ean, long profileId) {
		// Selects by ean and profile id passed as string arguments. If more than one row matches,
		// only the first is read, and the cursor is closed in finally on every path after the null
		// check.
		Cursor c = context.getContentResolver().query(PeldaVexStore.Docs.VideoPlayback.EXTERNAL_CONTENT_URI,
				new String[] {"position"}, "ean=? AND profileId=?", new String[] {ean, String.valueOf(profileId)}, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
