/*
 * Shows a modal agreement prompt whose text carries two clickable links, one for the user
 * agreement and one for the privacy policy, plus a checkbox that must be ticked before agreeing.
 * Clicks on the links, the agree view and the refuse view all go to an OnUserAgreementListener.
 * The checkbox state is mirrored into isShowCheckBox by a change listener, and the agree click
 * reads that flag. show restores the box from the stored has_agreed_with_agreement preference, and
 * dismiss clears it.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.PreferencesHelper;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;

/**
 * 用户协议选择框
 */
 public  class  UserAgreementDialog extends Dialog {
     /**
      * Mirrors the checkbox, is updated only through onCheckedChangeListener, and gates the agree
      * click.
      */
     private boolean isShowCheckBox = false;
     private Context mContext;
     private OnUserAgreementListener mOnUserAgreementListener;
     private final String tag = getClass().getSimpleName();
     private TextView mTitle;
     private TextView mNegativeButtonText;
     private TextView mPositiveButtonText;
     private TextView mUserAgreementText;
     private View mDividerView;
     private CheckBox mCheckBox;

     private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             isShowCheckBox = isChecked;
         }
     };


    public UserAgreementDialog(Context context, OnUserAgreementListener onUserAgreementListener) {
        super(context);
        this.mContext = context;
        this.mOnUserAgreementListener = onUserAgreementListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Untitled, and neither back nor an outside touch closes it, so the user has to press
        // agree or refuse.
        this.setCancelable(false);
        setContentView(R.layout.dialog_user_agreement);
        Window window = getWindow();
        // A dim amount of 1.0 darkens the screen behind the dialog fully.
        window.setDimAmount(1.0f);
        //点击空白部分不能取消
        setCanceledOnTouchOutside(false);
        initView();
    }

     private void initView() {
         mTitle = findViewById(R.id.tv_title);
         mNegativeButtonText = findViewById(R.id.tv_agree);
         mPositiveButtonText = findViewById(R.id.tv_refuse);
         mUserAgreementText = findViewById(R.id.user_agreement_text);
         mDividerView = findViewById(R.id.divider_id);
         mCheckBox = findViewById(R.id.agreement_checkbox);
         // Registered before the setChecked call below, so that call also sets isShowCheckBox to
         // false.
         mCheckBox.setOnCheckedChangeListener(this.onCheckedChangeListener);

         View lineId = findViewById(R.id.line_id);
         SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
         boolean hasAgreed = sharedPreferences.getBoolean("has_agreed_with_agreement", false);
         mCheckBox.setChecked(false);
         mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The view held in mNegativeButtonText is the agree view. With the box ticked it
                 // reports onPositiveClick; otherwise it shows the read_policy toast and the
                 // dialog stays open.
                 if (UserAgreementDialog.this.isShowCheckBox) {
                     if (UserAgreementDialog.this.mOnUserAgreementListener != null) {
                         UserAgreementDialog.this.mOnUserAgreementListener.onPositiveClick();
                     }
                 } else {
                     Toast.makeText(UserAgreementDialog.this.getContext(), R.string.read_policy, Toast.LENGTH_SHORT).show();
                 }
             }
         });

         // The refuse view reports onNegativeClick without any checkbox condition, and this click
         // does not dismiss the dialog itself.
         this.mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
                 if (UserAgreementDialog.this.mOnUserAgreementListener != null) {
                     UserAgreementDialog.this.mOnUserAgreementListener.onNegativeClick();
                 }
             }
         });
         this.setSpannableText(this.mUserAgreementText);
     }

     public void show() {
         // On the first show, onCreate has not run yet, so mCheckBox is null and the stored flag
         // is not applied; initView then leaves the box unchecked. Later shows restore the saved
         // choice.
         Context context = MainApplication.getApplication();
         SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(context);
         boolean hasAgreed = sharedPreferences.getBoolean("has_agreed_with_agreement", false);
         if (this.mCheckBox != null) {
             this.mCheckBox.setChecked(hasAgreed);
         }

         super.show();
     }

     public void dismiss() {
         super.dismiss();
         // Unticks the box after closing; through the change listener this also resets
         // isShowCheckBox, so the next show starts from the stored flag.
         if (this.isShowCheckBox) {
             this.mCheckBox.setChecked(false);
         }

     }

     private void setSpannableText(TextView userAgreementText) {
         String userAgreement = mContext.getString(R.string.user_agreement);
         String privacyPolicy = mContext.getString(R.string.privacy_policy);
         String agreement = mContext.getString(R.string.agree_with) + " " + userAgreement + mContext.getString(R.string.user_agree) + privacyPolicy;
         int userAgreementIndex = agreement.indexOf(userAgreement);
         int privacyPolicyIndex = agreement.indexOf(privacyPolicy);
         SpannableStringBuilder builder = new SpannableStringBuilder(agreement);
         builder.setSpan(new ClickableSpan() {
             public void onClick(View view) {
                 if (UserAgreementDialog.this.mOnUserAgreementListener != null) {
                     UserAgreementDialog.this.mOnUserAgreementListener.onTextClick(1);
                 }

             }

             // 用于改变spannableString显示的样式
             public void updateDrawState(TextPaint ds) {
                 super.updateDrawState(ds);
                 // Both links are drawn in the platform's holo_blue_light with an underline.
                 ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
                 ds.setUnderlineText(true);
             }
         }, userAgreementIndex, userAgreementIndex + userAgreement.length(), 33);
         // The second link reports onTextClick(2). Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so
         // text inserted at either edge of a span is not part of the link.
         builder.setSpan(new ClickableSpan() {
             public void onClick(View view) {
                 if (UserAgreementDialog.this.mOnUserAgreementListener != null) {
                     UserAgreementDialog.this.mOnUserAgreementListener.onTextClick(2);
                 }

             }

             // 用于改变spannableString显示的样式
             public void updateDrawState(TextPaint ds) {
                 super.updateDrawState(ds);
                 ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
                 ds.setUnderlineText(true);
             }
         }, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), 33);
         userAgreementText.setText(builder);
         // Without LinkMovementMethod the text view would not pass touches to the ClickableSpans,
         // and neither link would respond.
         userAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
     }

         /**
          * onTextClick gets 1 for the user agreement and 2 for the privacy policy; onPositiveClick
          * fires only when the box is ticked.
          */
         public interface OnUserAgreementListener {
         /**
          * @param textType
          * 1: 用户协议；其他：隐私政策
          */
             void onTextClick(int textType);
             void onNegativeClick();

             void onPositiveClick();
         }

     }
