/*
 * A full-screen modal dialog for changing the access-point password: it takes the current
 * password, a new password and the new password again, checks lengths while the user types or
 * leaves each field, and on confirm asks the device client to set the account for the stored SSID.
 * The three validity flags are shared by all the focus and text listeners, and every path that
 * enables the confirm button first checks that all three are true. onCreate must read the stored
 * SSID and password before initView, because the listeners and the old-field prefill use them. On
 * a success reply it broadcasts the change, removes the SSID's stored entry, marks the application
 * and closes.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Util.PreferencesHelper;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.alrenia.widget.AsteriskPasswordTransformationMethod;
import com.jieli.lib.dv.control.connect.response.SendResponse;

public class PwdDialog extends Dialog implements View.OnClickListener {

    /**
     * Log tag taken from the runtime class name, used when the old password does not match.
     */
    private final String TAG = this.getClass().getSimpleName();
    private EditText pwdOldText;
    private EditText pwdEditText;
    private EditText pwdConfirmEditText;
    private ImageView pwdOldShowIv;
    private ImageView pwdNewShowIv;
    private ImageView pwdNewComfirmShowIv;
    private TextView pwdOldErrTv;
    private ImageView pwdExit;
    private TextView pwdBack;
    private LinearLayout pwdOldLinear;
    private TextView tvConfirm;
    private LinearLayout pwdNewLinear;
    private LinearLayout pwdNewComfirmLinear;
    private TextView pwdNewErrTv;
    private TextView pwdNewComfirmErrTv;
    /**
     * Stored SSID and password, read once in onCreate; both default to an empty string when the
     * keys are absent.
     */
    private String currentSsid;
    private String currentPwd;
    private NotifyDialog notifyDialog;
    private WaitingDialog waitingDialog;
    /**
     * Set to true when the device replies with success code 1.
     */
    private boolean isChanged = false;
    /**
     * Time of the previous title tap in milliseconds; zero until the first tap.
     */
    private long lastClickTime;
    private Context mContext;
    /**
     * Validity flags shared by all listeners; the confirm button is enabled only after a check
     * that all three are true.
     */
    private boolean isNewPwdCorrect;
    private boolean isNewPwdComfirmCorrect;
    private boolean isOldPwdCorrect;
    /**
     * When false, the old-password field is prefilled with the stored password and its flag starts
     * true.
     */
    private boolean isInputOldPwd = true;
    /**
     * Controls whether the exit icon is visible when the dialog opens.
     */
    private boolean isExitEnable = true;
    /**
     * Count of consecutive title taps, each within 300 ms of the one before.
     */
    private int testTime = 0;

    /**
     * Asks for the old password and shows the exit icon.
     */
    public PwdDialog(Context context) {
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
    }


    /**
     * Lets the caller skip asking for the old password; the exit icon stays visible.
     */
    public PwdDialog(Context context, boolean isInputOldPwd) {
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
        this.isInputOldPwd = isInputOldPwd;
    }

    /**
     * Lets the caller also hide the exit icon, so the dialog can be closed only after a successful
     * change or via the hidden title gesture.
     */
    public PwdDialog(Context context, boolean isInputOldPwd, boolean isExitEnable) {
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
        this.isInputOldPwd = isInputOldPwd;
        this.isExitEnable = isExitEnable;
    }

    /**
     * Runs on first show; the stored values must be loaded before initView, which prefills the old
     * field and wires listeners that read currentPwd.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);// not allow to cancel by click back key
        this.setContentView(R.layout.dialog_pwd);
        // A dim amount of 1.0 fully darkens whatever is behind the full-screen dialog.
        this.getWindow().setDimAmount(1.0f);
        this.getWindow().setGravity(Gravity.CENTER);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Together with setCancelable(false), the dialog can close only through dismiss calls made
        // in this class.
        this.setCanceledOnTouchOutside(false);
        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
        currentSsid = sharedPreferences.getString("current_wifi_ssid", "");
        currentPwd = sharedPreferences.getString("current_wifi_pwd", "");
        initView();
    }

    /**
     * Binds the views, masks the three fields with asterisks, and attaches focus and text
     * listeners that recolor each field and recompute whether confirm may be enabled.
     */
    private void initView() {
        pwdOldText = (EditText) findViewById(R.id.pwd_setting_old_pwd);
        pwdEditText = (EditText) findViewById(R.id.pwd_setting_et);
        pwdConfirmEditText = (EditText) findViewById(R.id.pwd_setting_comfir_et);
        pwdOldShowIv = (ImageView) findViewById(R.id.iv_old_pwd_show);
        pwdNewShowIv = (ImageView) findViewById(R.id.iv_new_pwd_show);
        pwdNewComfirmShowIv = (ImageView) findViewById(R.id.iv_new_pwd_comfir_show);
        pwdExit = (ImageView) findViewById(R.id.tv_pwd_back);
        pwdBack = (TextView) findViewById(R.id.tv_pwd_title);
        pwdOldErrTv = (TextView) findViewById(R.id.pwd_old_pwd_err);
        pwdNewErrTv = (TextView) findViewById(R.id.pwd_new_pwd_err);
        pwdNewComfirmErrTv = (TextView) findViewById(R.id.pwd_new_pwd_comfir_err);
        pwdOldLinear = (LinearLayout) findViewById(R.id.old_pwd_linear);
        pwdNewLinear = (LinearLayout) findViewById(R.id.new_pwd_linear);
        pwdNewComfirmLinear = (LinearLayout) findViewById(R.id.new_pwd_comfir_linear);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm_pwd);
        // Click listeners are attached only when the confirm view is found; the icons are assumed
        // to be in the same layout.
        if (null != tvConfirm) {
            tvConfirm.setOnClickListener(this);
            pwdOldShowIv.setOnClickListener(this);
            pwdNewShowIv.setOnClickListener(this);
            pwdNewComfirmShowIv.setOnClickListener(this);
            pwdExit.setOnClickListener(this);
            pwdBack.setOnClickListener(this);
        }

        pwdOldText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        pwdEditText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        pwdConfirmEditText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        // Validates the old field when it loses focus; only the length is checked here, while the
        // real comparison with currentPwd happens in setEffectImmediately.
        pwdOldText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    int countLine = pwdOldText.getText().toString().length();
                    // Eight or more characters counts as acceptable, e.g. "abcd1234" (length 8)
                    // clears the error and sets the flag.
                    if (countLine >= 8) {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                        pwdOldErrTv.setVisibility(View.INVISIBLE);
                        isOldPwdCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                            tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            tvConfirm.setEnabled(true);
                        }
                    } else if (countLine == 0) {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                        pwdOldErrTv.setVisibility(View.VISIBLE);
                        // An empty old field is acceptable only when no password is stored, so an
                        // open network can be given a password without typing an old one.
                        isOldPwdCorrect = TextUtils.isEmpty(currentPwd);
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                            tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            tvConfirm.setEnabled(true);
                        } else {
                            tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                            tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.dim_foreground_material_dark));
                            tvConfirm.setEnabled(false);
                        }
                    } else {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                        pwdOldErrTv.setVisibility(View.VISIBLE);
                        isOldPwdCorrect = false;
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.dim_foreground_material_dark));
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);
                    }
                }
            }
        });
        // On leaving the new field, eight or more characters clears the error; an empty field only
        // shows the error text, leaving the flag as the text watcher last set it.
        pwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    int countLine = pwdEditText.getText().toString().length();
                    if (countLine >= 8) {
                        pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdNewErrTv.setVisibility(View.INVISIBLE);
                        isNewPwdCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setEnabled(true);
                        }
                    } else if (countLine == 0) {
                        pwdNewErrTv.setVisibility(View.VISIBLE);
                    } else {
                        pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdNewErrTv.setVisibility(View.VISIBLE);
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);
                    }
                }
            }
        });
        // Re-evaluates the new field on every edit, so typing the eighth character sets the flag
        // and deleting back to seven clears it and disables confirm.
        pwdEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int countLine = pwdEditText.getText().toString().length();
                if (countLine >= 8) {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                    isNewPwdCorrect = true;
                    if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        tvConfirm.setEnabled(true);
                    }
                } else {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                    isNewPwdCorrect = false;
                    tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                    tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.dim_foreground_material_dark));
                    tvConfirm.setEnabled(false);
                }
            }
        });

        // Same blur rules as the new field, except that one to seven characters also clears the
        // confirm flag.
        pwdConfirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    int countLine = pwdConfirmEditText.getText().toString().length();
                    if (countLine >= 8) {
                        pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdNewComfirmErrTv.setVisibility(View.INVISIBLE);
                        isNewPwdComfirmCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setEnabled(true);
                        }
                    } else if (countLine == 0) {
                        pwdNewComfirmErrTv.setVisibility(View.VISIBLE);
                    } else {
                        pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdNewComfirmErrTv.setVisibility(View.VISIBLE);
                        isNewPwdComfirmCorrect = false;
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);
                    }
                }
            }
        });

        // Mirrors the new-field watcher for the confirmation field, updating
        // isNewPwdComfirmCorrect on every edit.
        pwdConfirmEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int countLine = pwdConfirmEditText.getText().toString().length();
                if (countLine >= 8) {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                    isNewPwdComfirmCorrect = true;
                    if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        tvConfirm.setEnabled(true);
                    }
                } else {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                    isNewPwdComfirmCorrect = false;
                    tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                    tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.dim_foreground_material_dark));
                    tvConfirm.setEnabled(false);
                }
            }
        });

        // With no old password requested, the field is filled from storage and treated as valid,
        // so confirm depends only on the two new fields.
        if (!isInputOldPwd) {
            pwdOldText.setText(currentPwd, TextView.BufferType.NORMAL);
            isOldPwdCorrect = true;
        }
        if (isExitEnable) {
            pwdExit.setVisibility(View.VISIBLE);
        } else {
            pwdExit.setVisibility(View.INVISIBLE);
        }
        // Confirm always starts disabled, whatever the flags were set to above.
        tvConfirm.setEnabled(false);
    }

    /**
     * Routes clicks by view id: exit, confirm, the three show/hide icons, and the title tap
     * counter.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_pwd_back) {
            this.dismiss();

        } else if (id == R.id.tv_confirm_pwd) {
            String newPassword = pwdEditText.getText().toString();
            String confirmPassword = pwdConfirmEditText.getText().toString();
            // Both new fields empty: with a stored password this submits an empty new password;
            // with none it reports the new and old passwords as the same.
            if (newPassword.length() == 0 && confirmPassword.length() == 0) {
                if (!TextUtils.isEmpty(currentPwd)) {
                    setEffectImmediately();
                } else {
                    ToastUtils.show(R.string.new_and_old_pwd_consistent);
                }
            } else {
                // Checks run in order: entries match, differ from the stored password, then
                // length; e.g. "abc12345" twice against stored "oldpass1" passes all three and
                // submits.
                if (newPassword.equals(confirmPassword)) {
                    if (null != currentPwd && currentPwd.equals(newPassword)) {
                        ToastUtils.show(R.string.new_and_old_pwd_consistent);
                    } else {
                        if (newPassword.length() < 8) {
                            ToastUtils.show(R.string.pwd_lenth_limits);
                        } else {
                            setEffectImmediately();
                        }
                    }
                } else {
                    // The two new entries differ, e.g. "abc12345" and "abc12346".
                    ToastUtils.show(R.string.pwd_check_fail);
                }
            }

        } else if (id == R.id.iv_old_pwd_show) {
            setShowPassword(pwdOldShowIv, pwdOldText);

        } else if (id == R.id.iv_new_pwd_show) {
            setShowPassword(pwdNewShowIv, pwdEditText);

        } else if (id == R.id.iv_new_pwd_comfir_show) {
            setShowPassword(pwdNewComfirmShowIv, pwdConfirmEditText);

        } else if (id == R.id.tv_pwd_title) {
            // Rapid repeated taps on the title reveal the exit button
            long currentClickTime = System.currentTimeMillis();
            if (lastClickTime == 0) {
                lastClickTime = currentClickTime;
            }
            if (currentClickTime - lastClickTime <= 300) {
                testTime++;
                if (testTime > 4) {
                    pwdExit.setVisibility(View.VISIBLE);
                }
            } else {
                testTime = 0;
            }
            lastClickTime = currentClickTime;
        }
    }

    /**
     * Toggles one field between visible and masked text, switching the eye icon to match, and
     * moves the caret to the end of the text afterwards.
     */
    private void setShowPassword(ImageView mClickIv, EditText mClickEt) {

        // Visibility is decided by comparing the whole input type with the visible-password
        // variation, so any other input type counts as masked.
        if (mClickEt.getInputType() != (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            mClickIv.setImageResource(R.mipmap.btn_pwd_eye_show);
            mClickEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mClickEt.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            mClickEt.setSelection(mClickEt.getText().toString().length());
        } else {
            mClickIv.setImageResource(R.mipmap.btn_pwd_eye);
            mClickEt.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mClickEt.setTransformationMethod(AsteriskPasswordTransformationMethod
                    .getInstance());
            mClickEt.setSelection(mClickEt.getText().toString().length());
        }
    }

    /**
     * Compares the trimmed old-field text with the stored password and submits the new password
     * only on a match; otherwise it logs and shows an error toast.
     */
    private void setEffectImmediately() {
        String password = pwdOldText.getText().toString().trim();
        boolean isCorrect = checkPassword(currentPwd, password);
        if (isCorrect) {
            handlePasswordEffect(true);
        } else {
            Dbug.e(TAG, "Error: input password does not match current password");
            ToastUtils.show(R.string.input_pld_pws_error);
        }
    }

    /**
     * True when both are empty (null counts as empty) or when the typed password is non-empty and
     * equal; e.g. ("", "") is true, ("abc12345", "abc12345") is true, and stored "abc12345" with
     * nothing typed is false.
     */
    private boolean checkPassword(String currentPwd, String password) {
        return (TextUtils.isEmpty(password) && TextUtils.isEmpty(currentPwd))
                || (!TextUtils.isEmpty(password) && password.equals(currentPwd));
    }

    /**
     * Sends the trimmed new password for the stored SSID to the device client; the reply arrives
     * in the SendResponse callback, where code 1 means success.
     */
    private void handlePasswordEffect(final boolean effectImmediately) {
        final String password = pwdEditText.getText().toString().trim();
        ClientManager.getClient().tryToSetApAccount(currentSsid, password, effectImmediately, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code.intValue() == 1) {
                    isChanged = true;
                    if (effectImmediately) {

                        // Announces the account change to other receivers in the app with a fixed
                        // broadcast action.
                        MainApplication.getApplication().sendBroadcast(new Intent("com.jieli.dv.running2_account_change"));

                        // Removes the preference entry keyed by the SSID, since it no longer
                        // matches the device.
                        PreferencesHelper.remove(MainApplication.getApplication(), currentSsid);

                        // Application-wide flag that the password was changed.
                        MainApplication.getApplication().isChangePwd = true;

                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        PwdDialog.this.dismiss();
                    } else {
                        PwdDialog.this.dismiss();
                    }
                } else {
                    if (effectImmediately) {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                    ToastUtils.show(R.string.setting_failed);
                }
            }
        });

    }

    /**
     * super.show must run first because it creates the views on first show; the old field is then
     * refilled from currentPwd, which was read when the dialog was created.
     */
    @Override
    public void show() {
        super.show();
        if (!isInputOldPwd) {
            pwdOldText.setText(currentPwd, TextView.BufferType.NORMAL);
        }
    }

    /**
     * Delegates to Dialog.dismiss with no extra cleanup.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

}
