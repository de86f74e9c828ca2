/*
 * Keeps a per-profile entitlements table and a last-reading table in step with the items in the
 * docs store and with each profile's sideload, epub-download and pdf-download permissions.
 * getProfileEntitlement turns each profile's permissions into a ProductTypeEntitled. getProfileMap
 * collects these for every profile. The create, refresh and update routines use that map to insert
 * or flip isEntitled rows through the content resolver. Public enqueue and update methods hand the
 * work to one single-threaded executor, so tasks run one at a time in submission order. The worker
 * methods are also synchronized on the shared instance.
 */
package sideload

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.model.EntitlementChecker
import media.MediaContract
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.profile.Entitlements
import com.bn.nook.model.profile.Profile
import com.bn.nook.model.profile.ProfileUtils
import com.bn.nook.model.profile.Profiles
import com.bn.nook.util.ConfigFlags
import com.bn.nook.util.DeviceUtils
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.Entitlements as EntitlementsContract
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.Media as DocsContract
import app.provider.LastReadingContract
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**SideloadManager provides helper functions to insert/update/query
 * INIC entitlements and to update the RP table.  It should be used through
 * the singleton method getDefaultInstance().
 */
class SideloadManager {

    /**SideloadedItem represents one item in the Library.
     */
    class SideloadedItem(private val data: String, private val ean: String, private val productType: Int) {

        /**
         * Plain accessors for the immutable path, ean and product type given at construction.
         */
        fun getData(): String {
            return data
        }

        fun getEan(): String {
            return ean
        }

        fun getProductType(): Int {
            return productType
        }

        override fun toString(): String {
            return "SideloadedItem {$data, $ean, $productType}"
        }
    }

    /**ProductTypeEntitled represents that permissions given to each
     * profile for the various product types.
     */
    class ProductTypeEntitled(private val sideload: Boolean, private val epubDownload: Boolean, private val pdfDownload: Boolean) {

        /**
         * The three properties expose the constructor flags unchanged; isEntitledFor is the usual
         * way to read them for a product type.
         */
        val epUBDownload: Boolean
            get() = epubDownload

        val pdFDownload: Boolean
            get() = pdfDownload

        val sideLoad: Boolean
            get() = sideload

        /**
         * Maps a product type to the flag that governs it. For example, 4096 returns epubDownload,
         * 4097 returns pdfDownload and 1 is always true. Any other value, for example 2, returns
         * the sideload flag.
         */
        fun isEntitledFor(productType: Int): Boolean {
            return when (productType) {
                4096 -> epubDownload
                4097 -> pdfDownload
                1 -> true
                else -> sideload
            }
        }

        override fun toString(): String {
            return "ProductTypeEntitled {$sideload, epub $epubDownload, pdf $pdfDownload}"
        }
    }

    /**
     * Each constant decides whether a permission change needs a database update and which HAVING
     * filter on product_type limits the affected docs. An empty string means no product-type
     * filter.
     */
    enum class EntitlementType {
        SIDELOADED {
            // When enabling, the filter widens with the download flags. With epub only it gives
            // "product_type<=4096", which includes the 4096 type. With neither flag it keeps only
            // types below 4096. Disabling falls back to the empty filter, so every sideloaded row
            // of the profile is considered.
            override fun getSelectionString(enable: Boolean, entitled: ProductTypeEntitled): String {
                return if (enable) {
                    when {
                        entitled.epUBDownload && entitled.pdFDownload -> {
                            ""
                        }
                        entitled.epUBDownload -> {
                            "product_type<=4096"
                        }
                        entitled.pdFDownload -> {
                            "product_type<4096 OR product_type=4097"
                        }
                        else -> {
                            "product_type<4096"
                        }
                    }
                } else {
                    super.getSelectionString(enable, entitled)
                }
            }
        },
        EPUB_DOWNLOAD {
            // Disabling always needs an update. Enabling needs one only if the profile also has
            // sideload permission, because getProfileEntitlement forces the download flags off
            // without it.
            override fun needUpdate(enable: Boolean, entitled: ProductTypeEntitled): Boolean {
                return !enable || entitled.sideLoad
            }

            // The filter is the same whether enabling or disabling; only rows whose docs match
            // product type 4096 are touched.
            override fun getSelectionString(enable: Boolean, entitled: ProductTypeEntitled): String {
                return "product_type=4096"
            }
        },
        /**
         * Same rule as EPUB_DOWNLOAD, applied to product type 4097.
         */
        PDF_DOWNLOAD {
            override fun needUpdate(enable: Boolean, entitled: ProductTypeEntitled): Boolean {
                return !enable || entitled.sideLoad
            }

            override fun getSelectionString(enable: Boolean, entitled: ProductTypeEntitled): String {
                return "product_type=4097"
            }
        };


        /**
         * Defaults shared by SIDELOADED: always update, with no product-type filter.
         */
        open fun needUpdate(enable: Boolean, entitled: ProductTypeEntitled): Boolean {
            return true
        }

        open fun getSelectionString(enable: Boolean, entitled: ProductTypeEntitled): String {
            return ""
        }
    }

    /**Get the map of primary and child profiles and permissions as used by the Library.
     * @return HashMap of profile information
     */
    private fun getProfileMap(): HashMap<Long, ProductTypeEntitled>? {
        // Returns null when there is no resolver or the profile query gives no cursor, and an
        // empty map when no profile rows exist. Each profile's permissions are computed from its
        // id and its type column.
        val context = NookApplication.getContext()
        val contentResolver = context.contentResolver

        contentResolver?.query(Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, null, null, null)?.also { profileCursor ->
            val profileMap: HashMap<Long, ProductTypeEntitled> = HashMap()
            if (profileCursor.moveToFirst()) {
                // Found a profile
                val profileIdIndex = profileCursor.getColumnIndex("profileId")
                val typeColumn = profileCursor.getColumnIndex("type")
                do {
                    // build a map used to build entitlement tables
                    val profileId = profileCursor.getLong(profileIdIndex)
                    val type = profileCursor.getInt(typeColumn)
                    val profileEntitlement = getProfileEntitlement(context, profileId, type)
                    // Keys are profile ids, so a repeated id keeps only the last entitlement read.
                    profileMap.put(profileId, profileEntitlement)

                } while (profileCursor.moveToNext())
            }
            profileCursor.close()
            return profileMap
        }
        return null
    }

    private val queue: BlockingQueue<Runnable> = LinkedBlockingQueue()

    /**
     * One core and one maximum thread over an unbounded queue, so tasks never run in parallel and
     * run in the order they were queued.
     */
    private val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue)

    //get enable show downloads flag from previous preferences implementation
    // if it exists for current profile
    // populate new library preferences
    // apply flags to each profile
    fun migratePreferences(context: Context) {
        // The epub key alone decides whether migration runs. If only the pdf key exists, nothing
        // is copied.
        if (!getDefaultPrefs(context).contains("pref_lib_enable_show_epub_downloads")) {
            Log.d(TAG, "since old pref doesn't exit no need to migrate")
            return
        }

        // For every profile, the global values are copied into LibraryPreferences under a key with
        // that profile's prefix. The defaults are true for epub and false for pdf.
        context.contentResolver?.query(Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, null, null, null)?.also { profileCursor ->
            if (profileCursor.moveToFirst()) {
                val profileIdIndex = profileCursor.getColumnIndex("profileId")
                do {
                    val profileId = profileCursor.getLong(profileIdIndex)

                    if (getDefaultPrefs(context).contains("pref_lib_enable_show_epub_downloads")) {
                        val epubDownloadEnabled = getDefaultPrefs(context).getBoolean("pref_lib_enable_show_epub_downloads", true)
                        val epubPrefKey = ConfigFlags.getProfilePrefix(profileId) + "pref_lib_enable_show_epub_downloads"
                        getLibraryPreferences(context)
                                .edit()
                                .putBoolean(epubPrefKey, epubDownloadEnabled)
                                .apply()
                    }

                    // Checked separately because the pdf key may be absent even when the epub key
                    // exists.
                    if (getDefaultPrefs(context).contains("pref_lib_enable_show_pdf_downloads")) {
                        val pdfDownloadEnabled = getDefaultPrefs(context).getBoolean("pref_lib_enable_show_pdf_downloads", false)
                        val pdfPrefKey = ConfigFlags.getProfilePrefix(profileId) + "pref_lib_enable_show_pdf_downloads"
                        getLibraryPreferences(context)
                                .edit()
                                .putBoolean(pdfPrefKey, pdfDownloadEnabled)
                                .apply()
                    }
                } while (profileCursor.moveToNext())
            }
            profileCursor.close()
        }
    }

    private fun getDefaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Builds a one-profile map with epub tied to the sideload permission and pdf off. Only the
     * insert pass runs for it, so existing rows are not flipped here.
     */
    fun enqueueSideloadPermission(profileId: Long, hasSideloadPermission: Boolean) {
        // add permission for profile
        executor.execute {
            // build changed profile permissions
            val profileMap = HashMap<Long, ProductTypeEntitled>()
            profileMap.put(profileId, ProductTypeEntitled(hasSideloadPermission, hasSideloadPermission, false))

            createProfileEntitlements(profileMap)

        }
    }

    /**
     * The items are passed by reference and read later on the executor thread.
     */
    fun enqueueCreateEntitlements(sideloadedItems: ArrayList<SideloadedItem>) {
        // IF there's a recent batch of items update  entitlements
        executor.execute {
            // On a background thread update entitlements
            createNewEntitlements(sideloadedItems)
        }
    }

    /**
     * Runs after any earlier queued tasks, on the same executor thread.
     */
    fun enqueueCreateRpForItems(sideloadedItems: ArrayList<SideloadedItem>) {
        executor.execute {
            createRpForItems(sideloadedItems)
        }
    }

    /** enqueueEntitlementUpdate based on
     * the entitlement type passed in. If values are different than
     * what is passed in then a call is made to update entitlements
     */
    fun updateEpubDownloadEntitlements(enable: Boolean, profileId: Long, profileType: Int) {
        enqueueEntitlementUpdate(enable, profileId, profileType, EntitlementType.EPUB_DOWNLOAD)
    }

    fun updatePdfDownloadEntitlements(enable: Boolean, profileId: Long, profileType: Int) {
        enqueueEntitlementUpdate(enable, profileId, profileType, EntitlementType.PDF_DOWNLOAD)
    }

    fun updateSideloadedEntitlements(enable: Boolean, profileId: Long, profileType: Int) {
        enqueueEntitlementUpdate(enable, profileId, profileType, EntitlementType.SIDELOADED)
    }


    /**
     * The refresh is queued behind earlier tasks instead of running on the caller's thread.
     */
    fun enqueueRefresh() {
        executor.execute {
            refreshEntitlements()
        }
    }

    /** From the single thread executor asynchronously call a query to to see
     * if the permissions have been setup. If not create them.
     * If they already exist then update each entitlement
     * There can only be one update running at a time.
     */
    @Synchronized
    private fun refreshEntitlements() {
        // With no profile map there is nothing to compare against, so the refresh stops before
        // inserting anything.
        val profileMap = getProfileMap() ?: return

        // First makes sure every docs ean has a row for every profile. Then it turns off
        // sideloaded rows for profiles without sideload permission. Profiles that have it are left
        // as the insert pass set them.
        createProfileEntitlements(profileMap)

        // Iterate through each profile to mark side loaded entitlements
        for ((profileId, entitled) in profileMap) {


            if (entitled.sideLoad) {
                continue
            }

            val entitlementType = EntitlementType.SIDELOADED
            // For SIDELOADED with enable false, needUpdate is always true and the filter is empty.
            // So every entitled sideloaded row of the profile is set to 0.
            if (entitlementType.needUpdate(entitled.sideLoad, entitled)) {
                updateProfileEntitlements(profileId, entitled.sideLoad, entitlementType.getSelectionString(entitled.sideLoad,
                        entitled))
            }
        }


    }

    /** From the background thread call this to update each row in entitlements
     * to match the permissions passed in
     */
    @Synchronized
    private fun updateProfileEntitlements(profileId: Long, enable: Boolean, productTypeSelection: String) {
        // The selection matches only this profile's sideloaded rows whose isEntitled differs from
        // the target. Their ean must also appear in docs under a real path, not the placeholder
        // path. A non-empty product-type filter is added as HAVING on the ean group. For example,
        // enable true with "product_type=4096" flips rows from 0 to 1 only for eans whose docs
        // match 4096.
        val contentResolver = NookApplication.getContext().contentResolver

        // build selection for only rows for this profile that need updating
        val selection = ("isSideLoaded=1 AND "
                + "isEntitled=" + (if (enable) "0" else "1")
                + " AND " + "profileId=" + profileId
                + " AND EXISTS (SELECT " + "ean" + "," + "MIN(product_type)" + " FROM " + "docs"
                + " WHERE " + "_data" + " NOT LIKE '%" + MediaContract.sPlaceHolderPath + "%'"
                + " AND " + "ean" + "=" + "entitlements" + "." + "ean"
                + " GROUP BY " + "ean" +
                (if (TextUtils.isEmpty(productTypeSelection)) "" else " HAVING $productTypeSelection") + ")")

        val contentValues = ContentValues()
        // update the isEntitled value to match what it should be for this profile
        contentValues.put("isEntitled", if (enable) 1 else 0)

        // Returns the number of rows changed. The result is only logged, both to the normal log
        // and to the debug file.
        val changed = contentResolver.update(EntitlementsContract.EXTERNAL_CONTENT_URI, contentValues, selection, null)

        Log.d(TAG, "updateProfileEntitlements " + "#" + changed + " rows for profile " + profileId
                + " with permission changed to " + enable + ", " + productTypeSelection)

        Log.debugFile(NookApplication.getContext(), TAG, "updateProfileEntitlements " + "#" + changed + " rows for profile " + profileId
                + " with permission changed to " + enable + ", " + productTypeSelection)
    }

    // Create entitlement rows when new items come in
    @Synchronized
    private fun createNewEntitlements(items: ArrayList<SideloadedItem>) {
        // An empty batch returns before any profile query or insert.
        if (items.isEmpty()) {
            return
        }

        // assumes that all new items are side loaded items / no RP needed
        // get current profiles and settings for each profile
        val profileMap = getProfileMap()

        // Timestamps are in whole seconds, shared by every row in this batch.
        val timeStamp = System.currentTimeMillis() / 1000

        val inserts: MutableList<ContentValues> = ArrayList()

        // If the profile map is null, nothing is inserted. Otherwise each profile gets one row per
        // item, entitled by that profile's rule for the item's product type.
        if (profileMap != null) {
            for ((profileId, value) in profileMap) {
                for (item in items) {
                    val entitled: Boolean = value.isEntitledFor(item.getProductType())
                    inserts.add(Entitlements.createEntitlementValues(item.getEan(), timeStamp, profileId, entitled, item.getProductType()))
                }

            }

            val contentResolver = NookApplication.getContext().contentResolver

            val inserted =
                    contentResolver.bulkInsert(EntitlementsContract.EXTERNAL_CONTENT_URI, inserts.toTypedArray())

            // A count below profiles times items means some rows already existed. For example, 2
            // profiles and 3 items expect 6; an insert of 4 triggers the follow-up.
            Log.d(TAG, "createNewSideloadedEntitlements " + "#" + inserted + " rows for new item " + items)

            // If we got an incomplete insert, some of the entitlements may have existed.
            if (inserted != profileMap.size * items.size) {

                // Get Child profiles that need entitlement updates
                val profileList: MutableSet<Long> = HashSet()
                // The follow-up only enables rows. It targets profiles with sideload permission
                // and items whose product type is below 4096.
                for ((key, value) in profileMap) {
                    val profileId = key
                    if (value.sideLoad) {
                        profileList.add(profileId)
                    }
                }

                // find items that need udpating
                val newSideloadedItems: MutableSet<String> = HashSet()
                for (item in items) {
                    // only update side loaded items
                    if (item.getProductType() < 4096) {
                        newSideloadedItems.add(item.getEan())
                    }
                }
                Log.d(TAG, "createNewSideloadedEntitlements new items " + newSideloadedItems
                        + " exist. Enable profile list " + profileList)

                // Skipped when no profile has sideload permission, even if matching items were
                // found.
                if (!profileList.isEmpty()) {
                    // build changed profile permissions
                    EntitlementChecker.updateLocalProfiles(true, profileList, newSideloadedItems)
                }
            }
        }
    }

    /** Insert into the entitlements table a row for each ELP1 in the Library
     * and one for each profile
     * @param profileMap hashmap with profiles and permissions for side loaded/pdf/epub
     */
    @Synchronized
    private fun createProfileEntitlements(profileMap: HashMap<Long, ProductTypeEntitled>) {

        // Inserts one row per distinct docs ean per profile, using each ean's smallest product
        // type to decide entitlement.
        val contentResolver = NookApplication.getContext().contentResolver
        val inserts: MutableList<ContentValues> = ArrayList()

        val timeStamp = System.currentTimeMillis() / 1000
        // query the docs table to get back a list of unique eans and their product types
        val projection = arrayOf("ean", "min(product_type)")
        // This selection closes the parenthesis the selection is wrapped in and appends the
        // grouping. The query therefore returns one row per non-null ean with its minimum product
        // type.
        val groupBy = "ean" + " IS NOT NULL) GROUP BY (" + "ean"

        val cursor = contentResolver.query(DocsContract.EXTERNAL_CONTENT_URI, projection, groupBy, null, null)
        // A null cursor ends the method with no inserts, so callers get no rows created for those
        // profiles.
        if (cursor == null) {
            Log.d(TAG, "createProfileEntitlements with " + "NULL cursor for profiles " + profileMap)
            return
        }

        var inserted = 0
        // Column 0 is the ean and column 1 is the minimum product type, in the order of the
        // projection.
        if (cursor.moveToFirst()) {
            do {
                // create insert value for each element for each profile
                val ean = cursor.getString(0)
                for ((profileId, value) in profileMap) {
                    val entitled: Boolean = value.isEntitledFor(cursor.getInt(1))

                    inserts.add(Entitlements.createEntitlementValues(ean, timeStamp, profileId, entitled, cursor.getInt(1)))
                }
                // The flush is checked after all profiles for an ean are added, so a batch can
                // exceed the limit. With 3 profiles, the first flush happens at 201 rows, after 67
                // eans.
                if (inserts.size > BULK_INSERT_SIZE) {
                    inserted += contentResolver.bulkInsert(EntitlementsContract.EXTERNAL_CONTENT_URI, inserts.toTypedArray())
                    inserts.clear()
                }

            } while (cursor.moveToNext())
        }
        cursor.close()

        // Sends whatever is left after the last full batch; an empty remainder skips the call.
        if (inserts.size > 0) {
            inserted += contentResolver.bulkInsert(EntitlementsContract.EXTERNAL_CONTENT_URI, inserts.toTypedArray())
        }

        Log.d(TAG, "createProfileEntitlements " + "#" + inserted + " rows for profile " + profileMap)
    }

    /**
     * The primary profile uses the ean itself as the luid. Other profiles reuse the primary
     * profile's stored luid for that ean when one exists, otherwise the ean. They then append an
     * underscore and their id. For example, ean "X" with profile 5 and no primary row gives "X_5".
     */
    private fun buildLuid(ean: String, profileId: Long, primaryProfile: Long): String {

        var luid = ean

        if (profileId == primaryProfile) {
            return luid
        }

        // Hard code luid if entry exist for the primary profile
        NookApplication.getContext().contentResolver.query(LastReadingContract.lastReadingUri,
                arrayOf("luid"),
                "ean" + "=?" + " AND " + "profileId" + "=?",
                arrayOf(ean, primaryProfile.toString()),
                null)?.also { cursor ->

            if (cursor.count > 0 && cursor.moveToFirst()) {
                luid = cursor.getString(0)
            }
            cursor.close()
        }

        luid += "_$profileId"
        return luid
    }

    /**
     * Builds a last-reading row for one item and profile with fixed starting values. The luid is
     * derived per profile through buildLuid.
     */
    private fun buildEntitlementValues(item: SideloadedItem, timeStamp: Long, profileId: Long, primaryProfile: Long): ContentValues {

        val cv = ContentValues()
        cv.put("ean", item.getEan())
        cv.put("lastupdated", timeStamp)
        cv.put("bookdna", 1)
        cv.put("markAsRead", false)
        cv.put("fileVersion", 0)
        cv.put("deviceModel", DeviceUtils.getModelName())
        cv.put("luid", buildLuid(item.getEan(), profileId, primaryProfile))
        cv.put("sync_status", 1)
        cv.put("profileId", profileId)

        return cv
    }

    /** Insert one row for each sideloaded item into the RP table for each
     * enabled profile
     * @param items ArrayList of items in the Library we must insert RP for
     */
    private fun createRpForItems(items: ArrayList<SideloadedItem>) {
        // Primary-profile rows are inserted for every item without an existing row, whatever its
        // product type. Other profiles get rows only for items they are entitled to.
        if (items.isEmpty()) {
            return
        }

        // A missing profile map stops the method, including the primary-profile inserts.
        val profileMap = getProfileMap() ?: return

        // Only the id is needed, so the profile's backing cursor is closed right after reading it.
        val masterProfile = Profile.loadMasterProfile(NookApplication.getContext())
        val primaryProfile = masterProfile.profileId
        masterProfile.closeBackingCursor()

        val now = System.currentTimeMillis() / 1000
        var inserted = 0

        // Manually insert primary profile rows in RP
        for (item in items) {

            // Existence is checked per ean and profile, so repeated batches do not add duplicate
            // rows.
            if (!hasEntitlementRow(item.getEan(), primaryProfile)) {
                val cv = buildEntitlementValues(item, now, primaryProfile, primaryProfile)

                if (insertRpRow(item, cv)) {
                    inserted++
                }
            } else {
                Log.d(TAG, "createRPForSideloadedItems: Item not entitled or row already exists for item $item")
            }

        }

        // The primary profile is skipped here because the loop above already handled it.
        for ((profileId, entitled) in profileMap) {

            if (profileId != primaryProfile) {
                for (item in items) {
                    // Inserts in this loop are not added to the count.
                    if (entitled.isEntitledFor(item.getProductType()) && !hasEntitlementRow(item.getEan(), profileId)) {
                        val cv: ContentValues = buildEntitlementValues(item, now, profileId, primaryProfile)
                        insertRpRow(item, cv)
                    } else {
                        Log.d(TAG, "createRPForSideloadedItems: Item not entitled or row already exists for item $item")
                    }
                }
            }
        }

        // The count covers only primary-profile rows.
        Log.e(TAG, "createRPForSideloadedItems Inserted $inserted new items")
    }

    /**
     * Looks in the last-reading table, not the entitlements table. A null cursor counts as no row.
     */
    private fun hasEntitlementRow(ean: String, profileId: Long): Boolean {
        // If there's already a row for this book skip it
        var exists = false
        NookApplication.getContext().contentResolver.query(LastReadingContract.lastReadingUri,
                null,
                "ean" + "=?" +
                        " AND " + "profileId" + "=?",
                arrayOf(ean, profileId.toString()),
                null)?.also { cursor -> exists = cursor.count > 0
            cursor.close()
        }

        return exists
    }


    /**
     * Permissions are read on the caller's thread when this is called. Only the database update is
     * queued.
     */
    private fun enqueueEntitlementUpdate(enable: Boolean, profileId: Long, profileType: Int, entitledType: EntitlementType) {
        val context = NookApplication.getContext()

        // Built from the current settings, so for a download type the stored flag may already
        // match the new value.
        val currentProfileMap = getProfileEntitlement(context, profileId, profileType)

        // Stops without queuing when the type reports no update. For example, enabling epub for a
        // profile without sideload permission is skipped.
        if (!entitledType.needUpdate(enable, currentProfileMap)) {
            return
        }

        val selectionString = entitledType.getSelectionString(enable, currentProfileMap)

        executor.execute {
            updateProfileEntitlements(profileId, enable, selectionString)
        }
    }

    /**
     * Epub and pdf downloads count only when the profile also has sideload permission. Without it,
     * all three flags are false.
     */
    private fun getProfileEntitlement(context: Context, profileId: Long, profileType: Int): ProductTypeEntitled {
        val isSideLoad = ProfileUtils.hasSideloadedPermission(NookApplication.getContext(), profileId, profileType)

        val isEpubDownload = isSideLoad && ConfigFlags.getEpubDownloadsEnabled(context, profileId)
        val isPdfDownload = isSideLoad && ConfigFlags.isPdfDownloadsEnabledSetting(context, profileId)

        val profileEntitlement = ProductTypeEntitled(isSideLoad, isEpubDownload, isPdfDownload)
        return profileEntitlement
    }

    /**create the row
     *
     * @param cv   the content values
     */
    private fun insertRpRow(item: SideloadedItem, cv: ContentValues): Boolean {
        // A null uri is treated as a failed insert and logged as an error.
        val uri = NookApplication.getContext().contentResolver.insert(LastReadingContract.lastReadingUri, cv)
        if (uri != null) {
            Log.d(TAG, "createRPForSideloadedItems Inserted row for new item $item")
            return true
        } else {
            Log.e(TAG, "createRPForSideloadedItems Failure inserting row for new item $item")
            return false
        }
    }

    /**
     * A private preferences file shared by all profiles. Keys are separated by the profile prefix
     * added in migratePreferences.
     */
    private fun getLibraryPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE)
    }

    companion object {
        private const val TAG = "SideloadManager"

        /**
         * Row threshold that triggers a bulk insert flush in createProfileEntitlements.
         */
        private const val BULK_INSERT_SIZE = 200

        /**
         * Created once with the companion object, so every caller shares one executor, one queue
         * and one lock.
         */
        private val sideloadManager = SideloadManager()

        @JvmStatic
        fun getDefaultInstance(): SideloadManager {
            return sideloadManager
        }
    }
}
