package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.velnebex.core.application.MujiApplication;
import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceBloodActivity;
import cn.torraria.jialian.medicalathomeheart.activity.WebActivity;
import cn.torraria.jialian.medicalathomeheart.fragment.IndexFragment;
import cn.torraria.jialian.medicalathomeheart.fragment.base.BaseFragment;
import stub.device.Bpm188;
import stub.server.StandInServer;

/** J16: the BPM-188 found from the home page's blood link, a measurement shown and uploaded. */
public class BloodPressureTest extends AppRun {

    private static final String PASSWORD = "cuff-188";
    private static final String BLOOD_LINK = "https://health-portal.example/sysex/index.php?m=app&c=blood&a=index&type=app";

    private final Bpm188 meter = new Bpm188("C4:BE:84:18:80:16");
    private String account;
    private ActivityController<IndexActivity> home;
    private ActivityController<SearchDeviceBloodActivity> screen;

    @Before
    public void phoneAndMeter() {
        // A new process starts with no cookies; this JVM keeps the one java.net cookie handler of earlier tests.
        MujiApplication.getCookieManager().getCookieStore().removeAll();
        // Set before any screen is built, so the app's service bindings during setup see it;
        // cleared in switchOff so later tests start without it.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted up front so the search screen's Bluetooth and location permission checks pass
        // without a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        meter.switchOn();
    }

    @After
    public void switchOff() throws InterruptedException {
        // The search screen is torn down before the home screen that started it, the reverse of
        // the order they were built.
        if (screen != null) screen.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
        meter.switchOff();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void meterFoundMeasuresAndUploads() throws Exception {
        SearchDeviceBloodActivity blood = connectFromHomePage("13900000016");

        // The meter's next result is systolic 128, diastolic 84, rate 71, which the server must
        // receive as highval, lowhval and rateval.
        meter.measures(128, 84, 71);
        // Whole seconds bracketing the measurement; the uploaded begintick must fall between
        // before and after, so it is in seconds of this same clock.
        long before = System.currentTimeMillis() / 1000;
        List<String> shown = measure(blood);
        long after = System.currentTimeMillis() / 1000;

        assertEquals("接收到血压计电量数据:80", shown.get(1));
        // The first text is the one right after the tap and the second the battery line, so the
        // rest are cuff pressures. There must be at least three, each above the one before, and
        // the last above the systolic 128.
        List<String> pressures = shown.subList(2, shown.size());
        assertTrue(shown.toString(), pressures.size() >= 3);
        for (int i = 1; i < pressures.size(); i++) {
            assertTrue(shown.toString(), Integer.parseInt(pressures.get(i)) > Integer.parseInt(pressures.get(i - 1)));
        }
        assertTrue(Integer.parseInt(pressures.get(pressures.size() - 1)) > 128);

        // The upload runs after the survey ends, so the server is polled until the first reading
        // arrives.
        idleUntil(() -> !StandInServer.bloodReadings(account).isEmpty());
        Map<String, Object> reading = StandInServer.bloodReadings(account).get(0);
        // The server's numbers come back as Long, so the expected list uses 128L, 84L and 71L for
        // List.equals to match element by element.
        assertEquals(List.of(128L, 84L, 71L), List.of(reading.get("highval"), reading.get("lowhval"), reading.get("rateval")));
        long begintick = ((Number) reading.get("begintick")).longValue();
        assertTrue(before + " <= " + begintick + " <= " + after, before <= begintick && begintick <= after);
    }

    @Test
    public void errorNotUploadedNoReplayHistoryOpensRecords() throws Exception {
        SearchDeviceBloodActivity blood = connectFromHomePage("13900000017");

        meter.measures(118, 76, 64);
        measure(blood);
        // Waiting for exactly one reading here separates the first upload from anything the
        // failing measurement might send.
        idleUntil(() -> StandInServer.bloodReadings(account).size() == 1);
        // This time the meter reports an error, which also ends the survey, so measure returns
        // once start is enabled again.
        meter.fails(3);
        measure(blood);
        meter.measures(109, 71, 58);
        measure(blood);
        idleUntil(() -> StandInServer.bloodReadings(account).size() == 2);
        List<Object> systolics = new ArrayList<>();
        StandInServer.bloodReadings(account).forEach(r -> systolics.add(r.get("highval")));
        // Only 118 then 109: the error produced no reading, and the earlier reading was not sent
        // again.
        assertEquals(List.of(118L, 109L), systolics);

        // Taken before the tap so the home screen's pending for-result start of the search screen
        // is known; receiveResult needs that intent to route the result.
        IntentForResult opened = shadowOf(home.get()).getNextStartedActivityForResult();
        blood.findViewById(R.id.blood_his).performClick();
        // The history button finishes the search screen with a result rather than opening the
        // records page itself.
        assertTrue(blood.isFinishing());
        // The search screen's result code and intent are handed to the home screen by hand; the
        // home screen reacts by starting WebActivity.
        shadowOf(home.get()).receiveResult(opened.intent, shadowOf(blood).getResultCode(), shadowOf(blood).getResultIntent());
        Intent records = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), records.getComponent().getClassName());
        // The records URL has no type=app parameter, unlike the blood link that was tapped.
        assertEquals("https://health-portal.example/sysex/index.php?m=app&c=blood&a=index", records.getStringExtra("url"));
    }

    /** Logs in, taps the home page's blood link, and waits until the meter is connected. */
    private SearchDeviceBloodActivity connectFromHomePage(String account) throws Exception {
        StandInServer.addAccount(account, PASSWORD, "Cuff");
        this.account = account;
        Activity login = loginAs(account, PASSWORD);
        // The home screen is built from the intent the login screen started, as the system would
        // do.
        home = Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        goOnline();

        // The measure page is found by type, not by its position among the fragments.
        IndexFragment measurePage = (IndexFragment) home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IndexFragment).findFirst().get();
        // The private isConnect flag is read by reflection. Waiting for it means the link is
        // tapped only after the page's own connectivity check has answered.
        Field online = BaseFragment.class.getDeclaredField("isConnect"); // the page's own probe answered
        online.setAccessible(true);
        idleUntil(() -> getBoolean(online, measurePage));
        WebView web = measurePage.getView().findViewById(R.id.web_view);
        // Calling the web client directly stands in for the page navigating to the link; the
        // client intercepts it and the home screen starts the search screen for a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BLOOD_LINK);

        // peek leaves the intent queued, so the second test can still take it with
        // getNextStartedActivityForResult before its receiveResult call.
        Intent search = shadowOf(home.get()).peekNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(SearchDeviceBloodActivity.class, search).setup();
        TextView msg = screen.get().findViewById(R.id.text_msg);
        // The status text that the search screen shows once the meter is connected.
        idleUntil(() -> "连接成功".contentEquals(msg.getText()));
        return screen.get();
    }

    /** Taps start and moves the clock until the meter's result ends the survey; the texts shown, in order. */
    private static List<String> measure(Activity blood) {
        // The survey runs while start is disabled. The loop steps the looper 50 ms at a time, up
        // to 200 steps or 10 s of fake time, and records the status text each time it changes, so
        // repeated texts appear once.
        View start = blood.findViewById(R.id.blood_survey);
        TextView msg = blood.findViewById(R.id.text_msg);
        start.performClick();
        List<String> shown = new ArrayList<>(List.of(msg.getText().toString()));
        for (int i = 0; i < 200 && !start.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!msg.getText().toString().equals(shown.get(shown.size() - 1))) shown.add(msg.getText().toString());
        }
        // Fails if all 200 steps pass and start is still disabled.
        assertTrue("survey did not end", start.isEnabled());
        return shown;
    }

    /**
     * Wraps the checked IllegalAccessException so the idleUntil lambda can call this.
     * setAccessible was already called on the field, so an AssertionError marks an unexpected
     * state.
     */
    private static boolean getBoolean(Field field, Object owner) {
        try {
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
