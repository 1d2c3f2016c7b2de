/*
 * Base activity that calls com.a.a.b.a after every pause and com.a.a.b.b after every resume, so
 * subclasses that call super get both calls.
 */
package com.alvabex.ttvideo_placeholder;

import android.support.v7.app.AppCompatActivity;

public class StatsActivity extends AppCompatActivity {
    @Override
    protected void onPause() {
        super.onPause();
        com.a.a.b.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.a.a.b.b(this);
    }
}
