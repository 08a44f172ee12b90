/*
 * Turns an incoming alarm broadcast into a status-bar notification; both its ticker and its custom
 * layout show the intent's "message" extra.
 */
package cn.torraria.jialian.medicalathomeheart.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;

import cn.torraria.jialian.medicalathomeheart.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();

        notification.icon = R.mipmap.ic_launcher;
        // Sound, lights and vibration all use the device defaults; the later lines OR their flags
        // in rather than replacing the sound setting.
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // If the intent carries no message extra, both the ticker and the layout text receive
        // null.
        notification.tickerText = intent.getStringExtra("message");
        notification.when = System.currentTimeMillis();
        notification.contentView = getRemoteViews(context, intent.getStringExtra("message"));
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Because the id is always 0, each new alarm replaces the notification already shown
        // instead of adding another; FLAG_AUTO_CANCEL removes it once tapped.
        notificationManager.notify(0, notification);

    }

    /**
     * 设置Notification上的图标和文字信息
     */
    public static RemoteViews getRemoteViews(Context context, String content) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.notification_alarm);
        remoteView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        remoteView.setTextViewText(R.id.text, content);
        return remoteView;
    }
}
