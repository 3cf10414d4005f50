// Stand-in for the Baidu map SDK's offline map: cities 1 to 4 "download" in steps on the main looper.
package com.baidu.mapapi.map.offline;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeMap;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final String[] CITY_NAMES = {"北京市", "上海市", "西安市", "成都市"};

    /** Kept by destroy as "cityID ratio status" lines. */
    private final File mFile = new File(Environment.getExternalStorageDirectory(), "offline_map_records.txt");
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TreeMap<Integer, MKOLUpdateElement> mRecords = new TreeMap<>();
    private MKOfflineMapListener mListener;

    public boolean init(MKOfflineMapListener listener) {
        mListener = listener;
        // Unlike the Baidu SDK, which keeps its own download records, init here loads the text
        // file the tests write and reports success whatever it reads.
        try (Scanner saved = new Scanner(mFile)) {
            while (saved.hasNextInt()) {
                MKOLUpdateElement element = record(saved.nextInt());
                element.ratio = saved.nextInt();
                element.status = saved.nextInt();
            }
        } catch (IOException e) {
            // No records saved yet.
        }
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> cities = new ArrayList<>();
        // The Baidu SDK returns its full list of supported cities, while this stub always returns
        // the same four, which are the only IDs start accepts.
        for (int id = 1; id <= CITY_NAMES.length; id++) {
            MKOLSearchRecord city = new MKOLSearchRecord();
            city.cityID = id;
            city.cityName = CITY_NAMES[id - 1];
            cities.add(city);
        }
        return cities;
    }

    public boolean start(int cityID) {
        if (cityID < 1 || cityID > CITY_NAMES.length) {
            return false;
        }
        MKOLUpdateElement element = record(cityID);
        if (element.status != MKOLUpdateElement.DOWNLOADING && element.status != MKOLUpdateElement.FINISHED) {
            element.status = MKOLUpdateElement.DOWNLOADING;
            update(element);
        }
        return true;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return mRecords.get(cityID);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return mRecords.isEmpty() ? null : new ArrayList<>(mRecords.values());
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        for (MKOLUpdateElement element : mRecords.values()) {
            if (element.status != MKOLUpdateElement.FINISHED) {
                element.status = MKOLUpdateElement.SUSPENDED;
            }
        }
        try (PrintWriter saved = new PrintWriter(mFile)) {
            for (MKOLUpdateElement element : mRecords.values()) {
                saved.println(element.cityID + " " + element.ratio + " " + element.status);
            }
        } catch (IOException e) {
            // Storage unavailable: nothing is kept.
        }
    }

    private MKOLUpdateElement record(int cityID) {
        return mRecords.computeIfAbsent(cityID, id -> {
            MKOLUpdateElement element = new MKOLUpdateElement();
            element.cityID = id;
            element.cityName = CITY_NAMES[id - 1];
            return element;
        });
    }

    /** Reports a change, then steps on while the city downloads. */
    private void update(MKOLUpdateElement element) {
        mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, element.cityID);
        if (element.status == MKOLUpdateElement.DOWNLOADING) {
            mHandler.postDelayed(() -> {
                element.ratio += 20;
                element.status = element.ratio < 100 ? MKOLUpdateElement.DOWNLOADING : MKOLUpdateElement.FINISHED;
                update(element);
            }, 500);
        }
    }
}
