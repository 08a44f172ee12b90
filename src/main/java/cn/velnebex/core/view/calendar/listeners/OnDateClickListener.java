package cn.velnebex.core.view.calendar.listeners;

import android.view.View;

import cn.velnebex.core.view.calendar.vo.DateData;

/**
 * 日期点击事件抽象
 */
public abstract class OnDateClickListener {

	/**
	 * Single static slot; assigning a new listener replaces the previous one.
	 */
	public static OnDateClickListener instance;

	/**
	 * 日期点击事件
	 * @param view
	 * @param dateData 被点击的日期的年月日
	 */
	public abstract void onDateClick(View view, DateData dateData);


}
