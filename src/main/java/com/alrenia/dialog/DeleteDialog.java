/*
 * Confirmation dialog with OK and cancel buttons that reports the user's choice through a listener
 * when it closes. Callers pass an int and two selection flags, which come back unchanged with the
 * result, and a mode flag that relabels the OK button. The report is made in dismiss, so it fires
 * on every close.
 */
package com.alrenia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.alrenia.rxdrone.R;

/**
 * 指示界面
 */
public class DeleteDialog extends Dialog {
    private boolean m_model;//为true时确定按钮显示删除视频的文字
    private int out_value;   //传回dialog的参数
    /**
     * Starts false, so a close without pressing OK, such as the back key, reports false.
     */
    private boolean state = false; //用户选择的结果（确定或者取消）
    private Activity m_context; //父类的上下文信息
    private LayoutInflater inflater;

    /**
     * Both stay true when the shorter constructor is used.
     */
    boolean selectedPicsNull = true;
    boolean selectedVideosNull = true;

    private DeleteDialogListener m_listener;    //对照片和视频的监听

    public interface DeleteDialogListener {
        public void on_delete_dialog_listener(boolean PicsNull, boolean VideosNull, boolean value, int my_par);
    }

    /**
     * Sets the content view here, so its buttons exist when onCreate looks them up.
     */
    public DeleteDialog(Activity context, DeleteDialogListener cb, int in_value, boolean model) {
        super(context, R.style.Dialog);
        setTitle("");

        m_listener = cb;
        m_context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_dialog, null, false);

        out_value = in_value;

        setContentView(view);

        m_model = model;
    }

    public DeleteDialog(Activity context, boolean selectedPicsNull, boolean selectedVideosNull, DeleteDialogListener cb, int in_value, boolean model) {
        super(context, R.style.Dialog);
        setTitle("");

        m_listener = cb;
        m_context = context;
        this.selectedPicsNull = selectedPicsNull;
        this.selectedVideosNull = selectedVideosNull;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_dialog, null, false);

        out_value = in_value;

        setContentView(view);

        m_model = model;
    }

    protected void onCreate(Bundle savedinstanceState) {
        super.onCreate(savedinstanceState);

        //设置窗口外边框暗度
        getWindow().setDimAmount(0.5f);
        //使窗口后面的内容变暗
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        //为确定按钮添加监听事件
        Button btnOK = (Button) findViewById(R.id.sure);
        // When the mode is true, the OK label is swapped for the delete-video string; otherwise
        // the layout's own label stays.
        if (m_model) {
            btnOK.setText(R.string.deletevideo);
        }
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the choice before dismiss, which reads it when reporting.
                state = true;
                dismiss();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = false;
                dismiss();
            }
        });
    }

    /**
     * Closes first, then passes both flags, the OK or cancel choice and the caller's int to the
     * listener.
     */
    public void dismiss() {
        super.dismiss();
        m_listener.on_delete_dialog_listener(selectedPicsNull, selectedVideosNull, state, out_value);
    }
}
