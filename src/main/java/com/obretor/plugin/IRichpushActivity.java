/*
 * Lets a host activity pass its lifecycle events to a rich push screen implementation.
 */
package com.obretor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A rich push screen as a plugin: the host activity forwards its lifecycle calls.
 */
public interface IRichpushActivity {

    /**
     * The only call that passes the host activity; the others carry none, so an implementation
     * keeps it from here.
     */
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onRestart();

    void onStart();

    void onResume();

    void onPostResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onPause();

    void onStop();

    void onPostCreate(Bundle savedInstanceState);

    void onNewIntent(Intent intent);
}
