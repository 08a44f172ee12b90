package cn.torraria.jialian.medicalathomeheart.activity.my;

import android.app.Activity;
import android.content.Intent;

import cn.torraria.jialian.medicalathomeheart.activity.base.BaseWebActivity;

/**
 * 版权信息
 */
public class AccountCopyrightWebActivity extends BaseWebActivity {
    /**
     * Static launcher that needs only a running Activity; the intent is explicit and carries no
     * extras, so nothing here varies the page.
     */
    public static final void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, AccountCopyrightWebActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public String setupActTitle() {
        return "版权信息";
    }

    @Override
    public String setupUrl() {
        return "https://portal.example/sysex/index.php?m=app&c=agreement&a=copyright";
    }
}
