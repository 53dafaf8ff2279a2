/*
 * Drives the MimeIntentManager React module the way JavaScript would, reading each promise result
 * through JsSide.Result against Robolectric's package manager. One test shows that
 * canOpenURLWithMime follows whether any installed activity accepts the URL with the given MIME
 * type. The other shows that openURLWithMime starts a VIEW intent carrying both the URL and the
 * type, and that it resolves to that activity.
 */
package app.reactnative;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.mimeintent.MimeIntentManager;
import com.solreno.wdt.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The MIME intent module: opening a URL in the app that handles its MIME type. */
@RunWith(host.AppTestRunner.class)
public class MimeIntentPackageTest {

    private static final String SONG = "https://music.example/song.mp3";

    private ReactApplicationContext context;
    private MimeIntentManager mimeIntent;

    @Before
    public void setUp() {
        context = JsSide.context();
        mimeIntent = JsSide.module(new MimeIntentPackage(), context, "MimeIntentManager");
    }

    private void installPlayer() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        // The filter accepts ACTION_VIEW on https data of any audio subtype, so audio/mpeg on the
        // https SONG URL matches. CATEGORY_DEFAULT is required because implicit activity starts
        // only match filters that declare it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "audio/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    @Test
    public void canOpenURLWithMimeOnlyWhenAnAppTakesThatType() throws Exception {
        JsSide.Result none = new JsSide.Result();
        // With no matching activity registered yet, the promise resolves false.
        mimeIntent.canOpenURLWithMime(SONG, "audio/mpeg", none.promise);
        assertEquals(false, none.value());

        installPlayer();
        JsSide.Result player = new JsSide.Result();
        mimeIntent.canOpenURLWithMime(SONG, "audio/mpeg", player.promise);
        assertEquals(true, player.value());
    }

    @Test
    public void openURLWithMimeStartsTheViewerWithTheType() throws Exception {
        installPlayer();
        JsSide.Result result = new JsSide.Result();
        mimeIntent.openURLWithMime(SONG, "audio/mpeg", result.promise);
        assertEquals(true, result.value());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(SONG, started.getDataString());
        assertEquals("audio/mpeg", started.getType());
        // resolveActivity names the player, so the type carried in the intent is what routes the
        // intent there.
        assertEquals("org.example.player", started.resolveActivity(context.getPackageManager()).getPackageName());
    }
}
