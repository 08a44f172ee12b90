/*
 * Walks from the account tab into the heart-rate settings menu and its three editors: countdown,
 * vertical scale and rate reminder. Each editor writes setting.json only when its finish button is
 * clicked, and saved() reads the file back to check the stored keys. Cancel leaves the file byte
 * for byte as it was, except for the reminder switch. The survey screen then reads the saved
 * countdown. GatedSystemClock is installed as a shadow, and every test releases it afterwards.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import com.wx.wheelview.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.torraria.jialian.medicalathomeheart.activity.HeartRateActivity;
import cn.torraria.jialian.medicalathomeheart.activity.HeartRateSetting;
import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.setting.CountDownSettingActivity;
import cn.torraria.jialian.medicalathomeheart.activity.setting.RateRemindSettingActivity;
import cn.torraria.jialian.medicalathomeheart.activity.setting.ScaleYSettingActivity;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import stub.server.StandInServer;

/**
 * J17: the heart-rate settings, saved to the settings file and read by the survey screen. Worker
 * sleeps wait for the test to move the clock, so the survey's countdown can be watched tick by tick.
 */
@Config(shadows = GatedSystemClock.class)
public class SettingsTest extends AppRun {

    /**
     * The file that the editors write and that saved() parses.
     */
    private static final File SETTINGS = new File(DATA_DIR, "files/setting.json");

    @Before
    public void realServices() {
        // The survey screen binds the ECG service: let Robolectric create the real one.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void noRealServices() {
        // Releases whatever GatedSystemClock still holds, so no worker stays blocked after the
        // test; the property is cleared afterwards, as it is JVM-wide.
        GatedSystemClock.releaseAll();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Account tab → heart-rate settings, as a logged-in user reaches them. */
    private static HeartRateSetting settingsMenu(String account) throws Exception {
        StandInServer.addAccount(account, "pw" + account, "Settings User");
        loginAs(account, "pw" + account);
        IndexActivity index = startNext(IndexActivity.class);
        goOnline();
        index.findViewById(R.id.tab_account).performClick();
        idle();
        // The settings row on the account tab opens HeartRateSetting, which startNext builds from
        // the recorded intent.
        index.findViewById(R.id.tv_rate_signal_setting).performClick();
        return startNext(HeartRateSetting.class);
    }

    /** Taps the menu row showing this text (the rows have no id, only an onClick). */
    private static void tapRow(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Several views may show the same text, so only one with a click listener counts as the
        // row; a caption without a listener is skipped.
        for (View v : found) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void pick(ListView list, int position) {
        // The row view is built from the adapter for the click, and the position doubles as the
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Rows are either a bare TextView or a layout holding tv_value; WheelView is passed in as
        // a ListView, so its rows are read the same way.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.tv_value))).getText().toString();
    }

    private static JSONObject saved() throws Exception {
        // Rereads the whole file on each call, so every assertion sees what is on disk at that
        // moment.
        return new JSONObject(new String(Files.readAllBytes(SETTINGS.toPath()), "utf-8"));
    }

    @Test
    public void settingsAreSavedOnConfirmAndUsedBySurvey() throws Exception {
        HeartRateSetting menu = settingsMenu("13900000511");

        tapRow(menu, "倒计时");
        CountDownSettingActivity countDown = startNext(CountDownSettingActivity.class);
        // Example: position 2 of the countdown list is saved as RateDown 15, the value the survey
        // later starts from.
        pick((ListView) countDown.findViewById(R.id.lv_count_down), 2);
        countDown.findViewById(R.id.tv_finish).performClick();
        assertTrue(countDown.isFinishing());
        assertEquals(15, saved().getInt("RateDown"));

        tapRow(menu, "缩放比例");
        ScaleYSettingActivity scale = startNext(ScaleYSettingActivity.class);
        ListView scales = scale.findViewById(R.id.lv_count_down);
        // The scale list offers 0.5, 1.0 and 2.0 in that order, so position 0 saves ScaleY 0.5.
        assertEquals("0.5 1.0 2.0", rowText(scales, 0) + " " + rowText(scales, 1) + " " + rowText(scales, 2));
        pick(scales, 0);
        scale.findViewById(R.id.tv_finish).performClick();
        assertEquals(0.5, saved().getDouble("ScaleY"), 0);

        tapRow(menu, "心率提醒");
        RateRemindSettingActivity remind = startNext(RateRemindSettingActivity.class);
        // A first open: the high wheel shows the default maximum, 160.
        WheelView<?> high = remind.findViewById(R.id.wheel_view_high);
        assertEquals("160", rowText(high, high.getCurrentPosition()));
        ((Switch) remind.findViewById(R.id.switch_hint)).setChecked(false);
        pick((ListView) remind.findViewById(R.id.wheel_view_low), 4);
        pick(high, 18);
        remind.findViewById(R.id.tv_finish).performClick();
        // Example: low position 4 is saved as 50, and high position 18 is saved as 120; the
        // unchecked switch is stored as false with them.
        assertEquals(50, saved().getInt("RateWarnMin"));
        assertEquals(120, saved().getInt("RateWarnMax"));
        assertFalse(saved().getBoolean("RateWarnShow"));

        // The survey screen (started as the ECG search screen starts it) counts down from 15.
        HeartRateActivity.startActivity(menu, HeartRateActivity.TYPE_QUICK_MEASURE);
        ActivityController<HeartRateActivity> survey = Robolectric.buildActivity(HeartRateActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        TextView count = survey.get().findViewById(R.id.count_text);
        // The first value appears asynchronously, so the test waits for any text before checking
        // that it equals the saved 15.
        idleUntil(() -> count.getText().length() > 0);
        assertEquals("15", count.getText().toString());
        // Moving the main looper clock by one second is what lets the countdown advance; 15 must
        // then become 14.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> "14".equals(count.getText().toString()));
        // The survey screen is taken through pause, stop and destroy so that it does not outlive
        // the test.
        survey.pause().stop().destroy();
    }

    @Test
    public void cancelLeavesTheSettingsFileUnchanged() throws Exception {
        HeartRateSetting menu = settingsMenu("13900000512");
        tapRow(menu, "倒计时");
        CountDownSettingActivity countDown = startNext(CountDownSettingActivity.class);
        // Finishing with position 1 first makes sure the file exists and holds a known countdown
        // before the cancels.
        pick((ListView) countDown.findViewById(R.id.lv_count_down), 1);
        countDown.findViewById(R.id.tv_finish).performClick();
        // A snapshot of the file's bytes; every cancel below must leave the file identical to it.
        byte[] before = Files.readAllBytes(SETTINGS.toPath());

        tapRow(menu, "倒计时");
        countDown = startNext(CountDownSettingActivity.class);
        pick((ListView) countDown.findViewById(R.id.lv_count_down), 0);
        countDown.findViewById(R.id.tv_cancel).performClick();
        tapRow(menu, "缩放比例");
        ScaleYSettingActivity scale = startNext(ScaleYSettingActivity.class);
        pick((ListView) scale.findViewById(R.id.lv_count_down), 2);
        scale.findViewById(R.id.tv_cancel).performClick();
        tapRow(menu, "心率提醒");
        RateRemindSettingActivity remind = startNext(RateRemindSettingActivity.class);
        pick((ListView) remind.findViewById(R.id.wheel_view_low), 0);
        remind.findViewById(R.id.tv_cancel).performClick();

        assertTrue(countDown.isFinishing() && scale.isFinishing() && remind.isFinishing());
        assertArrayEquals(before, Files.readAllBytes(SETTINGS.toPath()));
        // Position 1 saved RateDown 10, and the cancelled choice of position 0 did not change the
        // in-memory value either.
        assertEquals(10, ConfigFile.RateDown);

        // The reminder switch alone is saved at once, cancel or not.
        boolean shown = saved().getBoolean("RateWarnShow");
        tapRow(menu, "心率提醒");
        remind = startNext(RateRemindSettingActivity.class);
        ((Switch) remind.findViewById(R.id.switch_hint)).setChecked(!shown);
        remind.findViewById(R.id.tv_cancel).performClick();
        assertEquals(!shown, saved().getBoolean("RateWarnShow"));
        assertEquals(10, saved().getInt("RateDown"));
    }
}
