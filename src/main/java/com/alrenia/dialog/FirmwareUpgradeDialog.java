/*
 * Base upgrade dialog: it inflates a fixed layout with a title, message, warning, progress bar and
 * cancel and confirm buttons, and passes button taps to listeners that subclasses install. A
 * main-looper handler owns the progress bar and reacts to what codes that set, show or hide it,
 * hide it and dismiss, or show a toast. The setters post their view changes through the same
 * handler, so they can be called from any thread. Views exist only after onCreate, so the setters
 * that check for a null view drop calls made before then.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fh.util.ToastUtils;
import com.alrenia.rxdrone.R;

/**
 * 通用的OTA弹窗，用于显示OTA信息
 */
public class FirmwareUpgradeDialog extends Dialog {

    private TextView tvTitle;
    private TextView upgradeMsg;
    private TextView upgradeWarning;
    private ProgressBar pbUploadProgress;
    private TextView tvCancel;
    private TextView tvConfirm;

    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onConfirmClickListener;
    protected Context mContext;


    /**
     * Returns false, so the Handler's own handleMessage also runs; codes 21873 and 21874 both hide
     * the bar and close the dialog.
     */
    protected Handler handler = new Handler(Looper.getMainLooper(), message -> {
        switch (message.what) {
            case 21870: // 更新进度
                pbUploadProgress.setProgress(message.arg1);
                break;
            case 21869: // 显示进度
                pbUploadProgress.setVisibility(View.VISIBLE);
                break;
            case 21872: // 隐藏进度
                pbUploadProgress.setVisibility(View.INVISIBLE);
                break;
            case 21873:
                pbUploadProgress.setVisibility(View.INVISIBLE);
                dismiss();
                break;
            case 21874:
                pbUploadProgress.setVisibility(View.INVISIBLE);
                dismiss();
                break;
            case 21877: // 提示
                ToastUtils.show(message.arg1);
                break;
        }
        return false;
    });

    public FirmwareUpgradeDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with setCanceledOnTouchOutside(false) below, neither the back key nor an
        // outside tap closes the dialog; only the buttons or code do.
        this.setCancelable(false);
        setContentView(R.layout.dialog_firmware_upgrade);
        Window window = this.getWindow();
        if (window != null) {
            // The content behind is fully dimmed, the window itself is transparent, and it is
            // sized to its content.
            window.setDimAmount(1.0f);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        this.setCanceledOnTouchOutside(false);
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the window background to a fully transparent color each time the dialog starts.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        upgradeMsg = (TextView) findViewById(R.id.upgrade_msg);
        upgradeWarning = (TextView) findViewById(R.id.upgrade_warning);
        pbUploadProgress = findViewById(R.id.pb_upload_progress);
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_comfirm);
        // With no cancel listener, cancel just closes the dialog; confirm does nothing until a
        // listener is set.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmClickListener != null) onConfirmClickListener.onClick(v);
            }
        });
    }

    public void setTitleText(String title) {
        if (tvTitle != null) tvTitle.setText(title);
    }

    /**
     * The text is posted to the main looper; before onCreate the view is null and the call is
     * dropped.
     */
    public void setMessage(final String message) {
        if (upgradeMsg != null && handler != null)
            handler.post(() -> upgradeMsg.setText(message));
    }

    public void setWarning(final String warning) {
        if (upgradeWarning != null && handler != null)
            handler.post(() -> upgradeWarning.setText(warning));
    }

    public ProgressBar getProgressBar() {
        return pbUploadProgress;
    }

    public void setCancelButtonVisible(final boolean visible) {
        if(tvCancel != null)
            handler.post(() -> tvCancel.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public void setCancelButtonEnabled(final boolean isEnable) {
        if(tvCancel != null)
            handler.post(() -> tvConfirm.setEnabled(isEnable));
    }

    public void setConfirmText(final String text) {
        if(tvConfirm != null)
            handler.post(() -> tvConfirm.setText(text));
    }

    public void setCancelText(final String text) {
        if(tvCancel != null)
            handler.post(() -> tvCancel.setText(text));
    }

    /**
     * Both listener fields are read when the button is tapped, so a listener set any time before
     * the tap takes effect.
     */
    protected void setOnCancelClickListener(View.OnClickListener listener) {
        onCancelClickListener = listener;
    }

    protected void setOnConfirmClickListener(View.OnClickListener listener) {
        onConfirmClickListener = listener;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
