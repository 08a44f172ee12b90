/*
 * Plays back a stored heart record in a HeartRateView and keeps a SeekBar in step with it, counted
 * in whole seconds. importDataFromFile reads the record and its samples through the MedicalDBEx
 * handle given to setDBHandle. It fills the view with one sample every 4 ms and starts playback at
 * 0. The view reports progress to the SeekBar, and a drag on the SeekBar restarts the view at the
 * chosen second. Play, pause, resume and stop move currentPlayStatus between three states.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.velnebex.core.view.base.BaseLinearLayout;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HeartPreviewView extends BaseLinearLayout {

    private final static int STATUS_STOP = 0;
    private final static int STATUS_PLAYING = 1;
    private final static int STATUS_PAUSE = 2;

    private HeartRateView heartRateView;
    private SeekBar m_seekBar;
    private ImageView btnPlay;
    private ImageView btnPause;
    /**
     * One of the three STATUS_ values; the play click handler picks load, pause or resume from it.
     */
    private int currentPlayStatus = STATUS_STOP;
    /**
     * Record last loaded by importDataFromFile; loadAndPlay and PlayStart return at once while it
     * is null.
     */
    private HeartRecord currentRecord = null;
    private MedicalDBEx m_db = null;
    /**
     * Second last reported by the view, so the SeekBar is set only when the second changes, not on
     * every frame.
     */
    private long lastProgress = 0;
    private boolean m_dragging = false;

    public HeartPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDBHandle(MedicalDBEx db) {
        this.m_db = db;
    }

    @Override
    public int setLayoutResource() {
        return R.layout.view_heart_preview;
    }

    @Override
    public void onBinderView() {
        heartRateView = findViewById(R.id.heart_rate);
        m_seekBar = findViewById(R.id.id_seek_bar);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);

        heartRateView.addPlayProgressListener(new HeartRateView.IPlayProgress() {
            @Override
            public void updateProgress(long progress) {
                // Progress arrives as play tick / 1000, so a value repeated within one second is
                // dropped here.
                if (lastProgress != progress) {
                    m_seekBar.setProgress((int) progress);
                }
                lastProgress = progress;
            }
        });

        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("seekbar", String.format("progress=%d,m_dragging=%s", progress, m_dragging));
                // m_dragging is true only while the user drags, so setProgress calls driven by the
                // play clock never cause a seek. A drag to second progress restarts playback at
                // progress*1000 ms.
                if (m_dragging) {
                    currentPlayStatus = STATUS_PLAYING;
                    heartRateView.pause();
                    heartRateView.start(progress * 1000L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                m_dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                m_dragging = false;
            }
        });
    }

    /**
     * 播放按钮点击事件处理
     */
    public void setPlayClickListener(View.OnClickListener listener) {
        btnPlay.setOnClickListener(listener);
    }

    /**
     * 暂停按钮点击事件处理
     */
    public void setPauseClickListener(View.OnClickListener listener) {
        btnPause.setOnClickListener(listener);
    }

    /**
     * 播放点击事件
     */
    private final View.OnClickListener onPlayClickListener = v -> {
        // Stopped loads the record and plays from the start, playing pauses, and paused resumes
        // from the current play tick.
        switch (currentPlayStatus) {
            case STATUS_STOP:
                loadAndPlay();
                break;
            case STATUS_PLAYING:
                PlayPause();
                break;
            case STATUS_PAUSE:
                PlayResume();
                break;
        }
    };

    /**
     * 暂停点击事件
     */
    private final View.OnClickListener onPauseClickListener = v -> PlayStop();

    /**
     * 从本地导入预览数据
     */
    public void importDataFromFile(final String recordId) {
        // An unknown record id returns at once and leaves currentRecord and the view's data as
        // they were.
        HeartRecord detail = m_db.getRecord(recordId);
        if (detail == null) {
            return;
        }
        currentRecord = detail;
        List<HeartRate> data = m_db.getRecordData(recordId);
        // With no samples the view's list is not cleared, so the SeekBar maximum below comes from
        // whatever data the view already holds.
        if (!data.isEmpty()) {
            heartRateView.GetData().clear();

            HeartRate first = data.get(0);
            // A begintick above 1901444125 is divided by 1000 and a smaller one is used as is,
            // e.g. 1901444126000 becomes 1901444126; the view multiplies the begin tick by 1000
            // and adds the play tick to build the time it prints.
            long beginTick = detail.begintick > 1901444125L ? detail.begintick / 1000L : detail.begintick;

            heartRateView.setBeginTick(beginTick);

            heartRateView.addData(0L, first.rate);
            for (int i = 1; i < data.size(); i++) {
                HeartRate next = data.get(i);
                // Samples are placed 4 ms apart by index, so sample 250 sits at tick 1000, one
                // second in; the view maps play ticks back to indexes by dividing by 4.
                long tick = i * 4L;
                heartRateView.addData(tick, next.rate);
            }

            currentPlayStatus = STATUS_PLAYING;
            heartRateView.start(0);
        }

        // getLastTick is the sample count times 4 ms, so 2500 samples give 10000 ms and a SeekBar
        // maximum of 10 seconds.
        final int maxValue = (int) heartRateView.getLastTick() / 1000;
        m_seekBar.setMax(maxValue);
    }

    private void loadAndPlay() {
        if (currentRecord == null) {
            return;
        }

        // The local path comes from the record's fileid; an existing file goes straight to
        // PlayStart.
        String fileName = m_db.getFileName(currentRecord.fileid);
        final File file = new File(fileName);
        if (file.exists()) {
            PlayStart();
        } else {
            // The download runs on a new thread, copying the response into fileName in 1024-byte
            // chunks; a failure is printed and the connection is disconnected in the finally
            // block.
            new Thread(() -> {
                String url = "https://files.example/sysex/index.php?m=file&c=index&a=s_file&fileid=" + currentRecord.fileid;
                HttpURLConnection conn = null;
                try {
                    URL fileUrl = new URL(url);
                    conn = (HttpURLConnection) fileUrl.openConnection();
                    try (InputStream inStream = conn.getInputStream();
                         FileOutputStream outStream = new FileOutputStream(fileName)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inStream.read(buf)) > 0) {
                            outStream.write(buf, 0, len);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }
    }

    private void PlayStart() {
        if (currentRecord == null) {
            return;
        }
        // The record's fileid is passed as the record id, so importDataFromFile reloads the
        // samples and starts from tick 0.
        importDataFromFile(currentRecord.fileid);
    }

    public void PlayResume() {
        currentPlayStatus = STATUS_PLAYING;
        long startPos = heartRateView.getPlayTick();
        heartRateView.start(startPos);
    }

    public void PlayPause() {
        currentPlayStatus = STATUS_PAUSE;
        heartRateView.pause();
    }

    public void PlayStop() {
        currentPlayStatus = STATUS_STOP;
        // Jumping to the last tick and then pausing leaves the view showing the end of the data,
        // and start reports lastTick / 1000, the same value importDataFromFile used as the SeekBar
        // maximum.
        long startPos = heartRateView.getLastTick();
        heartRateView.start(startPos);
        heartRateView.pause();
    }

}
