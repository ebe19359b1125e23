/*
 * Each factory packs the texts and the dialog type into the fragment arguments, while the
 * listeners go into plain fields. onCreateView reads the arguments back, hides every text or
 * button whose value is 0 or absent, and shows the spinner or the bar for the type. Buttons are
 * wired through setButton, which dismisses before calling the listener. mShowing follows show,
 * dismiss and onDismiss and is read by isShowing, and setProgress keeps its value until the bar
 * exists.
 */
package com.alrenia.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alrenia.rxdrone.R;

/**
 * 通用提示框
 * One dialog for every notice: two buttons (negative/positive), one confirm button, an
 * indeterminate wait (type 1, or the loading flag) or a download bar (type 2, fed by setProgress).
 * A button first closes the dialog, then calls its listener.
 */
public class NotifyDialog extends DialogFragment {
    /**
     * Argument keys; the fragment manager keeps these arguments when it rebuilds the dialog, but
     * the listener fields are not among them and are null in such a copy.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_TYPE = "type";

    /**
     * Values stored under KEY_TYPE; onCreateView shows the spinner only for 1 and the bar only for
     * 2.
     */
    private static final int TYPE_BUTTONS = 0;
    private static final int TYPE_WAITING = 1;
    private static final int TYPE_PROGRESS = 2;

    private OnNegativeClickListener mNegativeListener;
    private OnPositiveClickListener mPositiveListener;
    private OnConfirmClickListener mConfirmListener;
    /**
     * Null until onCreateView runs, which is why setProgress checks it.
     */
    private ProgressBar mProgressBar;
    private int mProgress;
    private boolean mShowing;

    public interface OnNegativeClickListener {
        void onClick();
    }

    public interface OnPositiveClickListener {
        void onClick();
    }

    public interface OnConfirmClickListener {
        void onClick();
    }

    /**
     * A resource id of 0 for either button makes setButton hide that button.
     */
    private static NotifyDialog create(int negativeRes, int positiveRes, int type) {
        NotifyDialog dialog = new NotifyDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_NEGATIVE, negativeRes);
        args.putInt(KEY_POSITIVE, positiveRes);
        args.putInt(KEY_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    private static NotifyDialog create(CharSequence title, CharSequence content, int negativeRes, int positiveRes, int type) {
        NotifyDialog dialog = create(negativeRes, positiveRes, type);
        // getArguments is not null here because create has just set it.
        dialog.getArguments().putCharSequence(KEY_TITLE, title);
        dialog.getArguments().putCharSequence(KEY_CONTENT, content);
        return dialog;
    }

    private static NotifyDialog create(int titleRes, int contentRes, int negativeRes, int positiveRes, int type) {
        NotifyDialog dialog = create(negativeRes, positiveRes, type);
        dialog.getArguments().putInt(KEY_TITLE, titleRes);
        dialog.getArguments().putInt(KEY_CONTENT, contentRes);
        return dialog;
    }

    public static NotifyDialog newInstance(int titleRes, int contentRes, int negativeRes, int positiveRes,
                                           OnNegativeClickListener negative, OnPositiveClickListener positive) {
        NotifyDialog dialog = create(titleRes, contentRes, negativeRes, positiveRes, TYPE_BUTTONS);
        dialog.mNegativeListener = negative;
        dialog.mPositiveListener = positive;
        return dialog;
    }

    public static NotifyDialog newInstance(String title, String content, int negativeRes, int positiveRes,
                                           OnNegativeClickListener negative, OnPositiveClickListener positive) {
        NotifyDialog dialog = create(title, content, negativeRes, positiveRes, TYPE_BUTTONS);
        dialog.mNegativeListener = negative;
        dialog.mPositiveListener = positive;
        return dialog;
    }

    /**
     * Only the confirm button is shown.
     */
    public static NotifyDialog newInstance(String title, String content, int confirmRes, OnConfirmClickListener confirm) {
        // Negative id 0 hides the left button; the positive button carries confirmRes and calls
        // mConfirmListener.
        NotifyDialog dialog = create(title, content, 0, confirmRes, TYPE_BUTTONS);
        dialog.mConfirmListener = confirm;
        return dialog;
    }

    /**
     * No title and no button; with loading, a spinner turns under the text.
     */
    public static NotifyDialog newInstance(int contentRes, boolean loading) {
        // Both button ids are 0, so the button bar is hidden; with loading false the dialog is a
        // plain text notice that closes only from code or by being cancelled.
        return create(0, contentRes, 0, 0, loading ? TYPE_WAITING : TYPE_BUTTONS);
    }

    /**
     * type 1 shows a spinner, type 2 a download bar for setProgress. No button.
     */
    public static NotifyDialog newInstance(int titleRes, int type, int contentRes) {
        // type is stored as given; a value other than 1 or 2 shows neither spinner nor bar.
        return create(titleRes, contentRes, 0, 0, type);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), R.style.Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        Bundle args = requireArguments();
        // args.get yields an Integer for the resource factories and a CharSequence for the string
        // ones; setText handles both.
        setText((TextView) view.findViewById(R.id.dialog_tips), args.get(KEY_TITLE));
        setText((TextView) view.findViewById(R.id.tv_content), args.get(KEY_CONTENT));

        int type = args.getInt(KEY_TYPE);
        view.findViewById(R.id.pb_loading).setVisibility(type == TYPE_WAITING ? View.VISIBLE : View.GONE);
        mProgressBar = view.findViewById(R.id.progressBar_horizon);
        mProgressBar.setVisibility(type == TYPE_PROGRESS ? View.VISIBLE : View.GONE);
        // Applies a progress set before the view existed; for a new dialog it is 0.
        mProgressBar.setProgress(mProgress);

        TextView negative = view.findViewById(R.id.dialog_cancle);
        TextView positive = view.findViewById(R.id.dialog_ok);
        setButton(negative, args.getInt(KEY_NEGATIVE), () -> {
            if (mNegativeListener != null) {
                mNegativeListener.onClick();
            }
        });
        // Runs both listener kinds; each public factory fills at most one of mPositiveListener and
        // mConfirmListener, so only one fires.
        setButton(positive, args.getInt(KEY_POSITIVE), () -> {
            if (mPositiveListener != null) {
                mPositiveListener.onClick();
            }
            if (mConfirmListener != null) {
                mConfirmListener.onClick();
            }
        });
        // Hides the whole bar when both buttons are gone, as with the wait and progress factories,
        // which pass 0 for both.
        view.findViewById(R.id.ll_bar).setVisibility(negative.getVisibility() == View.GONE
                && positive.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
        return view;
    }

    // A text is either a string resource id or the text itself; 0 or null hides the view.
    private void setText(TextView view, Object text) {
        // Example: the loading factory stores title 0, an Integer equal to 0, which falls through
        // to the last branch and hides the title; a missing key gives null, which matches neither
        // test and is hidden too.
        if (text instanceof Integer && (Integer) text != 0) {
            view.setText((Integer) text);
        } else if (text instanceof CharSequence) {
            view.setText((CharSequence) text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setButton(TextView button, int textRes, Runnable action) {
        if (textRes == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        // Buttons take resource ids only; unlike title and content they have no CharSequence form.
        button.setText(textRes);
        button.setOnClickListener(v -> {
            // Dismissing first means the dialog is already closing when the listener runs,
            // whatever the listener does next.
            dismiss();
            action.run();
        });
    }

    /**
     * True from show() until the dialog is dismissed or cancelled, also while the show is still
     * pending in the fragment manager.
     */
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        mShowing = true;
    }

    /**
     * Callers also close it from delayed handler messages, which may run after the activity has
     * saved its state.
     */
    @Override
    public void dismiss() {
        // mShowing is cleared right away; onDismiss clears it again when the window actually goes.
        super.dismissAllowingStateLoss();
        mShowing = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also reached when the dialog is cancelled with the back key, a path that does not go
        // through dismiss() here.
        mShowing = false;
    }

    /**
     * Download progress in percent; kept until the view exists.
     */
    public void setProgress(int progress) {
        // Stored first so a bar created later starts from it; the ProgressBar itself limits the
        // value to its range.
        mProgress = progress;
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }
}
