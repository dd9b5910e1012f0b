package com.cynedor.systemrepairpro;

import android.graphics.drawable.Drawable;

/**
 * One app with cache found by the scan: its package name, label, icon and cache size in bytes.
 */
public class AppsListItem {

    private final String mPackageName;
    private final String mApplicationName;
    private final Drawable mIcon;
    private final long mCacheSize;

    public AppsListItem(String packageName, String applicationName, Drawable icon, long cacheSize) {
        mPackageName = packageName;
        mApplicationName = applicationName;
        mIcon = icon;
        mCacheSize = cacheSize;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getApplicationIcon() {
        return mIcon;
    }
}
