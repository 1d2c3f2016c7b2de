/*
 * Static helpers for MainActivity: buffered stream copying for the APK install, package lookups,
 * and the "switch" SharedPreferences file holding allow_upgrade_dialog, allow_jump_xigua and
 * last_show_upgrade_time. putSwitchInt writes the server switches, and isJumpAllowed and
 * shouldShowUpgrade read them with a default of -1, treating only values above 0 as on.
 * recordUpgradeShown stamps the time that shouldShowUpgrade compares against today.
 */
package com.alvabex.ttvideo_placeholder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PlaceholderUtils {

    /**
     * Wraps the stream in a 512 KB buffer unless it is already a BufferedInputStream; in that case
     * the same instance comes back with its own buffer size kept.
     */
    public static InputStream toBufferedInput(InputStream ins) {
        if (!(ins instanceof BufferedInputStream)) {
            return new BufferedInputStream(ins, 1024 * 512);
        } else {
            return ins;
        }
    }

    /**
     * Same rule as toBufferedInput, for output streams.
     */
    public static OutputStream toBufferedOutput(OutputStream outs) {
        if (!(outs instanceof BufferedOutputStream)) {
            return new BufferedOutputStream(outs, 1024 * 512);
        } else {
            return outs;
        }
    }

    /**
     * A null or empty key is ignored; apply updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public static void putSwitchInt(Context context, String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            context.getSharedPreferences("switch", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
        }
    }



    /**
     * 确认文件的父目录存在
     *
     * @param file 文件路径
     */
    public static void ensureParentDir(File file) {
        // A null parent (a bare file name) or an existing parent needs nothing; the mkdirs result
        // is ignored, so a failure only shows when the file is opened.
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            mkdirsSafe(parentFile);
        }
    }
    /**
     * Copies until read returns -1, flushing after each chunk, and always closes both streams,
     * even when an exception escapes, so callers must not reuse either stream.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[1024 * 512];
        int read;

        is = toBufferedInput(is);
        os = toBufferedOutput(os);

        try {
            while (true) {
                read = is.read(buffer);
                if (read != -1) {
                    os.write(buffer, 0, read);
                    os.flush();
                } else {
                    break;
                }
            }
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * 是否应该显示更新对话框
     *
     * @param context 上下文
     * @return 是否可以显示
     */
    public static boolean shouldShowUpgrade(Context context) {
        SharedPreferences sp = context.getSharedPreferences("switch", Context.MODE_PRIVATE);
        // The default of 0 is the epoch, which is never today, so the first call goes on to check
        // the switch.
        long time = sp.getLong("last_show_upgrade_time", 0);
        if (DateUtils.isToday(time)) {//同一天只提示一次
            return false;
        } else {
            // For example, an allow_upgrade_dialog of 1 allows the dialog, while 0 or the missing
            // default of -1 does not.
            return sp.getInt("allow_upgrade_dialog", -1) > 0;
        }
    }

    /**
     * 检查指定包名的应用是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 是否已安装
     */
    public static boolean isPackageInstalled(final Context context, String packageName) {
        boolean installed;
        if (context == null || TextUtils.isEmpty(packageName)) {
            installed = false;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                // getPackageInfo throws for a package that is not installed, and the catch turns
                // that into false.
                installed = pm.getPackageInfo(packageName, 0) != null;
            } catch (Exception ignored) {
                installed = false;
            }
        }
        return installed;
    }

    /**
     * 安静的关闭io
     *
     * @param closeable io
     * @return 关闭成功与否
     */
    public static boolean closeQuietly(Closeable closeable) {
        // Returns false for null and for a close that throws, and true only after a successful
        // close.
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    private static boolean mkdirsSafe(File file) {
        if (file == null) {
            return false;
        } else {
            return file.mkdirs();
        }
    }

    /**
     * 获取指定包名应用的启动Intent，如果不存在指定的应用，则返回null
     *
     * @param packageName 包名
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // entry; a non-null intent gets the launcher category, a cleared package and task flags
        // before it is returned.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * 是否允许跳转到西瓜
     *
     * @return 是否允许跳转西瓜视频
     */
    public static boolean isJumpAllowed(Context context) {
        // A missing key reads as -1, and 0 also counts as off; only positive values allow the
        // jump.
        return context.getSharedPreferences("switch", Context.MODE_PRIVATE).getInt("allow_jump_xigua", -1) > 0;
    }

    /**
     * 记录显示一次提示
     */
    public static void recordUpgradeShown(Context context) {
        // Stamped when the upgrade dialog is shown, not when it is accepted, so closing the dialog
        // still hides it for the rest of that day.
        context.getSharedPreferences("switch", Context.MODE_PRIVATE).edit().putLong("last_show_upgrade_time", System.currentTimeMillis()).apply();
    }

}
