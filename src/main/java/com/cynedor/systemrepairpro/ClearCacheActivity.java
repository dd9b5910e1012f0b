/*
 * Measures the cache of installed apps, lists the apps that have some, and on request empties the
 * per-app cache folders in external storage. onCreate starts TaskScan, which asks the package
 * manager for each app's sizes through a reflective call. The callbacks of that call fill a shared
 * list and sum mCacheSize through addPackage, and a semaphore holds the background thread until
 * every callback has arrived. A 200 ms countdown then drains the list into the circular loader,
 * after which the total is shown and, if it is above zero, a clear button appears. Pressing the
 * button starts TaskClean after two seconds, and its result updates the screen and requests an
 * interstitial ad.
 */
package com.cynedor.systemrepairpro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ClearCacheActivity extends AppCompatActivity {

    Button btn_clear_cache;
    /**
     * Total cache bytes summed from the size callbacks; it is reset when a scan starts and again
     * after a successful clean.
     */
    private long mCacheSize;
    private ListView listView;

    TextView tv_cache_size;
    ImageView iv_task_complete;

    CircularFillableLoaders circularFillableLoaders;
    /**
     * Loader progress in whole percent, raised by the countdown in TaskScan.
     */
    int progress_etap = 0;
    ConstraintLayout cl_progress_scan;
    ProgressBar progressBar_after_scan;

    ArrayAdapter<AppsListItem> arrayAdapter;

    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_cache);

        findViewById(R.id.iv_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        iv_task_complete = findViewById(R.id.iv_task_complet);
        tv_cache_size = findViewById(R.id.tv_cache_size);

        btn_clear_cache = findViewById(R.id.btn_clear_cache);

        if (SplashScreenActivity.secureApp(this)) {
            listView = findViewById(R.id.listview);
        }
        // A disabled list ignores taps while its rows are removed.
        listView.setEnabled(false);

        cl_progress_scan = findViewById(R.id.cl_progress_bar_scan);

        progressBar_after_scan = findViewById(R.id.progress_bar_after_scan);

        circularFillableLoaders = findViewById(R.id.circularFillableLoaders);
        circularFillableLoaders.setProgress(progress_etap);

        new TaskScan().execute();
    }

    /**
     * Takes a byte count as decimal text and returns it in the largest unit it reaches, rounded to
     * two decimals. For example, "1536" is divided once to 1.5 and gives "1.5 KB", and "5242880"
     * gives "5.0 MB". Text that is not a number makes Double.parseDouble throw.
     */
    public static String formatFileSize(String size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = Double.parseDouble(size);

        // anything under a kilobyte is shown as 1 KB
        if (value < 1024.0) {
            return String.format("%s %s", 1, units[1]);
        }

        int unit = 0;
        // The loop stops at GB, so larger values stay in GB; 1099511627776 bytes gives "1024.0
        // GB".
        while (value >= 1024.0 && unit + 1 < units.length) {
            value /= 1024.0;
            unit++;
        }

        return String.format("%s %s", Math.round(value * 100.0) / 100.0, units[unit]);
    }


    /**
     * Deletes <external>/Android/data/<pkg>/cache for every folder under Android/data. It returns
     * false when Android/data cannot be listed, or as soon as one deletion reports failure.
     */
    private class TaskClean extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            new StatFs(Environment.getDataDirectory()
                    .getAbsolutePath());

            // On releases before Honeycomb nothing is deleted and the task reports success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (isExternalStorageWritable()) {
                    final File extCacheDir = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/Android/data");

                    // Remove the cache directory of every app in the external data dir:
                    final String extCacheDirPathFmt = extCacheDir.getAbsolutePath() + "/%s/cache";
                    if (extCacheDir.isDirectory()) {
                        final File[] packageDirs = extCacheDir.listFiles();
                        if (packageDirs == null) {
                            // The folder cannot be listed, so no cache can be deleted.
                            return false;
                        }
                        // Stops at the first folder whose delete reports failure; folders handled
                        // before it stay deleted.
                        for (File f : packageDirs) {
                            if (!deleteDirectory(new File(String.format(extCacheDirPathFmt,
                                    f.getName())), true)) {
                                Log.e("TAG",
                                        "External storage suddenly becomes unavailable");
                                return false;
                            }
                        }
                    } else {
                        // A missing or non-directory Android/data is only logged, and the task
                        // still returns true.
                        Log.e("TAG",
                                "External data directory is not a directory!");
                    }

                } else {
                    Log.d("TAG", "External storage is unavailable");
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On false the screen is left as it was, though the ad is still requested below.
            if (aBoolean) {

                // Only the stored total is cleared; the text is set to 0 KB below instead of being
                // measured again.
                mCacheSize = 0;

                progressBar_after_scan.setVisibility(View.GONE);
                iv_task_complete.setVisibility(View.VISIBLE);

                findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                tv_cache_size.setText("0 KB");
            }
            prepareInterstitial();
        }

        /**
         * Deletes path and, when it is a directory, its contents depth first. With onlyIfDirectory
         * set, a plain file or a missing path is left alone and counts as success. The method
         * returns false only when external storage is no longer mounted, which is checked on every
         * call, and that false passes up through every level. The outcome of File.delete has no
         * effect on the returned value.
         */
        private boolean deleteDirectory(final File path, boolean onlyIfDirectory) {
            if (!isExternalStorageWritable()) {
                return false;
            }
            if (path != null && path.exists() && (!onlyIfDirectory || path.isDirectory())) {
                if (path.isDirectory()) {
                    final File[] files = path.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            if (!deleteDirectory(child, false)) {
                                return false;
                            }
                        }
                    }
                }
                path.delete();
                return true;
            }
            return true;
        }

        private boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }
    }


    private class TaskScan extends AsyncTask<Void, Integer, List<AppsListItem>> {

        private int mAppCount = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<AppsListItem> doInBackground(Void... voids) {

            mCacheSize = 0;
            final List<AppsListItem> list = new ArrayList<>();
            final PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // The observer is called back later on another thread, once per query asked.
            final Semaphore answered = new Semaphore(0);
            // Counted only after invoke returns, so an app whose query threw adds no permit to
            // wait for.
            int asked = 0;

            for (ApplicationInfo packageInfo : packages) {

                try {
                    // Throws NameNotFoundException for a package that cannot be opened, and that
                    // app's size query is then skipped.
                    createPackageContext(packageInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    // getPackageSizeInfo is a hidden PackageManager method, so it is found by
                    // reflection; if the lookup or the call throws, that app is skipped.
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);


                    getPackageSizeInfo.invoke(pm, packageInfo.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {

                            // Callbacks can arrive on other threads, so the list and the running
                            // total are changed only under the list's lock.
                            synchronized (list) {
                                mAppCount++;
                                mCacheSize += addPackage(list, pStats, succeeded);

                            }
                            answered.release();
                        }
                    });
                    asked++;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            // Waits for every query's callback, so the list and mCacheSize are complete.
            answered.acquireUninterruptibly(asked);
            // A copy is passed on, so the countdown can remove items without touching the list the
            // callbacks wrote into.
            return new ArrayList<>(list);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(final List<AppsListItem> list) {

            cl_progress_scan.setVisibility(View.GONE);
            // The adapter holds the same list object that the countdown shortens, so each notify
            // drops the top row.
            final ListViewAdapter viewAdapter = new ListViewAdapter(getApplicationContext(), list);

            listView.setAdapter(viewAdapter);

            // Equal loader share per app. With 8 apps each tick adds 12.5 and the int field
            // reaches 12, 24, 36 and ends at 96, since each step's fraction is dropped; onFinish
            // then sets 99.
            float countP = 100f / list.size();

            // One tick per app every 200 ms, so 10 apps make the timer run for two seconds.
            new CountDownTimer(list.size() * 200, 200) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (list.size() > 0){

                        circularFillableLoaders.setProgress(progress_etap += countP);
                        list.remove(0);

                        viewAdapter.notifyDataSetChanged();
                    } else {
                        // Once the list is empty, the countdown is stopped and the finish steps
                        // run right away.
                        cancel();
                        onFinish();
                    }
                }

                @Override
                public void onFinish() {

                    listView.setVisibility(View.GONE);
                    circularFillableLoaders.setProgress(99);
                    listView.setVisibility(View.GONE);

                        tv_cache_size.setVisibility(View.VISIBLE);

                    // The clear button appears only when some cache was measured.
                    if (mCacheSize > 0) {
                        btn_clear_cache.setVisibility(View.VISIBLE);
                    }

                    // mCacheSize is the sum returned by addPackage for every callback.
                    tv_cache_size.setText("Cache : " + formatFileSize("" + mCacheSize));

                    btn_clear_cache.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                            progressBar_after_scan.setVisibility(View.VISIBLE);
                            // TaskClean starts two seconds after the tap while the progress bar
                            // shows. The click runs on the main thread, so this Handler posts to
                            // that thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new TaskClean().execute();
                                }
                            }, 2000);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Shows each item's package name and icon. getItem and getItemId give null and 0 for every
     * position, so rows are read by position only.
     */
    private class ListViewAdapter extends BaseAdapter {
        public Context mContext;
        public List<AppsListItem> mList;

        public ListViewAdapter(Context context, List<AppsListItem> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // A recycled row is reused as it is passed in; only a missing row is inflated.
                view = LayoutInflater.from(mContext).inflate(R.layout.listview_arrow, null);
            }
            TextView textView = view.findViewById(R.id.tv_text);
            ImageView imageView = view.findViewById(R.id.iv_folder);
            textView.setText(mList.get(position).getPackageName());

            imageView.setImageDrawable(mList.get(position).getApplicationIcon());

            return view;
        }
    }

    /**
     * Returns the cache bytes counted for one app and adds a list item for it when the query
     * succeeded and found some. Before Android M the internal cache size counts, and from
     * Honeycomb on the external cache is added as well. For example, on Android M with 4096
     * external bytes it returns 4096 and adds an item. A failed query or a zero size returns 0 and
     * adds nothing. If the app info cannot be read after a successful query, the size still counts
     * toward the total but the app gets no list item.
     */
    private long addPackage(List<AppsListItem> list, PackageStats pStats, boolean succeeded) {

        long cacheSize = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cacheSize += pStats.cacheSize;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            cacheSize += pStats.externalCacheSize;
        }
        if (succeeded && cacheSize > 0) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(pStats.packageName,
                        PackageManager.GET_META_DATA);
                list.add(new AppsListItem(pStats.packageName
                        , getPackageManager().getApplicationLabel(app).toString()
                        , getPackageManager().getApplicationIcon(pStats.packageName)
                        , cacheSize));

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return cacheSize;
        }
        return 0;
    }

    /**
     * The ad is shown as soon as it loads, whether or not the clean succeeded.
     */
    public void prepareInterstitial() {
        interstitial = new InterstitialAd(ClearCacheActivity.this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
