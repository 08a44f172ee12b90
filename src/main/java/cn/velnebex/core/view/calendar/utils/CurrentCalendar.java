/*
 * Builds today's date from the default calendar.
 */
package cn.velnebex.core.view.calendar.utils;

import cn.velnebex.core.view.calendar.vo.DateData;

import java.util.Calendar;

public class CurrentCalendar {

    public static DateData getCurrentDateData() {
        Calendar c = Calendar.getInstance();
        // The month is shifted by one because Calendar counts months from 0, so DateData holds 1
        // to 12.
        return new DateData(
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }
}
