package com.alrenia.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alrenia.interfaces.OnClickStateListener;
import com.alrenia.rxdrone.R;

/**
 * 下载禁飞区弹窗: asks whether to download the no-fly zones around the current position.
 * Either button closes the dialog, then reports onConfirm or onCancel.
 */
public class DownloadFlyZoneDialog extends DialogFragment {
    private OnClickStateListener mListener;
    private boolean mShowing;

    /**
     * Used by the FragmentManager when it recreates the dialog; such a copy has no listener.
     */
    public DownloadFlyZoneDialog() {
    }

    public DownloadFlyZoneDialog(OnClickStateListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), R.style.Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download_flyzone, container, false);
        view.findViewById(R.id.tv_start_download).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.onConfirm();
            }
        });
        view.findViewById(R.id.dialog_cancle).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.onCancel();
            }
        });
        return view;
    }

    /**
     * True from show() until the dialog is dismissed or cancelled, also while the show is still
     * pending in the fragment manager.
     */
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        mShowing = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mShowing = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mShowing = false;
    }
}
