/*
 * Drives MainActivity under Robolectric by delivering new intents to an already started activity
 * and reading back the latest dialog shown. setUp stores every notice text in AutoSettingsStore
 * before the activity is built, so the dialogs can only show those values. Each test then picks a
 * dialog by the boolean extras it puts on the intent.
 */
package com.solreno.wdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.selrovik.keystone.android.upload.model.AutoSettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.AppTestRunner;

/** A tapped backup notice reopens MainActivity, which shows the matching dialog. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Built and taken through setup once per test; every intent the tests send goes to this same
     * running activity through onNewIntent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AutoSettingsStore.INSTANCE.setStoppedNotificationTitle("Backup stopped", context);
        AutoSettingsStore.INSTANCE.setStoppedNotificationBody("Sign in again", context);
        AutoSettingsStore.INSTANCE.setStoppedManualNotificationTitle("Upload stopped", context);
        AutoSettingsStore.INSTANCE.setStoppedNotificationOk("OK", context);
        AutoSettingsStore.INSTANCE.setNotFoundNotificationTitle("Folder missing", context);
        AutoSettingsStore.INSTANCE.setNotFoundNotificationBody("Choose a folder", context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Returns the most recent dialog of the whole test, not just one raised by this intent, so it
     * is null only while no dialog has been shown at all; the cast assumes the activity uses the
     * AppCompat dialog.
     */
    private androidx.appcompat.app.AlertDialog dialogFor(Intent extras) {
        controller.newIntent(extras);
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a text view inside the shown dialog by id; a missing view ends in a
     * NullPointerException, which fails the test.
     */
    private static String text(androidx.appcompat.app.AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void backupStoppedNoticeShowsTheStoppedDialog() {
        androidx.appcompat.app.AlertDialog dialog = dialogFor(new Intent().putExtra("isAutobackupStopped", true));
        assertEquals("Backup stopped", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Sign in again", text(dialog, android.R.id.message));
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void stoppedManualUploadAndRootNotFoundShowTheirOwnTexts() {
        // With isManualUpload also set, the stopped notice takes the manual title instead of the
        // backup one.
        assertEquals("Upload stopped", text(dialogFor(new Intent().putExtra("isAutobackupStopped", true)
                .putExtra("isManualUpload", true)), androidx.appcompat.R.id.alertTitle));
        // This second intent raises a new dialog, so the latest one is now the root-not-found
        // dialog.
        androidx.appcompat.app.AlertDialog dialog = dialogFor(new Intent().putExtra("isRootNotFound", true));
        assertEquals("Folder missing", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Choose a folder", text(dialog, android.R.id.message));
    }

    @Test
    public void aPlainIntentShowsNoDialog() {
        // No known extra is set and setup raised no dialog, so nothing is returned.
        assertNull(dialogFor(new Intent()));
    }
}
