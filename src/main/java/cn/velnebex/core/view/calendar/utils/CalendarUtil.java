/*
 * Converts a pager position into a year, a month and a row count. Position 500 stands for the
 * month of date, which is captured once when the class loads.
 */
package cn.velnebex.core.view.calendar.utils;

import cn.velnebex.core.view.calendar.vo.DateData;

import java.util.Calendar;

public class CalendarUtil {

    public static DateData date = CurrentCalendar.getCurrentDateData();

    public static int position2Year(int position) {
        Calendar c = Calendar.getInstance();
        int tmpYear = date.getYear();
        int tmpMonth = position2Month(position);
        int ret = 0;
        if (position == 500) {
            ret = tmpYear;
        } else if (position > 500) {
            // Uses the live calendar's 0-based month; with November current (10), position 502
            // gives (2+10)/12 = 1, so the next year.
            ret = tmpYear + (position - 500 + c.get(Calendar.MONTH)) / 12;
        } else {
            // tmpMonth is the already wrapped target month; with date in January, position 499
            // gives month 12, and (1+12-1)/12 = 1 moves one year back.
            ret = tmpYear - (500 - position + tmpMonth - 1) / 12;
        }
        return ret;
    }

    public static int position2Month(int position) {
        Calendar c = Calendar.getInstance();
        int tmpMonth = date.getMonth();
        int ret = 0;
        if (position == 500) {
            ret = tmpMonth;
        } else if (position > 500) {
            ret = (tmpMonth + (position - 500) % 12) % 12;
        } else {
            ret = (tmpMonth - (500 - position) % 12) % 12;
            ret = (ret >= 0) ? ret : ret + 12;
        }
        // A remainder of 0 means December, so the result stays in 1 to 12.
        return ret != 0 ? ret : 12;
    }

    public static int getWeekCount(int position) {
        Calendar calendar = Calendar.getInstance();
        int positionYear = CalendarUtil.position2Year(position);
        int positionMonth = CalendarUtil.position2Month(position);
        calendar.set(positionYear, positionMonth - 1, 1);
        int week = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int i = day + week;
        // Takes the ceiling of (Sunday-based offset + days) / 7; a 31-day month that starts on a
        // Saturday gives 6+31 = 37, so 6 rows.
        i = (i % 7 == 0 ? 0 : 1) + (i / 7);
        return i;
    }

}
