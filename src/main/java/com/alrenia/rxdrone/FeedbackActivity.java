/*
 * sendFeedback checks the text, builds an ACTION_SEND intent with the app name as subject,
 * attaches the log through a FileProvider URI when the file exists, opens the system chooser and
 * finishes.
 */
package com.alrenia.rxdrone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.fh.hdutil.PathUtil;
import com.fh.util.ToastUtils;

import java.io.File;

/**
 * 意见反馈: the user writes a message, which is handed to a mail or chat app of their choice
 * together with the saved debug log (Debug.txt) when there is one.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText mFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mFeedback = findViewById(R.id.feedback);
        findViewById(R.id.feedback_back).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_back) {
            finish();
        } else if (v.getId() == R.id.ok) {
            sendFeedback();
        }
    }

    private void sendFeedback() {
        // Trimmed first, so a message of only spaces or newlines counts as empty and shows the
        // toast instead.
        String text = mFeedback.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.show(R.string.feedback_empty);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        File debug = new File(PathUtil.CRASH_PATH, "Debug.txt");
        if (debug.isFile()) {
            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // is declared and its paths cover the log's folder.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", debug);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen app read the attached URI; without it the receiver could not open
            // the log.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, null));
        // The activity closes as soon as the chooser is shown, whether or not the user goes on to
        // send.
        finish();
    }
}
