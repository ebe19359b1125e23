/*
 * Guides the user through syncing a drone's registration. It shows a QR code and product details
 * built from drone data held in UomStateManager. It then takes a registration QR code, either
 * scanned with the camera or decoded from a picked screenshot, and checks and extracts it through
 * UomRxManager. The result is written back as a registration state: it updates the status label,
 * is stored, is pushed to the device and is reported, and the matching parameters are posted over
 * cellular. While extraction runs, a non-cancelable dialog is shown, and an 8000 ms handler timer
 * shares the isGetUomSuc flag with the extraction callbacks to decide whether it has to abort.
 */
package com.alrenia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.Util.WifiHelper;
import com.Util.net.ActivationUOMManager;
import com.Util.net.HttpManager;
import com.Util.net.NetworkClientHelper;
import com.Util.net.UomRxManager;
import com.Util.qr.QRCodeDecoder;
import com.Util.qr.QRCodeGenerator;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.UomStateManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.UomBean;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.rxdrone.BaseFragment;
import com.alrenia.rxdrone.R;
import com.jieli.lib.stream.udp.IActionListener;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Map;

public class DeviceHelpUomFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag for every Dbug call here; it is an instance field, so a subclass logs under its own
     * simple name.
     */
    public String TAG = getClass().getSimpleName();

    TextView uom_help_downlioad_tv;

    ImageView uom_help_exit;
    Button uom_help_sync;
    Button uom_help_sync_scan;
    Button uom_help_sync_img;
    ImageView uom_help_sync_exit;
    ImageView uom_help_sync_img_0;
    LinearLayout uom_help_why_layout;
    TextView uom_help_why;
    TextView uom_help_i_know;
    ConstraintLayout uom_help_appqr_zoom_layout;
    ImageView uom_help_download_qrcode;
    ImageView uom_help_qr_zoom;
    ConstraintLayout uom_help_droneqr_zoom_layout;
    ImageView uom_help_drone_qr;
    ImageView uom_help_droneqr_zoom;
    ImageView uom_help_droneqr_zoom2;
    TextView tvTitle;
    TextView uom_help_product_name_title;
    TextView uom_help_product_name;
    TextView uom_help_product_num;
    TextView uom_help_product_registration;
    ConstraintLayout uom_help_uom_sync_layout;

    /**
     * Width and height in pixels of the drone QR bitmap; the same bitmap is shown in all three
     * drone QR image views.
     */
    private static final int QR_SIZE = 500;
    /**
     * Set by createQrCode; onClick refuses to open the drone QR zoom overlay while this is false.
     */
    boolean isDroneSuc = false;
    /**
     * Non-null only from showConnectingDialog until dismissWaitingDialog hides it;
     * showConnectingDialog reuses it instead of stacking a second dialog.
     */
    NotifyDialog   waitingDialog;
    /**
     * Passed as the extraction timeout to extractUavInfo, and also used by cancelSync as the
     * threshold above which a timeout toast is shown.
     */
    private static final int UOM_EXTRACT_TIMEOUT_MS = 3000;
    private Handler handler;
    /**
     * At 8000 it is above UOM_EXTRACT_TIMEOUT_MS, so when this timer fires without a result,
     * cancelSync also shows the connection-timeout toast.
     */
    private static final int CANCEL_SYNC_DELAY_MS = 8000; // 取消同步的延迟时间
    /**
     * Joined with JSON_UPLOAD in checkUOMRegistration to form the endpoint that the extraction
     * result is posted to.
     */
    private static final String HOST_url = "https://www.drone-vendor.example/api/";
    private static final String JSON_UPLOAD  = "/uom/upload";
    /**
     * Registered in a field initializer because the activity-result API requires registration
     * before the fragment is created; it forwards only RESULT_OK results with a non-null data URI,
     * so a cancelled picker does nothing.
     */
    private final ActivityResultLauncher<Intent> screenshotPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        decodeQRFromUri(uri);
                    }
                }
            });

    /**
     * Null contents means the user backed out of the scanner; only a QR_CODE result goes on to
     * checkUOMRegistration, and any other format is only logged.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() == null) {
                    Dbug.i(TAG, "二维码 Cancelled");
                } else if (result.getFormatName().equals("QR_CODE")) {
                    String url = result.getContents();
                    Dbug.i(TAG, "二维码 Scanned=" + url);
                    checkUOMRegistration(url);
                } else {
                    Dbug.i(TAG, "二维码 Scanned");
                }
            });

    /**
     * Cleared by showConnectingDialog and set by either extraction callback; the delayed runnable
     * in cancelSync reads it to tell whether a result has already arrived.
     */
    boolean isGetUomSuc = false;
    /**
     * Becomes true only when a decoded screenshot's serial number matches the device serial.
     */
    boolean isGetUomImgSuc = false;

    /**
     * Views are bound before listeners are attached and before createQrCode and setPortrait write
     * to them; the handler exists before any click can reach showConnectingDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_uom_help, container, false);
        initToolbar();

        handler = new Handler();

        uom_help_downlioad_tv = (TextView) myView.findViewById(R.id.uom_help_downlioad_tv);
        uom_help_exit = (ImageView) myView.findViewById(R.id.uom_help_exit);
        uom_help_sync = (Button) myView.findViewById(R.id.uom_help_sync);
        uom_help_sync_scan = (Button) myView.findViewById(R.id.uom_help_sync_scan);
        uom_help_sync_img = (Button) myView.findViewById(R.id.uom_help_sync_img);
        uom_help_sync_exit = (ImageView) myView.findViewById(R.id.uom_help_sync_exit);
        uom_help_sync_img_0 = (ImageView) myView.findViewById(R.id.uom_help_sync_img_0);
        uom_help_why_layout = (LinearLayout) myView.findViewById(R.id.uom_help_why_layout);
        uom_help_why = (TextView) myView.findViewById(R.id.uom_help_why);
        uom_help_i_know = (TextView) myView.findViewById(R.id.uom_help_i_know);
        uom_help_appqr_zoom_layout = (ConstraintLayout) myView.findViewById(R.id.uom_help_appqr_zoom_layout);
        uom_help_download_qrcode = (ImageView) myView.findViewById(R.id.uom_help_download_qrcode);
        uom_help_qr_zoom = (ImageView) myView.findViewById(R.id.uom_help_appqr_zoom);
        uom_help_droneqr_zoom_layout = (ConstraintLayout) myView.findViewById(R.id.uom_help_droneqr_zoom_layout);
        uom_help_drone_qr = (ImageView) myView.findViewById(R.id.uom_help_drone_qr);
        uom_help_droneqr_zoom = (ImageView) myView.findViewById(R.id.uom_help_droneqr_zoom);
        uom_help_droneqr_zoom2 = (ImageView) myView.findViewById(R.id.uom_help_droneqr_zoom2);
        uom_help_product_name_title = (TextView) myView.findViewById(R.id.uom_help_product_name_title);
        uom_help_product_name = (TextView) myView.findViewById(R.id.uom_help_product_name);
        uom_help_product_num = (TextView) myView.findViewById(R.id.uom_help_product_num);
        uom_help_product_registration = (TextView) myView.findViewById(R.id.uom_help_product_registration);
        uom_help_uom_sync_layout = (ConstraintLayout) myView.findViewById(R.id.uom_help_uom_sync_layout);

        uom_help_downlioad_tv.setOnClickListener(this);
        uom_help_exit.setOnClickListener(this);
        uom_help_sync.setOnClickListener(this);
        uom_help_sync_scan.setOnClickListener(this);
        uom_help_sync_img.setOnClickListener(this);
        uom_help_uom_sync_layout.setOnClickListener(this);
        uom_help_why.setOnClickListener(this);
        uom_help_i_know.setOnClickListener(this);
        uom_help_appqr_zoom_layout.setOnClickListener(this);
        uom_help_download_qrcode.setOnClickListener(this);
        uom_help_drone_qr.setOnClickListener(this);
        uom_help_droneqr_zoom_layout.setOnClickListener(this);

        // setPortrait is applied here for the starting orientation, because onConfigurationChanged
        // only reports later changes.
        createQrCode();
        setPortrait(getScreenOrientation());

        // Prepares UomRxManager with a context before any scan or screenshot can call
        // isValidUomUrl or extractUavInfo.
        UomRxManager.getInstance().initialize(getContext());
        return myView;
    }

    @Override // 可见
    public void onStart() {
        super.onStart();
    }

    @Override // 可以交互
    public void onResume() {
        super.onResume();
    }

    @Override // 出现其他 Activity 部分遮挡时
    public void onPause() {
        super.onPause();
    }

    @Override // 不可见
    public void onStop() {
        super.onStop();
    }

    @Override // 销毁，与 Activity 的生命周期通常是同步
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override // 屏幕旋转时由系统回调，界面自行处理
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the orientation-specific zoom image and help picture without recreating the
        // view.
        setPortrait(newConfig.orientation);
        Dbug.i(TAG, "测试屏幕旋转 orientation = "+newConfig.orientation);
    }

    /**
     * In landscape the first zoom view is shown and the second hidden, and the reverse in
     * portrait; any other orientation value leaves all three views as they are.
     */
    private void setPortrait(int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            uom_help_droneqr_zoom.setVisibility(View.VISIBLE);
            uom_help_droneqr_zoom2.setVisibility(View.GONE);
            uom_help_sync_img_0.setImageResource(R.mipmap.help_uom_6);
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            uom_help_droneqr_zoom.setVisibility(View.GONE);
            uom_help_droneqr_zoom2.setVisibility(View.VISIBLE);
            uom_help_sync_img_0.setImageResource(R.mipmap.help_uom_5);
        }
    }

    /**
     * Dispatches on view id. Opening the app-QR or drone-QR overlay hides the sync button, and
     * tapping that overlay hides it again and restores the button.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.uom_help_exit){
            getActivity().onBackPressed();

        }else if(v.getId() == R.id.uom_help_downlioad_tv){
            // Launches the installed app for that package if one is found, otherwise opens the web
            // page; any exception while launching falls back to the same page.
            try {
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.lianyi.uavproject");
                if (intent != null) {
                    startActivity(intent);
                }else {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse("https://uom.caac.gov.cn/#/app-about"));
                    startActivity(intent1);
                }
            } catch (Exception e) { // 捕获所有异常
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("https://uom.caac.gov.cn/#/app-about"));
                startActivity(intent1);
            }

        }else if(v.getId() == R.id.uom_help_uom_sync_layout){
            uom_help_uom_sync_layout.setVisibility(View.GONE);
            uom_help_sync.setVisibility(View.VISIBLE);

        }else if(v.getId() == R.id.uom_help_sync){
            uom_help_uom_sync_layout.setVisibility(View.VISIBLE);
            uom_help_sync.setVisibility(View.GONE);

        }else if(v.getId() == R.id.uom_help_sync_scan){
            // The serial-number registration query runs asynchronously and is not awaited; the
            // scanner opens at once, and the query only updates UomStateManager when it answers.
            checkUomRegistrationUrl();
            scanQR();

        }else if(v.getId() == R.id.uom_help_sync_img){
            checkUomRegistrationUrl();
            pickScreenshotDirectly();

        }else if(v.getId() == R.id.uom_help_why){
            uom_help_why_layout.setVisibility(View.VISIBLE);

        }else if(v.getId() == R.id.uom_help_i_know){
            uom_help_why_layout.setVisibility(View.GONE);

        }else if(v.getId() == R.id.uom_help_download_qrcode){
            uom_help_appqr_zoom_layout.setVisibility(View.VISIBLE);
            uom_help_sync.setVisibility(View.GONE);

        }else if(v.getId() == R.id.uom_help_drone_qr){
            // Without drone data the small QR view holds a failure image, so there is nothing to
            // zoom and a toast is shown instead.
            if(!isDroneSuc){
                ToastUtils.show(R.string.uom_get_fail);
                return;
            }
            uom_help_droneqr_zoom_layout.setVisibility(View.VISIBLE);
            uom_help_sync.setVisibility(View.GONE);

        }else if(v.getId() == R.id.uom_help_appqr_zoom_layout){
            uom_help_appqr_zoom_layout.setVisibility(View.GONE);
            uom_help_sync.setVisibility(View.VISIBLE);

        }else if(v.getId() == R.id.uom_help_droneqr_zoom_layout){
            uom_help_droneqr_zoom_layout.setVisibility(View.GONE);
            uom_help_sync.setVisibility(View.VISIBLE);

        }

    }

    private void initToolbar(){
        getActivity();

    }

    /**
     * Looks up the device serial; a status of 0 marks the device registered and any other status
     * marks it unregistered, while an error is only logged and leaves the stored state unchanged.
     */
    private void checkUomRegistrationUrl() {
        // 通过序列号查询注册状态
        ActivationUOMManager.getInstance().queryBySn(
                UomStateManager.getInstance().getUdidsnCode(),
                new IActionListener<Integer>() {
                    @Override
                    public void onSuccess(Integer status) {
                        UomStateManager.getInstance().setRegistration(status == 0);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Dbug.e(TAG, "UOM验证失败: " + msg);
                    }
                }
        );

    }

    /**
     * Opens the system document picker for images, suggesting the screenshots folder as the start
     * location; the chosen URI comes back through screenshotPickerLauncher.
     */
    private void pickScreenshotDirectly() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Uri initialUri = buildScreenshotDirDocumentUri();
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        screenshotPickerLauncher.launch(intent);
    }

    /**
     * Builds a document URI for the external storage provider's primary volume; Uri.encode escapes
     * the colon and slash in the id, giving primary%3APictures%2FScreenshots. The result is never
     * null, so the check in pickScreenshotDirectly always adds the extra.
     */
    private Uri buildScreenshotDirDocumentUri() {
        String documentId = "primary:Pictures/Screenshots";
        return Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(documentId));
    }

    /**
     * Results arrive by two paths: the listener reacts to the extracted field map, and a non-empty
     * string returned by the call is sent through checkUOMRegistration.
     */
    private void decodeQRFromUri(Uri uri) {
        // 解码二维码
        isGetUomImgSuc = false;
        String decodedData = QRCodeDecoder.decodeAndExtractFromUriAsync(getContext(), uri, new IActionListener<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> info) {
                String serialNo = info.get("serialNumber");
                String registration =  info.get("registration");
                // Compares the serial number read from the image with the device's own serial, so
                // an image belonging to another drone is rejected with a toast and nothing is
                // stored.
                if(serialNo.equals(UomStateManager.getInstance().getUdidsnCode())) {
                    UomStateManager.getInstance().setIdFromUom(registration, serialNo);
                    // The state passed on is the one already held by UomStateManager, not a status
                    // read from the image.
                    sendRegistState(UomStateManager.getInstance().isRegistration(), registration);
                    isGetUomImgSuc = true;
                }else {
                    ToastUtils.show(R.string.uom_img_different);
                }
            }

            @Override
            public void onError(int code, String message) {
                Dbug.e(TAG, "二维码解码失败: " + message);
                // Code 3 also returns the decoded text, which checkUOMRegistration checks and reports.
                if (code != 3) {
                    ToastUtils.show(R.string.uom_img_error);
                }
            }
        });
        if (decodedData != null && !decodedData.isEmpty()) {
            // 验证并检查UOM注册状态
            checkUOMRegistration(decodedData);
        }

    }

    /**
     * Invalid text only shows a toast and returns, before any dialog, timer or stored URL; valid
     * text starts the dialog and the 8000 ms timer, saves the URL and starts extraction with a
     * 3000 ms timeout.
     */
    private void checkUOMRegistration(String decodedData) {
        // 使用UomRxManager验证URL是否有效
        if (!UomRxManager.getInstance().isValidUomUrl(decodedData)) {
            ToastUtils.show(R.string.uom_img_error);
            return;
        }

        showConnectingDialog();
        UomStateManager.getInstance().setRegistrationUrl(decodedData);
        // 提取无人机信息
        UomRxManager.getInstance().extractUavInfo(decodedData, new UomRxManager.UomExtractCallback() {
            @Override
            public void onSuccess(UomBean uomBean) {
                // Marking the result as arrived first makes the pending cancelSync runnable skip
                // its abort when it fires.
                isGetUomSuc = true;
                WifiHelper.bindNetwork(getContext().getApplicationContext());
                dismissWaitingDialog();
                Dbug.i(TAG, "UOM信息提取成功: " + uomBean.toString());

                UomStateManager.getInstance().setUomBean(uomBean);
                Map<String, String> body;
                // Only the literal status 正常 counts as registered. A serial mismatch still shows a
                // toast but leaves the registered parameters chosen for the upload, while any
                // other status sends the unregistered state and the logout parameters.
                if(uomBean.getStatus().equals("正常")){
                    if(uomBean.getSerial_no().equals(UomStateManager.getInstance().getUdidsnCode())) {
                        sendRegistState(true, uomBean.getRegistration_marks());
                    }else{
                        ToastUtils.show(R.string.uom_img_different);
                    }
                    body= UomStateManager.getInstance().getRxRegisteredParams();
                }else {
                    sendRegistState(false, null);
                    body = UomStateManager.getInstance().getRxLogoutParams();
                }

                // Posted over the cellular network with the header from UomStateManager; the null
                // callback means the response is not handled here.
                HttpManager.getInstance().postAsync(
                        HOST_url+JSON_UPLOAD,
                        UomStateManager.getInstance().getRxHeader(),
                        body,
                        NetworkClientHelper.NetworkType.CELLULAR,
                        null
                );

            }
            @Override
            public void onError(String error) {
                // When extraction fails, the stored registration state and user id are re-sent, so
                // the label and the device stay consistent with what was known before.
                sendRegistState(UomStateManager.getInstance().isRegistration(), UomStateManager.getInstance().getUomuserIdFromUom());

                // Setting the flag here as well stops the timer from sending the same state a
                // second time.
                isGetUomSuc = true;
                Dbug.e(TAG, "UOM提取失败: " + error);
                dismissWaitingDialog();

            }
        }, UOM_EXTRACT_TIMEOUT_MS);
    }

    /**
     * With drone data present, it encodes the data into a 500 by 500 bitmap shared by three views,
     * fills the product name, serial number and registration label, and sets isDroneSuc. With no
     * data it shows the failure image and the literal text null, and leaves the registration label
     * as the layout defines it.
     */
    private void createQrCode() {
        String driodsnCode = UomStateManager.getInstance().getDroneData();
        if(driodsnCode != null){
            Bitmap qrBitmap = QRCodeGenerator.generateQRCode(driodsnCode, QR_SIZE, QR_SIZE);
            uom_help_drone_qr.setImageBitmap(qrBitmap);
            uom_help_droneqr_zoom.setImageBitmap(qrBitmap);
            uom_help_droneqr_zoom2.setImageBitmap(qrBitmap);
            uom_help_product_name.setText(UomStateManager.getInstance().getProductName());
            uom_help_product_num.setText(UomStateManager.getInstance().getUdidsnCode());
            isDroneSuc = true;
            boolean isRegisted = UomStateManager.getInstance().getResistrationStatus();
            if(isRegisted) {
                uom_help_product_registration.setText(R.string.uom_registration_successful);
            }else {
                uom_help_product_registration.setText(R.string.uom_registration_fail);
            }
        }else {
            uom_help_drone_qr.setImageResource(R.mipmap.uom_drone_fail);
            uom_help_product_name.setText("null");
            uom_help_product_num.setText("null");
            isDroneSuc = false;
        }

    }


    /**
     * Requests the rear camera and QR_CODE only, with a beep on success and no saved barcode
     * image; the result is handled by barcodeLauncher.
     */
    private void scanQR(){
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats("QR_CODE");
        options.setPrompt(getString(R.string.scan_qr_code_tips));
        options.setCameraId(0);  // 0 = 后置，1 = 前置
        options.setBeepEnabled(true);
        options.setBarcodeImageEnabled(false);
        barcodeLauncher.launch(options);

    }


    /**
     * If a dialog is already showing, it returns before touching the timer, so the first sync's
     * timeout keeps running. The dialog is non-cancelable and closes only through
     * dismissWaitingDialog.
     */
    private void showConnectingDialog(){
        if(waitingDialog != null && waitingDialog.isShowing()){
            Dbug.i(TAG, "It's show WaitingDialog ");
            return;
        }

        waitingDialog = NotifyDialog.newInstance(R.string.update_tip_m, 1, R.string.wait_sycn);
        waitingDialog.setCancelable(false);
        waitingDialog.show(getParentFragmentManager(), "waiting_dialog");

        // Removing all pending callbacks leaves at most one timeout runnable queued, so an earlier
        // sync's timer cannot cancel this one.
        handler.removeCallbacksAndMessages(null);
        isGetUomSuc = false;
        cancelSync(CANCEL_SYNC_DELAY_MS); // 启动超时取消任务
    }

    // 取消同步的通用方法
    private void cancelSync(int cancelSyncDelayMs) {
        // When the delay passes with no extraction result, it re-sends the stored state, cancels
        // the UomRxManager sync and closes the dialog; the timeout toast appears only for delays
        // above 3000 ms, so the 8000 ms call from showConnectingDialog shows it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isGetUomSuc){
                    sendRegistState(UomStateManager.getInstance().isRegistration(), UomStateManager.getInstance().getUomuserIdFromUom());
                    UomRxManager.getInstance().cancelSync();
                    dismissWaitingDialog();
                    if(cancelSyncDelayMs > UOM_EXTRACT_TIMEOUT_MS){
                        ToastUtils.show(R.string.connection_timeout);
                    }
                }

            }
        }, cancelSyncDelayMs);
    }

    /**
     * The reference is cleared only when the dialog was showing, and a dialog already dismissed
     * another way is left as it is.
     */
    private void dismissWaitingDialog(){
        if(waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * A registered state needs a user id of at least 11 characters; a null, empty or 10-character
     * id only shows an error toast and changes nothing. An unregistered state clears the stored id
     * and pushes that to the device.
     */
    private void sendRegistState(boolean isRegisted, String uomUserId) {
        if(isRegisted){
            if(uomUserId == null || uomUserId.isEmpty() || uomUserId.length() < 11){
                ToastUtils.show(R.string.uom_img_error);
                return;
            }

            ToastUtils.show(R.string.uom_registration_successful);
            uom_help_product_registration.setText(R.string.uom_registration_successful);
            // The id is stored before the device push is requested and before activation is
            // reported under the device serial.
            UomStateManager.getInstance().setUomuserId(uomUserId);
            DeviceClientCmd.getInstance().tryToPutRegistrationData();
            // 上报激活状态
            ActivationUOMManager.getInstance().reportActivation(
                    UomStateManager.getInstance().getUdidsnCode(),  // 设备序列号
                    "1",                   // 状态值: 1=已激活
                    new IActionListener<String>() {
                        @Override
                        public void onSuccess(String bearerToken) {
                            // The activation report's outcome only produces an empty log line on
                            // success and is ignored on error, so registration here does not
                            // depend on it.
                            Dbug.i(TAG, "");
                        }

                        @Override
                        public void onError(int errorCode, String msg) {

                        }
                    }
            );

        }else {
            ToastUtils.show(R.string.uom_registration_fail);
            uom_help_product_registration.setText(R.string.uom_registration_fail);
            // A null id records the unregistered state before the same device push that the
            // registered branch uses.
            UomStateManager.getInstance().setUomuserId(null);
            DeviceClientCmd.getInstance().tryToPutRegistrationData();

        }

    }

}
