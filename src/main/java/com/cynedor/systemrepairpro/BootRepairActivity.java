/*
 * Shows an animated scan of the folder above the system directory. The entries of that folder fill
 * a disabled list, and a countdown ticking every 400 ms removes the top entry, slides its row out
 * and raises a circular fill loader by an equal share. When the list is empty or the countdown
 * ends, the list is hidden, the loader is set to 99, and a completion image, the entry count and
 * an error count of zero are shown. An interstitial ad is then requested and shown as soon as it
 * loads, and leaving the screen cancels the countdown.
 */
package com.cynedor.systemrepairpro;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BootRepairActivity extends AppCompatActivity {

    private InterstitialAd interstitial;
    ArrayAdapter<String> arrayAdapter;
    private List<String> fileNameList;
    /**
     * The parent of the system root directory, set in onCreate before getFileListfromBootDirectory
     * reads it.
     */
    private File file;
    private ListView listView;
    private CountDownTimer countDownTimer;

    TextView tv_total_file, tv_total_error;

    ImageView iv_task_complete;

    CircularFillableLoaders circularFillableLoaders;
    /**
     * Loader progress in whole percent. Adding the float step through a compound assignment casts
     * each sum back to int, so with 3 entries the step of 33.33 gives 33, 66 and then 99.
     */
    int progress_etap = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_repair);

        iv_task_complete = findViewById(R.id.iv_task_complet);
        tv_total_file = findViewById(R.id.tv_total_file);
        tv_total_error = findViewById(R.id.tv_total_error);

        findViewById(R.id.iv_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must be set before the list is built below, because getFileListfromBootDirectory lists
        // this folder.
        file = Environment.getRootDirectory().getParentFile();

        // This list backs the adapter and is emptied by the countdown, one entry per tick.
        fileNameList = getFileListfromBootDirectory();
        if (SplashScreenActivity.secureApp(this)) {
            listView = findViewById(R.id.listview);
        }

        arrayAdapter = new ArrayAdapter<String>(this, R.layout.listview_arrow, R.id.tv_text, fileNameList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rebuilds the full path from the entry name only to pick a folder or file icon
                // for the row.
                final File file = new File(Environment.getRootDirectory().getParentFile() + "/" + fileNameList.get(position));
                View view = super.getView(position, convertView, parent);
                ImageView iv_folder_not_folder = view.findViewById(R.id.iv_folder);
                if(!file.isDirectory()){
                    iv_folder_not_folder.setImageDrawable(getResources().getDrawable(R.drawable.not_folder));
                }else{
                    iv_folder_not_folder.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                }
                return view;
            }
        };

        listView.setAdapter(arrayAdapter);
        // A disabled list ignores taps while its rows are animated away.
        listView.setEnabled(false);

        circularFillableLoaders = findViewById(R.id.circularFillableLoaders);
        circularFillableLoaders.setProgress(progress_etap);

        // Equal share of the loader for each entry; with 4 entries each tick adds 25.
        float countP = 100f / fileNameList.size();

        // One tick per entry at 400 ms intervals, so 5 entries make the timer last 2000 ms.
        countDownTimer = new CountDownTimer(fileNameList.size() * 400, 400) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (fileNameList.size() > 0){

                    circularFillableLoaders.setProgress(progress_etap += countP);
                    // The entry leaves the data at once, but the adapter is told only when the
                    // slide animation ends, so the visible top row still shows the removed name
                    // while it slides out.
                    fileNameList.remove(0);

                    Animation anim_v = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_hide);
                    // Child 0 is the row view currently at the top of the list.
                    listView.getChildAt(0).startAnimation(anim_v);

                    anim_v.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            arrayAdapter.notifyDataSetChanged();
                            anim_v.cancel();
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                } else {
                    // Once every entry is gone, the countdown is stopped and the finish steps run
                    // right away instead of waiting for the timer's own end.
                    cancel();
                    onFinish();
                }
            }

            @Override
            public void onFinish() {

                listView.setVisibility(View.GONE);
                // Set to 99 directly, because the truncated steps do not add up to 100.
                circularFillableLoaders.setProgress(99);
                listView.setVisibility(View.GONE);
                iv_task_complete.setVisibility(View.VISIBLE);

                tv_total_file.setVisibility(View.VISIBLE);
                tv_total_error.setVisibility(View.VISIBLE);

                // The folder is listed again here, because the adapter's list is empty by this
                // point.
                tv_total_file.setText("Total files : " + getFileListfromBootDirectory().size());
                tv_total_error.setText("Errors : 0");
                prepareInterstitial();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Otherwise the countdown runs on and onFinish loads and shows an ad after the screen closed.
        countDownTimer.cancel();
    }

    public void prepareInterstitial() {
        interstitial = new InterstitialAd(BootRepairActivity.this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        // The ad is shown the moment it finishes loading, with no user action needed.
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

    /**
     * Returns the names of the entries in the parent of the system directory, in the order
     * listFiles gives them.
     */
    private List<String> getFileListfromBootDirectory() {
        List<String> fileNameList = new ArrayList<>();
        File[] files = file.listFiles();
        // Null when the directory cannot be listed, which leaves the list empty.
        if (files != null) {
            for (File file : files) {
                fileNameList.add(file.getName());
            }
        }
        return fileNameList;
    }
}
