package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import cn.torraria.jialian.medicalathomeheart.activity.HeartCommitActivity;
import cn.torraria.jialian.medicalathomeheart.activity.HeartRateActivity;
import cn.torraria.jialian.medicalathomeheart.activity.HisPreviewActivity;
import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceECGActivity;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartRateView;
import cn.torraria.jialian.medicalathomeheart.view.heart.ecg.ECGAnalysisEx;
import cn.torraria.jialian.medicalathomeheart.view.heart.ecg.Filter;
import stub.device.EcgPatch;
import stub.server.StandInServer;

/**
 * J10-J12: the ECG patch stand-in found and connected from the measure link, then a quick and a long
 * survey. App classes run on Robolectric's clock; worker sleeps wait for the test to move it.
 */
@Config(shadows = {GatedSystemClock.class, DrawnSurfaceView.class},
        instrumentedPackages = {"cn.torraria.jialian.medicalathomeheart", "cn.velnebex.core"})
public class EcgSurveyTest extends AppRun {
    private static final String PATCH = "EC:60:0A:11:22:33";
    // Static so the static helpers can add to it. Newest first, so screens.remove(0) takes the
    // last one opened. Cleared in switchOff so one test never closes another's screens.
    private static final List<ActivityController<?>> screens = new ArrayList<>();  // opened by the current test
    private final EcgPatch patch = switchOn(PATCH);  // before each test

    @After
    public void patchOff() {
        switchOff(patch);
    }

    /** Real services bound, the fake wall clock at today, Bluetooth on and allowed; the patch switched on. */
    static EcgPatch switchOn(String address) {
        System.setProperty("robolectric.bindRealServices", "true");
        // Moves Robolectric's wall clock to the real current time, so timestamps the app writes
        // fall near today's date.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return EcgPatch.switchOn(address);
    }

    /** Closes the screens the test opened, switches the patch off and puts back what switchOn and the tests set. */
    static void switchOff(EcgPatch patch) {
        // Newest first, so a screen closes before the screen that opened it.
        for (ActivityController<?> screen : screens) {
            showWindow(screen.get(), false);  // the live view stops its threads
            screen.pause().stop().destroy();  // the screens unbind
        }
        screens.clear();
        patch.switchOff();
        // Lets the main looper run what the disconnect posted before the settings are put back.
        idle();
        // Restores the countdown value that quickSurveyMeasuresSavesUploadsAndCommits changes to
        // 10.
        ConfigFile.RateDown = 5;
        GatedSystemClock.releaseAll();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void searchFindsAndConnectsThePatch() throws Exception {
        SearchDeviceECGActivity search = openSearch("13900001010", "Li Lei");
        TextView status = search.findViewById(R.id.tv_connect_status);
        View quick = search.findViewById(R.id.btn_survey), longer = search.findViewById(R.id.btn_long_survey);
        // Neither survey button is usable before the connection.
        assertFalse(quick.isEnabled() || longer.isEnabled());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.btn_code_address).getVisibility());  // J15: test accounts

        // Allows up to 10 s of fake time for the scan and the connect.
        runUntil(quick::isEnabled, 10_000);
        assertEquals("连接成功，请选择测量方式", status.getText().toString());
        assertTrue(longer.isEnabled());
        assertTrue(patch.isConnected());
        run(2_000);
        assertTrue(patch.commandCodes().contains(0xb6));  // kept alive while the user chooses
        assertFalse(patch.isStreaming());

        // The first child of the users layout is the header for the logged-in account.
        View header = ((LinearLayout) search.findViewById(R.id.layout_users)).getChildAt(0);
        assertEquals("13900001010", text(header, R.id.tv_account_username));
        assertEquals("Li Lei", text(header, R.id.tv_account_name));

        search.findViewById(R.id.img_back).performClick();  // leaving stops the patch and drops the link
        run(1_000);
        assertTrue(search.isFinishing());
        // The last command the patch received before dropping the link is 0xa3, the same code
        // checked at the end of the quick survey.
        assertEquals(0xa3, (int) patch.commandCodes().get(patch.commandCodes().size() - 1));
        assertFalse(patch.isConnected());
    }

    @Test
    public void quickSurveyMeasuresSavesUploadsAndCommits() throws Exception {
        String account = "13900001011";
        SearchDeviceECGActivity search = openSearch(account, "Han Meimei");
        runUntil(() -> search.findViewById(R.id.btn_survey).isEnabled(), 10_000);
        ConfigFile.RateDown = 10;  // as the countdown setting leaves it (put back after the test)
        patch.setBattery(55);
        patch.setTemperature(36.6);
        search.findViewById(R.id.btn_survey).performClick();
        HeartRateActivity rate = next(search, HeartRateActivity.class);
        assertEquals(View.GONE, rate.findViewById(R.id.btn_stop).getVisibility());
        // The count starts at RateDown. After 2.5 s it reads 8, so it drops one per whole second:
        // 10 minus 2.
        idleUntil(() -> "10".equals(text(rate, R.id.count_text)));
        run(2_500);
        assertEquals("8", text(rate, R.id.count_text));
        assertTrue(patch.isStreaming());

        run(12_500);  // past the countdown; the rate needs a few seconds of beats
        assertEquals(View.GONE, rate.findViewById(R.id.pop_bg).getVisibility());
        HeartRateView wave = rate.findViewById(R.id.heartRateViewPro);
        // At 250 samples a second, more than 250 * 12 samples means over 12 s of data reached the
        // view in the 15 s run so far.
        assertTrue(wave.GetData().size() > 250 * 12);
        String drawn = drawnText(wave);
        // The last frame's texts must show the rate and the temperature set above. The rate must
        // be within 5 of 72.
        Matcher heart = Pattern.compile("心率：(\\d+) 体温：36\\.6").matcher(drawn);
        assertTrue(drawn, heart.find());
        assertEquals(72, Integer.parseInt(heart.group(1)), 5);
        assertTrue(drawn, drawn.contains("电量：55%"));

        // Electrode off shows fall_off and its tip within a second; electrode back on hides it
        // again.
        patch.setElectrodeOff(true);
        run(1_000);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.fall_off).getVisibility());
        assertEquals("电极片脱落", text(rate, R.id.tv_tip));
        patch.setElectrodeOff(false);
        run(1_000);
        assertEquals(View.GONE, rate.findViewById(R.id.fall_off).getVisibility());

        // Up to 50 s more: the rate screen finishes itself and starts the commit screen.
        runUntil(rate::isFinishing, 50_000);  // the minute ends
        HeartCommitActivity commit = next(rate, HeartCommitActivity.class);
        String fileid = commit.getIntent().getStringExtra("fileid");
        File heartDir = new File(DATA_DIR, "files/heart");
        List<String> lines = Files.readAllLines(new File(heartDir, fileid + ".txt").toPath());
        long samples = lines.size();
        // Between 55 and 61 s of samples at 250 Hz, about one minute: over 13750 and at most 15250
        // lines.
        assertTrue("samples " + samples, samples > 250 * 55 && samples <= 250 * 61);
        long firstTick = Long.parseLong(lines.get(0).split(",")[0]);
        for (int i = 0; i < samples; i++)  // "tick,rate": 4 ms apart at 250 Hz, in order
            assertEquals(lines.get(i), firstTick + 4L * i, Long.parseLong(lines.get(i).split(",")[0]));
        // The account's local record list names the file id, so the record is kept locally as well
        // as uploaded.
        assertTrue(new String(Files.readAllBytes(new File(heartDir, "records_" + account + ".json").toPath()))
                .contains(fileid));
        idleUntil(() -> !StandInServer.records(account).isEmpty());
        Map<String, Object> uploaded = StandInServer.records(account).get(0);
        assertEquals(fileid, uploaded.get("fileid"));
        // The device code sent is devid_ followed by the patch address.
        assertEquals("devid_" + PATCH, uploaded.get("devicecode"));
        long begin = ((Number) uploaded.get("begintick")).longValue(), end = ((Number) uploaded.get("endtick")).longValue();
        // Integer division: for example, 15000 samples give 60, which must equal endtick minus
        // begintick.
        assertEquals(samples / 250, end - begin);  // both in seconds
        assertEquals(0xa3, (int) patch.commandCodes().get(patch.commandCodes().size() - 1));

        commit.findViewById(R.id.tv_common_right_view).performClick();
        WebView form = commit.findViewById(R.id.web_view);
        // Confirming the form runs the page's save() script. No page runs here, so its callback is
        // answered by hand.
        assertEquals("javascript:save()", shadowOf(form).getLastEvaluatedJavascript());
        shadowOf(form).getLastEvaluatedJavascriptCallback().onReceiveValue("null");  // the page saved
        Intent preview = shadowOf(commit).getNextStartedActivity();
        // Once the page answers, the commit screen opens the preview for the same record.
        assertEquals(HisPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(fileid, preview.getStringExtra("fileid"));
    }

    @Test
    public void leavingAQuickSurveyOpensNoForm() throws Exception {
        SearchDeviceECGActivity search = openSearch("13900001013", "Zhou Min");
        runUntil(() -> search.findViewById(R.id.btn_survey).isEnabled(), 10_000);
        search.findViewById(R.id.btn_survey).performClick();
        HeartRateActivity rate = next(search, HeartRateActivity.class);
        run(35_000);  // past the countdown, enough samples to keep a record

        rate.onBackPressed();
        // The rate screen is the newest in the list. Removing it before teardown here keeps
        // switchOff from closing it a second time.
        ActivityController<?> screen = screens.remove(0);
        showWindow(rate, false);
        screen.pause().stop().destroy();  // as the system does after back
        run(1_000);
        // Leaving early starts no commit screen.
        assertNull(shadowOf(rate).getNextStartedActivity());
    }

    @Test
    public void longSurveySavesEveryFiveMinutesAndAtStop() throws Exception {
        String account = "13900001012";
        SearchDeviceECGActivity search = openSearch(account, "Wei Hua");
        runUntil(() -> search.findViewById(R.id.btn_long_survey).isEnabled(), 10_000);
        long clicked = System.currentTimeMillis() / 1000;  // Robolectric's clock: this class is instrumented
        search.findViewById(R.id.btn_long_survey).performClick();
        HeartRateActivity rate = next(search, HeartRateActivity.class);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.btn_stop).getVisibility());

        // Five minutes and three seconds: past the first periodic save, which uploads one record
        // while the survey goes on.
        run(5 * 60_000 + 3_000);
        assertFalse(rate.isFinishing());
        assertFalse(patch.isLightOn());  // long surveys turn the patch's light off after 5 minutes
        idleUntil(() -> StandInServer.records(account).size() == 1);
        Map<String, Object> first = StandInServer.records(account).get(0);

        run(30_000);
        rate.findViewById(R.id.btn_stop).performClick();
        run(1_000);
        assertTrue(rate.isFinishing());
        assertNull(shadowOf(rate).getNextStartedActivity());  // no commit page after a stop
        idleUntil(() -> StandInServer.records(account).size() == 2);
        Map<String, Object> last = StandInServer.records(account).get(1);
        assertEquals(first.get("batid"), last.get("batid"));  // both parts of the survey in one batch
        long begun = ((Number) first.get("begintick")).longValue(), resumed = ((Number) last.get("begintick")).longValue();
        // The first part begins within 600 s of the click, both in seconds.
        assertTrue(begun >= clicked && begun < clicked + 600);  // seconds, from the first samples
        // The second part starts 300 s, five minutes, after the first, within 5 s.
        assertEquals(begun + 300, resumed, 5);
        File part = new File(DATA_DIR, "files/heart/" + last.get("fileid") + ".txt");
        long samples = Files.lines(part.toPath()).count();
        // From the five-minute save to the stop is about 33 s: the 3 s past it plus 30 s. That
        // falls inside 28 to 36 s at 250 Hz.
        assertTrue("samples " + samples, samples > 250 * 28 && samples < 250 * 36);
        assertFalse(patch.isStreaming());
    }

    /** The rules the survey's heart rate rests on: the analysis the live view runs on the last 10 s of samples. */
    @Test
    public void analysisMarksEachRPeakAndKeepsTheLevels() {
        // 10 s at 80/min, a beat every 187 samples: R 0.5 mV at sample 50, S -0.2 mV 9 later, on a 0.1 mV level.
        ArrayList<Double> samples = new ArrayList<>();
        // Each beat is 187 samples. r and s measure distance from samples 50 and 59 in units of 3
        // samples, giving Gaussian R and S waves about 3 samples wide.
        for (int i = 0; i < 2500; i++) {
            double r = (i % 187 - 50) / 3.0, s = (i % 187 - 59) / 3.0;
            double mv = 0.1 + 0.5 * Math.exp(-r * r / 2) - 0.2 * Math.exp(-s * s / 2);
            // Converts mV to raw units as HeartRecordTest's samples do: 0x1FB plus 102 units per
            // mV.
            samples.add((double) (0x1FB + Math.round(102 * mv)));
        }
        ECGAnalysisEx analysis = new ECGAnalysisEx();
        analysis.analysis(samples);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            // Keeps each R flag's position within its beat, so a mark on a peak records 50.
            if (analysis.getFlags().get(i) == ECGAnalysisEx.FLAG_R) marks.add(i % 187);
        }
        // Peaks fall at 50, 237 and so on up to 13 * 187 + 50 = 2481, which is below 2500, so the
        // 10 s hold 14 peaks.
        assertEquals(Collections.nCopies(14, 50), marks);  // each R mark on its peak
        // Flat between the beats, first to last: the base line is the filtered level there.
        assertEquals(analysis.getPointGauss().get(50 + 93), analysis.getBaseLineNew(), 1e-9);
        ArrayList<Double> level = new ArrayList<>(Collections.nCopies(10, 1.0));
        assertEquals(level, Filter.MoveWindowMiddleFilter(level, 5));  // an odd window keeps a level
    }

    /** Logs in through the login screen, then follows the measure tab's survey link. */
    static SearchDeviceECGActivity openSearch(String account, String name) throws Exception {
        // The password is derived from the account, so callers pass only the account and name.
        StandInServer.addAccount(account, "pw-" + account, name);
        Activity login = loginAs(account, "pw-" + account);
        goOnline();
        IndexActivity index = next(login, IndexActivity.class);
        // The first fragment is the measure tab, which holds the web view.
        WebView measure = index.getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.web_view);
        shadowOf(measure).getWebViewClient().shouldOverrideUrlLoading(measure, "app://startSurvey");
        Intent intent = shadowOf(index).getNextStartedActivityForResult().intent;
        ActivityController<SearchDeviceECGActivity> search =
                Robolectric.buildActivity(SearchDeviceECGActivity.class, intent).setup();
        screens.add(0, search);
        goOnline();  // the connectivity broadcast, sticky on a device, reaches the new BluetoothService
        return search.get();
    }

    /** Starts the activity the screen started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the started intent, so the same start is never returned twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, controller);
        // Marked visible as a device's window manager would report it; the screen reacts to its
        // window being shown.
        showWindow(controller.get(), true);
        return controller.get();
    }

    /** The window manager shows or hides the screen's window (Robolectric's windows stay app-invisible). */
    private static void showWindow(Activity screen, boolean visible) {
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        idle();
    }

    /** Lets fake time pass in 100 ms steps: the patch's frames, timers and the gated workers follow. */
    private static void run(long millis) {
        // Uses steps of 100 ms, rounding up: run(2_500) makes 25 steps and run(150) makes 2.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);  // the workers woken by this step run
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps stepping.
                Thread.currentThread().interrupt();
            }
        }
    }

    static void runUntil(BooleanSupplier condition, long maxMillis) {
        // Checks first, so a condition already true costs no time. It fails once maxMillis of fake
        // time has passed; 10_000 allows 100 steps.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t >= maxMillis) throw new AssertionError("not within " + maxMillis + " ms");
            run(100);
        }
    }

    /** The texts on the last frame the view drew. */
    private static String drawnText(HeartRateView view) {
        // Gets the DrawnSurfaceView shadow registered in @Config. The view must already have
        // posted a frame, or lastFrame is null.
        DrawnSurfaceView surface = Shadow.extract(view);
        ShadowCanvas canvas = shadowOf(surface.lastFrame());
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
