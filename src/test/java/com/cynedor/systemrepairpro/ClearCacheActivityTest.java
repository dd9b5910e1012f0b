/*
 * Checks the cache-cleaning screen against a fake package manager: setup installs two apps with
 * cache beside the app itself, a helper runs the scan until the list appears, and the tests check
 * the listed packages, the external-cache total, the deletion of each Android/data cache folder
 * and the size formatter. Background work goes to a paused executor, so it runs only when a test
 * calls runAll, on a helper thread during the scan or on the test thread during the clear.
 */
package com.cynedor.systemrepairpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {

    /**
     * Set as the AsyncTask executor before each test; queued tasks wait here until runAll, which
     * lets each test choose the thread and the moment.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void installPackagesWithCache() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The app itself is installed too, and every installed package needs stats.
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // Zero cache and zero external cache, so the scan test expects only the two example
        // packages in the list.
        packageManager.addPackage(packageManager.getInternalMutablePackageInfo(self), stats(self, 0, 0));
        // External 512 KB here plus external 1 MB below make 1572864 bytes, shown as "Cache : 1.5
        // MB"; counting this internal 1 MB too would give 2.5 MB.
        install(packageManager, "com.example.one", 1024 * 1024, 512 * 1024);
        install(packageManager, "com.example.two", 0, 1024 * 1024);
    }

    /** Internal cache is given too: on SDK 35 only the external cache counts. */
    private static void install(ShadowPackageManager packageManager, String name, long cacheSize, long externalCacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        packageManager.addPackage(info, stats(name, cacheSize, externalCacheSize));
        packageManager.setApplicationIcon(name, new ColorDrawable());
    }

    private static PackageStats stats(String name, long cacheSize, long externalCacheSize) {
        PackageStats stats = new PackageStats(name);
        stats.cacheSize = cacheSize;
        stats.externalCacheSize = externalCacheSize;
        return stats;
    }

    /**
     * Runs the scan up to its result, before the first tick: Robolectric posts the size callbacks
     * to the main looper, so it runs them one at a time while the scan waits in the background.
     */
    private ClearCacheActivity scan() throws InterruptedException {
        ClearCacheActivity activity = Robolectric.buildActivity(ClearCacheActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listview);
        // The background tasks run on this separate thread, leaving the test thread free to run
        // the main-looper callbacks the scan waits for; running runAll on the test thread would
        // leave them unrun.
        Thread scan = new Thread(executor::runAll);
        scan.start();
        // A set adapter marks the scan result; until then each pass runs one main-looper task or,
        // when none is queued, waits up to 10 ms for the scan thread to post more.
        while (listView.getAdapter() == null) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                scan.join(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        scan.join();
        return activity;
    }

    @Test
    public void scanListsTheAppsWithCacheThenShowsTheExternalCacheTotalAndTheClearButton() throws InterruptedException {
        ClearCacheActivity activity = scan();
        ListView listView = activity.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("com.example.one", ((TextView) adapter.getView(0, null, listView).findViewById(R.id.tv_text)).getText().toString());
        assertEquals("com.example.two", ((TextView) adapter.getView(1, null, listView).findViewById(R.id.tv_text)).getText().toString());

        // One second of looper time lets the timed steps after the result run before the total,
        // the clear button and the hidden scan progress are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Cache : 1.5 MB", ((TextView) activity.findViewById(R.id.tv_cache_size)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clear_cache).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_progress_bar_scan).getVisibility());
    }

    @Test
    public void clearDeletesEveryCacheFolderAndShowsTheDoneState() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        // Two cache folders, one nested two levels deep, a sibling files folder that must survive,
        // and a package folder with no cache folder at all.
        file(data, "com.example.one/cache/sub/a");
        File kept = file(data, "com.example.one/files/b");
        assertTrue(new File(data, "com.example.nocache").mkdirs());
        file(data, "com.example.two/cache/c");
        ClearCacheActivity activity = scan();

        clear(activity);

        assertFalse(new File(data, "com.example.one/cache").exists());
        assertFalse(new File(data, "com.example.two/cache").exists());
        assertTrue(kept.exists());
        assertEquals("0 KB", ((TextView) activity.findViewById(R.id.tv_cache_size)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_clear_cache).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_task_complet).getVisibility());
        assertEquals("show placeholder-interstitial-unit", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearLeavesTheCacheWhenStorageIsNotMounted() throws Exception {
        // With storage reported unmounted, the clear must leave the cache file in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File cache = file(new File(Environment.getExternalStorageDirectory(), "Android/data"), "com.example.one/cache/a");
        ClearCacheActivity activity = scan();

        clear(activity);

        assertTrue(cache.exists());
    }

    @Test
    public void formatFileSizeRules() {
        // 1023 bytes show as "1 KB" with no decimal, while 1024 bytes and more show a decimal part
        // in KB, MB or GB.
        assertEquals("1 KB", ClearCacheActivity.formatFileSize("1023"));
        assertEquals("1.0 KB", ClearCacheActivity.formatFileSize("1024"));
        assertEquals("1.5 MB", ClearCacheActivity.formatFileSize("1572864"));
        // 1.23456 GB is 1325598706 bytes, shown as 1.23 GB; GB is the largest unit, so 5 TB
        // (5497558138880 bytes) stays 5120.0 GB.
        assertEquals("1.23 GB", ClearCacheActivity.formatFileSize("" + (long) (1.23456 * 1024 * 1024 * 1024)));
        assertEquals("5120.0 GB", ClearCacheActivity.formatFileSize("" + 5L * 1024 * 1024 * 1024 * 1024));
        assertThrows(NumberFormatException.class, () -> ClearCacheActivity.formatFileSize("abc"));
    }

    private static File file(File dir, String path) throws IOException {
        File file = new File(dir, path);
        // mkdirs returns false when the folder already exists, so each call within a test needs a
        // new parent folder.
        assertTrue(file.getParentFile().mkdirs());
        new FileOutputStream(file).close();
        return file;
    }

    private void clear(ClearCacheActivity activity) {
        // Lets the scan's timed steps finish so the clear button is shown before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_clear_cache).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar_after_scan).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The deletion is expected to wait on the paused executor by now; runAll runs it on the
        // test thread and idle() then runs what it posts back to the main looper.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
