/*
 * Launch helpers that send intents, mostly limited to this app's own package, to open shop
 * details, search, error dialogs and library screens. They also open owned products (apps,
 * audiobooks, reader titles) after validity, entitlement and file-move checks. Other helpers find
 * the removable card's download directory and keep settings in shared preferences. Static state is
 * shared by all callers: a main-thread handler, a single background thread, a cached card path and
 * a mounted volume name kept both in memory and in a file. Product launches by EAN run
 * launchProductFromDatabase on the background thread, then launchProductWithOptions, which hands
 * off to launchApp or to the reader.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import com.lorvoro.lib.epdcommon.EpdUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bn.nook.model.profile.Entitlements;
import app.model.ProfileHelper;

import com.lorvoro.app.lib.R;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.SafeToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import audiobook.AudiobookUrls;


import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import com.lorvoro.lib.search.SearchConfig;

import com.lorvoro.cloudcall.CloudRequestError;

import com.bn.nook.model.MoveFilesManager;

public abstract class LaunchUtils
  extends CommonLaunchUtils
{
  /**
   * Handler on the main looper. Launch checks that may run on the background thread post their
   * toasts and reader or player starts through it, so these run on the UI thread.
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set once by the static block. Tasks posted here run one at a time on a single thread, in
   * posting order, so library lookups and last-accessed updates never overlap each other.
   */
  private static Handler backgroundHandler;
  /**
   * In-memory copy of the volume root saved by saveMountedVolumeName, which also writes it to the
   * mounted_volume_name file under the main file path. getMountedVolumeName reads that file when
   * this field is empty.
   */
  private static String mountedVolumeName;
  /**
   * Cached result of findExternalSdCardPath, filled by refreshSdCardPath or setSdCardPath. Null
   * means not yet cached, while an empty string is a cached "no card found".
   */
  private static String sdCardPath = null;
  private static String reservedValue = null;
  public static int maxItems = 100;
  
  static
  {
    // The thread must be started before its looper is read, because HandlerThread.getLooper
    // returns null for a thread that is not alive.
    HandlerThread thread = new HandlerThread("LaunchUtils - BG");
    thread.start();
    backgroundHandler = new Handler(thread.getLooper());
  }
  
  public static void showShopDetailsWithSearchType(Context context, String ean, int searchFromType)
  {
    showShopSearchDetails(context, ean, searchFromType);
  }
  
  public static void launchSizeLimitActivity(Context context, ParcelableProduct product)
  {
    // The size-limit screen receives the product marshalled to bytes under
    // "marshalledParcelableProduct" rather than as a Parcelable extra.
    Intent intent = new Intent("com.lorvoro.intent.action.SIZE_LIMIT_ACTIVITY");
    intent.setFlags(268435456);
    intent.putExtra("marshalledParcelableProduct", product.toBytes());
    startIntentInApp(context, intent);
  }
  
  public static void clearMountedVolumeName()
  {
    // The memory copy is cleared before the file, and any failure to delete the file is swallowed.
    // After a failed delete, getMountedVolumeName reads the old name back from the file.
    mountedVolumeName = null;
    try
    {
      File file = new File(NookApplication.getMainFilePath() + "/mounted_volume_name");
      if (file.exists()) {
        file.delete();
      }
      return;
    }
    catch (Exception e) {}
  }
  
  private static void ensureExternalSdCardDir(String path)
  {
    // The outcome is only logged, so callers get the path back whether or not the folder now
    // exists.
    File file = new File(path);
    if (file.exists())
    {
      Log.d("LaunchUtils", "ExternalSDCardPath exists");
      return;
    }
    if (file.mkdirs())
    {
      Log.d("LaunchUtils", "ExternalSDCardPath folder created");
      return;
    }
    Log.d("LaunchUtils", "Create ExternalSDCardPath folder failed");
  }
  
  public static void saveOneCreditPrice(Context context, String price)
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("one_credit_price", price);
    editor.commit();
  }
  
  // Replaces the first occurrence of one app package prefix with the other one.
  public static String swapAppPackageName(String name)
  {
    if (name == null) {
      return null;
    }
    // Example: "/storage/X/Android/data/com.lorvoro.app/files" becomes
    // "/storage/X/Android/data/bn.ereader/files". The reverse swap is tried only when the first
    // prefix is absent.
    String from = "com.lorvoro.app";
    boolean contains = name.contains("com.lorvoro.app");
    String to = "bn.ereader";
    if (!contains)
    {
      to = "com.lorvoro.app";
      from = "bn.ereader";
    }
    int length = from.length();
    StringBuilder builder = new StringBuilder(name);
    int index = builder.indexOf(from);
    if (index >= 0)
    {
      builder.replace(index, length + index, to);
      return builder.toString();
    }
    // Gives null rather than the input when neither prefix occurs; generateAlternateSDPath filters
    // out that case before calling.
    return null;
  }
  
  /**
   * The same card path under the other app package name, where the other generation of the app
   * keeps its files. A path that names neither package comes back unchanged.
   */
  public static String generateAlternateSDPath(String path)
  {
    // Null and unrelated paths come back as given, so swapAppPackageName's null result is never
    // reached from here.
    if ((path == null) || (!path.contains("com.lorvoro.app") && !path.contains("bn.ereader"))) {
      return path;
    }
    return swapAppPackageName(path);
  }
  
  public static void refreshSdCardPath(Context context)
  {
    // Recomputes and caches the path. The search also saves the mounted volume name and creates
    // the folder as side effects.
    sdCardPath = findExternalSdCardPath(context);
  }
  
  static String queryClassNameByEan(Context context, String ean)
  {
    // Reads the products content provider by EAN. The result is the first row's className, or null
    // when the cursor is null or empty. The cursor is closed in every case.
    String[] projection = { "className" };
    String[] selectionArgs = { ean };
    Cursor cursor = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, projection, "ean= ?", selectionArgs, null);
    String className = null;
    if (cursor != null)
    {
      try
      {
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          className = cursor.getString(cursor.getColumnIndex("className"));
        }
      }
      catch (CursorIndexOutOfBoundsException e) {}
      finally
      {
        cursor.close();
      }
    }
    return className;
  }
  
  public static void setSdCardPath(Context context, String path)
  {
    // The context is unused. A null path clears the cache, so the next getSdCardPath searches
    // again.
    sdCardPath = path;
  }
  
  public static Intent buildErrorDialogIntent(String title, String message, int err, String errorCode, String error)
  {
    // Extra keys read by the error dialog screen: the int goes under "err" and the code string
    // under "errcode".
    return new Intent("com.bn.nook.home.action.ERROR_DIALOG").putExtra("title", title).putExtra("message", message).putExtra("err", err).putExtra("errcode", errorCode).putExtra("error", error);
  }
  
  public static void setIdentityProvider(Context context, LocalyticsUtils.IdentityProvider provider)
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("identity_provider", provider.toString());
    editor.commit();
  }
  
  public static String getSdCardPath(Context context)
  {
    // A null cache triggers a fresh search on each call without storing the result; only
    // refreshSdCardPath stores it. A cached empty string is returned as it is.
    String path = sdCardPath;
    if (path == null) {
      return findExternalSdCardPath(context);
    }
    return path;
  }
  
  public static void saveShopReadoutsEnv(Context context, String env)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("qa_social_configuration_pref", 0).edit();
    editor.putString("qa_shop_readouts_configuration_env", env);
    editor.commit();
  }
  
  private static String findExternalSdCardPath(Context context)
  {
    // Stays empty when nothing is found or an exception occurs, and an empty path is still
    // returned.
    String path = "";
    try
    {
      // One entry per storage volume. An entry can be null when that volume is not available,
      // which is why the loop below skips nulls.
      File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
      int count = Array.getLength(dirs);
      int i = 0;
      // Use the first download dir that is not on emulated or internal storage
      while (i < count)
      {
        File dir = dirs[i];
        if ((dir == null) || (dir.getAbsolutePath().contains("emulated")) || (dir.getAbsolutePath().contains("/storage/spsd/")))
        {
          i++;
          continue;
        }
        path = dir.getAbsolutePath();
        // Example: "/storage/1A2B-3C4D/Android/data/pkg/files/Download" splits to
        // "/storage/1A2B-3C4D", which is saved as the mounted volume name.
        String volume = path.split("/Android")[0];
        if (!TextUtils.isEmpty(volume)) {
          saveMountedVolumeName(volume);
        }
        break;
      }
      if (TextUtils.isEmpty(path))
      {
        Log.d("LaunchUtils", "getExternalSDCardPath: Empty path, cannot file sd path");
        String volumeName = getMountedVolumeName();
        // Fallback when no removable directory is listed: the path is rebuilt from the saved
        // volume name, this package and the last segment of the first directory. With volume
        // "/storage/1A2B-3C4D" and dirs[0] ending in "/files/Download", the result is
        // "/storage/1A2B-3C4D/Android/data/" + package + "/files/Download".
        if ((volumeName != null) && (dirs.length > 0))
        {
          File volumeDir = new File(Uri.parse(volumeName).getPath());
          String firstDir = dirs[0].getAbsolutePath();
          String lastSegment = firstDir.split("/")[(firstDir.split("/").length - 1)];
          path = volumeDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/" + lastSegment;
        }
        else
        {
          // Last fallback: the adaptive storage support package's data directory is used, plus
          // "/files/Download", only when that directory contains "expand".
          // isAdaptiveStorageSupport detects this result by its package name.
          try
          {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.lorvoro.app.adaptivestoragesupport", 0);
            Log.d("LaunchUtils", "getExternalSDCardPath: Adaptive storage support package file dir " + applicationInfo.dataDir);
            if (applicationInfo.dataDir.contains("expand")) {
              path = applicationInfo.dataDir + "/files/Download";
            }
          }
          catch (PackageManager.NameNotFoundException e)
          {
            Log.e("LaunchUtils", "getExternalSDCardPath: Adaptive storage support package not found: " + e);
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d("LaunchUtils", "getExternalSDCardPath: Exception: " + e);
    }
    Log.d("LaunchUtils", "getExternalSDCardPath: " + path);
    // Runs even for an empty path.
    ensureExternalSdCardDir(path);
    return path;
  }
  
  public static void setSocialConfigurationEnabled(Context context, boolean enabled)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("qa_social_configuration_pref", 0).edit();
    editor.putBoolean("qa_social_configuration", enabled);
    editor.commit();
  }
  
  public static int getGooglePlayServicesVersion(Context context)
  {
    try
    {
      // The versionCode of the Google Play services package. The method returns 0 when that
      // package is not installed.
      int versionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
      return versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e("LaunchUtils", " Google Play Services not installed!");
    }
    return 0;
  }
  
  public static void saveSocialConfigEnv(Context context, String env)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("qa_social_configuration_pref", 0).edit();
    editor.putString("qa_social_configuration_env", env);
    editor.commit();
  }
  
  public static String getIdentityProvider(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("identity_provider", "NA");
  }
  
  public static void saveSdCardState(Context context, boolean enabled, String message)
  {
    // Without READ_EXTERNAL_STORAGE, and unless the card path is the adaptive storage one, the
    // method requests the permission under the "launch_sd_card" tag and leaves both the setting
    // and the toast untouched. isAdaptiveStorageSupport may trigger a full card path search.
    if ((ConfigFlags.isPermissionMissing(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) && (!isAdaptiveStorageSupport(NookApplication.getContext())))
    {
      ActivityHelper.requestStoragePermission(context, null, "launch_sd_card");
      return;
    }
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("sdcard", enabled);
    editor.commit();
    if (message != null) {
      SafeToast.createFromText(context, message, 0).show();
    }
  }
  
  public static String getOneCreditPrice(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("one_credit_price", "");
  }
  
  private static void setSearchTypeFromCode(int searchFromType)
  {
    // Codes 0 to 4 map to labels. Any other code, including 5 from startSearchActivity, stores an
    // empty string in the shared search analytics data.
    String searchType = "";
    switch (searchFromType)
    {
    case 0:
      searchType = "Global";
      break;
    case 1:
      searchType = "Shop";
      break;
    case 2:
      searchType = "Wishlist";
      break;
    case 3:
      searchType = "Library";
      break;
    case 4:
      searchType = "Audiobooks_Shop";
      break;
    }
    LocalyticsUtils.getInstance().searchData.mSearchType = searchType;
  }
  
  static String queryPackageNameByEan(Context context, String ean)
  {
    String[] projection = { "packageName" };
    String[] selectionArgs = { ean };
    Cursor cursor = context.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, projection, "ean= ?", selectionArgs, null);
    String packageName = null;
    if (cursor != null)
    {
      try
      {
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        }
      }
      catch (CursorIndexOutOfBoundsException e) {}
      finally
      {
        cursor.close();
      }
    }
    return packageName;
  }
  
  private static void tagSearchScreen(Context context, int searchFromType)
  {
    // Codes 2 and 4 get their own screen types. Every other code, including 1 and 5, is tagged as
    // shop search.
    AnalyticsTypes.ScreenType screenType = AnalyticsTypes.ScreenType.SEARCH_SHOP;
    if (searchFromType == 2) {
      screenType = AnalyticsTypes.ScreenType.WISHLIST_SEARCH;
    } else if (searchFromType == 4) {
      screenType = AnalyticsTypes.ScreenType.SEARCH_AUDIOBOOKS_SHOP;
    }
    if ((context instanceof Activity)) {
      AnalyticsManager.getInstance().tagScreen((Activity)context, screenType);
    } else {
      AnalyticsManager.getInstance().tagScreen(screenType);
    }
  }
  
  public static String getShopReadoutsEnv(Context context)
  {
    return context.getSharedPreferences("qa_social_configuration_pref", 0).getString("qa_shop_readouts_configuration_env", "prod");
  }
  
  public static void saveMountedVolumeName(String volumeName)
  {
    // The memory copy is set first, and file errors are swallowed, so the name is still returned
    // from memory in this process even if the file write fails.
    mountedVolumeName = volumeName;
    try
    {
      File file = new File(NookApplication.getMainFilePath() + "/mounted_volume_name");
      FileOutputStream outputStream = new FileOutputStream(file);
      try
      {
        if (!file.exists()) {
          file.createNewFile();
        }
        // Encoded with the platform default charset, which getMountedVolumeName also uses to
        // decode, so the name round-trips.
        outputStream.write(volumeName.getBytes());
        outputStream.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        outputStream.close();
      }
    }
    catch (Exception e) {}
  }
  
  public static boolean isSocialConfigurationEnabled(Context context)
  {
    return context.getSharedPreferences("qa_social_configuration_pref", 0).getBoolean("qa_social_configuration", false);
  }
  
  public static void startIntentInApp(Context context, Intent intent)
  {
    startIntentWithBundle(context, intent, null);
  }
  
  public static String getSocialConfigurationEnv(Context context)
  {
    return context.getSharedPreferences("qa_social_configuration_pref", 0).getString("qa_social_configuration_env", null);
  }
  
  public static void startIntentWithBundle(Context context, Intent intent, Bundle options)
  {
    // setPackage limits resolution to components of this app, so an implicit action is never
    // handled by another app. Options may be null.
    intent.setPackage(context.getPackageName());
    context.startActivity(intent, options);
  }
  
  public static String getMountedVolumeName()
  {
    // An empty cached string counts as missing. A name read from the file is not written back to
    // the field, so each call rereads the file until saveMountedVolumeName runs.
    if (!TextUtils.isEmpty(mountedVolumeName)) {
      return mountedVolumeName;
    }
    try
    {
      File file = new File(NookApplication.getMainFilePath() + "/mounted_volume_name");
      if (!file.exists()) {
        return null;
      }
      // The file length sizes the buffer. Any exception while reading gives null.
      byte[] bytes = new byte[(int)file.length()];
      FileInputStream inputStream = new FileInputStream(file);
      try
      {
        inputStream.read(bytes);
      }
      finally
      {
        inputStream.close();
      }
      return new String(bytes);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public static void startActivityForResultInApp(Activity activity, Intent intent, int requestCode)
  {
    // Same restriction to this app's package as startIntentWithBundle, for launches that return a
    // result.
    intent.setPackage(activity.getPackageName());
    activity.startActivityForResult(intent, requestCode);
  }
  
  public static boolean handleKnownError(Context context, CloudRequestError serviceError)
  {
    boolean handled = true;
    // A null context returns true without showing anything.
    if (context == null) {
      return true;
    }
    String errorCode = serviceError.getUserCode();
    // Seven known user codes show a dialog with the service's customer message and return true.
    // Any other code returns false and shows nothing, leaving the error to the caller.
    if ((!"AD1308".equals(errorCode)) && (!"AD1318".equals(errorCode)) && (!"AD9999".equals(errorCode)) && (!"LY7013".equals(errorCode)) && (!"LY7017".equals(errorCode)) && (!"AD1319".equals(errorCode)) && (!"AD8241".equals(errorCode))) {
      handled = false;
    } else {
      showErrorDialog(context, context.getString(R.string.title_action_failed), serviceError.getCustomerMessage(), 0, errorCode, serviceError.toString());
    }
    return handled;
  }
  
  public static boolean hasSdCardPath(Context context)
  {
    // May trigger a card path search through getSdCardPath.
    return !TextUtils.isEmpty(getSdCardPath(context));
  }
  
  public static boolean isAdaptiveStorageSupport(Context context)
  {
    String path = getSdCardPath(context);
    // True when the card path contains "adaptivestoragesupport", as the last fallback in
    // findExternalSdCardPath produces.
    return (path != null) && (path.contains("adaptivestoragesupport"));
  }
  
  public static boolean isSdCardEnabled(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sdcard", false);
  }

  /**
   * Clears the app chosen as the default for opening this file, when that app is this one: the
   * system lets an app clear only its own defaults. True when they were cleared.
   */
  public static boolean clearDefaultLauncher(Context context, String filePath, String launcherType)
  {
    if (TextUtils.isEmpty(filePath)) {
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The MIME type is derived by ReaderUtils from the launcher type and the file path.
    intent.setDataAndType(Uri.fromFile(new File(filePath)), ReaderUtils.resolveMimeType(launcherType, filePath));
    PackageManager pm = context.getPackageManager();
    // When several apps handle the type and none is the default, resolveActivity returns the
    // system chooser. Its package is not this one, so the method returns false.
    ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (info == null || info.activityInfo == null || !context.getPackageName().equals(info.activityInfo.packageName)) {
      return false;
    }
    // Clears every preferred activity this package holds, not only the one for this file type.
    pm.clearPackagePreferredActivities(context.getPackageName());
    return true;
  }
  
  private static void launchProductFromDatabase(Context context, String ean, Bundle options)
  {
    ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(context.getContentResolver());
    LibraryDao libraryDao = new LibraryDao(context, false);
    // The library query is scoped to the current profile from the account state.
    libraryDao.setCurrentProfile(accountState.getProfileId(), accountState.getProfileType());
    CursorWrapper cursorWrapper = libraryDao.queryLibraryItem(ean);
    // A null cursor launches nothing and shows no message. An empty cursor leaves the product
    // null, and launchProductWithOptions then posts the invalid-item toast.
    if (cursorWrapper != null)
    {
      Product product = null;
      if (cursorWrapper.moveToFirst()) {
        product = Products.newLockerProductFromCursor(cursorWrapper);
      }
      ParcelableProduct parcelableProduct = null;
      if (product != null) {
        parcelableProduct = ParcelableProduct.copyOf(product);
      }
      // The cursor is closed before the launch, which may post further work to either handler.
      cursorWrapper.close();
      launchProductWithOptions(context, parcelableProduct, options);
    }
    // Released on both paths, including a null cursor.
    libraryDao.release();
  }
  
  public static boolean launchProductFromItem(Context context, Product product)
  {
    return launchApp(context, product.getEan(), product.getAppPackageName(), product.isApp(), null);
  }
  
  public static boolean launchProductFromItemWithBundle(Context context, Product product, Bundle options)
  {
    return launchApp(context, product.getEan(), product.getAppPackageName(), product.isApp(), options);
  }
  
  public static boolean launchPackage(Context context, String ean, String packageName, boolean isPackage)
  {
    return launchApp(context, ean, packageName, isPackage, null);
  }
  
  public static boolean launchApp(final Context context, final String ean, String packageName, boolean isPackage, Bundle options)
  {
    final String packageNameCopy = packageName;
    // The last-accessed date is updated on the background thread. It is posted before any launch
    // check, so it is recorded even when this method returns false. Failures are only logged.
    backgroundHandler.post(new Runnable()
    {
      public void run()
      {
        try
        {
          Log.d("LaunchUtils", "Updating last accessed date for " + packageNameCopy);
          Entitlements.updateLastAccessedDate(context.getContentResolver(), Entitlements.IdType.EAN, ean);
        }
        catch (Exception e)
        {
          Log.d("LaunchUtils", "Failed to update last accessed date for " + packageNameCopy, e);
        }
      }
    });
    Intent intent;
    if (isPackage)
    {
      // The shop package opens its fixed storefront activity instead of the package's launch
      // intent.
      if (packageName.equals("com.lorvoro.lib.shop"))
      {
        intent = new Intent().setClassName("com.lorvoro.lib.shop", "com.lorvoro.lib.shop.WebStorefrontActivity").setFlags(268435456);
      }
      else
      {
        // A null launch intent means the package is absent or has no launcher activity. The method
        // then returns false without any toast.
        intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
        {
          Log.d("LaunchUtils", "Failed to obtain launch intent for package " + packageName);
          return false;
        }
        intent.setFlags(270532608);
      }
    }
    else
    {
      if (packageName == null) {
        // For non-package items, the package is looked up by EAN in the products provider when
        // none is given.
        packageName = queryPackageNameByEan(context, ean);
      }
      intent = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
      if (intent == null)
      {
        Log.d("LaunchUtils", "Failed to obtain launch intent for package, creating new one for " + packageName);
        // With no launch intent, the EAN itself is parsed as a flattened "package/class"
        // component. ComponentName.unflattenFromString yields null for text with no slash.
        intent = new Intent("android.intent.action.MAIN", null).setComponent(ComponentName.unflattenFromString(ean));
      }
      intent.setFlags(270532608);
      if (packageName != null)
      {
        intent.setPackage(packageName);
        // A class name from the provider replaces whatever activity the launch intent named.
        String className = queryClassNameByEan(context, ean);
        if (className != null) {
          intent.setClassName(packageName, className);
        }
      }
      intent.addCategory("android.intent.category.LAUNCHER");
    }
    startIntentWithBundle(context, intent, options);
    return true;
  }
  
  public static void assignToShelf(Context context, String ean)
  {
    Intent intent = new Intent("com.lorvoro.library.ASSIGN_TO_SHELF");
    if (!(context instanceof Activity)) {
      // Only contexts that are not activities get these extra flags.
      intent.setFlags(268468224);
    }
    intent.putExtra("PRODUCT_EAN", ean);
    startIntentInApp(context, intent);
  }
  
  public static void launchAudiobookSubscriptionBrowser(Context context, boolean flag)
  {
    Log.d("LaunchUtils", "launchBrowserForPurchaseAudiobookSubscription");
    // Opens the subscription URL in any app that handles VIEW. Unlike startIntentInApp, it is not
    // limited to this package.
    ContextCompat.startActivity(context, new Intent("android.intent.action.VIEW", Uri.parse(AudiobookUrls.getSubscriptionUrl(context, flag))), null);
  }
  
  public static void showProductDetailsWithSearchType(Context context, String ean, int searchFromType, int extra)
  {
    showShopSearchDetails(context, ean, searchFromType);
  }
  
  /** Opens the end-of-book screen of the book with this EAN, over the reader. */
  public static void launchEOBDetailsActivity(Context context, String ean, Bundle extras) {
    Intent intent = new Intent();
    // E-paper devices open the customer reviews end-of-book screen; other devices open the product
    // details one.
    intent.setClassName(context, EpdUtils.isEpdDevice()
        ? "com.lorvoro.lib.shop.productdetails.EpdCustomerReviewsEOBActivity"
        : "com.lorvoro.lib.shop.productdetails.LcdProductDetailsEOBActivity");
    intent.putExtra("product_details_ean", ean);
    if (extras != null) {
      // Extras are added after the EAN, so a "product_details_ean" key in extras replaces the ean
      // argument.
      intent.putExtras(extras);
    }
    // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  public static void showProductDetails(Context context, String ean, Uri contentUri)
  {
    showProductDetailsExtended(context, ean, contentUri, false);
  }
  
  public static void showProductDetailsExtended(Context context, String ean, Uri contentUri, boolean hideTabs)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.show.details");
    intent.putExtra("product_details_ean", ean);
    intent.putExtra("product_details_extra_contenturi", contentUri);
    intent.putExtra("extra_hide_tabs", hideTabs);
    // "component_name" carries the caller's description from CommonLaunchUtils for the details
    // screen.
    intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
    intent.addFlags(335544320);
    startIntentInApp(context, intent);
  }
  
  public static void showShopSearchDetails(Context context, String ean, int searchFromType)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.show.details");
    intent.setFlags(268435456);
    intent.putExtra("product_details_ean", ean);
    intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
    // The search type goes only into the extra here; setSearchTypeFromCode is not called, so the
    // analytics search label is unchanged.
    intent.putExtra("search_from_type", searchFromType);
    startIntentInApp(context, intent);
  }
  
  public static void launchDiskFullActivity(Context context)
  {
    Intent intent = new Intent("com.lorvoro.app.action.DISK_FULL");
    intent.setFlags(268435456);
    startIntentInApp(context, intent);
  }
  
  public static void showEobDetails(Context context, String ean, ParcelableProduct product)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.show.details");
    intent.putExtra("product_details_ean", ean);
    intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
    intent.putExtra("extra_eob_details_request", true);
    intent.putExtra("extra_product", product);
    intent.addFlags(335544320);
    startIntentInApp(context, intent);
    // The transition override applies to the start just made, and only activity contexts can make
    // it.
    if ((context instanceof Activity)) {
      ((Activity)context).overridePendingTransition(17432576, 17432577);
    }
    // Marks the product page analytics as coming from the end-of-book section.
    AnalyticsManager.getInstance().pdpData.mShopSection = "EOB";
  }
  
  public static void showErrorDialog(Context context, String title, String message, int err, String errorCode, String error)
  {
    showErrorDialogWithOptions(context, null, title, message, err, errorCode, error, false);
  }
  
  public static void showErrorDialogWithOptions(Context context, String bookEan, String title, String message, int err, String errorCode, String error, boolean showFeedback)
  {
    showErrorDialogFull(context, bookEan, title, message, err, errorCode, error, showFeedback, false);
  }
  
  public static void showErrorDialogFull(Context context, String bookEan, String title, String message, int err, String errorCode, String error, boolean showFeedback, boolean showSignout)
  {
    // No dialog is shown while sharing is in progress. showErrorDialogWithFlags skips this check.
    if (CommonLaunchUtils.isSharing()) {
      return;
    }
    Intent intent = buildErrorDialogIntent(title, message, err, errorCode, error);
    intent.putExtra("show_feedback", showFeedback);
    intent.putExtra("show_signout", showSignout);
    // Null when reached through showErrorDialog or other overloads without a book.
    intent.putExtra("com.bn.intent.extra.book.ean", bookEan);
    intent.setFlags(268435456);
    startIntentInApp(context, intent);
  }
  
  public static void showErrorDialogWithFlags(Context context, String title, String message, int err, String errorCode, String error)
  {
    Intent intent = buildErrorDialogIntent(title, message, err, errorCode, error);
    intent.setFlags(268435456);
    startIntentInApp(context, intent);
  }
  
  public static void showProductDetailsFromUri(Context context, String ean, Uri contentUri)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.show.details");
    intent.putExtra("product_details_ean", ean);
    intent.putExtra("product_details_extra_contenturi", contentUri);
    intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
    if (!(context instanceof Activity)) {
      // Flags are added only when the context is not an activity.
      intent.addFlags(469762048);
    }
    startIntentInApp(context, intent);
  }
  
  public static void showProductDetailsWithSearch(Context context, String ean, Uri contentUri)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.show.details");
    intent.putExtra("product_details_ean", ean);
    intent.putExtra("product_details_extra_contenturi", contentUri);
    // Type 3 is the code setSearchTypeFromCode labels Library.
    intent.putExtra("search_from_type", 3);
    intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
    intent.addFlags(335544320);
    startIntentInApp(context, intent);
  }
  
  public static void manageShelf(Activity activity, String shelfId, String shelfName)
  {
    Intent intent = new Intent("com.lorvoro.library.MANAGE_SHELF");
    // An empty id is left out, but the name is always put, even when null.
    if (!TextUtils.isEmpty(shelfId)) {
      intent.putExtra("SHELF_ID", shelfId);
    }
    intent.putExtra("SHELF_NAME", shelfName);
    startIntentInApp(activity, intent);
    AnalyticsManager.getInstance().tagScreen(activity, AnalyticsTypes.ScreenType.LIBRARY_SHELVES_MANAGE);
  }
  
  public static void manageStorage(Activity activity)
  {
    startIntentInApp(activity, new Intent("com.lorvoro.library.MANAGE_STORAGE"));
  }
  
  public static void launchSearch(Context context)
  {
    startSearchActivity(context, null, 0);
  }
  
  public static void launchSearchWithType(Context context, int searchFromType)
  {
    startSearchActivity(context, null, searchFromType);
  }
  
  public static void startSearchActivity(Context context, String query, int searchFromType)
  {
    Intent intent = new Intent();
    intent.setFlags(8388608);
    intent.putExtra("search_from_type", searchFromType);
    // Codes 1, 2, 4 and 5 are tagged and aim the search at the shop results activity through the
    // corpus URI. Codes 0 and 3 open plain search.
    if ((searchFromType == 1) || (searchFromType == 2) || (searchFromType == 4) || (searchFromType == 5))
    {
      tagSearchScreen(context, searchFromType);
      intent.setData(Uri.parse("qsb.corpus://" + SearchConfig.corpusAuthority + "/com.lorvoro.lib.shop.V2.ResultsV2Activity"));
    }
    // Runs for every code, so an unmapped code overwrites the label with an empty string.
    setSearchTypeFromCode(searchFromType);
    if (query != null) {
      intent.putExtra("editable_query_string", query);
    }
    // An explicit component in the search package that SearchConfig names.
    intent.setComponent(new ComponentName(SearchConfig.searchPackage, "com.lorvoro.lib.search.SearchActivity"));
    if ((context instanceof Activity))
    {
      Activity activity = (Activity)context;
      // Activity contexts start search for a result with request code 0 and a custom exit
      // transition.
      startActivityForResultInApp(activity, intent, 0);
      activity.overridePendingTransition(0, 17432577);
      return;
    }
    startIntentInApp(context, intent);
  }
  
  public static void launchProductByEan(Context context, String ean)
  {
    launchProductByEanWithBundle(context, ean, null);
  }
  
  public static void launchProductByEanWithBundle(final Context context, final String ean, final Bundle options)
  {
    Runnable launchTask = new Runnable()
    {
      public void run()
      {
        launchProductFromDatabase(context, ean, options);
      }
    };
    // The database lookup must not run on the main thread
    if (DeviceUtils.onMainThread()) {
      backgroundHandler.post(launchTask);
    } else {
      launchTask.run();
    }
  }
  
  public static boolean launchProduct2(Context context, Product product)
  {
    Log.d("LaunchUtils", "launchProduct(Context, Product)");
    return launchProductWithOptions(context, product, null);
  }
  
  public static boolean launchProductWithOptions(final Context context, final Product product, final Bundle options)
  {
    Log.d("LaunchUtils", "launchProduct(Context, Product, Bundle)");
    // Checks run in order: validity, entitlement, moving files, openability. Each failure posts
    // its toast through mainHandler, since this method may run on the background thread, and
    // returns false.
    if ((product == null) || (!product.isValid()))
    {
      mainHandler.post(new Runnable()
      {
        public void run()
        {
          SafeToast.createFromResource(context, R.string.launch_error_invalid_item, 1).show();
        }
      });
      return false;
    }
    ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(context.getContentResolver());
    if ((accountState != null) && (!product.isEntitlementExempt()))
    {
      // Entitlement is checked against the linked EAN when one exists. It is skipped for exempt
      // products and when there is no account state.
      String ean = product.hasLinkedEan() ? product.getLinkedEan() : product.getEan();
      if (!Entitlements.isEntitledBlocking(context.getContentResolver(), accountState.getProfileId(), ean))
      {
        mainHandler.post(new Runnable()
        {
          public void run()
          {
            SafeToast.createFromResource(context, R.string.launch_error_no_permission, 1).show();
          }
        });
        return false;
      }
    }
    // A product whose files are being moved cannot be opened until the move ends.
    if (MoveFilesManager.getInstance().isMoving(product.getEan()))
    {
      mainHandler.post(new Runnable()
      {
        public void run()
        {
          SafeToast.createFromResource(context, R.string.launch_error_moving_on_progress, 1).show();
        }
      });
      return false;
    }
    if (!product.isUserOpenable(context))
    {
      // Downloaded UV videos that cannot be played get their own toast. Every other unopenable
      // product opens its details screen, still returning false.
      if ((product.isVideo()) && (product.getIsUV()) && (product.isDownloaded()) && (!product.isVideoPlaybackSupported()))
      {
        mainHandler.post(new Runnable()
        {
          public void run()
          {
            SafeToast.createFromResource(context, R.string.uv_video_unsupported, 1).show();
          }
        });
        return false;
      }
      showProductDetails(context, product.getEan(), null);
      return false;
    }
    if (product.isApp()) {
      // Apps go through launchApp, whose result becomes this method's result.
      return launchProductFromItem(context, product);
    }
    if (DeviceUtils.onMainThread())
    {
      if (product.isAudiobook())
      {
        // Audiobooks play from a local file when there is one. Otherwise they stream when the
        // network is not restricted and ensureNetworkOrPrompt succeeds. A restricted network gives
        // the streaming-disabled toast.
        if (!TextUtils.isEmpty(product.getLocalFilePath())) {
          Products.playAudiobookWithBundle(context, ParcelableProduct.copyOf(product), options);
        } else if (!AppSettingsUtils.isNetworkRestricted(context)) {
          if (!ConfigFlags.ensureNetworkOrPrompt(context)) {
            SafeToast.createFromResource(context, R.string.launch_error_network_needed, 1).show();
          } else {
            Products.playAudiobookWithBundle(context, ParcelableProduct.copyOf(product), options);
          }
        } else {
          SafeToast.createFromResource(context, R.string.launch_error_streaming_disabled_for_audiobooks, 1).show();
        }
      }
      else if (ReaderUtils.isProductSupported(product))
      {
        ReaderUtils.launchReaderWithBundle(context, product, options);
      }
      else
      {
        showProductDetails(context, product.getEan(), null);
      }
    }
    else
    {
      // Off the main thread, the same audiobook, reader or details choice is posted to the main
      // thread.
      final Product productCopy = ParcelableProduct.copyOf(product);
      mainHandler.post(new Runnable()
      {
        public void run()
        {
          if (productCopy.isAudiobook())
          {
            if (!TextUtils.isEmpty(product.getLocalFilePath())) {
              Products.playAudiobookWithBundle(context, ParcelableProduct.copyOf(product), options);
            } else if (!AppSettingsUtils.isNetworkRestricted(context)) {
              if (!ConfigFlags.ensureNetworkOrPrompt(context)) {
                SafeToast.createFromResource(context, R.string.launch_error_network_needed, 1).show();
              } else {
                Products.playAudiobookWithBundle(context, ParcelableProduct.copyOf(product), options);
              }
            } else {
              SafeToast.createFromResource(context, R.string.launch_error_streaming_disabled_for_audiobooks, 1).show();
            }
          }
          else if (ReaderUtils.isProductSupported(product))
          {
            ReaderUtils.launchReaderWithBundle(context, productCopy, options);
          }
          else
          {
            LaunchUtils.showProductDetails(context, product.getEan(), null);
          }
        }
      });
    }
    // True means the launch was dispatched. A toast posted later, such as the network-needed one,
    // does not change it.
    return true;
  }
  
  public static void showReadInStoreTerms(Context context, Product product)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvoro.lib.shop.action.readinstore.terms");
    // The product goes in as a ParcelableProduct under "product".
    intent.putExtra("product", ParcelableProduct.copyOf(product));
    startIntentInApp(context, intent);
  }
  
  public static void showSdCardPermissionDenied(Context context)
  {
    // Sent with an empty error code and a null error string.
    showErrorDialog(context, context.getString(R.string.sdcard_permission_denied), context.getString(R.string.sdcard_permission_denied_message), 0, "", null);
  }
  
  /** The library's storage screen: the titles on the device and on the SD card, and moving them. */
  public static void launchManageStorageActivity(Context context)
  {
    // An explicit class with no flags, so the context must be able to start activities without a
    // new task.
    context.startActivity(new Intent(context, com.lorvoro.lib.library.view.ManageStorageActivity.class));
  }

  /** A newly inserted SD card that the system adopts as storage is used once the app starts again: says so. */
  public static void launchSDCardRelaunchDialog(Context context)
  {
    // Goes through showErrorDialog, so nothing appears while sharing is in progress.
    showErrorDialog(context, context.getString(R.string.sdcard_relaunch_title), context.getString(R.string.sdcard_relaunch_message), 0, "", null);
  }

  public static void showShopDetails(Context context, String ean)
  {
    // Passes type 0, which setSearchTypeFromCode labels Global, as the search extra.
    showShopDetailsWithSearchType(context, ean, 0);
  }
  
  /** The podcast player's volume, 0 to 100, kept between plays (half way until the user sets it). */
  public static int getPodcastVolume(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("podcast_volume", 50);
  }
  
  public static void savePodcastVolume(Context context, int volume)
  {
    // apply writes asynchronously. The value is stored as given, with no clamping to 0 to 100.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("podcast_volume", volume).apply();
  }
}
