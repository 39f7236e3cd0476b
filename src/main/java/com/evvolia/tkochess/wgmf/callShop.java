package com.evvolia.tkochess.wgmf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Play Store links: the page of a named package, or of this game itself.
public class callShop {

    /**
     * Builds the view intent only; the caller must start it.
     */
    public static Intent shopProductGoogle(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static Intent shopHomepageGoogle(Context context) {
        return shopProductGoogle(context.getPackageName());
    }
}
