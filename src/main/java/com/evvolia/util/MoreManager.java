/*
 * Stores the five values given to init in public fields and does nothing else with them; they stay
 * null or zero until init runs.
 */
package com.evvolia.util;

import android.app.Activity;

public class MoreManager {
    public Activity activity;
    public String storeType;
    public String imageType;
    public int option;
    public String country;

    public void init(Activity activity, String storeType, String imageType, int option, String country) {
        this.activity = activity;
        this.storeType = storeType;
        this.imageType = imageType;
        this.option = option;
        this.country = country;
    }
}
