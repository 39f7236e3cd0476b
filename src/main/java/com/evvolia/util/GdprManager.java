/*
 * Holds the activity given to init and does nothing else.
 */
package com.evvolia.util;

import android.app.Activity;

public class GdprManager {
    public Activity activity;

    public void init(Activity activity) {
        this.activity = activity;
    }
}
