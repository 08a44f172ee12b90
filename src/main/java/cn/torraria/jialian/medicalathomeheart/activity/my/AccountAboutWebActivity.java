/*
 * Shows the about page in a web screen: the two overrides give BaseWebActivity a fixed title and a
 * fixed page address, and nothing here reads the launching intent.
 */
package cn.torraria.jialian.medicalathomeheart.activity.my;

import android.app.Activity;
import android.content.Intent;

import cn.torraria.jialian.medicalathomeheart.activity.base.BaseWebActivity;

/**
 * 关于我们
 */
public class AccountAboutWebActivity extends BaseWebActivity {

    /**
     * Uses an explicit intent with no extras, so this class passes nothing that could vary the
     * page.
     */
    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, AccountAboutWebActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public String setupActTitle() {
        return "关于我们";
    }

    @Override
    public String setupUrl() {
        return "https://portal.example/sysex/index.php?m=app&c=agreement&a=about";
    }
}
