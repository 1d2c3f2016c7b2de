/*
 * Drives MainActivity inside Robolectric against a separate JVM that runs
 * stubs/UpgradeServer.java, and points the JVM-wide HTTP proxy settings at that JVM. The server
 * starts once for the whole class. Each test rewrites the switches file the server returns,
 * launches the activity through StartTest.launch, and, where the server's answer matters, spins
 * the main looper until the app has stored the expected value in its "switch" preferences. Tests
 * then act through the shadowed WebView, its WebViewClient, dialogs and lifecycle calls, and check
 * started intents, toasts, logs and preferences.
 */
package com.alvabex.ttvideo_placeholder;

import static com.alvabex.ttvideo_placeholder.StartTest.PORTAL;
import static com.alvabex.ttvideo_placeholder.StartTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.android.article.ttvideo.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs through MainActivity, with the upgrade server stand-in (stubs/UpgradeServer.java) as its proxy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package of the other app that the jump switch hands over to;
     * jumpSwitchWithTargetInstalledHandsOver registers a fake launcher activity under it.
     */
    private static final String TARGET = "com.ss.android.article.video";
    /**
     * Child JVM shared by every test in the class; started in startUpgradeServer and destroyed in
     * stopUpgradeServer.
     */
    private static Process server;
    /**
     * The server rereads this file on every request, so rewriting it with serve changes the answer
     * to the next upgrade check.
     */
    private static File switchesFile;
    /**
     * Takes the server's stdout and stderr; its first line also signals that the server is up, and
     * later lines are request queries.
     */
    private static File requests;

    /**
     * Set by start(), so every test that reads these four fields must call start() first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @BeforeClass
    public static void startUpgradeServer() throws Exception {
        switchesFile = File.createTempFile("switches", ".json");
        requests = File.createTempFile("requests", ".log");
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the child
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the stub as a single-file source program with the JDK running the tests; merging
        // stderr means a compile or bind error also makes the log non-empty and ends the wait
        // below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpgradeServer.java",
                String.valueOf(port), switchesFile.getPath()).redirectErrorStream(true).redirectOutput(requests).start();
        // Up to 300 polls of 100 ms, about 30 s, until "listening on PORT" appears; that line is
        // printed only after server.start(), so by then the port is bound. On timeout the setup
        // goes on regardless.
        for (int i = 0; i < 300 && requests.length() == 0; i++) {
            Thread.sleep(100);
        }
        // Routes http: requests made through the JVM's URL connections to the stub, whatever host
        // they name; set only after the server is listening.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopUpgradeServer() {
        server.destroy();
    }

    @Before
    public void noSwitchesAndTodaysClock() throws Exception {
        // Each test starts with an empty JSON object, so the server sets no switch unless the test
        // passes its own JSON to start.
        serve("{}");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts in 1970
    }

    /**
     * Overwrites the whole file rather than appending, so the next request sees exactly this JSON.
     */
    private static void serve(String switches) throws Exception {
        Files.write(switchesFile.toPath(), switches.getBytes("UTF-8"));
    }

    /**
     * The preferences file (mode 0, private) in which the app keeps the switches from the server;
     * tests also write to it directly to steer the app.
     */
    private static SharedPreferences switches() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("switch", 0);
    }

    /** Runs the main looper until the app's background work has come back, or 5 s have passed. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms so background threads can progress, then idles the main looper
        // so callbacks they posted run; 500 rounds give about 5 s. It does not fail on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(String switches, String awaitedKey, int awaitedValue) throws Exception {
        // Written before launch so the upgrade check that runs during launch gets this JSON.
        serve(switches);
        controller = launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        // -1 is the default for a missing key; for example, with {"allow_upgrade_dialog": 1} this
        // loops until the app has fetched and stored 1.
        await(() -> switches().getInt(awaitedKey, -1) == awaitedValue);
        // Turns a timed-out wait into a test failure.
        assertEquals(awaitedValue, switches().getInt(awaitedKey, -1));
    }

    private void start() throws Exception {
        // Waiting for -1 on a key the server never sends holds at once, so these tests do not wait
        // for the upgrade check's answer.
        start("{}", "allow_upgrade_dialog", -1);
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // The intent is started from work that posts back to the main thread. Peek leaves it
        // queued, and get then takes it off the queue, so a later call waits for the next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void statusBarTakesColorPrimaryDarkOncePageLoaded() throws Exception {
        start();
        // Cleared first so the assertion shows onPageFinished sets the colour, not launch.
        activity.getWindow().setStatusBarColor(0);
        client.onPageFinished(webView, PORTAL);
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void loadErrorShowsPanelWhoseButtonHidesItAndReloads() throws Exception {
        start();
        View panel = activity.findViewById(R.id.no_data_parent);
        assertEquals(View.GONE, panel.getVisibility());
        // Simulates a DNS failure through the four-argument callback.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", PORTAL);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.btn_no_data_action).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // One reload proves the button both hides the panel and retries the page.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void httpLinksStayInPageOtherSchemesAreSwallowed() throws Exception {
        start();
        // True means the app handled the URL itself: http(s) links load in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.video-portal.example/next"));
        assertEquals("https://m.video-portal.example/next", shadowOf(webView).getLastLoadedUrl());
        // Also returns true, yet neither loads the URL (last URL unchanged) nor starts an
        // activity, so the link is dropped.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("https://m.video-portal.example/next", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A null URL returns false, leaving the WebView to handle it.
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
    }

    @Test
    public void downloadOpensWithActionView() throws Exception {
        start();
        String url = "http://m.video-portal.example/file.mp4";
        // Arguments are url, user agent, content disposition, MIME type and length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "video/mp4", 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void backGoesBackInPageThenLeaves() throws Exception {
        start();
        // With two entries the WebView can go back, so the first press calls goBack. The second
        // press finds nothing earlier, finishes the activity, and leaves the goBack count at 1.
        shadowOf(webView).pushEntryToHistory(PORTAL);
        shadowOf(webView).pushEntryToHistory("https://m.video-portal.example/next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAndPauseAreReportedToStatistics() throws Exception {
        start();
        controller.pause();
        // The stub b logs under "stats": launch's resume gives the first entry and pause the
        // second; exactly two shows nothing else is reported.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("stats");
        assertEquals(2, reports.size());
        assertEquals("resume " + MainActivity.class.getName(), reports.get(0).msg);
        assertEquals("pause " + MainActivity.class.getName(), reports.get(1).msg);
    }

    @Test
    public void upgradeCheckStoresSwitchesButNotNegativeOnes() throws Exception {
        // Pre-stored 0 lets the test tell that the server's -1 was not written over it.
        switches().edit().putInt("allow_jump_xigua", 0).commit();
        start("{\"allow_upgrade_dialog\": 1, \"allow_jump_xigua\": -1}", "allow_upgrade_dialog", 1);
        assertEquals(0, switches().getInt("allow_jump_xigua", -1));
        // The stub prints each request's query, so this proves the check sent
        // os=android&version=1.
        assertTrue(Files.readAllLines(requests.toPath()).contains("os=android&version=1"));
    }

    @Test
    public void upgradePromptShowsOnceADayWhileAllowed() throws Exception {
        start("{\"allow_upgrade_dialog\": 1}", "allow_upgrade_dialog", 1);
        // The resume at launch came before the stored answer, so a fresh pause and resume is
        // needed to show the prompt.
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        // A second resume on the same day shows no new dialog: the count of shown dialogs stays 1.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noUpgradePromptWhileNotAllowed() throws Exception {
        start("{\"allow_upgrade_dialog\": 0}", "allow_upgrade_dialog", 0);
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeAndNewsLinksInstallBundledPackage() throws Exception {
        // Shared storage is reported as mounted, so the check at the copy's location shows the app
        // still writes to its private files dir when shared storage is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start("{\"allow_upgrade_dialog\": 1}", "allow_upgrade_dialog", 1);
        controller.pause().resume();
        // The upgrade button replaces the prompt with a progress dialog while the bundled APK is
        // copied in the background.
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // By the time the installer intent is started, the progress dialog has been dismissed.
        Intent installer = awaitStartedActivity();
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File copy = new File(installer.getData().getPath());
        assertEquals(activity.getFilesDir(), copy.getParentFile()); // not on shared storage, where others can swap it
        // The copy must match the bundled asset byte for byte.
        byte[] asset = activity.getAssets().open("VideoArticle_video2xigua_v2.0.4_7c4a880.apk").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));

        // A news-host link triggers the same install and reuses the same file URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://d.news.example/app"));
        assertEquals(installer.getData(), awaitStartedActivity().getData());

        // Replacing the copy with a directory makes the next copy fail, which sends the tmast link
        // down the failure path: a toast and no activity started.
        copy.delete();
        copy.mkdirs();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tmast://appdetails?pkg=x"));
        await(() -> "升级失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("升级失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void jumpSwitchWithTargetInstalledHandsOver() throws Exception {
        // A MAIN/LAUNCHER filter on this component lets the package manager resolve a launch
        // intent for TARGET, which counts as the target being installed.
        ComponentName target = new ComponentName(TARGET, TARGET + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(target, launcher);
        start("{\"allow_jump_xigua\": 1}", "allow_jump_xigua", 1);
        controller.pause().resume();
        // The dialog shown is the jump notice, which has no upgrade button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_button));
        // Advancing the main looper clock by 4 s runs the delayed handover, which starts the
        // target's launcher activity and finishes this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(target, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());

        // While the switch is 1, snssdk32 links are passed on as view intents. After the
        // preference is set to 0 directly, the next link is dropped, so the app reads the switch
        // again for each link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "snssdk32://detail?id=1"));
        assertEquals(Uri.parse("snssdk32://detail?id=1"), shadowOf(activity).getNextStartedActivity().getData());
        switches().edit().putInt("allow_jump_xigua", 0).commit();
        assertTrue(client.shouldOverrideUrlLoading(webView, "snssdk32://detail?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
