/*
 * Edits the heart-rate warning thresholds and the warning switch held in ConfigFile. Two wheels
 * share one list of rate strings and one style object, and each opens at the stored minimum or
 * maximum. The switch is written and saved as soon as it is toggled. The wheel values are written
 * only by the title bar's save button, so closing with the other button discards wheel changes but
 * keeps a switch change.
 */
package cn.torraria.jialian.medicalathomeheart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.view.titlebar.SimpleTitleBar;

import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;

/**
 * 心率提醒设置
 */
public class RateRemindSettingActivity extends Activity implements SimpleTitleBar.OnTitleBarClickedListener {

    private WheelView<String> wheelLow = null;

    private WheelView<String> wheelHigh = null;

    /**
     * Text entries for both wheels. Wheel positions index straight into this list, so it must be
     * filled before initController runs.
     */
    private final ArrayList<String> rateHintData = new ArrayList<>();

    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, RateRemindSettingActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_remind_setting);

        // Builds 27 entries, "30" to "160" in steps of 5. findIndex matches against these exact
        // strings.
        for (int i = 30; i <= 160; i += 5) {
            rateHintData.add("" + i);
        }

        initController();
    }

    /**
     * A rate off the 5-step grid (for example 72) or outside 30–160 maps to index 0, so the wheel
     * shows 30.
     */
    private int findIndex(int rate) {
        String val = String.valueOf(rate);
        for(int i = 0; i < rateHintData.size(); i+=1) if (rateHintData.get(i).equals(val)) return i;
        return 0;
    }

    private void initController() {
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextSize = 20;
        style.holoBorderColor = getResources().getColor(R.color.start_color);
        style.selectedTextZoom = 1.5f;
        style.textSize = 16;

        // For example, a stored minimum of 50 gives index 4, since (50 − 30) / 5 = 4; a maximum of
        // 160 gives the last index, 26.
        int lowIndex = findIndex(ConfigFile.RateWarnMin);
        int highIndex = findIndex(ConfigFile.RateWarnMax);

        wheelLow = findViewById(R.id.wheel_view_low);
        wheelLow.setWheelAdapter(new ArrayWheelAdapter(this));
        wheelLow.setSkin(WheelView.Skin.Holo);
        wheelLow.setLoop(true);
        wheelLow.setSelection(lowIndex);
        wheelLow.setWheelData(rateHintData);
        wheelLow.setStyle(style);

        wheelHigh = findViewById(R.id.wheel_view_high);
        wheelHigh.setWheelAdapter(new ArrayWheelAdapter(this));
        wheelHigh.setSkin(WheelView.Skin.Holo);
        wheelHigh.setWheelData(rateHintData);
        wheelHigh.setLoop(true);
        wheelHigh.setSelection(highIndex);
        wheelHigh.setStyle(style);

        Switch hint = findViewById(R.id.switch_hint);
        hint.setChecked(ConfigFile.RateWarnShow);
        // Persists on each toggle, independent of the title bar's save button.
        hint.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ConfigFile.RateWarnShow = isChecked;
            ConfigFile.save();
        });

        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarClickedListener(this);
    }

    /**
     * Button 0 closes without touching the thresholds; ids other than 0 and 1 do nothing.
     */
    @Override
    public void onTitleBarClicked(int buttonId) {
        switch (buttonId) {
            case 0:
                finish();
                break;
            // Saving stores the two wheel values as min and max.
            case 1:

                //保存信息
                int high = Integer.parseInt(rateHintData.get(wheelHigh.getCurrentPosition())); //高
                // Each wheel position maps back through the same list and is parsed to an int; for
                // example, position 9 gives "75" and then 75.
                int low = Integer.parseInt(rateHintData.get(wheelLow.getCurrentPosition()));    //低

                ConfigFile.RateWarnMin = low;
                ConfigFile.RateWarnMax = high;

                ConfigFile.save();
                finish();
                break;
        }
    }
}
