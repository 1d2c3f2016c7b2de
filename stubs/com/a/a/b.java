// Stand-in for the outside usage-statistics SDK, which can't be had here: it only logs what the activities report.
package com.a.a;

import android.content.Context;
import android.util.Log;

public class b {
    public static void a(Context context) {
        Log.i("stats", "pause " + context.getClass().getName());
    }

    public static void b(Context context) {
        Log.i("stats", "resume " + context.getClass().getName());
    }
}
