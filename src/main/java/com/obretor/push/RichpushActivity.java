/*
 * Hosts a screen whose behaviour lives in an IRichpushActivity delegate. Each lifecycle callback
 * runs the platform's own handling through super first and then hands the same arguments to the
 * delegate, so the delegate sees the activity already in that state. onBackPressed is the
 * exception, since it skips super.
 */
package com.obretor.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obretor.plugin.IRichpushActivity;

/**
 * The rich push screens: each is built from the intent's RICHPUSH_ENTITY_JSON by
 * RichpushActivityImpl, to which every lifecycle call is forwarded.
 */
public class RichpushActivity extends Activity {
    /**
     * Made with the field, so the delegate already exists when onCreate hands it this activity.
     */
    private final IRichpushActivity impl = new RichpushActivityImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate is the only call that passes the activity itself; the later callbacks pass
        // none, so the delegate must keep its own reference.
        impl.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        impl.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        impl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        impl.onPostResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens started by the delegate arrive here and are passed through unchanged.
        impl.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The screen decides how it closes.
     */
    @Override
    public void onBackPressed() {
        impl.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        impl.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        impl.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The delegate receives the new intent, but getIntent keeps returning the old one, because
        // setIntent is not called here.
        impl.onNewIntent(intent);
    }
}
