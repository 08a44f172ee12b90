/*
 * Shows a message as a short Toast. It must be called on a thread with a Looper, normally the main
 * thread.
 */
package cn.velnebex.core.utils.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示工具
 */
public class ToastUtil {

    /**
     * 显示短时Toast
     * @param context 上下文
     * @param msg 提示内容
     */
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
