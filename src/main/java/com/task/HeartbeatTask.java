package com.task;

import android.content.Context;
import android.content.Intent;

import com.fh.hdutil.IActions;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.RequestCmd;

/**
 * Keep-alive of the device link. Every period it sends a CTP_KEEP_ALIVE request and counts one
 * miss; each CTP_KEEP_ALIVE from the device resets the count (resetTimeoutCount). When the misses
 * reach the limit, com.jieli.dv.running2_heartbeat_timeout is broadcast and counting starts over.
 */
public class HeartbeatTask extends Thread {
    private static final String TAG = "HeartbeatTask";

    private final Context mContext;
    private volatile boolean isRunning = true;
    /** Milliseconds between two keep-alives; nothing is sent until it is set. */
    private volatile int mPeriod;
    private volatile int mMaxTimeoutCount;
    private volatile int mTimeoutCount;

    private final SendResponse mSendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer code) {
            if (code != 1) {
                Dbug.w(TAG, "Send keep-alive failed");
            }
        }
    };

    public HeartbeatTask(Context context) {
        super(TAG);
        mContext = context;
    }

    public void setPeriodAndTimeout(int period, int maxTimeoutCount) {
        mPeriod = period;
        mMaxTimeoutCount = maxTimeoutCount;
        mTimeoutCount = 0;
    }

    public void resetTimeoutCount() {
        mTimeoutCount = 0;
    }

    public void stopRunning() {
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                Thread.sleep(mPeriod > 0 ? mPeriod : 100);
            } catch (InterruptedException e) {
                break;
            }
            if (mPeriod <= 0 || !isRunning) {
                continue;
            }
            RequestCmd cmd = new RequestCmd();
            cmd.setTopic("CTP_KEEP_ALIVE");
            cmd.setOperation("GET");
            ClientManager.getClient().tryToGet(cmd, mSendResponse);
            if (++mTimeoutCount >= mMaxTimeoutCount) {
                Dbug.e(TAG, "Heartbeat timeout after " + mTimeoutCount + " misses");
                mTimeoutCount = 0;
                mContext.sendBroadcast(new Intent(IActions.ACTION_HEARTBEAT_TIMEOUT));
            }
        }
    }
}
