/*
 * A compound control for editing an integer: a title label showing the value, minus and plus
 * buttons, and an editable text field inflated from widget_rx_number. The text field is the only
 * route to the callback. Button presses and setCurrValue write text, and the TextWatcher parses
 * it, stores it in currValue and calls ICallBack. Limits, start value and title come from the
 * RxNumber attributes; the one-argument constructor keeps 12, 255 and an empty title.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.rxdrone.R;

public class RxNumber extends LinearLayout {
    private ICallBack iCallBack = null;
    private int currValue = 12;
    private int maxValue = 255;
    private Context mContext;

    private TextView titleTx;
    private Button subBtn;
    private Button addBtn;

    private EditText numberET;

    private String title = "";

    public RxNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // initValue must run before initView, which displays currValue and title.
        initValue(attrs);
        initView(context);
    }

    public RxNumber(Context context) {
        super(context);
        mContext = context;

        initView(context);
    }

    public RxNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxNumber);
        this.maxValue = a.getInteger(R.styleable.RxNumber_maxValue, 255);
        this.currValue = a.getInteger(R.styleable.RxNumber_currValue, 12);
        this.title = a.getString(R.styleable.RxNumber_numTitle);
        // getString returns null when the attribute is absent; without this the label would begin
        // with the text null.
        if (this.title == null)
            this.title = "";
        a.recycle();
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.widget_rx_number, this);
        titleTx = (TextView) this.findViewById(R.id.title);
        subBtn = (Button) this.findViewById(R.id.subBtn);
        addBtn = (Button) this.findViewById(R.id.addBtn);
        numberET = (EditText) this.findViewById(R.id.numberET);
        // Set before the TextWatcher is attached, so the initial value is neither parsed nor
        // passed to the callback.
        numberET.setText(String.valueOf(currValue));
        titleTx.setText(title + "(" + currValue + ")");
        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons keep the value between 1 and maxValue - 1; with maxValue 255 the
                // plus button stops at 254.
                if (currValue > 1) {
                    currValue--;
                    // setText fires afterTextChanged, which reports the value.
                    numberET.setText(String.valueOf(currValue));
                    titleTx.setText(title + "(" + currValue + ")");
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currValue < maxValue - 1) {
                    currValue++;
                    numberET.setText(String.valueOf(currValue));
                    titleTx.setText(title + "(" + currValue + ")");
                }
            }
        });

        numberET.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String num = s.toString();
                int i;
                try {
                    // Any typed integer is accepted as is, even outside the button range. Empty or
                    // non-numeric text, such as after deleting every digit, throws
                    // NumberFormatException, shows a toast and leaves currValue and the callback
                    // untouched.
                    i = Integer.parseInt(num);
                    currValue = i;
                    if (iCallBack != null)
                        iCallBack.onClickButton(currValue);
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext.getApplicationContext(), title + "的值格式不正确！", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    public int getCurrValue() {
        return currValue;
    }

    public void setCurrValue(int cv) {
        // Goes through setText, so the watcher updates currValue and fires the callback; cv is not
        // clamped to the button range.
        numberET.setText(String.valueOf(cv));
    }

    public void onClickEvent(ICallBack call) {
        iCallBack = call;
    }

    public interface ICallBack {
        void onClickButton(int position);
    }

}
