// Stand-in for the Baidu map SDK's class of this name: see MKOfflineMap.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int cityID);
}
