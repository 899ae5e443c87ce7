/*
 * Stand-in for the ad SDK's Wrapper, which is not available here. It shows no ads: it only takes
 * the lifecycle calls that the activities make, so that the app's own code runs.
 */
package com.am.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public class Wrapper {

    private static Wrapper instance;

    public static Wrapper getInstance(Context context) {
        if (instance == null) {
            instance = new Wrapper();
        }
        return instance;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }
}
