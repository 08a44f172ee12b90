/*
 * Shows the emergency contact page in a web screen by giving BaseWebActivity a fixed title and a
 * fixed page address through its two setup hooks.
 */
package cn.torraria.jialian.medicalathomeheart.activity.my;

import android.app.Activity;
import android.content.Intent;

import cn.torraria.jialian.medicalathomeheart.activity.base.BaseWebActivity;

/**
 * 紧急联系人
 */
public class AccountSosWebActivity extends BaseWebActivity {

    /**
     * Static launcher that needs only a running Activity; the intent is explicit and carries no
     * extras.
     */
    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, AccountSosWebActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public String setupActTitle() {
        return "紧急联系人";
    }

    @Override
    public String setupUrl() {
        return "https://portal.example/sysex/index.php?m=app&c=my&a=emergent";
    }
}
