/*
 * A full-screen dialog that cannot be cancelled and shows a file from the app's assets in a
 * WebView, with exit and confirm buttons. When the file name contains "policy", confirm records
 * agreement and exit withdraws it. For any other file, both buttons only dismiss. All setup
 * happens in the constructor, so the page starts loading as soon as the dialog is constructed.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.Util.PreferencesHelper;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;

/**
 * pdf界面
 */
public class PdfDialog extends Dialog {
	
	private Context m_context;
	private LayoutInflater inflater;
	WebView webview;
	private TextView mSure,mExit,mPageText;
	String fileName;

	public PdfDialog(Context context, String filename) {
		super(context, R.style.Dialog);

		m_context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_pdf, null, false);
		// The title feature has to be requested before setContentView, because the platform throws
		// if it is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(view);

		// The back key and outside taps do not close the dialog, so the user must press one of the
		// two buttons, and for a policy file that always records a choice.
		setCancelable(false);
		fileName = filename;

		mExit = view.findViewById(R.id.exit_text);
		mSure = view.findViewById(R.id.sure_text);
		mPageText = view.findViewById(R.id.page_text);




		webview = (WebView) view.findViewById(R.id.website_webview);


		mExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fileName.contains("policy")){
					// The stored preference and the application's in-memory flag are both updated,
					// so later reads of either give the same answer.
					PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", false);
					MainApplication.getApplication().isHasAgree = false;
				}

				dismiss();
			}
		});
		mSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fileName.contains("policy")){
					PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", true);
					MainApplication.getApplication().isHasAgree = true;
				}
				dismiss();
			}
		});

		// The window size is set after setContentView, so the dialog fills the screen instead of
		// wrapping its content.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
		getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);


		// The file name is appended to the asset base path, so a name such as "policy.html" loads
		// that asset at the top level of assets.
		webview.loadUrl("file:///android_asset/" + fileName);//加载assets资源

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void setExitText(int res){
		if (mExit != null){
			mExit.setText(res);
		}
	}

}
