/*
 * Runs the PESDK bridge module against a real PhotoEditorActivity under Robolectric, with the
 * JavaScript side made of dynamic proxies that record events and promise outcomes. present
 * reserves a pending MediaStore image entry, resolves its promise and starts the editor for a
 * result from the host activity. The test builds the editor from that intent and drives it by
 * saving, going back or dismissing an error. The editor's result is handed back through
 * context.onActivityResult, after which the module either clears the pending flag and emits
 * PhotoEditorDidSave, or deletes the entry and emits PhotoEditorDidCancel.
 */
package com.solreno.wdt.pesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import host.AppTestRunner;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

/**
 * PESDK.present opens the photo editor on a file, with an entry reserved in MediaStore for its
 * output; the editor's result comes back to the module as JavaScript events.
 */
@RunWith(AppTestRunner.class)
public class PESDKModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Arguments of every emit call, in order: event name first, then its payload.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * How each promise was settled, as resolve or reject followed by its code.
     */
    private final List<String> promise = new ArrayList<>();
    private ReactApplicationContext context;
    /**
     * Records every insert, update and delete on MediaStore and lets a test capture what is
     * written to a URI.
     */
    private ShadowContentResolver mediaStore;
    private Activity host;
    private PESDKModule module;
    /**
     * The editor launch captured by present, whose request code editorReturns reuses.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // With a proxied instance, JS modules fetched from the context are proxies too, so emitted
        // events land in events without a running bridge.
        context.initializeWithInstance(bridge(CatalystInstance.class));
        mediaStore = shadowOf(context.getContentResolver());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The module starts the editor from the current activity, so the host must be resumed
        // first.
        context.onHostResume(host);
        module = (PESDKModule) new PESDKPackage().createNativeModules(context).get(0);
    }

    /** The JS side: every object the bridge hands out, with each emitted event recorded. */
    @SuppressWarnings("unchecked")
    private <T> T bridge(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            // getJSModule recurses so the returned JS module is recorded too; other interface
            // results are proxies as well, so chained calls never hit null, while boolean gives
            // false, other primitives 0 and the rest null.
            if (method.getName().equals("emit")) events.add(args);
            else if (method.getName().equals("getJSModule")) return bridge((Class<?>) args[0]);
            else if (returns.isInterface()) return bridge(returns);
            else if (returns == boolean.class) return false;
            else if (returns.isPrimitive() && returns != void.class) return 0;
            return null;
        });
    }

    /** The JS promise: how it was settled, with the code it was rejected with. */
    private Promise promise() {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    // Reject's first argument is its code, so a rejection shows as, for example,
                    // reject 0.
                    promise.add(method.getName() + (method.getName().equals("reject") ? " " + args[0] : ""));
                    return null;
                });
    }

    private PhotoEditorActivity present(String image) {
        module.present(image, "edited", ".png", promise());
        // present must have started an activity for result from the host; that same intent is then
        // used to build and set up the editor.
        started = shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PhotoEditorActivity.class, started.intent).setup().get();
    }

    private File image() throws Exception {
        File image = folder.newFile("photo.png");
        // The editor's bundled default drawable gives a file it can decode; the temp file already
        // exists, so the copy must replace it.
        try (InputStream in = context.getResources().openRawResource(ly.img.android.R.drawable.imgly_default_image)) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return image;
    }

    /** The editor has finished: its result reaches the module as React Native hands it on. */
    private void editorReturns(Activity editor) {
        // Only a finishing editor has a final result code and intent to pass on.
        assertTrue(editor.isFinishing());
        ShadowActivity shadow = shadowOf(editor);
        // The saved request code is what lets the module recognise its own result.
        context.onActivityResult(host, started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The MediaStore entry present() reserved, which the editor is told to write. */
    private Uri reservedEntry(PhotoEditorActivity editor) {
        // The reservation must be the first insert the resolver saw.
        ShadowContentResolver.InsertStatement insert = mediaStore.getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("DCIM/PhotoEditor", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name joins the given name and extension: edited plus .png.
        assertEquals("edited.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Pending, so the entry stays hidden from other apps until the module clears the flag.
        assertTrue(values.getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        Uri output = editor.getStateHandler().get(SaveSettings.class).getOutputUri();
        // The editor's output is a single row under that collection, the collection URI followed
        // by a further segment.
        assertTrue(output.toString().startsWith(insert.getUri() + "/"));
        return output;
    }

    @Test
    public void presentOpensTheEditorOnTheImageWithItsOutputReserved() throws Exception {
        File image = image();
        PhotoEditorActivity editor = present(image.getPath());

        // The promise resolves as soon as the editor is launched, before any result.
        assertEquals(List.of("resolve"), promise);
        assertEquals(PhotoEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(image), editor.getStateHandler().get(LoadSettings.class).getSource());
        reservedEntry(editor);
        // No error dialog: the source was readable.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void savingWritesThePhotoToTheEntryMakesItVisibleAndEmitsItsPath() throws Exception {
        File image = image();
        PhotoEditorActivity editor = present(image.getPath());
        Uri output = reservedEntry(editor);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes the editor writes to the reserved URI are captured here instead of going to
        // storage.
        mediaStore.registerOutputStream(output, saved);

        editor.findViewById(ly.img.android.R.id.saveButton).performClick();
        // The export runs on the editor's worker thread; its result closes the editor on the main thread.
        for (int i = 0; i < 500 && !editor.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        editorReturns(editor);

        // With no edits made, the exported bytes equal the source file's.
        assertArrayEquals(Files.readAllBytes(image.toPath()), saved.toByteArray());

        ShadowContentResolver.UpdateStatement update = mediaStore.getUpdateStatements().get(0);
        assertEquals(output, update.getUri());
        // Saving clears IS_PENDING on the entry and deletes nothing.
        assertFalse(update.getContentValues().getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(mediaStore.getDeleteStatements().isEmpty());
        assertEquals("PhotoEditorDidSave", events.get(0)[0]);
        // The saved event's path is the content URI string, not a file path.
        assertEquals(output.toString(), ((ReadableMap) events.get(0)[1]).getString("path"));
    }

    @Test
    public void leavingTheEditorDeletesTheEntryAndEmitsCancel() throws Exception {
        PhotoEditorActivity editor = present(image().getPath());

        // Back without saving.
        editor.onBackPressed();
        editorReturns(editor);

        // Cancel deletes the reserved entry and sends exactly one event, with no payload.
        assertEquals(reservedEntry(editor), mediaStore.getDeleteStatements().get(0).getUri());
        assertEquals(1, events.size());
        assertEquals("PhotoEditorDidCancel", events.get(0)[0]);
        assertNull(events.get(0)[1]);
    }

    @Test
    public void withoutAMediaStoreEntryTheEditorIsNotOpened() {
        // A MediaStore provider whose insert returns null, so no entry can be reserved.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });

        module.present(new File(folder.getRoot(), "photo.png").getPath(), "edited", ".png", promise());

        // With nothing reserved the module rejects with code 0 and never starts the editor.
        assertEquals(List.of("reject 0"), promise);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void resultsOfOtherActivitiesAndOtherResultCodesAreLeftAlone() throws Exception {
        present(image().getPath());

        // A foreign request code, then the right code with RESULT_FIRST_USER: the module reacts to
        // neither.
        context.onActivityResult(host, started.requestCode + 1, Activity.RESULT_OK, null);
        context.onActivityResult(host, started.requestCode, Activity.RESULT_FIRST_USER, null);

        assertTrue(events.isEmpty());
        assertTrue(mediaStore.getUpdateStatements().isEmpty());
        assertTrue(mediaStore.getDeleteStatements().isEmpty());
    }

    @Test
    public void aMissingImageEndsInTheEditorsErrorAndACancel() {
        PhotoEditorActivity editor = present(new File(folder.getRoot(), "gone.png").getPath());

        // The module still resolves for a missing file; it is the editor that finds out and shows
        // its error dialog.
        assertEquals(List.of("resolve"), promise);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the button click queued, so the editor is finishing when
        // its result is read.
        shadowOf(Looper.getMainLooper()).idle();
        editorReturns(editor);

        // A failed load ends like a cancel: the entry is deleted and PhotoEditorDidCancel is sent.
        assertEquals(reservedEntry(editor), mediaStore.getDeleteStatements().get(0).getUri());
        assertEquals("PhotoEditorDidCancel", events.get(0)[0]);
    }
}
