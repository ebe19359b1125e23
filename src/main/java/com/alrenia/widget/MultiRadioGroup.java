/*
 * Makes RadioButtons anywhere below the group, nested rows included, act as one set. After
 * inflation, a recursive walk gives each RadioButton one shared listener and notes the checked id.
 * When a button turns checked, that listener unchecks the recorded button, stores the new id and
 * passes it on.
 */
package com.alrenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * RadioGroup whose RadioButtons may sit in nested layouts (several rows): checking one unchecks
 * the others, and the group's OnCheckedChangeListener gets the checked id.
 */
public class MultiRadioGroup extends RadioGroup {
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private int mCheckedId = View.NO_ID;
    /**
     * Raised while the old button is unchecked, so the callback fired by that setChecked(false)
     * returns at once.
     */
    private boolean mProtectFromCheckedChange = false;

    public MultiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindRadioButtons(this);
    }

    /**
     * Depth-first; only buttons present when inflation ends are bound, and if several start
     * checked, the last one visited wins.
     */
    private void bindRadioButtons(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RadioButton) {
                if (((RadioButton) child).isChecked()) {
                    mCheckedId = child.getId();
                }
                ((RadioButton) child).setOnCheckedChangeListener(mChildListener);
            } else if (child instanceof ViewGroup) {
                bindRadioButtons((ViewGroup) child);
            }
        }
    }

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mProtectFromCheckedChange || !isChecked) {
                return;
            }
            mProtectFromCheckedChange = true;
            // Skipped on the first check (NO_ID) and when the same button reports again.
            if (mCheckedId != View.NO_ID && mCheckedId != buttonView.getId()) {
                View last = findViewById(mCheckedId);
                if (last instanceof RadioButton) {
                    ((RadioButton) last).setChecked(false);
                }
            }
            mProtectFromCheckedChange = false;
            mCheckedId = buttonView.getId();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(MultiRadioGroup.this, mCheckedId);
            }
        }
    };

    /**
     * Stored here, not in RadioGroup, so only mChildListener calls it.
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
