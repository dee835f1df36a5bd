// Stand-in for Firebase Crashlytics (not served): logs the user id it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setUserId(String id) { Log.i("FirebaseCrashlytics", "user id " + id); }
}
