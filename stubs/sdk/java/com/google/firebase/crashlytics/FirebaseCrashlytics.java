// Stand-in for the Firebase Crashlytics SDK (not served by a registry here, and it reports to Google's
// servers): what would be reported goes to the Android log (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "user=" + userId + " " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "user=" + userId + " exceção registrada", throwable);
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "setUserId " + identifier);
    }
}
