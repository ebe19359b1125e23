/*
 * A two-button confirmation dialog. The constructor inflates the gps_dialog layout and finds its
 * title, message, image and both buttons, so the setd* methods can relabel them before the dialog
 * is shown. Clicking the confirm button records true and clicking cancel records false, and either
 * click then dismisses the dialog. dismiss hands the recorded flag to the listener given at
 * construction.
 */
package com.alrenia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrenia.rxdrone.R;

public class GpsDialog extends Dialog {



	private LayoutInflater inflater;
	private TextView title,message;
	private ImageView mImageView;
	private Button sure,cancel;
	/**
	 * Only the button clicks write this flag. A dismissal with no click, such as a back-key
	 * cancel, reports the last stored value, which is false if no button was ever clicked.
	 */
	private boolean state=false;
	private Activity m_context;
	private DialogListener m_listener;
	
	
	public interface DialogListener{
		void on_dialog_listener(boolean iState);
	}
	
	public GpsDialog(Activity context, DialogListener listener) {
		super(context, R.style.Dialog);
		setTitle("");
		m_listener = listener;
		m_context=context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.gps_dialog, null, false);
		setContentView(view);
		title = (TextView) findViewById(R.id.title_d);
		message = (TextView) findViewById(R.id.message_tip);
		mImageView = (ImageView) findViewById(R.id.dialog_warrimg);
		// The views are looked up in the constructor, after setContentView, so the setd* setters
		// work even before show() has created the dialog.
		sure = (Button) findViewById(R.id.sure);;
		cancel = (Button) findViewById(R.id.cancel);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state=true;
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state=false;
				dismiss();
			}
		});

	}
	
	
	

	@Override
	public void dismiss() {
		super.dismiss();

		// This runs after the window has closed, on every dismissal. The listener is called
		// without a null check, so it has to be supplied.
		m_listener.on_dialog_listener(state);
	}
	
	
	public void setdTitle(int res) {
		title.setText(res);
	}
	
	public void setdMessage(int res) {
		message.setText(res);
	}
	
	public void setdPositiveButton(int res) {
		 sure.setText(res);
	}
	
	public void setdNegativeButton(int res) {
		 cancel.setText(res);
	}
}
