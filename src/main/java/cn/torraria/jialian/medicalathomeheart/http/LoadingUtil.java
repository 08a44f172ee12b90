/*
 * Shows one shared, non-cancelable loading dialog while any request is in flight, using a counter
 * so that overlapping requests keep it open until the last one finishes.
 */
package cn.torraria.jialian.medicalathomeheart.http;

import android.app.Dialog;
import android.content.Context;

import cn.torraria.jialian.medicalathomeheart.R;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadingUtil {

    private static Dialog mProgressDialog;
    private static AtomicInteger mThreadCount = new AtomicInteger();

    private static void _showProgressDialog(Context context) {
        // Only the call that moves the count from 0 to 1 creates and shows a dialog, using that
        // caller's context; for two overlapping requests the count goes 0→1 (shown), 1→2, then
        // 2→1, 1→0 (dismissed). Each show must be paired with exactly one cancel.
        if (mThreadCount.getAndIncrement() == 0) {
            mProgressDialog = new Dialog(context, R.style.LoadingDialogStyle);
            mProgressDialog.setContentView(R.layout.loading_dialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private static void _cancelProgressDialog() {
        if (mThreadCount.decrementAndGet() == 0) {
            mProgressDialog.dismiss();
        }
    }

    public static void showProgressDialog(Context context) {
        _showProgressDialog(context);
    }

    public static void cancelProgressDialog() {
        _cancelProgressDialog();
    }


}
