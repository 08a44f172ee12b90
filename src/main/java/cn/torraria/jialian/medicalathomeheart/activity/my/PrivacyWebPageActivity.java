/*
 * Shows the privacy agreement page in a web screen by giving BaseWebActivity a fixed title and a
 * fixed page address through its two setup hooks.
 */
package cn.torraria.jialian.medicalathomeheart.activity.my;

import android.app.Activity;
import android.content.Intent;

import cn.torraria.jialian.medicalathomeheart.activity.base.BaseWebActivity;

/**
 * 隐私协议
 */
public class PrivacyWebPageActivity extends BaseWebActivity {


    /**
     * Static launcher that needs only a running Activity; the intent is explicit and carries no
     * extras.
     */
    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, PrivacyWebPageActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public String setupActTitle() {
        return "隐私协议";
    }

    @Override
    public String setupUrl() {
        return "https://portal.example/sysex/index.php?m=app&c=agreement&a=hide";
    }
}
