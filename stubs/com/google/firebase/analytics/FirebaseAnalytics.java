// Stand-in for Firebase Analytics: one instance, nothing is logged or sent.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /**
     * The context is ignored here, even null.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) { sInstance = new FirebaseAnalytics(); }
        return sInstance;
    }
}
