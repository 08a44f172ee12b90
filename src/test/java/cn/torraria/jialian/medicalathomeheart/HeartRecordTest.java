/*
 * Covers uploading records and the record preview. loginAndRecord signs a new account in, creates
 * the UploadService the login started, and saves 30 s of synthetic ECG through the app's record
 * store, as a survey would. The upload test goes online, waits for the record's sync flag, and
 * checks the server's copy, the local file and the list after a restart. The preview test opens
 * HisPreviewActivity and drives play, pause, seek and a surface loss on its wave, then deletes the
 * record everywhere. pass and waitFor move both the looper clock and real time, because the wave
 * draws on its own thread.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torraria.jialian.medicalathomeheart.activity.HisPreviewActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartRateView;
import stub.server.StandInServer;

/** J13 (UploadService sends unsynced records) and J14 (a record's preview: play, page, delete). */
public class HeartRecordTest extends AppRun {

    /** 30 s of ECG at 250 Hz, beats at 72/min, as the survey keeps them (baseline 0x1FB, ~102 units/mV). */
    private static List<HeartRate> samples(long beginTick) {
        List<HeartRate> list = new ArrayList<>();
        // 7500 samples are 30 s at 250 Hz, with ticks 4 ms apart.
        for (int i = 0; i < 7500; i++) {
            // 833 ms is one beat at 72/min (60000 / 72 = 833.3), so i * 4 % 833 is the time into
            // the current beat.
            double inBeat = (i * 4) % 833 / 833.0;                  // phase within one beat
            double mv = Math.exp(-Math.pow((inBeat - 0.3) / 0.012, 2))           // R wave
                    + 0.25 * Math.exp(-Math.pow((inBeat - 0.6) / 0.06, 2));     // T wave
            // Stored as a short raw value about the 0x1FB baseline, with its tick in ms.
            list.add(new HeartRate((short) (0x1FB + Math.round(102 * mv)), beginTick + i * 4L));
        }
        return list;
    }

    /** Logs in, runs the UploadService the login started, and saves a record as BluetoothService does. */
    private static HeartRecord loginAndRecord(String account, List<HeartRate> data) throws Exception {
        StandInServer.addAccount(account, "pw-" + account, "Li Na");
        loginAs(account, "pw-" + account);
        // The service is built from the intent the login started, and only created here.
        Robolectric.buildService(UploadService.class, shadowOf(app()).getNextStartedService()).create();
        idle();
        HeartRecord rec = new HeartRecord();
        // sid is -1 until the server assigns one; the upload test then expects it to equal the
        // server's sid.
        rec.sid = -1;
        rec.btAddress = "C0:11:22:33:44:55";
        rec.title = "2024-05-06-08:00:00";
        rec.begintick = data.get(0).tick;
        // In ms: 7500 samples * 4 puts endtick 30000 after begintick.
        rec.endtick = rec.begintick + data.size() * 4;
        rec.updatetime = rec.endtick;
        // fileid is read only after saveRecord, which assigns it; batid copies it.
        BaseApplication.DBRecords().saveRecord(rec, data);
        rec.batid = rec.fileid;
        return rec;
    }

    @Test
    public void networkUpUploadsUnsyncedRecords() throws Exception {
        HeartRecord rec = loginAndRecord("13900000131", samples(1714953600000L));
        File file = new File(BaseApplication.DBRecords().getFileName(rec.fileid));
        byte[] saved = Files.readAllBytes(file.toPath());
        // A newly saved record is unsynced, with sync 0.
        assertEquals(0, rec.sync);

        goOnline();
        // Polled on the very object that was saved, so the upload updates this object in place.
        idleUntil(() -> rec.sync == 1);

        List<Map<String, Object>> onServer = StandInServer.records("13900000131");
        assertEquals(1, onServer.size());
        assertEquals(rec.fileid, onServer.get(0).get("fileid"));
        assertEquals(((Number) onServer.get(0).get("sid")).longValue(), rec.sid);
        assertArrayEquals(saved, StandInServer.recordData(rec.fileid));
        // After the upload the local sample file is gone, and the server holds its exact bytes.
        assertFalse(file.exists());
        String list = new String(Files.readAllBytes(new File(DATA_DIR, "files/heart/records_13900000131.json").toPath()));
        assertTrue(list, list.contains("\"sync\":1"));  // kept for the next login
        assertTrue(BaseApplication.DBRecords().queryUnUploadFiles().isEmpty());

        // The settings file names the account (a settings screen saved it); a new start and login keep the list.
        ConfigFile.save();
        // onCreate is called again, as a new process start would; the same login must still list
        // the one record.
        app().onCreate();
        loginAs("13900000131", "pw-13900000131");
        assertEquals(1, BaseApplication.DBRecords().getRecords().size());
    }

    @Test
    public void previewPlaysPausesSeeksShowsPageAndDeletes() throws Exception {
        List<HeartRate> data = samples(1714953600000L);
        HeartRecord rec = loginAndRecord("13900000141", data);
        // The intent HeartCommitActivity builds when the measurement's form is confirmed.
        Intent intent = new Intent(app(), HisPreviewActivity.class).putExtra("fileid", rec.fileid);
        ActivityController<HisPreviewActivity> controller = Robolectric.buildActivity(HisPreviewActivity.class, intent);
        HisPreviewActivity preview = controller.setup().get();
        // A device's window manager reports the window shown, which starts the wave's play clock;
        // Robolectric's does not (no ADD_FLAG_APP_VISIBLE), so it is told here.
        preview.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        HeartRateView wave = preview.findViewById(R.id.heart_rate);
        SeekBar seek = preview.findViewById(R.id.id_seek_bar);

        // The preview holds every saved sample, rate for rate.
        assertEquals(data.size(), wave.GetData().size());
        for (int i = 0; i < data.size(); i++) assertEquals(data.get(i).rate, wave.GetData().get(i).rate);
        // 30 s of data, so the seek bar's max is in seconds.
        assertEquals(30, seek.getMax());
        assertTrue(shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadedUrl()
                .contains("fileid=" + rec.fileid));

        waitFor(() -> wave.getPlayTick() > 0);                      // it plays on opening
        preview.findViewById(R.id.btn_pause).performClick();
        pass(300);
        long paused = wave.getPlayTick();
        pass(300);
        // While paused, the play tick stays the same across 300 ms.
        assertEquals(paused, wave.getPlayTick());
        preview.findViewById(R.id.btn_play).performClick();
        waitFor(() -> wave.getPlayTick() > paused);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(20);
        drag.onStopTrackingTouch(seek);
        // Seeking to 20 puts the play tick in [20000, 25000), so the play tick is ms into the
        // record.
        assertTrue(wave.getPlayTick() >= 20_000 && wave.getPlayTick() < 25_000);
        // Hidden and shown in a window that stays visible, the wave loses its surface and gets a new
        // one, as on a device (Robolectric's keeps its surface, so it is told here): it plays on.
        wave.setVisibility(View.GONE);
        wave.surfaceDestroyed(wave.getHolder());
        wave.setVisibility(View.VISIBLE);
        wave.surfaceCreated(wave.getHolder());
        long shown = wave.getPlayTick();
        waitFor(() -> wave.getPlayTick() > shown);

        // The record reaches the server (UploadService, once online); delete removes it there and here.
        goOnline();
        // Waits for the upload so that the delete can be checked on the server as well.
        idleUntil(() -> rec.sync == 1);
        preview.findViewById(R.id.txt_del).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(preview::isFinishing);

        // The server keeps the record's row with status 0 but drops its data.
        assertEquals(0, StandInServer.records("13900000141").get(0).get("status"));
        assertNull(StandInServer.recordData(rec.fileid));
        assertNull(BaseApplication.DBRecords().getRecord(rec.fileid));
        // Torn down here because no @After closes this screen.
        controller.pause().stop().destroy();
    }

    /** Lets time pass for the preview's draw thread: the main looper's clock and real time. */
    private static void pass(long millis) throws InterruptedException {
        // Moves both clocks: the looper's fake clock, and real time by sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries of 50 ms each, about 5 s.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out waiting", tries < 100);
            pass(50);
        }
    }
}
