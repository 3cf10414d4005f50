/*
 * Runs the offline-map screen, which swaps a city-list fragment and a download-list fragment in
 * one container and drives a Baidu MKOfflineMap instance exposed through a public field. On
 * creation, any city ids in the "cityIdList" intent extra are started for download and the
 * download list is shown first; otherwise the city list appears. The SDK listener pushes
 * download-progress refreshes to both fragments, and switchToDownload lets other code move to the
 * download tab through a main-looper handler. Leaving through home or system back asks for
 * confirmation while any city is downloading or waiting.
 */
package com.aldevia.xianzhilxdt.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.aldevia.xianzhilxdt.R;
import com.aldevia.xianzhilxdt.fragment.OfflineMapCityListFragment;
import com.aldevia.xianzhilxdt.fragment.OfflineMapDownloadListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OfflineMapActivity extends BaseActivity {

    private static final int MSG_ID_SWITCH_TO_DOWNLOAD = 1;

    private ImageView mBtnBack;
    private TextView mTextCityList;
    private TextView mTextDownloadList;

    private OfflineMapCityListFragment mFragmentCityList;
    private OfflineMapDownloadListFragment mFragmentDownloadList;

    /**
     * Null until onCreate creates it and registers the listener below; released in onDestroy.
     */
    public MKOfflineMap mOfflineMap = null;
    /**
     * Set true only when onCreate has started downloads for ids taken from the intent.
     */
    public boolean mNeedStartDownload = false;

    /**
     * City ids from the launching intent; stays empty when the extra or the intent is absent,
     * which selects the city-list tab.
     */
    private final ArrayList<Integer> mDownloadList = new ArrayList<>();

    /**
     * Bound to the main looper, so queued tab switches run on the UI thread whichever thread calls
     * switchToDownload.
     */
    private final MyHandler mHandler = new MyHandler(Looper.getMainLooper(), this);
    private static class MyHandler extends Handler{
        /**
         * A weak reference keeps a pending message from holding the activity in memory.
         */
        private final WeakReference<OfflineMapActivity> reference;

        MyHandler(Looper looper, OfflineMapActivity activity){
            super(looper);
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Repaints both tabs as "download selected" and shows the download fragment, matching what a
     * tap on the download tab does.
     */
    private void handleMsg(Message msg){
        if (msg.what == MSG_ID_SWITCH_TO_DOWNLOAD){
            mTextCityList.setBackgroundResource(R.drawable.bg_offline_map_city_list_normal);
            mTextCityList.setTextColor(getColor(R.color.white));

            mTextDownloadList.setBackgroundResource(R.drawable.bg_offline_map_download_list_pressed);
            mTextDownloadList.setTextColor(getColor(R.color.colorPrimary));

            getSupportFragmentManager().beginTransaction().replace(R.id.offline_map_content, mFragmentDownloadList).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (getIntent() != null){
            ArrayList<Integer> cityIdList = getIntent().getIntegerArrayListExtra("cityIdList");
            if (cityIdList != null){
                mDownloadList.addAll(cityIdList);
            }
        }

        mBtnBack = findViewById(R.id.iv_action_back);
        mTextCityList = findViewById(R.id.tv_view_top_bar_offline_map_city_list);
        mTextDownloadList = findViewById(R.id.tv_view_top_bar_offline_map_download_list);

        mFragmentCityList = OfflineMapCityListFragment.newInstance();
        mFragmentDownloadList = OfflineMapDownloadListFragment.newInstance();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mBtnBack.setOnClickListener(mOnClickListener);
        mTextCityList.setOnClickListener(mOnClickListener);
        mTextDownloadList.setOnClickListener(mOnClickListener);

        // Must be initialized before the loop below, which queries and starts cities through it.
        mOfflineMap = new MKOfflineMap();
        mOfflineMap.init(mkOfflineMapListener);

        // With queued ids the tabs are painted as "download selected" here directly, since the
        // download fragment is committed at the end of this branch.
        if (mDownloadList.size() > 0) {
            //设置当前fragment的状态（下载列表和地理列表）
            mTextCityList.setBackgroundResource(R.drawable.bg_offline_map_city_list_normal);
            mTextCityList.setTextColor(getColor(R.color.white));

            mTextDownloadList.setBackgroundResource(R.drawable.bg_offline_map_download_list_pressed);
            mTextDownloadList.setTextColor(getColor(R.color.colorPrimary));

            //百度离线地图：将想要下载的city列表逐一启动下载
            for (Integer id : mDownloadList) {
                MKOLUpdateElement mkolUpdateElement = mOfflineMap.getUpdateInfo(id);
                // A city is started when it has no update record, or when its status is neither
                // FINISHED nor 10; for example a FINISHED city is skipped, while a city with any
                // other status is started again.
                if (mkolUpdateElement == null || (mkolUpdateElement.status != MKOLUpdateElement.FINISHED && mkolUpdateElement.status != 10)) {
                    mOfflineMap.start(id);
                }
            }

            mNeedStartDownload = true;
            //跳转到DownloadListFragment
            getSupportFragmentManager().beginTransaction().replace(R.id.offline_map_content, mFragmentDownloadList).commit();
        }else{
            getSupportFragmentManager().beginTransaction().replace(R.id.offline_map_content, mFragmentCityList).commit();
        }
    }

    /**
     * Posts a message instead of committing directly, so the tab switch and fragment transaction
     * happen later on the main thread.
     */
    public void switchToDownload(){
       mHandler.sendEmptyMessage(MSG_ID_SWITCH_TO_DOWNLOAD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Cities still DOWNLOADING or WAITING trigger a confirmation; only the positive button
            // finishes the activity, the other just closes the dialog.
            if (getDownloadingCityCnt() > 0) {
                showAlertDialog("温馨提示", "请等待下载完成,退出本页面将暂停正在下载的任务,是否仍要退出?", (di, which) -> {
                    di.dismiss();
                    finish();
                }, (di, which) -> di.dismiss());
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same confirmation as the home item; with nothing in progress the default back handling
        // runs.
        if (getDownloadingCityCnt() > 0) {
            showAlertDialog("温馨提示", "请等待下载完成,退出本页面将暂停正在下载的任务,是否仍要退出?", (di, which) -> {
                di.dismiss();
                finish();
            }, (di, which) -> di.dismiss());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the offline map first, then drops any pending tab-switch messages before the
        // activity is torn down.
        mOfflineMap.destroy();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Counts records whose status is DOWNLOADING or WAITING; returns 0 when the SDK gives null or
     * an empty list. Example: records DOWNLOADING, WAITING and FINISHED give 2.
     */
    private int getDownloadingCityCnt(){
        ArrayList<MKOLUpdateElement> allUpdateInfo =  mOfflineMap.getAllUpdateInfo();
        int res = 0;
        if (allUpdateInfo != null && !allUpdateInfo.isEmpty()){
            for (MKOLUpdateElement element : allUpdateInfo){
                if (element.status == MKOLUpdateElement.DOWNLOADING
                    || element.status == MKOLUpdateElement.WAITING){
                    res++;
                }
            }
        }
        return res;
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar back icon finishes at once, without the in-progress check that
            // onBackPressed and the home item apply.
            if (v == mBtnBack){
                finish();
            }else if (v == mTextCityList) {
                mTextCityList.setBackgroundResource(R.drawable.bg_offline_map_city_list_pressed);
                mTextCityList.setTextColor(getColor(R.color.colorPrimary));

                mTextDownloadList.setBackgroundResource(R.drawable.bg_offline_map_download_list_normal);
                mTextDownloadList.setTextColor(getColor(R.color.white));

                getSupportFragmentManager().beginTransaction().replace(R.id.offline_map_content, mFragmentCityList).commit();
            } else if (v == mTextDownloadList) {
                mTextCityList.setBackgroundResource(R.drawable.bg_offline_map_city_list_normal);
                mTextCityList.setTextColor(getColor(R.color.white));

                mTextDownloadList.setBackgroundResource(R.drawable.bg_offline_map_download_list_pressed);
                mTextDownloadList.setTextColor(getColor(R.color.colorPrimary));

                getSupportFragmentManager().beginTransaction().replace(R.id.offline_map_content, mFragmentDownloadList).commit();
            }
        }
    };

    /**
     * 离线地图监听器
     * 下载进度更新时刷新城市列表和下载列表
     */
    private final MKOfflineMapListener mkOfflineMapListener  = (type, cityId) -> {
        // Only download-update events for a city that has an update record refresh the fragments;
        // every other event type is ignored.
        if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
            if (mOfflineMap.getUpdateInfo(cityId) != null) {
                mFragmentCityList.updateCityList();
                mFragmentDownloadList.updateDownloadMapList();
            }
        }
    };
}
