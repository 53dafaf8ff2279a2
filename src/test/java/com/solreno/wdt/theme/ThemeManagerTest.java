/*
 * Checks that ThemeManager's switchTheme changes the resumed activity's window background, from
 * the JS side. The dark and light themes map to the drawables black and blank. The main looper is
 * run before each check, so the background is read only once queued main-thread work has run.
 */
package com.solreno.wdt.theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solreno.wdt.JsSide;
import com.solreno.wdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(host.AppTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void switchThemeSetsTheDarkBackgroundAndBack() {
        ReactApplicationContext context = JsSide.context();
        ThemeManager themes = JsSide.module(new ThemeManagerPackage(), context, "ThemeManager");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);

        themes.switchTheme("dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.black, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        themes.switchTheme("light");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.blank, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    }
}
