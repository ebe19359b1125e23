/*
 * Shows a bottom-anchored dialog with two radio groups, one choosing how many parts the view is
 * split into and one choosing a render filter, and reports each choice to a FilterCallback. The
 * constructor does all the setup. It inflates render_dialog, sizes and positions the window, then
 * checks the buttons that match the passed split and filter numbers. Filter numbers are zero-based
 * indexes of the eight render buttons, while split numbers are the part counts themselves. The
 * starting filter is reported once during construction; after that, both groups report only when
 * the checked button changes.
 */
package com.alrenia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fh.hdutil.AppUtils;
import com.alrenia.rxdrone.R;

public class RenderDialog extends Dialog {
    private Activity m_context;
    private LayoutInflater inflater;
    /**
     * Receives both kinds of choice; it must be set before initRenderView runs, because that
     * method calls it for the starting filter.
     */
    private FilterCallback filterCallback;
    /**
     * Zero-based: 0 to 7 select render_one to render_eight; any other value leaves the render
     * group with nothing checked and reports nothing.
     */
    private int filterNumber = 0;
    /**
     * A part count, matched only for 1, 2, 3, 4, 6 and 9; any other value leaves the split group
     * unchecked.
     */
    private int splitNumber;
    private RadioGroup splitRadioGroup;
    private RadioGroup renderRadioGroup;

    public RenderDialog(final Activity context, int filterNumber, int splitNumber, FilterCallback filterCallback) {
        super(context, R.style.Dialog);


        this.setTitle("");
        m_context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The content is inflated here rather than in onCreate, so the findViewById calls in
        // initSplitView and initRenderView find their views during construction.
        setContentView(inflater.inflate(R.layout.render_dialog, null, false));
        this.filterCallback = filterCallback;
        this.filterNumber = filterNumber;
        this.splitNumber = splitNumber;
        WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Anchors the window at the bottom, 450 dp wide converted to pixels, and raises it by a
        // tenth of the screen height; on a 1920-pixel-high display lp.y is 192, so the dialog sits
        // 192 pixels above the bottom edge.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = AppUtils.dp2px(getContext(), 450);
        lp.y = (int) (screenHeight * 0.1);//设置dialog距离底部的距离
        getWindow().setAttributes(lp);
        // Both init methods depend on the content view and the three fields set above, so they run
        // last.
        initSplitView();
        initRenderView();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 初始化分割view
     */
    private void initSplitView() {
        splitRadioGroup = (RadioGroup) findViewById(R.id.split);
        RadioButton splitOneButton = (RadioButton) findViewById(R.id.split_one);
        RadioButton splitTwoButton = (RadioButton) findViewById(R.id.split_two);
        RadioButton splitThreeButton = (RadioButton) findViewById(R.id.split_three);
        RadioButton splitFourButton = (RadioButton) findViewById(R.id.split_four);
        RadioButton splitSixButton = (RadioButton) findViewById(R.id.split_six);
        RadioButton splitNineButton = (RadioButton) findViewById(R.id.split_nine);

        // All six buttons are cleared first, so at most one ends up checked by the switch below.
        splitOneButton.setChecked(false);
        splitTwoButton.setChecked(false);
        splitThreeButton.setChecked(false);
        splitFourButton.setChecked(false);
        splitSixButton.setChecked(false);
        splitNineButton.setChecked(false);

        switch (splitNumber) {
            case 1:
                splitOneButton.setChecked(true);
                break;
            case 2:
                splitTwoButton.setChecked(true);
                break;
            case 3:
                splitThreeButton.setChecked(true);
                break;
            case 4:
                splitFourButton.setChecked(true);
                break;
            case 6:
                splitSixButton.setChecked(true);
                break;
            case 9:
                splitNineButton.setChecked(true);
                break;
            default:
                break;
        }

        // Attached only after the starting button is checked, so the initial selection is not
        // reported through onSplitSuccess.
        splitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Reads the group's checked id instead of the listener argument; an id outside the
                // six split buttons, such as -1 when the group is cleared, matches no branch and
                // reports nothing.
                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.split_one) {
                    filterCallback.onSplitSuccess(1);
                    return;
                }
                if (checkedRadioButtonId == R.id.split_two) {
                    filterCallback.onSplitSuccess(2);
                    return;
                }
                if (checkedRadioButtonId == R.id.split_three) {
                    filterCallback.onSplitSuccess(3);
                    return;
                }
                if (checkedRadioButtonId == R.id.split_four) {
                    filterCallback.onSplitSuccess(4);
                    return;
                }
                if (checkedRadioButtonId == R.id.split_six) {
                    filterCallback.onSplitSuccess(6);
                    return;
                }
                if (checkedRadioButtonId == R.id.split_nine) {
                    filterCallback.onSplitSuccess(9);
                    return;
                }
            }
        });
    }

    int i = 0;

    private void initRenderView() {
        renderRadioGroup = (RadioGroup) findViewById(R.id.render);
        RadioButton renderOneButton = (RadioButton) findViewById(R.id.render_one);
        RadioButton renderTwoButton = (RadioButton) findViewById(R.id.render_two);
        RadioButton renderThreeButton = (RadioButton) findViewById(R.id.render_three);
        RadioButton renderFourButton = (RadioButton) findViewById(R.id.render_four);
        RadioButton renderFiveButton = (RadioButton) findViewById(R.id.render_five);
        RadioButton renderSixButton = (RadioButton) findViewById(R.id.render_six);
        RadioButton renderSevenButton = (RadioButton) findViewById(R.id.render_seven);
        RadioButton renderEightButton = (RadioButton) findViewById(R.id.render_eight);

        renderOneButton.setChecked(false);
        renderTwoButton.setChecked(false);
        renderThreeButton.setChecked(false);
        renderFourButton.setChecked(false);
        renderFiveButton.setChecked(false);
        renderSixButton.setChecked(false);
        renderSevenButton.setChecked(false);
        renderEightButton.setChecked(false);


        // Unlike the split group, the starting filter goes to the callback right away, so the
        // caller gets onFilteSuccess during construction; for filterNumber 3, render_four is
        // checked and 3 is reported.
        switch (filterNumber) {
            case 0:
                renderOneButton.setChecked(true);
                filterCallback.onFilteSuccess(0);
                break;
            case 1:
                renderTwoButton.setChecked(true);
                filterCallback.onFilteSuccess(1);
                break;
            case 2:
                renderThreeButton.setChecked(true);
                filterCallback.onFilteSuccess(2);
                break;
            case 3:
                renderFourButton.setChecked(true);
                filterCallback.onFilteSuccess(3);
                break;
            case 4:
                renderFiveButton.setChecked(true);
                filterCallback.onFilteSuccess(4);
                break;
            case 5:
                renderSixButton.setChecked(true);
                filterCallback.onFilteSuccess(5);
                break;
            case 6:
                renderSevenButton.setChecked(true);
                filterCallback.onFilteSuccess(6);
                break;
            case 7:
                renderEightButton.setChecked(true);
                filterCallback.onFilteSuccess(7);
                break;
            default:
                break;
        }
        // Registered after the starting check, so the call in the switch above is the only report
        // of the initial filter.
        renderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps each button to an index by its position, render_one to 0 through
                // render_eight to 7, and returns after the first match.
                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.render_one) {
                    filterCallback.onFilteSuccess(0);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_two) {
                    filterCallback.onFilteSuccess(1);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_three) {
                    filterCallback.onFilteSuccess(2);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_four) {
                    filterCallback.onFilteSuccess(3);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_five) {
                    filterCallback.onFilteSuccess(4);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_six) {
                    filterCallback.onFilteSuccess(5);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_seven) {
                    filterCallback.onFilteSuccess(6);
                    return;
                }
                if (checkedRadioButtonId == R.id.render_eight) {
                    filterCallback.onFilteSuccess(7);
                    return;
                }
            }
        });
    }

    /**
     * Implemented by the caller; onFilteSuccess gets a filter index from 0 to 7, and
     * onSplitSuccess gets a part count of 1, 2, 3, 4, 6 or 9.
     */
    public interface FilterCallback {
        void onFilteSuccess(int filterNumber);
        void onSplitSuccess(int splitNumber);
    }
}
