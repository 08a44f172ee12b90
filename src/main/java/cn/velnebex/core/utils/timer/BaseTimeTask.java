/*
 * TimerTask that forwards each run to the ITimerListener given at construction, so callers can
 * schedule it on a java.util.Timer without subclassing.
 */
package cn.velnebex.core.utils.timer;

import java.util.TimerTask;

/**
 * 类说明：任务
 */
public class BaseTimeTask extends TimerTask {

    private ITimerListener iTimerListener = null;

    public BaseTimeTask(ITimerListener iTimerListener) {
        if (iTimerListener != null) {
            this.iTimerListener = iTimerListener;
        }
    }

    @Override
    public void run() {
        iTimerListener.onTimer();
    }
}
