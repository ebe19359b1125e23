package com.task;

import com.Util.AppFlyzoneSettingsUtil;
import com.Util.FileUtil;
import com.Util.net.HttpManager;
import com.alrenia.bean.map.FlyMapOpenaipDataBean;
import com.alrenia.interfaces.OperationListener;
import com.fh.hdutil.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 禁飞区下载 (openAIP): fetches the airspaces within 250 km of a position from the openAIP API,
 * page after page. Each page is saved as a file and handed to onSuccess with its path; onProgress
 * counts the pages in percent and reaches 100 after the last one.
 */
public class FlyZoneDownloadAip {
    private static final String OPENAIP_URL = "https://api.core.openaip.net/api/airspaces";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Same radius, in metres, that AppFlyzoneSettingsUtil.getUpdateFlyZone treats as covered.
     */
    private static final int DISTANCE = 250 * 1000;
    private static final int PAGE_LIMIT = 1000;
    private OperationListener mOperationListener;
    private double mLatitude, mLongitude;

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * The position is also what AppFlyzoneSettingsUtil records as fetched when it saves the zones.
     */
    public void setPosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        AppFlyzoneSettingsUtil.getInstance().cLatitude = latitude;
        AppFlyzoneSettingsUtil.getInstance().cLongitude = longitude;
    }

    public void start() {
        download(1);
    }

    private void download(final int page) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-openaip-api-key", API_KEY);
        Map<String, String> params = new HashMap<>();
        params.put("pos", mLatitude + "," + mLongitude);
        params.put("dist", String.valueOf(DISTANCE));
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(PAGE_LIMIT));
        String path = PathUtil.DOWNLOAD_PATH + File.separator + "openaip_" + page + ".json";
        HttpManager.getInstance().downloadAsyncGet(OPENAIP_URL, path, headers, params, null, new OperationListener() {
            @Override
            public void onSuccess(String file) {
                FlyMapOpenaipDataBean data = FileUtil.readTxtToJsonReader(file, FlyMapOpenaipDataBean.class);
                int pages = data != null ? data.getTotalPages() : 0;
                if (mOperationListener != null) {
                    mOperationListener.onSuccess(file);
                    mOperationListener.onProgress(page < pages ? page * 100 / pages : 100);
                }
                if (page < pages) {
                    download(page + 1);
                }
            }

            @Override
            public void onFailure(String error) {
                if (mOperationListener != null) {
                    mOperationListener.onFailure(error);
                }
            }
        });
    }
}
