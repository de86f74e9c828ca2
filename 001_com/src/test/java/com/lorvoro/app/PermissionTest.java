/*
 * Checks three ways into the permission screen under Robolectric: a failed microphone check that
 * starts it, a storage grant that forwards a book, and a folder-access dialog that waits for the
 * system folder picker. Each test builds PermissionActivity from an intent, either the one a
 * production helper started or one made by hand. It then plays the system's answer by calling the
 * result callback or by handing back an activity result. Last, it checks what the screen started,
 * whether it is finishing, and what it stored. No state is shared between tests.
 */
package com.lorvoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.settings.SettingsHelper;
import com.bn.nook.util.ActivityHelper;

import com.lorvoro.util.AndroidUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A missing permission: the check starts PermissionActivity, which asks the system for it and
 * finishes with the outcome stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void deniedMicrophoneIsAskedForAndRemembered() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric denies any permission that was not granted, so the check fails and, as a
        // side effect, queues the start of PermissionActivity.
        assertFalse(AndroidUtils.checkRecordAudioPermission(app));
        // getNextStartedActivity removes the intent from the shadow's queue, and that same intent
        // then builds the screen, so any extras the check put in it reach the activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs create, start and resume, and the screen asks for the permission during
        // that lifecycle; the shadow records the request instead of showing a system prompt.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The denied answer must finish the screen and write no_perm_audio into the "permissions"
        // preferences; the read defaults to false, so a true proves the write happened.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("permissions", Context.MODE_PRIVATE).getBoolean("no_perm_audio", false));
    }

    @Test
    public void grantedStorageHandsTheBookToTheSideloadRedirect() {
        Application app = RuntimeEnvironment.getApplication();
        // The test never writes this file; only its Uri travels through the intents and is
        // compared at the end.
        Uri book = Uri.fromFile(new File(app.getFilesDir(), "small.epub"));
        Intent ask = new Intent(app, PermissionActivity.class).setData(book);
        // Only create() runs here, and the grant is delivered straight to the callback with
        // request code 0 instead of being requested first.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).create().get();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedActivity();
        // A granted storage answer starts SideloadDocumentRedirectActivity carrying the same data
        // Uri the screen was given.
        assertEquals(SideloadDocumentRedirectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(book, started.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowedFolderAccessWaitsForThePickerAndKeepsTheFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // The helper itself starts the permission screen, and the intent it queued is taken from
        // the queue to build the activity.
        ActivityHelper.requestNookFolderPermission(app, false, null);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive click posted; the screen must still be open
        // afterwards, because it is waiting for the picker's result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ANOOK");
        // The picker's answer is replayed against the intent the screen started for result, and
        // the tree Uri must come back out of the settings key read below.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(folder));
        assertEquals(folder.toString(), SettingsHelper.getString(app, "contentUriNookFolder", null));
    }
}
