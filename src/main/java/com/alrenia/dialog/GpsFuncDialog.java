/*
 * Shows a four-column grid of flight-mode tiles and reports which mode the user picks. Callers set
 * the mode flags and then call show(iMode). On the first show, create() runs onCreate and initUI,
 * which add a tile for each enabled flag in a fixed order; show then highlights the tile for
 * iMode. Clicking a tile turns the tile's title string resource into a mode number, stores that
 * number in state and the resource in out_value, and dismisses. dismiss passes both values to the
 * GpsDialogListener.
 */
package com.alrenia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.listener.GpsDialogListener;
import com.alrenia.adapter.GridAdapter;
import com.alrenia.adapter.OnItemClickListener;
import com.alrenia.bean.GridItem;
import com.alrenia.rxdrone.R;

public class GpsFuncDialog extends Dialog {
	/**
	 * A value of -1 means no tile was picked in this showing. Otherwise it holds a mode number
	 * from 0 to 14, as assigned in onItemClick.
	 */
	private int state=-1;
	RecyclerView mGridRecyclerView;
	GridAdapter mAdapter;

	private boolean isBodyFollowMode,isPalmFollowMode;
	private boolean isPalmMode,isPIPExit,isPanoExit;
	private boolean isRearExit,isPtzExit;
	private boolean isNoHeadMode,isPanoMode;
	private boolean isBizhangMode,isRollMode;
    /**
     * isRotationMode starts true, so the rotation tile appears unless a caller turns it off. The
     * other flags start false.
     */
    private boolean isLightMode,isVRMode,isRotationMode=true;


	
	private GpsDialogListener m_listener;
	private Activity m_context;
	private LayoutInflater inflater;
		
	/**
	 * It starts as in_value and is replaced by the clicked tile's title resource id. If the dialog
	 * closes without a click, it passes back in_value or the last clicked id.
	 */
	private int out_value; //退出时传出的模式
	
	public GpsFuncDialog(Activity context, GpsDialogListener listener, int in_value) {
		super(context, R.style.Dialog);
		setTitle("");
		m_listener = listener;
		m_context=context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_gpsfunc, null, false);
		out_value = in_value;


		setContentView(view);
		mGridRecyclerView = view.findViewById(R.id.mGridRecyclerView);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
		mGridRecyclerView.setLayoutManager(gridLayoutManager);
		mAdapter = new GridAdapter();
		// onItemClickListener is a field initializer, and field initializers run before this
		// constructor body, so the listener is already set here.
		mAdapter.setOnItemClickListener(onItemClickListener);
		mGridRecyclerView.setAdapter(mAdapter);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initUI();
	}


	/**
	 * The neutral, route and reverse-image tiles are always added. Every other tile is added only
	 * when its flag is true, so flags must be set before the first show. Every tile starts
	 * unselected; show picks the highlighted one afterwards.
	 */
	private void initUI() {
		//旋转按键 isRotationMode
		if (isRotationMode) {
			mAdapter.addData(new GridItem(R.drawable.btn_qiehuan_p_t, R.string.func_mode_rotation,false));
		}


		//中立模式
		mAdapter.addData(new GridItem(R.drawable.bg_motion_t,R.string.func_mode_zhongli,false));

		// roll模式
		if (isRollMode){
			mAdapter.addData(new GridItem(R.drawable.bg_roll_nomall,R.string.func_mode_roll,false));
		}

		// 手势控制 Palm
		 if (isPalmMode){
			mAdapter.addData(new GridItem(R.drawable.bg_palm1_t,R.string.func_mode_gesture,false));
		}


        //后视模式
		if (isRearExit){
			mAdapter.addData(new GridItem(R.drawable.btn_qiehuan_t,R.string.func_mode_camera,false));
		}

        //人体跟随
		if (isBodyFollowMode){
			mAdapter.addData(new GridItem(R.drawable.bg_body_t,R.string.func_mode_follow_body,false));
		}

		if (isPIPExit){
			mAdapter.addData(new GridItem(R.drawable.bg_pip_t,R.string.func_mode_pip,false));
		}
		//掌心跟随
		 if (isPalmFollowMode){
			mAdapter.addData(new GridItem(R.drawable.bg_palm_t,R.string.func_mode_follow_palm,false));
		}

		// 全景模式
		if (isPanoExit){
			mAdapter.addData(new GridItem(R.drawable.bg_pano_t,R.string.func_mode_pano,false));
		}

		// VR模式
		if (isVRMode){
			mAdapter.addData(new GridItem(R.drawable.btn_vr_t,R.string.func_mode_vr,false));
		}

		//无头模式 isNoHeadMode
		if (isNoHeadMode){
			mAdapter.addData(new GridItem(R.drawable.btn_headless_mode_t,R.string.func_mode_headness,false));
		}


		//航线模式
		mAdapter.addData(new GridItem(R.drawable.bg_trail_t,R.string.func_mode_line,false));

		//反画模式
		mAdapter.addData(new GridItem(R.drawable.btn_inverted_image_t,R.string.func_mode_rev,false));


		if (isBizhangMode){
			mAdapter.addData(new GridItem(R.drawable.bizhang01,R.string.func_mode_bizhang,false));
		}


		if (isLightMode){
			mAdapter.addData(new GridItem(R.drawable.btn_light,R.string.func_mode_light,false));
		}

	}

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (AppUtils.isFastDoubleClick_1( 300)){
				return;
			}

			// The tile's title id identifies the mode rather than its position, because positions
			// shift when flags hide tiles. For example, the neutral tile is at position 1 when
			// rotation is shown and at position 0 when it is not.
			out_value = mAdapter.getItem(position).getTitleID();
			// Numbers 0 to 13 use the same order as the cases in setBtnSelected, so a reported
			// state can be passed back to show(). A title id with no branch here leaves state as
			// it was.
			if (out_value == R.string.func_mode_zhongli){

				state = 0;
			}else if (out_value == R.string.func_mode_roll){
				state = 1;

			}else if (out_value == R.string.func_mode_gesture){
				state = 2;

			}else if (out_value == R.string.func_mode_camera){

				state = 3;
			}else if (out_value == R.string.func_mode_follow_body){
				state = 4;

			}else if (out_value == R.string.func_mode_pip){
				state = 5;

			}else if (out_value == R.string.func_mode_follow_palm){
				state = 6;

			}else if (out_value == R.string.func_mode_pano){
				state = 7;

			}else if (out_value == R.string.func_mode_vr){
				state = 8;

			}else if (out_value == R.string.func_mode_headness){
				state = 9;

			}else if (out_value == R.string.func_mode_line){
				state = 10;

			}else if (out_value == R.string.func_mode_rev){
				state = 11;

			}else if (out_value == R.string.func_mode_bizhang){
				state = 12;

			}else if (out_value == R.string.func_mode_light){
				state = 13;
			}else if (out_value == R.string.func_mode_rotation){
				state = 14;

			}

			dismiss();
		}

		@Override
		public void onItemLongClick(View view, int position) {

		}
	};


	/**
	 * First, create() makes sure initUI has run so the tiles exist. Then state is cleared, so
	 * closing without a pick reports -1, and the highlight is rebuilt for iMode before the window
	 * appears.
	 */
	public void show(int iMode) {
		// On the first show the tiles are added by onCreate, so it runs before the selection.
		create();
		state=-1;
		mAdapter.cancelAllSelect();
        //选中当前模式
        setBtnSelected(iMode);
		super.show();
	}

	@Override
	public void dismiss() {
		// The listener is called before the window closes. Every dismissal reports, including
		// those from a tile click or a back-key cancel.
		m_listener.on_gps_dialog_listener(state, out_value);
		super.dismiss();
	}

		
	/**
	 * This clears only the pick; out_value keeps its last value.
	 */
	public void resetState(){
		state=-1;
	}
		

    /**
     * Every tile whose title id matches the mode's string id is selected, and all others are
     * cleared. For example, iMode 10 maps to func_mode_line, which selects the route tile. A mode
     * with no case, such as -1 or 14, leaves iTitleId at -1. Resource ids are never -1, so no tile
     * is selected.
     */
    public void setBtnSelected(int iMode){
        int iTitleId = -1;
        
        switch (iMode){
            case 0:
                iTitleId = R.string.func_mode_zhongli;
                break;
            case 1:
                iTitleId = R.string.func_mode_roll;
                break;
            case 2:
                iTitleId = R.string.func_mode_gesture;
                break;
            case 3:
                iTitleId = R.string.func_mode_camera;
                break;
            case 4:
                iTitleId = R.string.func_mode_follow_body;
                break;
            case 5:
                iTitleId = R.string.func_mode_pip;
                break;
            case 6:
                iTitleId = R.string.func_mode_follow_palm;
                break;
            case 7:
                iTitleId = R.string.func_mode_pano;
                break;
            case 8:
                iTitleId = R.string.func_mode_vr;
                break;
            case 9:
                iTitleId = R.string.func_mode_headness;
                break;
            case 10:
                iTitleId = R.string.func_mode_line;
                break;
            case 11:
                iTitleId = R.string.func_mode_rev;
                break;
            case 12:
                iTitleId = R.string.func_mode_bizhang;
                break;
            case 13:
                iTitleId = R.string.func_mode_light;
                break;


        }
        //选中根据ID判断
        for (int i = 0; i < mAdapter.getList().size();i++){
            if (mAdapter.getList().get(i).getTitleID() == iTitleId){
                mAdapter.getList().get(i).setSelected(true);
            }else {
                mAdapter.getList().get(i).setSelected(false);
            }

        }

        // The whole grid is redrawn because the selection of any item may have changed.
        mAdapter.notifyDataSetChanged();

    }

	public boolean isRearExit() {
		return isRearExit;
	}

	/**
	 * These setters change only flags that initUI reads. Setting them after the first show does
	 * not add or remove tiles.
	 */
	public void setRearExit(boolean rearExit) {
		isRearExit = rearExit;
	}

	public boolean isPIPExit() {
		return isPIPExit;
	}

	public void setPIPExit(boolean IPExit) {
		isPIPExit = IPExit;
	}

	public boolean isPtzExit() {
		return isPtzExit;
	}

	public void setPtzExit(boolean ptzExit) {
		isPtzExit = ptzExit;
	}

	public boolean isPanoExit() {
		return isPanoExit;
	}

	public void setPanoExit(boolean panoExit) {
		isPanoExit = panoExit;
	}

    public boolean isNoHeadMode() {
        return isNoHeadMode;
    }

    public void setNoHeadMode(boolean noHeadMode) {
        isNoHeadMode = noHeadMode;
    }

    public boolean isPanoMode() {
        return isPanoMode;
    }

    public void setPanoMode(boolean panoMode) {
        isPanoMode = panoMode;
    }

    public void setPalmMode(boolean palmMode) {
        isPalmMode = palmMode;
    }

    public void setPalmFollowMode(boolean palmFollowMode) {
        isPalmFollowMode = palmFollowMode;
    }

    public void setBodyFollowMode(boolean bodyFollowMode) {
        isBodyFollowMode = bodyFollowMode;
    }

	public void setBizhangMode(boolean bizhangMode) {
		isBizhangMode = bizhangMode;
	}

	public void setRollMode(boolean rollMode) {
		isRollMode = rollMode;
	}

    public void setVRMode(boolean VRMode) {
        isVRMode = VRMode;
    }

	public void setLightMode(boolean lightMode) {
		isLightMode = lightMode;
	}

    public boolean isRotationMode() {
        return isRotationMode;
    }

    public void setRotationMode(boolean rotationMode) {
        isRotationMode = rotationMode;
    }
}
