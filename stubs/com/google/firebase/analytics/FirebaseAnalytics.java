// Stand-in for Google Analytics for Firebase (not served): logs what it is given.
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance() { return INSTANCE; }

    public void logEvent(String name, Bundle params) { Log.i(TAG, "event " + name + " " + params); }

    public void setUserProperty(String name, String value) { Log.i(TAG, "user property " + name + " = " + value); }

    public void setUserId(String id) { Log.i(TAG, "user id " + id); }
}
