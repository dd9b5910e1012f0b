package com.cynedor.systemrepairpro;

import android.graphics.drawable.Drawable;

/**
 * One app with cache found by the scan. Its row shows only the package name and the icon, so the
 * label and the cache size are not kept.
 */
public class AppsListItem {

    private final String mPackageName;
    private final Drawable mIcon;

    public AppsListItem(String packageName, String applicationName, Drawable icon, long cacheSize) {
        mPackageName = packageName;
        mIcon = icon;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getApplicationIcon() {
        return mIcon;
    }
}
