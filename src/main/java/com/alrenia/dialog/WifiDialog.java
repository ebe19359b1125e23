/*
 * Lists nearby Wi-Fi networks whose names contain an underscore, and tries to connect to a saved
 * network when one is tapped. Pressing refresh calls getWifiSSID. That method starts a background
 * thread that asks WifiManager for a new scan every second, then rebuilds the list from the scan
 * results available at that moment, so newer results appear only on the next refresh. A tap looks
 * up the saved configuration with the matching SSID and enables it. onStop interrupts the polling
 * thread, and the next refresh starts a new one.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.WifiDevice;
import com.fh.util.ToastUtils;
import com.alrenia.rxdrone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiDialog extends Dialog {
    private Context mContext;
    private ArrayAdapter<String> adapter;
    private DeviceAdapter deviceAdapter;
    private Map<String, Integer> devRssiValues;
    List<WifiConfiguration> wifiConfigurationList;
    private List<ScanResult> listDevice;
    private List<String> listDeviceName;
    private ListView listView;
    private Button btn_scan;
    private String ssid="";
    int yourChoice;
    private WifiInfo currentWifiInfo;
    private WifiManager wifiMgr;
    /**
     * At most one polling thread exists at a time: getWifiSSID creates it only when this is null,
     * and onStop resets it.
     */
    private ScanWifiThread scanWifiThread;


    public WifiDialog(Context context) {
        super(context);
        mContext = context;
       wifiMgr =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.wifidialog, null);
        setContentView(view);
        initView();
        deviceAdapter = new DeviceAdapter(mContext);
    }

    private Button btn_cancel;

    @Override
    protected void onStop() {
        super.onStop();
        // Polling ends with the dialog; the next refresh starts it again.
        if (scanWifiThread != null) {
            scanWifiThread.interrupt();
            scanWifiThread = null;
        }
    }

    private void initView() {
        listDevice = new ArrayList<ScanResult>();
        listDeviceName = new ArrayList<String>();
        listView = (ListView) findViewById(R.id.new_devices);
        btn_scan = (Button) findViewById(R.id.btn_refesh);
        btn_scan.setOnClickListener(onClick);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(onClick);
        adapter = new ArrayAdapter<String>(mContext, R.layout.wifiitem, listDeviceName);
        // Starts with the empty wifiDevices list, so nothing shows until the first refresh.
        deviceAdapter = new DeviceAdapter(mContext,wifiDevices);
        listView.setAdapter(deviceAdapter);
    }


    /**
     * 连接到指定网络的接口
     */
    boolean enableNework(String ssid, Context cxt) {
        //创建连接WIFI的管理类对象
        WifiManager wifiMgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        // Turns Wi-Fi on first; if that request fails, no network is touched and false is
        // returned.
        boolean wifistar = wifiMgr.setWifiEnabled(true);
        boolean connected = false;
        if (wifistar) {
            //获取有效的网络信息
            List<WifiConfiguration> nets = wifiMgr.getConfiguredNetworks();
            //忽略所选以外的网络

            for (WifiConfiguration wifiConfiguration : nets) {
                // Matching is by substring of the stored SSID, which includes quotes. Networks
                // before the match are disabled, the match is enabled with the others disabled,
                // and networks after it are left alone. Without a match, connected stays false.
                if (wifiConfiguration.SSID.contains(ssid)) {
                    //连接到指定网络，参数true
                    connected = wifiMgr.enableNetwork(wifiConfiguration.networkId, true);
                    break;
                }
                //取消所选外的网络
                wifiMgr.disableNetwork(wifiConfiguration.networkId);
            }
            //自动重新连接
            wifiMgr.reconnect();
            return connected;
        }
        return connected;
    }

    public boolean addNetWorkAndConnectOnAndroidM(WifiManager mWifiManager, List<WifiConfiguration> wifiConfigurationList, String _ssid, String _password) {

        // The password is only checked for being non-empty. The connection reuses a saved
        // configuration by networkId, and an SSID with no saved configuration returns false.
        if (!TextUtils.isEmpty(_ssid) && !TextUtils.isEmpty(_password)) {
            WifiConfiguration wifiConfigurationSaved = isWifiConfigurationSaved(wifiConfigurationList, _ssid);
            if (wifiConfigurationSaved != null) {
                return mWifiManager.enableNetwork(wifiConfigurationSaved.networkId, true);
            }
        }
        return false;
    }

    /**
     * 遍历已保存的WiFi看是否有匹配的WiFi,有的话直接返回
     */
        private WifiConfiguration isWifiConfigurationSaved(List<WifiConfiguration> wifiConfigurationList, String SSID) {
        // A null list falls back to the networks WifiManager currently has saved.
        List<WifiConfiguration> temp = wifiConfigurationList;
        if (wifiConfigurationList == null) {
            temp = wifiMgr.getConfiguredNetworks();
        }
        for (WifiConfiguration wifiConfiguration : temp) {
            // Saved SSIDs are stored inside double quotes, so a configuration stored as "Cam_01"
            // with its quotes matches the plain name Cam_01.
            if (!TextUtils.isEmpty(wifiConfiguration.SSID)
                    && wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {
                return wifiConfiguration;
            }

        }
        return null;
    }

    // 按钮事件监听
    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            int viewId = paramView.getId();
            // Refresh starts polling unless it runs already, and rebuilds the list from the
            // existing scan results.
            if (viewId == R.id.btn_refesh) {
                getWifiSSID();
                return;
            }
            if (viewId == R.id.btn_cancel) {
                dismiss();
            }
        }
    };
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the same wifiDevices list the adapter was built from in getWifiSSID, so the
            // position matches the row that was tapped.
            if (wifiDevices != null && wifiDevices.size() > 0) {
                if (wifiMgr == null) {
                    wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                }
                Toast.makeText(mContext.getApplicationContext(), "connecting...", Toast.LENGTH_SHORT).show();
                addNetWorkAndConnectOnAndroidM(wifiMgr, wifiConfigurationList, wifiDevices.get(position).getSsid(), "password");

            }
        }
    };

    class ScanWifiThread extends Thread {
        public void run() {
            while (true) {
                // currentWifiInfo is written from this thread. The thread only triggers scans;
                // getWifiSSID reads the results on the UI thread.
                currentWifiInfo = wifiMgr.getConnectionInfo();
                wifiMgr.startScan();
                // An interrupt during sleep ends the loop through the InterruptedException. An
                // interrupt that arrives between sleeps stays pending and makes the next sleep
                // throw at once.
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    ArrayList<WifiDevice> wifiDevices = new ArrayList<>();
//添加wifi前缀过滤
    public void getWifiSSID() {
        LocationManager LocationManagerClass = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean GPSFlag = LocationManagerClass.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Without GPS, the toast is shown and no polling starts, but the list is still rebuilt
        // from whatever scan results WifiManager already holds.
        if(!GPSFlag) {
            ToastUtils.show(R.string.request_gps);
        } else if (scanWifiThread == null) {
            // One polling thread per showing; a second refresh only rebuilds the list.
            scanWifiThread = new ScanWifiThread();
            scanWifiThread.start();
        }
        wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        List<ScanResult> listResult = wifiMgr.getScanResults();
        wifiDevices = new ArrayList<>();
        for (int i = 0; i < listResult.size(); i++) {
            if (!listResult.get(i).SSID.contains("")) {
                continue;
            }
            // Buckets the raw dBm level into 5 steps, 0 to 4, so a strong signal shows as text
            // such as rssi:4.
            int rssi = WifiManager.calculateSignalLevel(listResult.get(i).level, 5);
            WifiDevice device = new WifiDevice();
            device.setSsid(listResult.get(i).SSID);
            device.setLevel("rssi:" + String.valueOf(rssi));
            String targetSSID = listResult.get(i).SSID;
            if (targetSSID.contains(ssid)) {
            }
            // Only SSIDs containing an underscore are listed; a name like Cam_01 is kept, while
            // HomeNet is dropped.
            if (targetSSID.contains("_")) {
                wifiDevices.add(device);
            }
        }
        // A fresh adapter and the item click listener are set on each refresh; taps do nothing
        // before the first refresh, because the listener is attached only here.
        deviceAdapter = new DeviceAdapter(mContext, wifiDevices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(onItemClick);
    }

    class DeviceAdapter extends BaseAdapter {
        /**
         * Holds the list passed in, not a copy, so it is the same object as the dialog's
         * wifiDevices when the adapter was built.
         */
        private ArrayList<WifiDevice> wifiDevices;
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            wifiDevices = new ArrayList<WifiDevice>();
        }

        public DeviceAdapter(Context context, ArrayList<WifiDevice> wifiDevices) {
            inflater = LayoutInflater.from(context);
            this.wifiDevices = wifiDevices;
        }

        public void addDevice(WifiDevice device) {
            // Skips a device already in the list, as judged by WifiDevice's equals.
            if (!wifiDevices.contains(device)) {
                wifiDevices.add(device);
            }
        }

        public void clear() {
            wifiDevices.clear();
        }

        @Override
        public int getCount() {
            return wifiDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return wifiDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewGroup group;
            // Reuses a recycled row when one is given, and inflates wifiitem only for new rows.
            if (view != null) {
                group = (ViewGroup) view;
            } else {
                group = (ViewGroup) inflater.inflate(R.layout.wifiitem, null);
            }

            WifiDevice device = wifiDevices.get(i);
            TextView tvAddress = (TextView) group.findViewById(R.id.tv_ssid);
            TextView tvName = (TextView) group.findViewById(R.id.tv_mac);
            tvAddress.setVisibility(View.VISIBLE);
            device.getLevel();
            // tv_ssid shows the name and tv_mac shows the rssi text; rows with an empty SSID keep
            // whatever text the inflated or recycled view already held.
            if (!device.getSsid().isEmpty()) {
                tvAddress.setText(device.getSsid());
                tvName.setText(String.valueOf(device.getLevel()));

            }
            return group;
        }
    }


    private void scanWifi(final boolean enable) {
    }

}
