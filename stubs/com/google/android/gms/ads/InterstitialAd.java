// Stand-in for the ads SDK's full-screen ad: no network; a loaded ad counts as shown and closed
// at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * No onAdOpened is called here, though the SDK calls it when the ad opens.
 */
public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) { mAdListener.onAdLoaded(); }
            }
        });
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            if (mAdListener != null) { mAdListener.onAdClosed(); }
        }
    }
}
