/*
 * A compound control wrapping a SeekBar with a title label and minus and plus buttons, inflated
 * from widget_rx_seekbar. The bar drives every update: its listener copies each new progress into
 * pos, refreshes the label and calls ICallBack. That happens whether the change came from a drag,
 * a button or setPosition. Range, start value and title come from the RxCustomBar attributes; the
 * one-argument constructor keeps 127, 255 and an empty title.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrenia.rxdrone.R;

public class RxSeekBar extends RelativeLayout {
    private ICallBack iCallBack = null;
    /**
     * Follows the bar's progress through onProgressChanged; getPosition reads the bar itself
     * instead.
     */
    private int pos = 127;
    private int maxPos = 255;
    private Context mContext;

    private TextView titleTx;
    private Button subBtn;
    private Button addBtn;
    private SeekBar seekBar;

    private String title = "";

    public RxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initValue(attrs);
        initView(context);
    }

    public RxSeekBar(Context context) {
        super(context);
        mContext = context;

        initView(context);
    }

    public RxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxCustomBar);
        this.maxPos = a.getInteger(R.styleable.RxCustomBar_seekBarMax, 255);
        this.pos = a.getInteger(R.styleable.RxCustomBar_seekBarPos, 127);
        this.title = a.getString(R.styleable.RxCustomBar_seekBarTitle);
        // getString returns null when the attribute is absent; the empty string keeps the label
        // from starting with null.
        if (this.title == null)
            this.title = "";
        a.recycle();
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.widget_rx_seekbar, this);
        titleTx = (TextView) this.findViewById(R.id.title);
        subBtn = (Button) this.findViewById(R.id.sub_btn);
        addBtn = (Button) this.findViewById(R.id.add_btn);
        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        // setMax runs first because SeekBar clamps progress to its current max, which defaults to
        // 100; the other order would turn 127 into 100. Both calls come before the listener is
        // attached, so no callback fires at start-up.
        seekBar.setMax(maxPos);
        seekBar.setProgress(pos);
        titleTx.setText(title + "(" + pos + ")");

        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons keep pos between 1 and maxPos - 1, so 1..254 with the default max.
                // Dragging and setPosition can reach the full 0..maxPos.
                if (pos > 1) {
                    pos--;
                    // setProgress fires onProgressChanged when the value changes, so the callback
                    // runs from there unless the bar already held pos.
                    int old = seekBar.getProgress();
                    seekBar.setProgress(pos);
                    titleTx.setText(title + "(" + pos + ")");
                    if (iCallBack != null && old == pos)
                        iCallBack.onClickButton(pos);
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos < maxPos - 1) {
                    pos++;
                    int old = seekBar.getProgress();
                    seekBar.setProgress(pos);
                    titleTx.setText(title + "(" + pos + ")");
                    if (iCallBack != null && old == pos)
                        iCallBack.onClickButton(pos);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code also reach the callback.
                pos = progress;
                titleTx.setText(title + "(" + pos + ")");
                if (iCallBack != null)
                    iCallBack.onClickButton(pos);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public int getPosition() {
        return seekBar.getProgress();
    }

    public void setPosition(int ps) {
        // Clamps to the bar's range: with the default max, 300 becomes 255 and -5 becomes 0. The
        // label is set here too, because onProgressChanged does not run when ps equals the current
        // progress.
        if (ps < 0)
            ps = 0;
        if (ps > maxPos)
            ps = maxPos;
        seekBar.setProgress(ps);
        titleTx.setText(title + "(" + ps + ")");
    }

    public void onClickEvent(ICallBack call) {
        iCallBack = call;
    }

    public interface ICallBack {
        void onClickButton(int position);
    }

}
