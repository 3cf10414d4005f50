/*
 * Shows one row per city the shared MKOfflineMap holds an update record for, in the order
 * getAllUpdateInfo returns. It also supplies the row label that the city list reuses.
 */
package com.aldevia.xianzhilxdt.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.aldevia.xianzhilxdt.activity.OfflineMapActivity;

import java.util.ArrayList;

public class OfflineMapDownloadListFragment extends ListFragment {

    public static OfflineMapDownloadListFragment newInstance() {
        return new OfflineMapDownloadListFragment();
    }

    /**
     * A FINISHED city shows its name with the done label. Any other status, including waiting or
     * suspended, shows the ratio, so a ratio of 40 gives "西安市 40%".
     */
    static String describe(MKOLUpdateElement element) {
        return element.cityName + (element.status == MKOLUpdateElement.FINISHED ? " 已完成" : " " + element.ratio + "%");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateDownloadMapList();
    }

    public void updateDownloadMapList() {
        if (getView() == null) {
            return;
        }
        ArrayList<MKOLUpdateElement> allUpdateInfo = ((OfflineMapActivity) requireActivity()).mOfflineMap.getAllUpdateInfo();
        ArrayList<String> items = new ArrayList<>();
        // Null means there are no records yet, which leaves the list empty instead of failing.
        if (allUpdateInfo != null) {
            for (MKOLUpdateElement element : allUpdateInfo) {
                items.add(describe(element));
            }
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
    }
}
