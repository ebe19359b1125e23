/*
 * A confirm/cancel dialog built from the dialog_master layout. Tapping the confirm text records
 * true, tapping cancel records false, and either tap dismisses the dialog. dismiss closes the
 * window and then reports the recorded flag to the DeleteDialogListener. Any other dismissal
 * reports the last tap, or false if there was none.
 */
package com.alrenia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrenia.rxdrone.R;

public class MasterHelpDialog extends Dialog {


	private LayoutInflater inflater;
	private boolean state=false;
	private Activity m_context;
	private DeleteDialogListener m_listener;
	
	
	public interface DeleteDialogListener{
		void on_delete_dialog_listener(boolean bbbCancel);
	}
	
	public MasterHelpDialog(Activity context, DeleteDialogListener listener) {
		super(context, R.style.Dialog);
		setTitle("");
		m_listener = listener;
		m_context=context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_master, null, false);
		setContentView(view);

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The click handlers are attached in onCreate, after the constructor has already set the
		// content view, so findViewById finds the layout's views.
		TextView dl_sure = (TextView) findViewById(R.id.text_sure);
		dl_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state=true;
				dismiss();
			}
		});
		


		TextView dl_cancel = (TextView) findViewById(R.id.text_cancel);
		dl_cancel.setOnClickListener(new View.OnClickListener() {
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

		m_listener.on_delete_dialog_listener(state);
	}
	
	
	
}
