/*
 * Callback that BaseTimeTask invokes each time it runs, on the Timer's background thread.
 */
package cn.velnebex.core.utils.timer;

/**
 * 类说明：Timer定时器任务
 */
public interface ITimerListener {
    void onTimer();
}
