/*
 * Replays a stored heart-rate record on a HeartRateView chart and tracks whether playback is
 * stopped, playing or paused. importData reads the record and its samples from the shared
 * database, rebases their ticks on the first sample and starts playback at tick 0. PlayPause,
 * PlayResume and PlayStop drive the chart and update currentPlayStatus, which the play-toggle
 * listener switches on. From the stopped state, loadAndPlay replays from the database when a local
 * heart file exists for the record. Otherwise it downloads that file on a background thread and
 * does not start playback.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;
import cn.torraria.jialian.medicalathomeheart.view.heart.HeartRateView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HeartPreviewView extends AbsContainer {

    /**
     * currentPlayStatus holds one of these values: playing after importData, PlayStart or
     * PlayResume, paused after PlayPause, and stopped after PlayStop.
     */
    private static final int STATUS_PAUSE = 2;
    private static final int STATUS_PLAYING = 1;
    private static final int STATUS_STOP = 0;

    private final Context context;
    /**
     * Assigned only by importData, and only when the record is found; loadAndPlay and processData
     * return early while it is null.
     */
    private HeartRecord currentRecord = null;
    private final MedicalDBEx m_db;
    private HeartRateView heartRateView;
    private ImageView btnPlay, btnPause;

    private int currentPlayStatus = STATUS_STOP;

    public HeartPreviewView(Activity activity) {
        super(activity, null);

        this.context = activity;
        // The application-wide database supplies both record metadata (getRecord) and the timed
        // samples (getRecordData).
        m_db = BaseApplication.DBRecords();

        // setPauseClickListener dereferences btnPause, so the buttons must already be bound when
        // this constructor body runs. The pause button pauses and the play button resumes from the
        // chart's current tick.
        setPauseClickListener(view -> {
            PlayPause();
        });

        setPlayClickListener(view -> {
            PlayResume();
        });

    }

    @Override
    public int setLayoutResource() {
        return R.layout.view_heart_preview;
    }

    @Override
    public void onBinderView() {
        heartRateView = findViewById(R.id.heart_rate);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAccountInfoUpdate() {

    }

    public void setPlayClickListener(View.OnClickListener listener) {
        btnPlay.setOnClickListener(listener);
    }

    public void setPauseClickListener(View.OnClickListener listener) {
        btnPause.setOnClickListener(listener);
    }


    /**
     * An unknown file id returns without touching the current record, chart or status. A known id
     * with no samples makes it the current record but leaves the chart as it was.
     */
    public void importData(String fileid) {
        HeartRecord record = m_db.getRecord(fileid);

        if (record == null) {
            return;
        }
        currentRecord = record;

        List<HeartRate> list = m_db.getRecordData(fileid);
        if (!list.isEmpty()) {
            // Clearing first keeps samples from a previously shown record out of this replay.
            heartRateView.GetData().clear();
            HeartRate tmp = list.get(0);
            // The first sample is stored at tick 0 and its own tick becomes the begin tick. Later
            // samples are counted from it: ticks 1000 and 1250 are added as 0 and 250, with begin
            // tick 1000.
            long beginTick = tmp.tick;
            heartRateView.setBeginTick(beginTick);
            setHeartInformation(record.title);

            heartRateView.addData(0, tmp.rate);

            for (int i = 1; i < list.size(); i++) {
                tmp = list.get(i);
                heartRateView.addData(tmp.tick - beginTick, tmp.rate);
            }

            currentPlayStatus = STATUS_PLAYING;
            heartRateView.start(0);
        }
    }

    public void setHeartInformation(String title) {

    }

    /**
     * Joins the title and a non-empty comment with a comma, so "Rest" and "after run" give
     * "Rest,after run"; a null or empty comment leaves just the title.
     */
    private void processData() {
        if (currentRecord == null) {
            return;
        }

        String title = currentRecord.title;
        if (currentRecord.comment != null && currentRecord.comment.length() > 0) {
            title += ",";
            title += currentRecord.comment;
        }
    }

    private void loadAndPlay() {
        if (currentRecord == null) {
            return;
        }

        // The file id picks a text file under the app's files/heart directory; an id of "abc"
        // gives files/heart/abc.txt.
        String localFileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", currentRecord.fileid);
        File file = new File(localFileName);
        // When the file exists, PlayStart replays the samples from the database, not from the
        // file.
        if (file.exists()) {
            PlayStart();
            return;
        }

        String retryFileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", currentRecord.fileid);
        file = new File(retryFileName);
        if (file.exists()) {
            PlayStart();
            return;
        }

        // A sid of zero or below means there is no remote copy to fetch, so nothing is played.
        if (currentRecord.sid <= 0) {
            return;
        }

        //remote
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because Android does not allow network I/O on the UI
                // thread. The response body is written to localFileName, and playback is not
                // started afterwards.
                String url = "https://heartapp.example/sysex/index.php?m=file&c=index&a=s_file&sid=" + String.valueOf(currentRecord.sid);
                HttpURLConnection conn = null;
                try {
                    URL url1 = new URL(url);
                    conn = (HttpURLConnection) url1.openConnection();
                    // Try-with-resources closes both streams, and the finally block disconnects
                    // even when opening or reading fails.
                    try (InputStream inputStream = conn.getInputStream();
                         FileOutputStream fileOutputStream = new FileOutputStream(localFileName)) {
                        int len = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the copy; each pass writes
                        // only the len bytes actually read into the 1024-byte buffer.
                        while ((len = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Performs the same tick rebasing as importData without looking up the record or title, so
     * callers must have a non-null currentRecord.
     */
    private void PlayStart() {
        List<HeartRate> list = m_db.getRecordData(currentRecord.fileid);
        if (!list.isEmpty()) {
            heartRateView.GetData().clear();
            HeartRate tmp = list.get(0);
            long beginTick = tmp.tick;
            heartRateView.setBeginTick(beginTick);
            heartRateView.addData(0, tmp.rate);

            for (int i = 1; i < list.size(); i++) {
                tmp = list.get(i);
                heartRateView.addData(tmp.tick - beginTick, tmp.rate);
            }

            currentPlayStatus = STATUS_PLAYING;
            heartRateView.start(0);
        }
    }

    public void PlayResume() {
        currentPlayStatus = STATUS_PLAYING;

        // Restarts from the tick the chart reports as its current play position, so playback
        // continues where PlayPause left it.
        long index = heartRateView.getPlayTick();
        heartRateView.start(index);
    }

    public void PlayPause() {
        currentPlayStatus = STATUS_PAUSE;

        heartRateView.pause();
    }

    public void PlayStop() {
        currentPlayStatus = STATUS_STOP;

        // Jumps to the last tick and pauses there, which leaves the chart at its end instead of
        // rewinding. Because the status becomes stopped, the next press of the play toggle goes
        // through loadAndPlay.
        long index = heartRateView.getLastTick();
        heartRateView.start(index);
        heartRateView.pause();
    }

    private final View.OnClickListener onPlayClickListener = view -> {
        // A single button cycles through the states: stopped loads and plays, paused resumes, and
        // playing pauses.
        switch (currentPlayStatus) {
            case STATUS_STOP:
                // 加载数据加播放
                loadAndPlay();
                break;
            case STATUS_PAUSE:
                PlayResume();
                break;
            case STATUS_PLAYING:
                PlayPause();
                break;
            default:
                break;
        }

    };

    private final View.OnClickListener onPauseClickListener = view -> {
        PlayStop();
    };

}
