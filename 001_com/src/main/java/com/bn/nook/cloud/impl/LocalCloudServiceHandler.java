/*
 * Implements the local cloud service handler, which turns sync and download work into content
 * provider queries and broadcast intents for other components. sendDownloadIntent builds one
 * download request per item and picks its destination from the category, product type, licence and
 * SD card state; unsupported types go to sendDownloadRequestFailedIntent instead. The query
 * methods read single rows, all rows or one column from the products, video and last-reading-point
 * providers, and each closes its cursor except getReadPositionRow, whose caller owns it.
 * deleteItemFiles either asks for an app uninstall or deletes the file and announces the deletion.
 * No instance state is kept; only the static tag and media type list are shared.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bn.gpb.extras.Extras;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.LastReadingPoint;
import com.bn.nook.downloads.admin.LicensePrefs;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.DownloadUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.os.Environment;
import com.google.protobuf.ByteString;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalCloudServiceHandler extends CloudServiceHandler
{
    private static final String TAG = LocalCloudServiceHandler.class.getSimpleName();
    
    /**
     * Media types that get the "RU" format code when the product type is 1; contains(null) on this
     * list is false, so a null media type never matches.
     */
    private static List<String> itemMediaTypeSet = Arrays.asList(
            "TC",
            "WIFI",
            "DICT",
            "UGS",
            "EULA");
    
    /**
     * Alias for the deferred directory, appended to the main file path when the category is
     * "deferredSignIn".
     */
    public static final String ACCOUNT_LESS_DOWNLOAD_DIRECTORY_FULL = Environment.DIRECTORY_DEFERRED;

    
    /**
     * Returns twelve adapters, all built on the same SyncManagerIface; a new array and new
     * adapters are created on each call.
     */
    @Override
    public SyncAdapter[] createAllSyncAdapters(SyncManagerIface iface)
    {
        return new SyncAdapter[] {
                new AnnotationSyncAdapter(iface),
                new BookmarkSyncAdapter(iface),
                new ProductSyncAdapter(iface),
                new ReadPositionSyncAdapter(iface),
                new RecommendSyncAdapter(iface),
                new ListSyncAdapter(iface),
                new LendRequestsAdapter(iface),
                new DeviceContentSyncAdapter(iface),
                new ProfileSyncAdapter(iface),
                new EntitlementSyncAdapter(iface),
                new VideoSyncAdapter(iface),
                new VideoEntitlementSyncAdapter(iface)
        };
    }

    /**
     * Fixed processing order of thirteen categories: user profiles first, then the book and video
     * entitlements before the library object and video library categories, with lists last.
     */
    @Override
    public SyncGPB.SyncCategoryType[] getProcessingOrderList()
    {
        return new SyncGPB.SyncCategoryType[]{
                SyncGPB.SyncCategoryType.USERPROFILES,
                SyncGPB.SyncCategoryType.ENTITLEMENT,
                SyncGPB.SyncCategoryType.VIDEOENTITLEMENT,
                SyncGPB.SyncCategoryType.LIBRARYOBJECT,
                SyncGPB.SyncCategoryType.VIDEOLIBRARY,
                SyncGPB.SyncCategoryType.READPOSITION,
                SyncGPB.SyncCategoryType.ANNOTATION,
                SyncGPB.SyncCategoryType.BOOKMARK,
                SyncGPB.SyncCategoryType.ABC,
                SyncGPB.SyncCategoryType.DEVICECONTENT,
                SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND,
                SyncGPB.SyncCategoryType.LENDREQUEST,
                SyncGPB.SyncCategoryType.LIST };
    }
    /**
     * Builds the DOWNLOAD_REQUEST broadcast. A later putExtra with the same key replaces the
     * earlier value, so the destination set first (10) stands only when no later branch overwrites
     * it.
     */
    @Override
    public void sendDownloadIntent(Context context, String ean, String baseUrl,
            long itemId, ByteString licenseFile, 
            final String category, final int productType, final String mediaType, final String merchantId, final String licenseType,
            final boolean updateOnScreenOff, final String fileDirectory)
    {
        Intent downloadIntent = new Intent("com.bn.nook.download.DOWNLOAD_REQUEST");
        Log.d(TAG,"sendDownloadIntent: category = "+category+", productType = "+productType);
        // Types 5, 6 and 2000 are rejected before any extra is added, and only the failed-download
        // broadcast for the ean goes out.
        if((productType == 5) || (productType == 6) || (productType == 2000)) {  
            Log.d(TAG,"Not support download product type!!!!!");
            sendDownloadRequestFailedIntent(context, ean);
            return;
        }
        
        downloadIntent.putExtra("com.bn.nook.download.category", category);
        downloadIntent.putExtra("com.bn.nook.download.req_base_url", baseUrl);
        downloadIntent.putExtra("com.bn.nook.download.req_ean", ean);
        downloadIntent.putExtra("com.bn.nook.download.req_item_id", itemId);

        // gotLicense means a non-empty licence string arrived, noL means none did, and sdAccess is
        // a per-media-type SD choice that is later narrowed to the writable, licensed case.
        boolean gotLicense = false; 
        boolean noL = true;
        boolean sdAccess = false;
        if(licenseFile != null) {
            Log.d(TAG,"sendDownloadIntent: licensefile is not null - checking if string is empty");
            // Decodes the licence bytes with the platform default charset; an empty ByteString
            // yields "" and counts as no licence.
            final String strLicence = new String(licenseFile.toByteArray());
            boolean isWideVine = !TextUtils.isEmpty(strLicence);  
            gotLicense = isWideVine;
            if(isWideVine){
                LicensePrefs.setLicense(context, ean, strLicence);
                noL = false;
                Log.d(TAG,"sendDownloadIntent: license is not empty with mediaType: " + mediaType);
                if(!TextUtils.isEmpty(mediaType)) {
                    // With a licence, sdAccess becomes true only for media types other than epib,
                    // epub and drp on SDK levels below 23. For example "pdf" on SDK 22 gives true,
                    // while "epub", or any type on SDK 23, gives false. An empty media type leaves
                    // it false.
                    if((mediaType.compareToIgnoreCase("epib") == 0) || (mediaType.compareToIgnoreCase("epub") == 0)
                    		|| (mediaType.compareToIgnoreCase("drp") == 0) || (Build.VERSION.SDK_INT >= 23)){
                        sdAccess = false;
                    } else {
                        sdAccess = true;
                    }
                }
            }
            else{//license string is empty
                Log.d(TAG,"sendDownloadIntent: licensefile is not null but license string is empty text - so not sending extras for download complete");
            }
        }
        else{//no license field for this item
            Log.d(TAG,"sendDownloadIntent: license is null, so not sending extras for receiving download complete");
        }
        // The "instore" and "deferredSignIn" categories fix destination 12 and a relative path,
        // and skip the product type, SD card and format code logic entirely.
        if("instore".equals(category)){
            downloadIntent.putExtra("com.bn.nook.download.destination", 12);
            // The first five characters of the joined path are dropped, so the relative path is
            // whatever follows them.
            final String storePath = (NookApplication.getMainFilePath() + "/com.bn.nook.reader.activities/"+"files/instore").substring(5);
            downloadIntent.putExtra("com.bn.nook.download.realtive_path", storePath);
            if(mediaType != null) {
                Log.d(TAG,"sendDownloadIntent: adding EXTRA_REQ_MEDIA_TYPE = " + mediaType);
                downloadIntent.putExtra("com.bn.nook.download.req_media_type", mediaType);
            }
        }
        else if("deferredSignIn".equals(category)) {          
            downloadIntent.putExtra("com.bn.nook.download.destination", 12);
            final String deferredPath = (NookApplication.getMainFilePath() + ACCOUNT_LESS_DOWNLOAD_DIRECTORY_FULL).substring(5);
            downloadIntent.putExtra("com.bn.nook.download.realtive_path", deferredPath);
            // Replaces the item id put earlier with the ean parsed as a long; Long.valueOf throws
            // NumberFormatException if the ean is not a decimal number.
            downloadIntent.putExtra("com.bn.nook.download.req_item_id", Long.valueOf(ean)); 
        }
        else{
        
        downloadIntent.putExtra("com.bn.nook.download.req_product_type", productType); 
        // For product type 4 only the product type extra is added, with no media type, destination
        // or relative path.
        if (productType != 4) {
            if(mediaType != null) {
                downloadIntent.putExtra("com.bn.nook.download.req_media_type", mediaType);
                if(ProductInfoUtils.isZippedContent(mediaType)){
                    downloadIntent.putExtra("com.bn.nook.download.req_zipped_content", true);
                }
            }
        
            downloadIntent.putExtra("com.bn.nook.download.destination", 10);
            String extFileSystem = LaunchUtils.getSdCardPath(context);
            boolean downloadSD = false;
            // A caller-given directory selects the SD card only when it equals the SD card path
            // exactly; without one, the SD card enabled setting decides.
            if(fileDirectory != null){
                if(TextUtils.equals(extFileSystem, fileDirectory)) {
                    downloadSD = true;
                } 
            }
            else{
                downloadSD = LaunchUtils.isSdCardEnabled(context);
            }
            
            boolean isWriteable = false;
            boolean downloadAllowedInSD = false;
            boolean extSD = false;   
            
            // The SD directory is created if missing, then must be non-empty and writable before
            // either SD destination can be chosen.
            if(downloadSD){   
                File extFile = new File(extFileSystem);
                if(!extFile.exists()){
                    extFile.mkdirs();
                }
                Log.d(TAG,"extFileSystem="+extFile.getPath()+" canwrite="+extFile.canWrite());
                isWriteable = (!TextUtils.isEmpty(extFileSystem) && extFile.canWrite());
                if(isWriteable){
                    extSD = LaunchUtils.isAdaptiveStorageSupport(context);   //adopted sd partition                 
                }
                // SD download is allowed for a licensed item whose type does not use sdAccess, or
                // for an unlicensed item on adaptive storage. For example an epub with a licence
                // on a writable card gives true, and a pdf with a licence on SDK 22 gives false
                // here but true for sdAccess below.
                downloadAllowedInSD = isWriteable && ((gotLicense && !sdAccess) || (extSD && noL));              
                sdAccess = isWriteable && gotLicense && sdAccess;
            }

            Log.d(TAG,"Trigger download to SD card: "+downloadSD+", can download to SD: "+downloadAllowedInSD);        
            
            // sdAccess wins over downloadAllowedInSD (14 over 13). When the SD card is chosen but
            // neither holds, the destination stays 10; without the SD card it is 11.
            if(downloadSD) {
                if(sdAccess){
                    downloadIntent.putExtra("com.bn.nook.download.destination", 14);
                } else if(downloadAllowedInSD){
                    downloadIntent.putExtra("com.bn.nook.download.destination", 13);
                }
            }
            else {
                downloadIntent.putExtra("com.bn.nook.download.destination", 11);
            }
            if ((productType == 1) && (itemMediaTypeSet.contains(mediaType))) {
                downloadIntent.putExtra("com.bn.nook.download.req_formatcode", "RU");
            }
            // The relative path comes from the product type alone; an empty result leaves the
            // extra unset and is only logged.
            String relativePath = DownloadUtils.getExtraRelativePath(productType);
            if (!TextUtils.isEmpty(relativePath)) {
                downloadIntent.putExtra("com.bn.nook.download.realtive_path", relativePath);
            }
            else {
                Log.d(TAG,"sendDownloadIntent: productTpe = UNEXPECTED!!!l");                
            }
        }
        }
        
        // The screen-off extra carries the handler's k_installOnScreenOff value, not the boolean
        // itself.
        if(updateOnScreenOff){
            downloadIntent.putExtra("com.bn.nook.download.UPDATE_ON_SCREEN_OFF", CloudServiceHandler.k_installOnScreenOff);
        }
        Log.d(TAG,"sendDownloadIntent Url: "+baseUrl);
        AndroidUtils.sendBroadcastForO(context, downloadIntent);
    }
    
    /**
     * Broadcasts FAILED_DOWNLOAD with only the ean, also used by sendDownloadIntent for
     * unsupported product types.
     */
    @Override
    public void sendDownloadRequestFailedIntent(Context context, String ean)
    {
        Intent intent = new Intent("com.bn.nook.download.FAILED_DOWNLOAD");
        intent.putExtra("com.bn.nook.download.FAILED_EAN", ean);
        AndroidUtils.sendBroadcastForO(context, intent);
    }
    
    /**
     * Reads locker_delivery_id for the ean, returning defaultValue when the provider gives no
     * cursor or no row.
     */
    @Override
    public long getDeliveryIdFromLocalProductData(Context context, String ean, long defaultValue) {
        final String columnName = "locker_delivery_id";
        long deliverId = getLongFromLocalProductData(context, ean, columnName, defaultValue);
        return deliverId;
    }
  
    /**
     * Returns null when the products provider has no row for the ean and the type is not 5 or 6.
     * versionCode is non-zero only for type 4.
     */
    @Override
    public CloudServiceHandler.DownloadValues getDownloadValuesFromLocalProductData(final Context context, final String ean, int productType, final boolean isAppUpdate) {
        Log.d(TAG,"getDownloadValuesFromLocalProductData: called for ean = "+ean+" type = "+productType);      
        Cursor c = null;
        CloudServiceHandler.DownloadValues values = null;
        try {
            String columns[] = new String[] {
                    "locker_delivery_id",
                    "installedVersionCode",
                    "appVersionCode"
            };
            c = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                    columns,
                    "ean=?", new String[] { ean }, null);
            Log.d(TAG,"queried for deliveryId, installed and app version code, cursor count = "+((c != null) ? c.getCount() : 0));  
            if (c != null) {
                if(c.moveToFirst())
                {
                    // Column 0 is locker_delivery_id, 1 is installedVersionCode and 2 is
                    // appVersionCode, in the order of the columns array.
                    long deliveryId =  c.getLong(0);

                    // In case of an app, we need to provide the doVersion, else we will submit "0" all the time
                    int doVersionCode = 0;
                    if(productType == 4)
                    {
                        // For an update the app version code is always used. Otherwise the
                        // installed code is preferred and zero falls back to the app code; for
                        // example installed 0 and app 37 give 37, while installed 12 gives 12.
                        if(isAppUpdate) { 
                            doVersionCode = c.getInt(2); //app vers code for updates
                            Log.d(TAG,"getDownloadValuesFromLocalProductData: appUpdate is true, so using app version code value ="+doVersionCode);  
                        }
                        else{
                            doVersionCode = c.getInt(1); //first check if installed app vers code is available
                            if(doVersionCode == 0) {//have not found it, so now lets fetch the download version code vaue
                                doVersionCode = c.getInt(2);
                                Log.d(TAG,"getDownloadValuesFromLocalProductData: installed version code is 0 so using app version code value ="+doVersionCode);  
                            }
                            else{
                                Log.d(TAG,"getDownloadValuesFromLocalProductData: using installed version code value ="+doVersionCode);
                            }
                        }
                    }

                    values = new CloudServiceHandler.DownloadValues();
                    values.ean = ean;
                    values.lockerDeliveryId = deliveryId;
                    values.versionCode = doVersionCode;
                    
                }
                // The cursor is closed and cleared here so the finally block closes it only when
                // an exception skips this line.
                c.close();
                c = null;
            }
            
            // For types 5 and 6 a found titleID replaces any values built from the products row,
            // so the result then carries only ean and titleID. A missing video row keeps the
            // earlier values or null.
            if(productType == 5 || productType == 6){
                Log.d(TAG,"type is Video, querying for titleID");      
                columns = new String [] {"titleID"}; 
                c = context.getContentResolver().query(Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos"),
                        columns,
                        "ean=?", new String[] { ean }, null);
                Log.d(TAG,"nookvideos query for titleID cursor count = "+((c != null) ? c.getCount() : 0)); 
                
                if(c != null)
                {
                    if(c.moveToFirst())
                    {
                        values = new CloudServiceHandler.DownloadValues();
                        values.ean = ean;
                        values.titleID = c.getString(0);
                        Log.d(TAG,"ean = " + ean + " titleID = "+values.titleID);  
                    }
                    else {
                        Log.d(TAG,"ean = " + ean + " titleID = NOT FOUND !!!!!!!!!!!!!!!!");  
                    }
                    c.close();
                    c = null;
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return values;
    }
    /**
     * Collects every downloadable, non-sample product, reading the versionCode column rather than
     * the two app version columns used above; a null cursor or no rows gives an empty list, never
     * null.
     */
    @Override
    public List<CloudServiceHandler.DownloadValues> getAllDownloadValuesFromLocalProductData(final Context context){
        Cursor c = null;
        List<DownloadValues> allDownloadValues;

        try {
            String columns[] = new String[] {
                    "ean",
                    "locker_delivery_id",
                    "product_type",
                    "versionCode"
            };
            c = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                    columns,
                    "isDownloadable=? AND isSample=?",
                    new String[] { "1" , "0"},
                    null);

            // The list is presized to the row count, or to zero when the query gave no cursor.
            allDownloadValues = new ArrayList<DownloadValues>(c != null ? c.getCount() : 0);
            if (c != null && c.moveToFirst()) {
                do {
                    DownloadValues values = new CloudServiceHandler.DownloadValues();
                    values.ean = c.getString(0);
                    values.lockerDeliveryId = c.getLong(1);
                    values.productType = c.getInt(2);
                    values.versionCode = c.getInt(3);
                    allDownloadValues.add(values);
                } while(c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return allDownloadValues;
    }
    
    /**
     * Copies optional extras fields from the library product into contentValues; nothing is
     * written when the product has no extras info.
     */
    @Override
    public void getExtrasInfoValues(ProductInfo.LibraryProductV2 libProdV2, ContentValues contentValues)
    {
        if (libProdV2.hasExtrasInfo()) {
            Log.d(TAG, "product has extras info: "+libProdV2.getExtrasInfo());
            Extras.ExtrasInfoV1 extrasInfo = libProdV2.getExtrasInfo();
            contentValues.put("appVersionCode", extrasInfo.getVersionCode());
            contentValues.put("version", extrasInfo.getVersionName());
            int count = extrasInfo.getSupportedDeviceVersionsCount();
            String supportedDeviceVersion = "";
            // Joins supported device versions with ", ", for example "1.0" and "2.0" become "1.0,
            // 2.0"; the key is only written when at least one version exists.
            for (int j = 0; j < count; j++) {
                if (j > 0)
                    supportedDeviceVersion += ", ";
                supportedDeviceVersion += extrasInfo.getSupportedDeviceVersions(j);
            }
            if(count > 0)
                contentValues.put("supportedDeviceVersion", supportedDeviceVersion);
            contentValues.put("_size", extrasInfo.getFootprint());
            // Integer division by 1000 drops the last three digits, so 1234567 is stored as 1234.
            long date = extrasInfo.getVersionDate() / 1000;
            contentValues.put("date_published", date);
            // Icon URLs are handed to CloudUtils together with the same ContentValues.
            CloudUtils.getImageURLs(extrasInfo.getIcons(), contentValues);
            // Connectivity and each support field are written only when present in the message, so
            // absent ones leave any existing value in contentValues untouched.
            if (extrasInfo.hasRequiresConnectivity()) {
                contentValues.put("requiresConnectivity", extrasInfo.getRequiresConnectivity());
            }
            if (extrasInfo.hasSupportInfo()) {
                if (extrasInfo.getSupportInfo().hasEmail())
                    contentValues.put("supportEmail", extrasInfo.getSupportInfo().getEmail());
                if (extrasInfo.getSupportInfo().hasPhone())
                    contentValues.put("supportPhone", extrasInfo.getSupportInfo().getPhone());
                if (extrasInfo.getSupportInfo().hasUrl())
                    contentValues.put("supportUrl", extrasInfo.getSupportInfo().getUrl());
            }
        }
    }
    /**
     * Reads one long column from the first products row matching the ean, falling back to
     * defaultValue for a null cursor or no match.
     */
    private long getLongFromLocalProductData(final Context context, final String ean, final String columnName, final long defaultValue){
        long paramValue = defaultValue;
        
        String columns[] = new String[] {           
                columnName
        };
        Cursor c = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,columns,"ean=?", new String[] { ean }, null);
        if(c != null){
            if(c.moveToFirst()){
                paramValue = c.getLong(c.getColumnIndex(columnName));
            }
            c.close();
        }
        return paramValue;
    }
    
    /**
     * Product type 4 is uninstalled by package name; other types have their file deleted. When
     * filePath is given, the passed type and package name are used as they are.
     */
    @Override
    public void deleteItemFiles(Context context, int productType, String ean, String filePath, String packageName)
    {
        Log.d(TAG, "deleteItemFile called for ean = " + ean + ", filePath = "+filePath + " Type = " + productType + " pkgName = "+packageName);
        int type = productType; 
        String pkgName = packageName;
        // Without a path, the products row supplies the path, package name and type, overriding
        // the arguments; cover_image is requested but not read. With no row, the passed type and
        // package name remain and filePath stays null.
        if(filePath == null){
            final String columns[] = new String[] {
                "_data",
                "cover_image",
                "product_type",
                "packageName"
            };
            Cursor c = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                columns,
                "ean=?", new String[] { ean }, null);
            if(c !=  null){
                Log.d(TAG, "deleteItemFile: got cursor for ean");
                if(c.getCount() > 0 && c.moveToFirst()){
                    filePath = c.getString(c.getColumnIndex("_data"));
                    Log.d(TAG, "filePath = "+filePath);
                    pkgName = c.getString(c.getColumnIndex("packageName"));
                    type = c.getInt(c.getColumnIndex("product_type"));
                    Log.d(TAG, "filePath = "+filePath+", pkgName = "+pkgName+", type = "+type);
                } 
                else{
                    Log.d(TAG, "deleteItemFile: cursor is empty!");                  
                }             
                c.close();
            } else {
                Log.d(TAG, "deleteItemFile: cursor is null!");
            }
        }
        if(type == 4){
            if(pkgName != null){
                Log.d(TAG,"Sending uninstall intent for Extra PkgName = "+pkgName);
                Intent uninstallIntent = new Intent("com.bn.action.REQUEST.BNUNINSTALL");
                uninstallIntent.putExtra("pkg.uninstallation.name", pkgName);
                // KEEP_DATA false asks the uninstaller to remove the app's data as well.
                uninstallIntent.putExtra("com.bn.nook.app.KEEP_DATA", false);
                AndroidUtils.sendBroadcastForO(context, uninstallIntent);
            } 
            else{
                Log.d(TAG,"NOT sending uninstall intent pkgName is NULL");
            }           
        } else {
            if(filePath != null){
                // The download entry is removed and the delete broadcast sent only after the file
                // deletion succeeds; a failed delete is only logged.
                if (IOUtils.deleteFile(filePath)){
                 DownloadUtils.deleteDownloadEntry(context, filePath, ean);
                 Log.d(TAG, "Sending delete intent for ean = " + ean + ", file = "+filePath);
                 Intent intent = new Intent("com.bn.nook.intent.action.sync.delete");
                 intent.putExtra("com.bn.nook.intent.extra.sync.delete.ean", ean);
                 intent.putExtra("com.bn.nook.intent.extra.sync.delete.path", filePath);
                 AndroidUtils.sendBroadcastForO(context, intent);
                 // Types 5 and 6 trigger a media scan of the deleted path.
                 if(type == 5 || type == 6) {
                     triggerMediaScanner(context, filePath);
                 }
                }
                else {
                    Log.d(TAG, "Unable to delete file ean = " + ean + ", file = " + filePath);
                }
            }
            else {
                Log.d(TAG, "deleteItemFile: filePath is null. So no file will be deleted.");
            }
        } 
    }
    
    @Override
    public void displayCloudError(final Context context, final String defaultCloudErrorLabel,
            final int errorType, final String displayType, final String displayValue, final String serviceName)
    {
        Log.d(TAG, "displayCloudError: title = " + defaultCloudErrorLabel + " statusErr = " + errorType
                + " errCode = " + displayType + " errText = " + displayValue + " errMsg = " + serviceName);

        // Forwards to the error dialog, passing serviceName in the message position before the
        // error type and display fields.
        LaunchUtils.showErrorDialogWithFlags(context, defaultCloudErrorLabel, serviceName, errorType, displayType, displayValue);
    }
    
    /**
     * Returns the full last-reading-point row cursor for the ean and current profile, or null if
     * the query fails; the caller must close a non-null cursor.
     */
    @Override
    public Cursor getReadPositionRow(final Context context, final String ean)
    {
        final long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        // The profile id is written into the selection text while the ean is bound as an argument.
        final String selection = "ean = ? AND profileId = " + profileId;

        Log.d(TAG, "getReadPositionRow: getting cursor for ean = "+ean+" profileId = "+profileId);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(LastReadingPoint.CONTENT_URI_CLIENT, null,
                    selection, new String[] { ean }, null);
            Log.d(TAG, "getReadPositionRow: cursorCount = "+((c != null) ? c.getCount() : 0));
        }
        catch (Throwable e) {
            Log.d(TAG, "getReadPositionRow: could not get cursor for ean = "+ean+" to get luid!"+e);
        }
        return c;
    }

    /**
     * Returns the luid of the first matching row for the current profile, or null if there is no
     * row or the query throws; the cursor is always closed.
     */
    @Override
    public String getReadPositionLuid(final Context context, final String ean)
    {
        final long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        final String columnName = "luid";
        final String columns[] = new String[] {columnName};
        final String selection = "ean = ? AND profileId = " + profileId;

        Log.d(TAG, "getReadPositionLuid: querying for ean = "+ean+" profileId = "+profileId);
        Cursor c = null;
        String luid = null;
        try {
            c = context.getContentResolver().query(LastReadingPoint.CONTENT_URI_CLIENT, columns, selection, new String[] { ean }, null);
            if (c != null && c.moveToFirst()) {
                luid = c.getString(0);
            }
            else {
                Log.d(TAG, "getReadPositionLuid: luid not found!");
            }
        }
        catch (Throwable e) {
            Log.d(TAG, "getReadPositionLuid: could not get cursor for ean = "+ean+" to get luid!"+e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return luid;
    }

    /**
     * Returns the offsetrmsdk string of the first matching row for the current profile, or null on
     * no row or error, closing the cursor in every path.
     */
    @Override
    public String getReadPositionValue(final Context context, final String ean)
    {
        Log.d(TAG, "getReadPositionValue: ean = "+ean);
        final long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        final String columnName = "offsetrmsdk";
        final String columns[] = new String[] {columnName};
        Cursor c = null;
        String selection = "ean = ? AND profileId = " + profileId;
            String value = null;
            try {
                c = context.getContentResolver().query(LastReadingPoint.CONTENT_URI_CLIENT,
                        columns,
                        selection, new String[] { ean }, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        value = c.getString(0);
                    }
                }
            }
            catch (Throwable e) {
                Log.d(TAG, "getReadPositionValue: could not get cursor for ean = "+ean+" to get value!"+e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return value;
    }
    /**
     * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file: URI, used after a video file is deleted.
     */
    private void triggerMediaScanner(Context context, String filePath) {
        Log.d(TAG, "triggerMediaScanner: " + filePath);
        Uri mediaFileuri = Uri.fromFile(new File(filePath));
        Log.d(TAG, "triggerMediaScanner: Sending boradcast ACTION_MEDIA_SCANNER_SCAN_FILE for uri = " + mediaFileuri);
        AndroidUtils.sendBroadcastForO(context, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaFileuri));
    }    
}
