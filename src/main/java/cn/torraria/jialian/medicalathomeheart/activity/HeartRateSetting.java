/*
 * A menu screen for heart-rate settings that opens one of three setting screens: rate reminders,
 * the start countdown or the chart's Y scale. The three public handlers each take a View, which is
 * the signature android:onClick needs. The title bar's left button closes the screen.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.setting.CountDownSettingActivity;
import cn.torraria.jialian.medicalathomeheart.activity.setting.RateRemindSettingActivity;
import cn.torraria.jialian.medicalathomeheart.activity.setting.ScaleYSettingActivity;
import cn.torraria.jialian.medicalathomeheart.view.titlebar.SimpleTitleBar;

public class HeartRateSetting extends Activity implements SimpleTitleBar.OnTitleBarClickedListener {

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, HeartRateSetting.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is shown. Once the layout is set, the activity
        // registers itself as the title bar's listener, so clicks reach onTitleBarClicked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_rate_setting);
        ((SimpleTitleBar)findViewById(R.id.title_bar)).setOnTitleBarClickedListener(this);
    }

    public void settingRateHint(View view) {
        RateRemindSettingActivity.startActivity(this);
    }

    public void settingCountdown(View view) {
        CountDownSettingActivity.startActivity(this);
    }

    public void settingScaleY(View view) {
        ScaleYSettingActivity.startActivity(this);
    }

    @Override
    public void onTitleBarClicked(int whichButton) {
        // 0 is the left (back) button
        switch (whichButton) {
            // Only index 0 is handled; any other button index does nothing.
            case 0:
                finish();
                break;
        }
    }
}
