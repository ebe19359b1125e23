/*
 * Dialog that asks for a number in a text field, limits its length and range, and returns the text
 * through a listener. Title, message, button labels, range, default value and length limit are
 * stored by setters and applied when onCreate builds the views, so they should be set before the
 * first show. A TextWatcher warns on out-of-range input and resets values above the maximum. OK
 * passes the field's text to onYesClick, cancel calls onNoClick, and each then closes the dialog.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fh.util.ToastUtils;
import com.alrenia.rxdrone.R;

public class EditDialog extends Dialog {
    private Button yes;//确定按钮
    private Button no;//取消按钮
    private TextView titleTv;//消息标题文本
    private TextView messageTv;//消息提示文本
    private String titleStr;//从外界设置的title文本
    private String messageStr;//从外界设置的消息文本
    /**
     * Shown in the field at start, and used as the value whenever the field is empty.
     */
    private String defaultNum = "5";
    /**
     * Character limit applied through an InputFilter; 3 digits fits the default maximum of 100.
     */
    private int maxLength = 3;

    private int maxNum = 100; //最大值
    private int minNum = 0;     //最小值
    //确定文本和取消文本的显示内容
    private String yesStr, noStr;
    //是否显示message
    private boolean messageVisibility = true;

    private EditText edit_number;

    private OnclickListener noOnclickListener;//确定和取消按钮被点击的监听器

    //设置按钮的显示内容和监听
    public void setOnclickListener(String str, String yesStr, OnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        if (yesStr != null) {
            this.yesStr = yesStr;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    public interface OnclickListener {
        public void onNoClick();

        public void onYesClick(String value);
    }

    public EditDialog(Context context) {
        super(context, R.style.Dialog_Msg);
        mContext = context;
    }

    private Context mContext;
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String c_editable = s.toString();
            int number;

            // An empty field counts as the default, so clearing the text gives no warning while
            // the default is in range.
            if (c_editable == null || c_editable.equals("")) {
                number = Integer.parseInt(defaultNum);
            } else {
                number = Integer.parseInt(c_editable);
            }


            if (!(number <= maxNum && number >= minNum)) {
                ToastUtils.show("你输入的字数已经超过了限制");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String c_editable = s.toString();
            int number;
            if (c_editable.isEmpty()) {
                number = Integer.parseInt(defaultNum);
            } else {
                number = Integer.parseInt(c_editable);
            }

            // Clamps to the maximum: with the default range, typing 150 becomes 100. setText fires
            // this watcher again, which then sees 100 in range and stops.
            if (number > maxNum) {
                ToastUtils.show("你输入的字数已经超过了限制");
                edit_number.setText("" + maxNum);
            }
            if (number < minNum && number * 10 > maxNum) {
                ToastUtils.show("你输入的字数已经超过了限制");
                edit_number.setText("" + minNum);
            }
            editStart = edit_number.getSelectionStart();
            editEnd = edit_number.getSelectionEnd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        //设置确定按钮被点击后，向外界提供监听
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setOnclickListener has supplied a listener; it then hands
                // over the raw text, which may be empty, and closes the dialog.
                if (noOnclickListener != null) {
                    noOnclickListener.onYesClick(edit_number.getText().toString());
                    EditDialog.this.dismiss();
                }
            }
        });
        //设置取消按钮被点击后，向外界提供监听
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                    EditDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * 初始化界面控件的显示数据
     */
    private void initData() {
        //如果用户自定了title和message
        if (titleStr != null) {
            // Only values set before onCreate reach the views; a later setTitle or setMessage only
            // stores the text.
            titleTv.setText(titleStr);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        //如果设置按钮的文字
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        //获取界面控件
        yes = (Button) findViewById(R.id.yes);
        no = (Button) findViewById(R.id.no);
        titleTv = (TextView) findViewById(R.id.title);
        messageTv = (TextView) findViewById(R.id.message);
        edit_number = (EditText) findViewById(R.id.et_phone);
        // The watcher is attached before the default text is set, so the default is checked like
        // typed input.
        edit_number.addTextChangedListener(mTextWatcher);
        edit_number.setText(defaultNum);
        // Applies whatever limit setMaxLength stored before the views existed.
        useMaxLength(maxLength);
        //如果用户设置不显示message,则隐藏之
        if (messageVisibility) {
            messageTv.setVisibility(View.VISIBLE);
        } else {
            messageTv.setVisibility(View.GONE);
        }

    }

    /**
     * 从外界Activity为Dialog设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        // Takes a String, so it is chosen over Dialog.setTitle(CharSequence) for string arguments
        // and feeds the custom title view.
        titleStr = title;
    }

    /**
     * 从外界Activity为Dialog设置message文本显示内容
     */
    public void setMessage(String message) {
        messageStr = message;
    }

    /**
     * 从外界设置message的隐藏或显示
     *
     * @param visibility ture or false
     */
    public void setMessageVisibility(boolean visibility) {
        messageVisibility = visibility;
        // Before onCreate there is no view yet, so initView applies the stored value later.
        if (messageTv == null) return;
        if (visibility) {
            messageTv.setVisibility(View.VISIBLE);
        } else {
            messageTv.setVisibility(View.GONE);
        }
    }

    public void setDefaultNum(String mDefaultNum) {
        defaultNum = mDefaultNum;
    }

    /**
     * Both bounds are inclusive in the range warning.
     */
    public void setRange(int min, int max) {
        maxNum = max;
        minNum = min;
    }

    /**
     * Only stores the limit, which takes effect when initView runs; useMaxLength also applies it
     * to an existing field.
     */
    public void setMaxLength(int length) {
        maxLength = length;
    }

    public void useMaxLength(int length) {
        maxLength = length;
        if (edit_number != null) {
            // Replaces any filters already on the field with this single length filter.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(length);
            edit_number.setFilters(filters);
        }
    }

    @Override
    public void show() {
        // Runs after super.show, whose first call builds the views. It then widens the window to
        // fill the screen and clears the decor padding so the layout reaches every edge.
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(layoutParams);
    }

}
