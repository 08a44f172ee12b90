/*
 * Shows one shared loading dialog for any number of overlapping callers and hides it only when the
 * last of them finishes, using a static counter. Each showProgressDialog call is meant to be
 * paired with one cancelProgressDialog call.
 */
package cn.velnebex.core.http;

import android.app.Dialog;
import android.content.Context;

import cn.velnebex.core.R;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadingUtil {

    /**
     * 同时需要loading的线程计数, 计数为0的时候取消loading, 此方法防止多个线程加载时候, 没返回之前取消LoadingDialog
     */
    private static final AtomicInteger mThreadCount = new AtomicInteger();

    /**
     * Created only by the call that raises the count from 0 to 1, and reused until the count falls
     * back to 0.
     */
    private static Dialog mProgressDialog = null;

    private static void _showProgressDialog(Context activity) {
            // Only the first caller builds and shows the non-cancelable dialog; for example, a
            // count going from 0 to 1 shows it, while a count going from 1 to 2 only increments.
            if (mThreadCount.getAndIncrement() == 0) {
                mProgressDialog = new Dialog(activity, R.style.LoadingDialogStyle);
                mProgressDialog.setContentView(R.layout.loading_dialog);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
    }

    private static void _cancelProgressDialog() {
            // The dialog is dismissed only when a cancel brings the count to 0; after two shows,
            // the first cancel leaves the count at 1 and the dialog stays up.
            if (mThreadCount.decrementAndGet() == 0) {
                mProgressDialog.dismiss();
            }
    }

    public static void showProgressDialog(Context activity) {
        _showProgressDialog(activity);
    }

    public static void cancelProgressDialog() {
        _cancelProgressDialog();
    }


}
