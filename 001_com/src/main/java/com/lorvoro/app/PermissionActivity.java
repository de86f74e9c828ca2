/*
 * Runs one runtime-permission or folder-access prompt per launch and finishes once the user
 * answers. onCreate reads the request flags from boolean extras, and onResume picks the first one
 * set. Microphone, fine location and notification prompts either show an app-settings dialog or
 * call requestPermissions, and the answers return to onRequestPermissionsResult by request code.
 * NOOK folder access goes through a dialog and then the system document-tree picker started by
 * openDirectory; onActivityResult stores the granted tree URI and may go on to a second dialog for
 * the SD card. A lifecycle callback, registered in onCreate and removed in onDestroy, brings this
 * activity back to the front whenever another activity in the process resumes while it is still
 * unfinished and no picker is open.
 */
package com.lorvoro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.settings.SettingsHelper;
import media.MediaContract;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.NookDialog;
import com.lorvoro.view.NookDialog.Builder;
import com.bn.nook.model.sideloaded.SideLoadingUtils;

import java.io.File;

import com.lorvoro.app.lib.R;

public class PermissionActivity extends Activity {


    /**
     * Set from the "microphone" extra. onResume checks it first, so it wins over every other
     * request flag.
     */
    private boolean recordAudioRequested = false;
    private boolean notificationRequested = false;
    /**
     * Data URI of the launching intent. Only case 0 of onRequestPermissionsResult reads it, to
     * forward a supported file to SideloadDocumentRedirectActivity.
     */
    private Uri launchUri;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * From the "is_fava" extra. It switches fine location to the read-in-store dialog and the
     * microphone to a plain explanation dialog, instead of the app-settings dialog path.
     */
    private boolean isFava = false;
    private boolean fineLocationRequested = false;
    /**
     * This field is static, so every instance shares it. When it is non-null, a folder dialog has
     * already been built and the show methods skip building another. The cancel and dismiss
     * listeners set it back to null.
     */
    private static Builder nookFolderDialog = null;
    /**
     * resetNookFolderDialog clears this, so a later onResume does not show the folder dialog
     * again.
     */
    private boolean nookFolderAccessRequested = false;
    /**
     * Set either by the intent or by onActivityResult after the internal NOOK folder is granted,
     * which hands over to the SD card dialog.
     */
    private boolean sdcardNookFolderAccessRequested = false;
    private boolean isFromReader = false;
    /**
     * When equal to "launch_sideload", a folder or storage grant turns the sideload setting on and
     * broadcasts a forced sideload scan. Any other value, including null, turns the setting off.
     */
    private String launchFor;
    // Set while the document-tree picker started by openDirectory is open.
    private boolean awaitingDocumentTree = false;

    private void closeActivity() {
        this.finish();
    }

    /**
     * Builds a starting location for the picker at the NOOK directory on the volume that holds
     * file. It takes that volume's root URI from the picker intent, changes its "/root/" segment
     * to "/document/", and appends a percent-encoded colon plus the NOOK directory. It returns
     * null when the file is on no known volume or the intent has no initial URI; openDirectory
     * then passes null as the extra.
     */
    private Uri buildOpenDocumentTreeUri(File file) {
        StorageVolume sv = ((StorageManager) this.getSystemService(STORAGE_SERVICE)).getStorageVolume(file);
        if (sv == null) {
            return null;
        }
        Intent intent = sv.createOpenDocumentTreeIntent();
        Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
        if (uri == null) {
            return null;
        }
        return Uri.parse(uri.toString().replace("/root/", "/document/") + "%3A" + com.bn.os.Environment.getNookDirectory());
    }

    /**
     * Builds the non-cancelable read-in-store dialog with its extra-info text visible. Turn on
     * asks for fine location with request code 2, and Cancel turns read-in-store off and finishes.
     * The show and dismiss listeners change the screen orientation while the dialog is up.
     */
    private Dialog createReadInStoreDialog() {
        Log.d("PermissionActivity", "getReadInStoreDialogAfterUpgrade: " + Build.VERSION.SDK_INT);
        final Dialog dialog = new Dialog(this);
        // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        dialog.requestWindowFeature(1);
        View v = ((LayoutInflater) this.getSystemService("layout_inflater")).inflate(R.layout.read_in_store_request_permission_dialog, null);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        v.findViewById(R.id.extra_info).setVisibility(View.VISIBLE);
        v.findViewById(R.id.turn_on)
                .setOnClickListener(v1 -> requestLocationPermission(dialog, v1));
        ((TextView) v.findViewById(R.id.cancel))
                .setOnClickListener(v1 -> declineLocation(v1));
        dialog.setOnShowListener(dialog1 -> onPermissionDialogShown(dialog1));
        dialog.setOnDismissListener(dialog2 -> onPermissionDialogDismissed(dialog2));
        return dialog;
    }

    private void requestLocationPermission(Dialog dialog, View v1) {
        // Dismissing right after the request lets the dismiss listener restore the orientation.
        // The answer arrives in case 2 of onRequestPermissionsResult.
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 2);
        dialog.dismiss();
    }

    private void declineLocation(View v1) {
        AppSettingsUtils.setReadInStore(this, false);
        finish();
    }

    private void onPermissionDialogShown(DialogInterface dialog1) {
        ActivityHelper.setScreenOrientation(this, 1);
    }

    private void onPermissionDialogDismissed(DialogInterface dialog2) {
        // The orientation value restored on dismiss depends on whether the device is
        // portrait-only.
        if (DeviceUtils.isPortraitOnly(this)) {
            ActivityHelper.setScreenOrientation(this, 7);
        } else {
            ActivityHelper.setScreenOrientation(this, 4);
        }
    }

    /**
     * If Allow access has just started the picker, awaitingDocumentTree is true and the activity
     * stays alive for onActivityResult. Otherwise the dismiss finishes it.
     */
    private void onNookFolderDialogDismissed(DialogInterface dialog1) {
        resetNookFolderDialog(dialog1);
        if (!awaitingDocumentTree) {
            finish();
        }
    }

    /**
     * Runs on cancel and on dismiss. Clearing the static builder lets the next request build a fresh dialog,
     * and clearing the flag stops onResume from routing back here.
     */
    private void resetNookFolderDialog(DialogInterface dialog) {
        nookFolderDialog = null;
        nookFolderAccessRequested = false;
    }

    private void openExternalNookFolder(DialogInterface dialog, int id) {
        // Request code 5 marks the internal-storage folder result in onActivityResult.
        openDirectory(buildOpenDocumentTreeUri(Environment.getExternalStorageDirectory()), 5);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void openSdCardPicker(DialogInterface dialog, int id) {
        // Request code 6 marks the SD card result. The volume is built from
        // LaunchUtils.getMountedVolumeName().
        openDirectory(buildOpenDocumentTreeUri(new File(LaunchUtils.getMountedVolumeName())), 6);
    }

    private void cancelSdCardAndClean(DialogInterface dialog, int id) {
        dialog.cancel();
        // Declining the SD card clears the criteria lists, just as the code-6 result does, before
        // finishing.
        LibraryDao.DaoMediaType.cleanCriteriaLists();
        finish();
    }

    /**
     * Also runs on dismiss. The activity is finished by the negative button or by
     * the code-6 result.
     */
    private void resetSdCardDialog(DialogInterface dialog) {
        nookFolderDialog = null;
        sdcardNookFolderAccessRequested = false;
    }

    private void showNookFolderDialog(boolean isComingFromReader) {
        Log.d("PermissionActivity", "showNookFolderDialog -->  isComingFromReader : " + isComingFromReader);
        // While the shared builder is non-null this does nothing, so repeated resumes while the
        // dialog is up don't stack a second dialog.
        if (nookFolderDialog == null) {
            nookFolderDialog = new Builder(this);
            nookFolderDialog.setTitle(getString(R.string.sideload_storage_permission_title_saf));
            // The reader gets its own message text; the title and buttons are the same.
            nookFolderDialog.setMessage(getString(!isComingFromReader ? R.string.sideload_storage_permission_desc_saf : R.string.reader_storage_permission_desc_saf));
            nookFolderDialog.setPositiveButton(R.string.allow_access, (dialog, which) -> openExternalNookFolder(dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> cancelDialog(dialog, which));
            nookFolderDialog.setOnDismissListener(dialog -> onNookFolderDialogDismissed(dialog));
            nookFolderDialog.setOnCancelListener(dialog -> this.resetNookFolderDialog(dialog));
            NookDialog dialog = nookFolderDialog.create();
            // Touches outside the dialog don't cancel it, so the user has to choose a button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Shows the SD card NOOK folder dialog, unless the request came from the reader.
     */
    private void showSdCardNookFolderDialog(boolean isComingFromReader) {
        Log.d("PermissionActivity", "showSDCardNookFolderDialog -->  isComingFromReader : " + isComingFromReader);
        if (isComingFromReader) {
            Log.d("PermissionActivity", "Don't show SD Card Dialog if it coming from reader");
            finish();
            return;
        }
        // The same shared-builder guard as the internal folder dialog applies here.
        if (nookFolderDialog == null) {
            nookFolderDialog = new Builder(this);
            nookFolderDialog.setTitle(getString(R.string.sideload_storage_permission_title_saf_sdcard));
            nookFolderDialog.setMessage(getString(R.string.sideload_storage_permission_desc_saf_sdcard));
            // Allow access opens the picker on the SD card volume. No clears the criteria lists
            // and finishes.
            nookFolderDialog.setPositiveButton(R.string.allow_access, (dialog, which) -> openSdCardPicker(dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> cancelSdCardAndClean(dialog, which));
            nookFolderDialog.setOnCancelListener(dialog -> this.resetSdCardDialog(dialog));
            nookFolderDialog.setOnDismissListener(dialog -> this.resetSdCardDialog(dialog));
            NookDialog dialog = nookFolderDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. An empty array returns false, so a request that comes
     * back with no results counts as not granted.
     */
    private boolean allGranted(int[] result) {
        for (int i : result) {
            if (i != 0) {
                return false;
            }
        }
        // For example, {0, -1} returns false at the second entry, and {} reaches this line and
        // returns false.
        return result.length > 0;
    }

    /**
     * For fava, it shows the read-in-store dialog only while no read-in-store preference is
     * stored, and otherwise finishes. In other cases it shows an app-settings dialog when
     * ActivityHelper.shouldShowPermissionRationale is true, and otherwise asks the system with
     * request code 2.
     */
    private void handleFineLocation() {
        if (this.isFava) {
            if (!AppSettingsUtils.hasReadInStorePref(this)) {
                Dialog dialog = createReadInStoreDialog();
                dialog.show();
            } else {
                this.finish();
            }

        } else {
            if (ActivityHelper.shouldShowPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                StringBuilder message = new StringBuilder(this.getString(R.string.fine_location_permission_desc)).append("\n").append(this.getString(R.string.fine_location_never_again_selected_desc));

                // The settings button opens the app details screen. No stores read-in-store as off
                // without finishing. The cancel listener finishes the activity.
                new Builder(this).setMessage(message).setCancelable(false).setPositiveButton(R.string.app_settings, (dialog, which) -> openAppSettings(dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> setLocationPermissionPref(dialog, which)).setOnCancelListener(dialog -> onLocationDialogDismissed(dialog)).show();

            } else {
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 2);
            }

        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        ActivityHelper.openAppDetailsSettings(this);
    }

    private void setLocationPermissionPref(DialogInterface dialog, int which) {
        AppSettingsUtils.setReadInStore(this, false);
    }

    private void onLocationDialogDismissed(DialogInterface dialog) {
        this.finish();
    }

    /**
     * Finishes right away when recording is already allowed, meaning RECORD_AUDIO is granted and,
     * unless storage is scoped, READ_EXTERNAL_STORAGE is granted too. Every request made from here
     * uses code 1, handled by case 1 of onRequestPermissionsResult.
     */
    private void handleRecordAudio() {
        boolean isScopedStorageEnabled = ActivityHelper.isScopedStorage();
        // 0 is PERMISSION_GRANTED. Under scoped storage the storage check is skipped, so only the
        // microphone decides.
        if ((isScopedStorageEnabled || this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) && this.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
            this.finish();
        } else {
            if (this.isFava) {
                (new Builder(this)).setMessage(R.string.reader_microphone_permission_desc).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> requestAudioPermissions(isScopedStorageEnabled, dialog, which)).show();

            } else {
                if (ActivityHelper.shouldShowPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                    StringBuilder message = new StringBuilder(this.getString(R.string.reader_microphone_permission_desc)).append("\n\n").append(this.getString(R.string.reader_microphone_never_again_selected_desc));

                    // Both buttons record through markPermissionRequested that the microphone was
                    // asked for. No also finishes.
                    new Builder(this).setMessage(message).setCancelable(false).setPositiveButton(R.string.app_settings, (dialog, which) -> openAudioSettings(dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> grantAudioAndClose(dialog, which)).setOnCancelListener(dialog -> onMicDialogDismissed(dialog)).show();
                } else {
                    Log.d("Rowan", "Permission not granted. Requesting it using our android dialog");
                    // Under scoped storage only the microphone is requested; otherwise storage
                    // read is requested with it, and allGranted then needs both.
                    requestPermissions(isScopedStorageEnabled ? new String[]{"android.permission.RECORD_AUDIO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 1);
                }
            }


        }
    }

    private void requestAudioPermissions(boolean isScopedStorageEnabled, DialogInterface dialog, int which) {
        dialog.dismiss();
        // This builds the same permission list as the direct request in handleRecordAudio, so case
        // 1 handles the answer the same way whichever path asked.
        requestPermissions(isScopedStorageEnabled ? new String[]{"android.permission.RECORD_AUDIO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 1);
    }

    private void openAudioSettings(DialogInterface dialog, int which) {
        ActivityHelper.markPermissionRequested(this, "android.permission.RECORD_AUDIO");
        ActivityHelper.openAppDetailsSettings(this);
    }

    private void grantAudioAndClose(DialogInterface dialog, int which) {
        ActivityHelper.markPermissionRequested(this, "android.permission.RECORD_AUDIO");
        finish();
    }

    private void onMicDialogDismissed(DialogInterface dialog) {
        this.finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void handleNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions the
        // activity just finishes.
        if (Build.VERSION.SDK_INT < 33) {
            finish();
            return;
        }
        if (ActivityHelper.shouldShowPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            new Builder(this)
                    .setMessage(R.string.notification_permission_desc)
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_settings, (dialog, which) -> openNotificationSettings(dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> allowNotifications(dialog, which))
                    .setOnCancelListener(dialog -> onNotificationDialogDismissed(dialog))
                    .show();
        } else {
            // Request code 7 is answered by case 7 of onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        }
    }

    private void openNotificationSettings(DialogInterface dialog, int which) {
        ActivityHelper.markPermissionRequested(this, Manifest.permission.POST_NOTIFICATIONS);
        ActivityHelper.openAppDetailsSettings(this);
    }

    private void allowNotifications(DialogInterface dialog, int which) {
        // No only records that the prompt was made; it doesn't finish the activity itself.
        ActivityHelper.markPermissionRequested(this, Manifest.permission.POST_NOTIFICATIONS);
    }

    private void onNotificationDialogDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * Starts the system document-tree picker at initialUri, which may be null. Flags 3 are
     * FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION. awaitingDocumentTree is
     * set before the start, so the folder dialog's dismiss listener and the lifecycle callback
     * leave the activity alone until onActivityResult clears it.
     */
    public void openDirectory(Uri initialUri, int REQUEST_CODE_OPEN_DIRECTORY) {
        Log.d("PermissionActivity", "openDirectory -->  initialUri : " + initialUri + " requestCode : " + REQUEST_CODE_OPEN_DIRECTORY);
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.addFlags(3);
        intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
        awaitingDocumentTree = true;
        startActivityForResult(intent, REQUEST_CODE_OPEN_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d("PermissionActivity",
                "onActivityResult :  requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + resultData);
        // Cleared first, so the lifecycle callback may bring this activity forward again.
        awaitingDocumentTree = false;
        if (requestCode == 5 && resultCode == -1) {
            if (resultData == null) {
                return;
            }
            Uri uri = resultData.getData();
            Log.d("PermissionActivity", "URI : " + uri);
            // Keeps only the read and write grant bits of the returned intent, which are the bits
            // takePersistableUriPermission accepts.
            int takeFlags = resultData.getFlags() & 3;
            SettingsHelper.putString(this, "contentUriNookFolder", uri.toString());
            this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            // Removes every media row whose _data column is set. The count is only logged.
            int rows = this.getContentResolver().delete(MediaContract.CONTENT_URI, "_data IS NOT NULL", null);
            if (rows > 0) {
                Log.d("PermissionActivity", "Deleted rows :  " + rows);
            }
            Log.d("PermissionActivity", "mLaunchFor : " + this.launchFor);
            if ("launch_sideload".equals(this.launchFor)) {
                AppSettingsUtils.setSideloadPermissionEnabled(this, true);
                Intent intent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
                ActivityHelper.sendBroadcast(this, intent);
            } else {
                AppSettingsUtils.setSideloadPermissionEnabled(this, false);
            }
            if (TextUtils.isEmpty(LaunchUtils.getSdCardPath(this)) || TextUtils.isEmpty(LaunchUtils.getMountedVolumeName())) {
                LibraryDao.DaoMediaType.cleanCriteriaLists();
                finish();
                return;
            }
            // With this flag set, a later resume routes to the SD card dialog, and the
            // shared-builder guard stops it from being shown twice.
            sdcardNookFolderAccessRequested = true;
            showSdCardNookFolderDialog(isFromReader);
            return;
        } else if (requestCode == 6) {
            if (resultData != null && resultCode == -1) {
                Uri uri = resultData.getData();
                Log.d("PermissionActivity", "SD CARD URI : " + uri);
                int takeFlags = resultData.getFlags() & 3;
                SettingsHelper.putString(this, "contentUriNookFolderSDCard", uri.toString());
                this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                Intent intent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
                ActivityHelper.sendBroadcast(this, intent);
            }
            // Runs for any code-6 result, including a cancelled picker.
            LibraryDao.DaoMediaType.cleanCriteriaLists();
            finish();
        } else if (resultCode == 0) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only onActivityResumed does anything. When another activity in the process resumes while
        // this one is not finishing and no picker is open, it starts this activity again. 131072
        // is FLAG_ACTIVITY_REORDER_TO_FRONT, so an instance that is already running is brought
        // forward rather than a new one stacked.
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof PermissionActivity) && !PermissionActivity.this.isFinishing()) {
                    // No relaunch while the document-tree picker is open.
                    if (PermissionActivity.this.awaitingDocumentTree) {
                        return;
                    }

                    // This intent has no extras. The instance brought forward keeps the flags it
                    // read from its own launching intent.
                    Intent intent = new Intent();
                    intent.addFlags(131072);
                    intent.setClass(PermissionActivity.this, PermissionActivity.class);
                    PermissionActivity.this.startActivity(intent);
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        // Paired with the unregister in onDestroy, because the callback holds a reference to this
        // activity.
        this.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        // Every request flag defaults to false, so an intent with no extras reaches the last
        // branch of onResume and closes.
        this.launchUri = this.getIntent().getData();
        this.recordAudioRequested = this.getIntent().getBooleanExtra("microphone", false);
        this.fineLocationRequested = this.getIntent().getBooleanExtra("fine_location_permission", false);
        this.isFava = this.getIntent().getBooleanExtra("is_fava", false);
        this.nookFolderAccessRequested = this.getIntent().getBooleanExtra("nook_folder_access", false);
        this.sdcardNookFolderAccessRequested = this.getIntent().getBooleanExtra("sdcard_nook_folder_access", false);
        this.isFromReader = this.getIntent().getBooleanExtra("is_from_reader", false);
        this.launchFor = this.getIntent().getStringExtra("launch_for");
        notificationRequested = this.getIntent().getBooleanExtra("notification_permission", false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // On API 33 and above this branch counts as granted even when the first result is
                // a denial or there are no results.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= 33) {
                    if (launchUri != null) {
                        String scheme = launchUri.getScheme();
                        // Only file URIs whose path SideLoadingUtils accepts are forwarded. Any
                        // other URI is just logged, and the sideload setting is still turned on
                        // below.
                        if (!scheme.equals("file") || !SideLoadingUtils.isNookSupported(launchUri.getPath())) {
                            Log.w("PermissionActivity", "onRequestPermissionsResult: Unsupported scheme or file type: " + launchUri.toString());
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(PermissionActivity.this, SideloadDocumentRedirectActivity.class);
                            intent.setData(launchUri);
                            startActivity(intent);
                        }
                        AppSettingsUtils.setSideloadPermissionEnabled(this, true);
                        finish();
                    } else {
                        if ("launch_sideload".equals(launchFor)) {
                            AppSettingsUtils.setSideloadPermissionEnabled(this, true);
                            Intent intent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
                            ActivityHelper.sendBroadcast(this, intent);
                        } else {
                            AppSettingsUtils.setSideloadPermissionEnabled(this, false);
                        }
                        this.finish();
                    }
                } else {
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("permissions", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("no_perm_storage", true);
                    // commit writes synchronously, so the denial flag is stored before finish.
                    prefsEditor.commit();
                    this.finish();
                }
                break;
            case 1:
                if (this.allGranted(grantResults)) {
                    Intent intent = new Intent("com.lorvoro.fava.action.START_RECORDING");
                    this.sendBroadcast(intent);
                } else {
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("permissions", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("no_perm_audio", true);
                    prefsEditor.commit();
                }

                this.finish();
                break;
            case 2:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    CloudHandler.refreshCloudLocation(this);
                    AppSettingsUtils.setReadInStore(this, true);
                    // Background location is asked for only after fine location is granted, with
                    // code 3, and finish follows in the same call.
                    requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 3);
                } else {
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("permissions", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("no_perm_fine_location", true);
                    prefsEditor.commit();
                    AppSettingsUtils.setReadInStore(this, false);
                }
                this.finish();
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionActivity", "Access Background Location Permission Granted");
                } else {
                    Log.d("PermissionActivity", "Access Background Location Permission Denied");
                }
                this.finish();
                break;
            case 7:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionActivity", "Notification Permission Granted");
                } else {
                    Log.d("PermissionActivity", "Notification Permission Denied");
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("permissions", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("no_perm_notification", true);
                    prefsEditor.apply();
                }
                // Marked as shown whether permission was granted or denied.
                ActivityHelper.setNotificationPromptShown(this, true);
                this.finish();
                break;
            default:
                break;
        }


        LibraryDao.DaoMediaType.cleanCriteriaLists();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PermissionActivity", "onResume : mRecordAudio: " + recordAudioRequested
                + " mFineLocation: " + fineLocationRequested
                + " mNookFolderAccess: " + nookFolderAccessRequested
                + " mSDCardNookFolderAccess : " + sdcardNookFolderAccessRequested
                + " mIsFromReader : " + isFromReader
                + " mNotification: " + notificationRequested);

        if (recordAudioRequested) {
            handleRecordAudio();
        } else if (fineLocationRequested) {
            handleFineLocation();
        } else if (nookFolderAccessRequested && ActivityHelper.isScopedStorage()) {
            showNookFolderDialog(isFromReader);
        } else if (sdcardNookFolderAccessRequested && ActivityHelper.isScopedStorage()) {
            showSdCardNookFolderDialog(isFromReader);
        } else if (notificationRequested) {
            handleNotificationPermission();
        } else {
            closeActivity();
            return;
        }
    }

}
