package cn.velnebex.core.utils.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 获取UTC时间的方法
 */
public final class GetUTCTimeUtil {

    /**
     * 获取当前时间的 UTC 表示方式（秒）。
     *
     * @return 当前时间 UTC 的秒数表示。
     */
    public static long currentTimeSec() {
        // 将当前系统时间（毫秒）转换为秒数表示
        return System.currentTimeMillis() / 1000;
    }


    /**
     * 获取六个月前的 UTC 时间并返回其秒数表示。
     *
     * @return 六个月前的中国标准时间 UTC 的秒数表示。
     */
    public static long sixMonthsAgoSec() {
        // 获取中国标准时间的日历实例
        Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
        // 设置日历实例的日期为当前日期
        mCalendar.setTime(new Date());
        // 将月份减少六个月，即获取六个月前的日期和时间
        mCalendar.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH) - 6);
        // 返回六个月前的时间 UTC 的秒数表示
        return mCalendar.getTimeInMillis() / 1000;
    }

}
