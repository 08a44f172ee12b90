/*
 * Shows an action sheet with a cancel button and two picture sources, album and camera, and passes
 * each tap to the caller's listener.
 */
package cn.torraria.jialian.medicalathomeheart.view;

import android.content.Context;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

public class ChoosePicturePopupWindow {
    public static void showChoosePicturePopupWindow(Context context, OnItemClickListener listener) {
        new AlertView(null, null, "取消", null, new String[]{"相册中选择", "拍照"}, context, AlertView.Style.ActionSheet, listener).show();
    }
}
