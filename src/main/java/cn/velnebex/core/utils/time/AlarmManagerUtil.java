/*
 * Schedules a one-shot broadcast alarm. The caller passes an interval measured as now minus the
 * reminder time, and the method turns it back into an absolute wall-clock trigger. The intent is
 * wrapped in an immutable PendingIntent whose request code comes from that trigger time.
 */
package cn.velnebex.core.utils.time;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 闹钟设置工具
 */
public class AlarmManagerUtil {

    /**
     * 设置一次性闹钟, 到时发送广播
     * @param context 上下文
     * @param intervalMillis 当前时间减去提醒时间(TimeMathUtils.getRemindIntervalMillis), 单位毫秒
     * @param intent 到时发送的广播
     */
    public static void setAlarmTime(Context context, long intervalMillis, Intent intent) {
        // 还原提醒时间: now - (now - daytick) = daytick
        long triggerAtMillis = System.currentTimeMillis() - intervalMillis;
        // Limits delivery of the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        // 每条备忘录按提醒时间(秒)区分请求码, 避免相互覆盖
        int requestCode = (int) (triggerAtMillis / 1000);
        // Request codes are whole seconds, so triggers at 1,000,500 ms and 1,000,900 ms both give
        // 1000. If two such intents differ only in extras, they share one PendingIntent, and
        // FLAG_UPDATE_CURRENT lets the later call replace the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need the app's permission. Without it, set() is used and the
        // system may deliver the alarm late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // 无精确闹钟权限时退回普通闹钟
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }
}
