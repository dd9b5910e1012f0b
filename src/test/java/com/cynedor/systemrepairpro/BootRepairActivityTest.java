/*
 * Drives the boot-repair screen in two stages: after create alone it checks one list row per entry
 * of the root directory's parent, each with its folder or file icon. It then runs the rest of the
 * lifecycle, advances the clock and checks the finished state: an empty hidden list, the totals,
 * the done icon, the logged interstitial and the back button.
 */
package com.cynedor.systemrepairpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootRepairActivityTest {

    @Test
    public void listsTheEntriesWithIconsThenShowsTheTotalsAndTheInterstitial() {
        File parent = Environment.getRootDirectory().getParentFile();
        int entries = parent.list().length;
        ActivityController<BootRepairActivity> controller = Robolectric.buildActivity(BootRepairActivity.class).create();
        BootRepairActivity activity = controller.get();
        ListView listView = activity.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(entries, adapter.getCount());
        for (int i = 0; i < entries; i++) {
            View row = adapter.getView(i, null, listView);
            String name = ((TextView) row.findViewById(R.id.tv_text)).getText().toString();
            int icon = new File(parent, name).isDirectory() ? R.drawable.folder : R.drawable.not_folder;
            // The entry name is the failure message, and the shadow reports which drawable
            // resource the icon came from: a directory must show R.drawable.folder, anything else
            // R.drawable.not_folder.
            assertEquals(name, icon, shadowOf(((ImageView) row.findViewById(R.id.iv_folder)).getDrawable()).getCreatedFromResId());
        }

        controller.start().postCreate(null).resume().visible();
        // Gives the clock 400 ms per entry, as a long product; with 12 entries that is 4800 ms of
        // queued and delayed main-looper work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(entries * 400L));

        assertEquals(0, adapter.getCount());
        assertEquals(View.GONE, listView.getVisibility());
        assertEquals("Total files : " + entries, ((TextView) activity.findViewById(R.id.tv_total_file)).getText().toString());
        assertEquals("Errors : 0", ((TextView) activity.findViewById(R.id.tv_total_error)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_task_complet).getVisibility());
        assertEquals("show placeholder-interstitial-unit", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);

        activity.findViewById(R.id.iv_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
