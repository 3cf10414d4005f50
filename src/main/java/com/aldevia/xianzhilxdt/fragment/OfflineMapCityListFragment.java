/*
 * Lists every city the activity's shared MKOfflineMap offers for offline use. Cities never
 * downloaded show a bare name, and the rest show the progress label from
 * OfflineMapDownloadListFragment.describe. Tapping a row starts that city's download on the shared
 * map and has the activity switch to its download tab.
 */
package com.aldevia.xianzhilxdt.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.aldevia.xianzhilxdt.activity.OfflineMapActivity;

import java.util.ArrayList;

public class OfflineMapCityListFragment extends ListFragment {

    /**
     * Holds the cities from the last refresh in the same order as the adapter rows, so a clicked
     * position indexes the same city.
     */
    private ArrayList<MKOLSearchRecord> mCityList;

    public static OfflineMapCityListFragment newInstance() {
        return new OfflineMapCityListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateCityList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast requires the host to be OfflineMapActivity, whose mOfflineMap this fragment
        // shares.
        OfflineMapActivity activity = (OfflineMapActivity) requireActivity();
        activity.mOfflineMap.start(mCityList.get(position).cityID);
        activity.switchToDownload();
    }

    public void updateCityList() {
        // Calls made before the view exists do nothing, and onViewCreated fills the list once the
        // view is there.
        if (getView() == null) {
            return;
        }
        MKOfflineMap offlineMap = ((OfflineMapActivity) requireActivity()).mOfflineMap;
        mCityList = offlineMap.getOfflineCityList();
        ArrayList<String> items = new ArrayList<>();
        for (MKOLSearchRecord record : mCityList) {
            MKOLUpdateElement element = offlineMap.getUpdateInfo(record.cityID);
            // With no update record the row is the bare name, such as "成都市"; otherwise it is a
            // label such as "上海市 已完成".
            items.add(element == null ? record.cityName : OfflineMapDownloadListFragment.describe(element));
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
    }
}
