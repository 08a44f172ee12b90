/*
 * Holds static, mutable settings shared by the calendar views: cell size, and the positions and
 * anchor dates used when switching between the month and week layouts.
 */
package cn.velnebex.core.view.calendar;

import cn.velnebex.core.view.calendar.vo.DateData;

public class CellConfig {

    public static float cellWidth = 100;

    public static float cellHeight = 100;

    public static boolean ifMonth = true;

    /**
     * Starts at 500, the same position CalendarUtil maps to the current month; the two conversion
     * positions below start from this value.
     */
    public static int middlePosition = 500;

    /**
     * 点击月历日期自动切换到周历时，存在一个位置对应关系。这里就是保存这个位置关系，用来找到周历中对应点击日期的位置。
     */
    public static int Month2WeekPos = middlePosition;
    /**
     * 同上。
     */
    public static int Week2MonthPos = middlePosition;

    /**
     * 点击月历日期自动切换到周历时，会切换到点击日期一行的周历，这里保存该行第一个日期。用来定位是周历的哪行。
     */
    public static DateData m2wPointDate;

    /**
     * 点击周历header自动切换到月历时，会切换到点击日期一行的月历，这里保存该行第一个日期。用来定位是月历的哪行。
     */
    public static DateData w2mPointDate;

    /**
     * 在划动HorizontalPages的时候，由于月历和周历是通用的，所以只保存了一个weekAnchorPointDate，记录当前周历参考日期的位置。
     */
    public static DateData weekAnchorPointDate;
}
