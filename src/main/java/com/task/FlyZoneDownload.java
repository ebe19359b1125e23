package com.task;

import com.Util.net.HttpManager;
import com.alrenia.interfaces.OperationListener;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UomStateManager;

import java.io.File;

/**
 * 禁飞区下载: fetches the vendor's no-fly-zone file, already in the app's own format
 * (RxFlyMapDataBean), into the download folder. The listener gets the byte progress in percent and
 * then onSuccess with the path of the file.
 */
public class FlyZoneDownload {
    /**
     * The vendor's fly-zone file. Its path on the vendor host is not in the tree; this one sits
     * beside the other vendor API calls.
     */
    private static final String FLY_ZONE_URL = UomStateManager.RX_JSON_ADDRESS + "flyzone/rx_area.txt";
    private static final String FILE_NAME = "rx_flyzone.txt";
    private OperationListener mOperationListener;

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    public void start() {
        String path = PathUtil.DOWNLOAD_PATH + File.separator + FILE_NAME;
        HttpManager.getInstance().downloadAsyncGet(FLY_ZONE_URL, path, UomStateManager.getInstance().getRxHeader(),
                null, null, mOperationListener);
    }
}
