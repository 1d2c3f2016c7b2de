/*
 * Checks that the manifest's launch intent opens MainActivity, and that the activity loads the
 * portal URL into a WebView with JavaScript, DOM storage and zoom enabled. It also checks that the
 * WebView's resume and pause follow the activity's lifecycle. launch and PORTAL are shared with
 * MainActivityTest.
 */
package com.alvabex.ttvideo_placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ss.android.article.ttvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start: Robolectric as the host opens what the manifest's launcher intent names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String PORTAL = "http://m.video-portal.example/?activity=ttvideo";

    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test fails if the launcher entry stops naming
        // MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so callers get it running
        // and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launcherShowsPortalInWebView() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = controller.get().findViewById(R.id.webview);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.supportZoom());
        // The WebView is resumed along with the activity, and paused when the controller pauses
        // it.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
    }
}
