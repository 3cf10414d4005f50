/*
 * Robolectric tests drive OfflineMapActivity against the stub MKOfflineMap. Each test seeds the
 * stub's saved records through open, builds the activity, and reads the list fragment in the
 * content area after idling the main looper. Plain idling runs only tasks that are due now, so the
 * stub's 500 ms download steps happen only where a test advances the clock.
 */
package com.aldevia.xianzhilxdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.aldevia.xianzhilxdt.R;
import com.aldevia.xianzhilxdt.fragment.OfflineMapDownloadListFragment;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapActivityTest {

    private static ActivityController<OfflineMapActivity> open(String records, Integer... cityIds) throws Exception {
        // Written before the activity is built so the stub finds it when loading records, one
        // "cityID ratio status" per line. Each call overwrites it, so every open starts from its
        // own records.
        Files.writeString(Environment.getExternalStorageDirectory().toPath().resolve("offline_map_records.txt"), records);
        Intent intent = new Intent();
        // With no IDs the extra is left out rather than sent empty.
        if (cityIds.length > 0) {
            intent.putIntegerArrayListExtra("cityIdList", new ArrayList<>(Arrays.asList(cityIds)));
        }
        return Robolectric.buildActivity(OfflineMapActivity.class, intent).setup();
    }

    private static ListView shownList(OfflineMapActivity activity) {
        // Runs pending main-looper work such as fragment transactions first, so the fragment found
        // is the one now shown.
        ShadowLooper.idleMainLooper();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.offline_map_content)).getListView();
    }

    private static void assertDownloadTabSelected(OfflineMapActivity activity, boolean selected) {
        ShadowLooper.idleMainLooper();
        assertEquals(selected, activity.getSupportFragmentManager().findFragmentById(R.id.offline_map_content) instanceof OfflineMapDownloadListFragment);
        TextView downloadTab = activity.findViewById(R.id.tv_view_top_bar_offline_map_download_list);
        assertEquals(activity.getColor(selected ? R.color.colorPrimary : R.color.white), downloadTab.getCurrentTextColor());
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsSwapListsAndBackIconCloses() throws Exception {
        OfflineMapActivity activity = open("").get();
        // With no records every row is a plain name; row 3 is city 4.
        assertEquals("成都市", shownList(activity).getItemAtPosition(3));
        activity.findViewById(R.id.tv_view_top_bar_offline_map_download_list).performClick();
        assertDownloadTabSelected(activity, true);
        activity.findViewById(R.id.tv_view_top_bar_offline_map_city_list).performClick();
        assertDownloadTabSelected(activity, false);
        activity.findViewById(R.id.iv_action_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsUnfinishedCitiesPassedInUntilLeaving() throws Exception {
        // Seeds city 2 finished at 100, city 3 suspended at 40 and city 4 at 0 with status 10,
        // then passes all four IDs.
        ActivityController<OfflineMapActivity> controller = open("2 100 4\n3 40 3\n4 0 10\n", 1, 2, 3, 4);
        OfflineMapActivity activity = controller.get();
        // City 1 had no record, so it starts at 0%, and no step runs because the clock has not
        // moved. Rows follow city ID order.
        assertEquals("北京市 0%", shownList(activity).getItemAtPosition(0));
        assertEquals("上海市 已完成", shownList(activity).getItemAtPosition(1));
        assertEquals(MKOLUpdateElement.DOWNLOADING, activity.mOfflineMap.getUpdateInfo(3).status);
        // Status 10 is left untouched, while the suspended city 3 was restarted.
        assertEquals(10, activity.mOfflineMap.getUpdateInfo(4).status);
        assertTrue(activity.mNeedStartDownload);
        assertDownloadTabSelected(activity, true);
        activity.switchToDownload();
        controller.destroy();
        ShadowLooper.idleMainLooper();
        // After teardown, the still unfinished city 1 is expected to be SUSPENDED, as the stub's
        // destroy marks every unfinished record.
        assertEquals(MKOLUpdateElement.SUSPENDED, activity.mOfflineMap.getUpdateInfo(1).status);
    }

    @Test
    public void backAndHomeAskOnlyWhileCitiesDownloadOrWait() throws Exception {
        // City 1 waiting counts as pending, so back shows the dialog, and its negative button
        // keeps the activity open.
        OfflineMapActivity waiting = open("1 0 2\n").get();
        waiting.onBackPressed();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(waiting.isFinishing());

        // Passing city 1 starts it, so home also asks, and the positive button finishes.
        OfflineMapActivity downloading = open("", 1).get();
        assertTrue(downloading.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(downloading.isFinishing());

        // With only finished and suspended records, back finishes with no dialog, and so does home
        // with no records at all.
        OfflineMapActivity idle = open("1 100 4\n2 40 3\n").get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        idle = open("").get();
        idle.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(idle.isFinishing());
    }

    @Test
    public void pickedCityDownloadsAndProgressRefreshesBothLists() throws Exception {
        OfflineMapActivity activity = open("", 1).get();
        activity.findViewById(R.id.tv_view_top_bar_offline_map_city_list).performClick();
        // Advancing 3 s runs the 20-point steps at 0.5 to 2.5 s, taking city 1 from 0 to 100 and
        // FINISHED.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("北京市 已完成", shownList(activity).getItemAtPosition(0));
        // Row 1 is city 2; clicking it starts that download and moves to the download tab.
        shownList(activity).performItemClick(null, 1, 1);
        assertDownloadTabSelected(activity, true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // City 2 sits in row 1, after city 1, because records are ordered by city ID.
        assertEquals("上海市 已完成", shownList(activity).getItemAtPosition(1));
    }
}
