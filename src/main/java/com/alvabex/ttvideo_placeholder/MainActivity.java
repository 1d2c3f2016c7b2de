/*
 * Hosts a WebView that shows a fixed mobile page and steers the user toward the package
 * com.ss.android.article.video. onCreate starts checkUpgrade, which fetches JSON on a background
 * thread and stores the allow_upgrade_dialog and allow_jump_xigua switches through
 * PlaceholderUtils. onResume reads those switches and either shows a jump dialog that launches the
 * installed package after four seconds, or shows an upgrade dialog at most once a day.
 * downloadUpdate copies a bundled APK asset into private storage and opens the package installer.
 * All three paths share the single dialog field, so only one dialog is tracked at a time.
 */
package com.alvabex.ttvideo_placeholder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ss.android.article.ttvideo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends StatsActivity {
    /**
     * The one tracked dialog, which may be the jump, upgrade or progress dialog; it is set and
     * cleared only on the main thread, so the isShowing checks in onResume and downloadUpdate see
     * a consistent value.
     */
    Dialog dialog;
    private WebView webView;
    /**
     * Main-thread handler used only for the delayed launch in onResume; onPause removes all of its
     * callbacks, so the launch never fires after the activity has left the foreground.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reads the stream to its end through an 8 KB buffer and returns the bytes in memory; on an
     * IOException it returns null, and building a String from that null then throws inside
     * checkUpgrade's catch.
     */
    private byte[] readBytes(final InputStream inputStream) {
        byte[] bytes = null;
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(byteOutput);
        byte[] buffer = new byte[8192];
        try {
            int length = 0;
            while ((length = bufferedInput.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            // The flush moves the last partly filled buffer into byteOutput; without it,
            // toByteArray could miss the tail of the response.
            bos.flush();
            bytes = byteOutput.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;

    }

    private void checkUpgrade() {
        // 100 is sent as the version only when the package lookup fails.
        int versionCode = 100;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Throwable e) {

        }
        final int finalVersionCode = versionCode;
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The installed version code is appended to the query, so versionCode 205 ends
                    // the URL with &version=205.
                    conn = (HttpURLConnection) new URL("http://api.upgrade.example/video/app/other/appupgrade/?os=android&version=" + finalVersionCode).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.connect();
                    InputStream inputStream = conn.getInputStream();
                    byte[] response = readBytes(inputStream);
                    final String responseString = new String(response, "UTF-8");
                    final JSONObject object = new JSONObject(responseString);
                    // Preference writes are posted to the main thread; a switch stored after the
                    // current onResume has run is only read on a later onResume.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (object != null && object.length() > 0) {
                                // optInt gives -1 when the key is missing or not numeric, so only
                                // non-negative values overwrite the stored switch; a stored 0
                                // still counts as off, because the readers require a value above
                                // 0.
                                int upgradeDialog = object.optInt("allow_upgrade_dialog", -1);
                                if (upgradeDialog >= 0) {
                                    PlaceholderUtils.putSwitchInt(getApplicationContext(), "allow_upgrade_dialog", upgradeDialog);
                                }
                                int jumpInt = object.optInt("allow_jump_xigua", -1);
                                if (jumpInt >= 0) {
                                    PlaceholderUtils.putSwitchInt(getApplicationContext(), "allow_jump_xigua", jumpInt);
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Any failure, such as a network error or a body that is not JSON, drops the
                    // connection and stores nothing, so earlier switch values stay in place.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    return;
                }
                conn.disconnect();
            }
        }.start();
    }

    private void downloadUpdate() {
        // Does not start a second copy while a tracked dialog is showing, including the progress
        // dialog of a copy that is still running.
        if(dialog != null && dialog.isShowing()){
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("正在升级");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Target is xigua.apk in the app's private files directory; FileOutputStream
                // truncates it, so each run overwrites the previous copy.
                final File targetFile = new File(getApplication().getFilesDir(), "xigua.apk");
                boolean copied = false;
                InputStream assetInputStream = null;
                try {
                    assetInputStream = getAssets().open("VideoArticle_video2xigua_v2.0.4_7c4a880.apk");
                    PlaceholderUtils.ensureParentDir(targetFile);
                    // copyStream closes both streams itself, so closeQuietly below only matters
                    // when opening the asset or the output file fails first.
                    PlaceholderUtils.copyStream(assetInputStream, new FileOutputStream(targetFile));
                    try {
                        // Mode 744 gives read access to group and others on the copied file; a
                        // failing chmod is ignored and the copy still counts as successful.
                        Runtime.getRuntime().exec("chmod 744 " + targetFile.getAbsolutePath());
                    } catch (IOException e) {
                    }
                    copied = true;
                } catch (IOException e) {
                    PlaceholderUtils.closeQuietly(assetInputStream);
                    e.printStackTrace();
                    copied = false;
                }
                final boolean succeeded = copied;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the activity is finishing; otherwise the
                        // tracked dialog is dismissed before the installer opens on the copied
                        // file, or a failure toast is shown.
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            if (succeeded) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
                                startActivity(intent);
                            } else {
                                Toast.makeText(MainActivity.this, "升级失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            }
        }.start();
        // Assigned on the main thread right after the thread starts; the thread's result runnable
        // also runs on the main thread, so it always sees this assignment.
        dialog = progressDialog;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and only leaves the activity when there is
        // no page to go back to.
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkUpgrade();
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("http://m.video-portal.example/?activity=ttvideo");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        // Downloads are handed to another app through ACTION_VIEW; any failure, such as no app to
        // handle the URL, is swallowed.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Throwable e) {
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                });

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error overlay; its button, wired at the end of onCreate, hides the
                // overlay again and reloads.
                findViewById(R.id.no_data_parent).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    boolean isTargetAppLink = url.startsWith("tmast://appdetails") || url.startsWith("http://d.news.example") || url.startsWith("https://d.news.example") || url.startsWith("http://s.news.example") || url.startsWith("https://s.news.example");
                    if (isTargetAppLink) {
                        // 未安装目标应用或不允许跳转时，改为安装内置的安装包
                        if (!PlaceholderUtils.isPackageInstalled(getApplicationContext(), "com.ss.android.article.video") || !PlaceholderUtils.isJumpAllowed(getApplicationContext())) {
                            // Returning true stops the WebView from following the matched link
                            // while the bundled APK is copied instead.
                            downloadUpdate();
                            return true;
                        }
                    }

                    // http and https load in this WebView, and snssdk32 links open through an
                    // intent only when the switch and package checks pass; every other non-null
                    // URL, including matched links that passed the check above, is swallowed by
                    // the final return true.
                    try {
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            view.loadUrl(url);
                            return true;
                        } else if (url.startsWith("snssdk32://")) {
                            if (PlaceholderUtils.isJumpAllowed(getApplicationContext()) && PlaceholderUtils.isPackageInstalled(getApplicationContext(), "com.ss.android.article.video")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                        }

                    } catch (Exception e) {
                        // An exception, such as no activity for the intent, hands the URL back to
                        // the WebView to handle itself.
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
        // The field is set only after setup; onBackPressed, onPause and onResume null-check it.
        this.webView = webView;
        findViewById(R.id.btn_no_data_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.no_data_parent).setVisibility(View.GONE);
                MainActivity.this.webView.reload();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // When jumping is allowed and the package is installed, any tracked dialog is replaced by
        // the jump dialog, and the launch runs 4000 ms later; if onPause comes first the launch is
        // cancelled, and the next onResume starts again.
        if (PlaceholderUtils.isJumpAllowed(getApplicationContext()) && PlaceholderUtils.isPackageInstalled(this, "com.ss.android.article.video")) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            View view = getLayoutInflater().inflate(R.layout.dialog_jump, null);
            dialog = new AlertDialog.Builder(this, R.style.detail_more_dlg).setView(view).setCancelable(false).show();
            Window window = dialog.getWindow();
            if (window != null) {
                // Clearing both window backgrounds leaves the inflated layout as the dialog's only
                // visible background.
                window.getDecorView().setBackgroundResource(0);
                window.setBackgroundDrawable(null);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent launchIntent = PlaceholderUtils.getLaunchIntent(MainActivity.this, "com.ss.android.article.video");
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        finish();
                    }
                }
            }, 4000);
        } else if (PlaceholderUtils.shouldShowUpgrade(getApplicationContext())) {
            if (dialog != null && dialog.isShowing()) {
                // A dialog that is already showing, such as the progress dialog, is kept rather
                // than replaced.
                return;
            }
            View view = getLayoutInflater().inflate(R.layout.dialog_upgrade, null);
            dialog = new AlertDialog.Builder(this, R.style.detail_more_dlg).setView(view).setCancelable(false).show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setBackgroundResource(0);
                window.setBackgroundDrawable(null);
            }
            view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
            // Dismissing first is needed, because downloadUpdate returns early while a tracked
            // dialog is still showing.
            view.findViewById(R.id.upgrade_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    downloadUpdate();
                }
            });
            PlaceholderUtils.recordUpgradeShown(this);
        }
    }


}
