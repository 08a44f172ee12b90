/*
 * Returns the milliseconds elapsed since an epoch timestamp; a timestamp 5000 ms before now gives
 * 5000, and a future one gives a negative value.
 */
package cn.velnebex.core.utils.time;

/**
 * 类说明：时间计算
 */
public class TimeMathUtils {
    /**
     * 获取预警推送经过的预警时间戳 单位毫秒
     *
     * @param remindTime 时间戳
     * @return 单位毫秒
     */
    public static final long getRemindIntervalMillis(long remindTime) {
        long nowTime = System.currentTimeMillis();
        return nowTime - remindTime;
    }
}
