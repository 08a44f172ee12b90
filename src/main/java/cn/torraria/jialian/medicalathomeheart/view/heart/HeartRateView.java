/*
 * Draws a scrolling heart waveform on a millimetre grid and moves it forward with a wall-clock
 * play position. Samples live in m_items, one per 4 ms of play time, filled through addData or
 * setData. A DrawThread redraws about every 50 ms, adding elapsed real time to playTick while
 * isRunning is set and drawing the samples that end at playTick. An AnalysisThread feeds recent
 * samples to ECGAnalysisEx to get the rate shown on screen. Both threads share m_items under its
 * own lock and are started when the window turns visible or the surface is remade, and stopped
 * when either goes away.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.service.BluetoothService;
import cn.torraria.jialian.medicalathomeheart.view.heart.ecg.ECGAnalysisEx;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HeartRateView extends SurfaceView implements SurfaceHolder.Callback {

    private Paint m_paint = null;
    private DrawThread m_drawThread = null;
    private AnalysisThread m_analysisThread = null;
    /**
     * Whether DrawThread advances playTick; start sets it and pause clears it.
     */
    private boolean isRunning = true;
    /**
     * isRunning as saved by surfaceDestroyed, put back by surfaceCreated.
     */
    private boolean wasRunning = true;
    /**
     * Draw multiplies this by 1000 and adds playTick to get the Date it prints.
     */
    private long m_beginTick = -1;
    /**
     * Play position in ms; dividing it by 4 gives the index of the newest drawn sample.
     */
    private long playTick = -1;
    private WindowManager windowManager;
    private DisplayMetrics dm;
    /**
     * Range of m_items drawn in the last frame; getAnalysisData reads m_endIndex, so analysis
     * follows what is on screen.
     */
    protected int m_beginIndex = 0;
    protected int m_endIndex = 0;
    /**
     * Vertical gain for both the waveform and the 1 mV bar; start reloads it from
     * ConfigFile.ScaleY.
     */
    private float m_scaleY = 1;

    private List<HeartRate> m_items = null;
    /**
     * Rate from the last analysis pass; while it is below zero no rate text is drawn.
     */
    private int m_currentRate = -1;
    private float m_temperature = 0.0f;
    private IPlayProgress playProgress;
    /**
     * Created by the first addData call; AnalysisThread does no analysis while it is null.
     */
    private ECGAnalysisEx m_ecg = null;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public interface IPlayProgress {
        /**
         * Receives the play position in whole seconds; the default body ignores it.
         */
        default void updateProgress(long progress) {

        }
    }

    public void addPlayProgressListener(IPlayProgress playProgress) {
        this.playProgress = playProgress;
    }

    public HeartRateView(Context context) {
        super(context);
        init(context);
    }

    public HeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeartRateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The data thread adds and clears while the draw and analysis threads read, all under its lock.
        m_items = Collections.synchronizedList(new ArrayList<>());
        getHolder().addCallback(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        dm = new DisplayMetrics();
    }

    public void setupScaleY(float scale) {
        m_scaleY = scale;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Each time the window turns visible a new draw and analysis thread pair starts; any other
        // visibility stops the current pair by clearing their running flags.
        if (visibility == View.VISIBLE) {
            m_drawThread = new DrawThread(getHolder());
            m_drawThread.start();

            m_analysisThread = new AnalysisThread();
            m_analysisThread.start();
        } else {
            if (m_drawThread != null && m_analysisThread != null) {
                m_drawThread.stopThread();
                m_analysisThread.stopThread();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The play clock goes on only if it ran when the surface went, so a pause stays.
        isRunning = wasRunning;
        // A surface made again while the window stays visible (the view itself was hidden and
        // shown) gets a new thread pair, as the window becoming visible does.
        if (m_analysisThread != null && !m_analysisThread.running && getWindowVisibility() == View.VISIBLE) {
            m_drawThread = new DrawThread(getHolder());
            m_drawThread.start();

            m_analysisThread = new AnalysisThread();
            m_analysisThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The clock state is kept for surfaceCreated, and the clock stops while there is no
        // surface to draw on.
        wasRunning = isRunning;
        isRunning = false;
        m_drawThread.stopThread();
        m_analysisThread.stopThread();
    }

    /**
     * 绘制网格、波形和文字
     */
    public void Draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (getVisibility() == INVISIBLE) return;

        canvas.drawARGB(255, 223, 244, 240);

        if (m_paint == null) {
            m_paint = new Paint();
        }

        windowManager.getDefaultDisplay().getMetrics(dm);
        // 0.03937008 is inches per millimetre, so xdpi times it gives pixels per mm, and widthMm
        // holds the screen width in mm. block is then pixels per mm (xdpi 400 gives about 15.7
        // px).
        float widthMm = (float) dm.widthPixels / (dm.xdpi * 0.03937008f);
        int width = dm.widthPixels;
        int height = canvas.getHeight();
        // 计算一个小格子（1毫米）的宽度，单位像素
        float block = (float) dm.widthPixels / widthMm;
        // smallBlockWidth is pixels per ms of play time: with samples 4 ms apart, neighbouring
        // samples are 4 * block / 40 = block / 10 px apart, ten samples to the millimetre.
        float smallBlockWidth = block / 40.0f;
        float bigBlockWidth = block * 5;
        // A big block is 5 mm; e.g. 600 px / 78.75 px gives 7.6 rows, so halfBlock is 3 and the
        // centre line falls on a big-block line at 3 * 78.75 = 236 px.
        float bigBlockRows = height / bigBlockWidth;
        int blockTotal = (int) bigBlockRows;
        int halfBlock = blockTotal / 2;
        // 得到中线位置（高）
        int centerHeight = (int) (halfBlock * block * 5);

        m_paint.setColor(Color.argb(255, 170, 225, 214));
        float[] pts = new float[4];
        // Whole big blocks are rounded up to cover the width and canvasWidth is that span in mm,
        // so leftSpace is zero or negative and the last block ends at the right edge: width 1080
        // and block 15.75 give 14 blocks, 70 mm and leftSpace -22.5 px.
        int totalBlockWidth = (int) Math.ceil((float) width / bigBlockWidth);
        int totalBlockHeight = (int) Math.ceil(bigBlockRows);
        int canvasWidth = totalBlockWidth * 5;
        float leftSpace = width - canvasWidth * block;

        // 对右对齐：先画竖线
        for (int w = 0; w < totalBlockWidth; w++) {
            m_paint.setStrokeWidth(2);
            pts[0] = leftSpace + w * bigBlockWidth;
            pts[1] = 0;
            pts[2] = leftSpace + w * bigBlockWidth;
            pts[3] = height;
            canvas.drawLines(pts, m_paint);

            // 画细线
            m_paint.setStrokeWidth(1);
            for (int sw = 1; sw <= 4; sw++) {
                pts[0] = sw * block + w * bigBlockWidth + leftSpace;
                pts[1] = 0;
                pts[2] = sw * block + w * bigBlockWidth + leftSpace;
                pts[3] = height;
                canvas.drawLines(pts, m_paint);
            }
        }

        // 画横线
        for (int h = 0; h < totalBlockHeight; h++) {
            m_paint.setStrokeWidth(2);
            pts[0] = 0 + leftSpace;
            pts[1] = h * bigBlockWidth;
            pts[2] = width;
            pts[3] = h * bigBlockWidth;
            canvas.drawLines(pts, m_paint);

            // 画细线
            m_paint.setStrokeWidth(1);
            for (int sh = 1; sh <= 4; sh++) {
                pts[0] = 0 + leftSpace;
                pts[1] = sh * block + h * bigBlockWidth;
                pts[2] = width;
                pts[3] = sh * block + h * bigBlockWidth;
                canvas.drawLines(pts, m_paint);
            }
        }

        m_beginIndex = 0;
        m_endIndex = m_items.size() - 1;
        // 播放位置超出数据末尾时回到末尾
        if (!m_items.isEmpty() && playTick > getLastTick()) {
            playTick = m_items.size() * 4L;
        }

        // The newest drawn sample is playTick / 4, limited to the last item; with no items it
        // becomes -1, itemSize below is 0 and no waveform is drawn.
        m_endIndex = (int) (playTick / 4L);
        if (m_endIndex > m_items.size() - 1) {
            m_endIndex = m_items.size() - 1;
        }

        // The window holds 10 samples per mm of canvasWidth, exactly one screen: 70 mm gives 700
        // samples ending at m_endIndex.
        m_beginIndex = m_endIndex - (40 * canvasWidth / 4);
        if (m_beginIndex < 0) {
            m_beginIndex = 0;
        }

        // 绘制波形
        m_paint.setStrokeWidth(2);
        m_paint.setColor(Color.RED);
        int itemSize = m_endIndex - m_beginIndex + 1;
        if (itemSize > 0) {
            // DrawThread calls Draw while holding the m_items lock, so the list cannot change
            // while rates are copied and plotted.
            double[] rates = new double[itemSize];
            for (int i = m_beginIndex; i <= m_endIndex; i++) {
                HeartRate item = m_items.get(i);
                rates[i - m_beginIndex] = item.rate;
            }

            float preX = 0, preY = 0;
            for (int dataIndex = m_beginIndex; dataIndex <= m_endIndex; dataIndex++) {
                // The newest sample sits at the right edge and each older one is block / 10 px
                // further left.
                float x = width - (m_endIndex - dataIndex) * 4L * smallBlockWidth;
                float v = ((float) rates[dataIndex - m_beginIndex]) - 0x1fb;
                // A rate of 0x1fb lies on the centre line, and 101 units above it rise 10 mm at
                // scale 1, the same height as the 1 mV bar.
                float y = centerHeight - m_scaleY * v * 10 * block / 101;
                if (dataIndex != m_beginIndex) {
                    canvas.drawLine(preX, preY, x, y, m_paint);
                }

                preX = x;
                preY = y;
            }
        }

        if (true) {
            m_paint.setTextSize(24);
            m_paint.setColor(Color.RED);
            // m_beginTick times 1000 plus the play position forms the printed time, followed by
            // the elapsed seconds and the battery level from BluetoothService.
            long time = m_beginTick * 1000L + playTick;
            String start = dateFormat.format(new Date(time)) + " ";
            start += (playTick / 1000L);
            start += " 电量：" + BluetoothService.DevicePower + "%";
            canvas.drawText(start, 10, 40, m_paint);

            m_paint.setColor(Color.BLACK);
            m_paint.setTextSize(40);
            String rateValue = "心率：" + m_currentRate;
            // The rate text stays blank until analysis gives a rate of zero or more, and the
            // temperature is appended only above 10.
            if (m_currentRate < 0) {
                rateValue = "";
            }
            if (m_temperature > 10) {
                DecimalFormat format = new DecimalFormat("0.0");
                rateValue += " 体温：" + format.format(m_temperature);
            }
            canvas.drawText(rateValue, width - 400, 60, m_paint);
        }

        // 绘制 1 mV 标尺
        {
            m_paint.setColor(Color.BLACK);
            m_paint.setStrokeWidth(3);
            float barTopY = bigBlockWidth;
            // The bar is two big blocks, 10 mm, tall at scale 1 and grows with m_scaleY like the
            // waveform; its caps reach one block either side of x = bigBlockWidth.
            float barBottomY = bigBlockWidth + bigBlockWidth * 2 * m_scaleY;
            float barStartX = bigBlockWidth - block;
            float barEndX = block + bigBlockWidth;
            // 画标尺
            canvas.drawLine(barStartX, barTopY, barEndX, barTopY, m_paint);
            canvas.drawLine(barStartX, barBottomY, barEndX, barBottomY, m_paint);
            canvas.drawLine(bigBlockWidth, barTopY, bigBlockWidth, barBottomY, m_paint);

            m_paint.setTextSize(26);
            canvas.drawText("1 mV", barEndX, (barTopY + barBottomY) / 2, m_paint);
        }

    }

    public List<HeartRate> GetData() {
        return m_items;
    }

    public void start(long startPos) {
        // Sets the position, restarts the clock, reloads the vertical scale and reports startPos
        // in whole seconds, e.g. 12500 ms as 12.
        isRunning = true;
        playTick = startPos;

        setupScaleY(ConfigFile.ScaleY);
        if (playProgress != null) {
            playProgress.updateProgress(startPos / 1000L);
        }
    }

    public void pause() {
        isRunning = false;
    }

    public long getBeginTick() {
        return m_beginTick;
    }

    public void setBeginTick(long begin) {
        m_beginTick = begin;
    }

    public long getLastTick() {
        // Sample count times the 4 ms spacing, e.g. 2500 samples give 10000.
        return m_items.size() * 4L;
    }

    public void setPlayTick(long tick) {
        playTick = tick;
    }

    public long getPlayTick() {
        return playTick;
    }

    public void setTemperature(float temperature) {
        m_temperature = temperature;
    }

    /**
     * 添加一个数据
     *
     * @param rate 心率数据
     */
    public void addData(long tick, short rate) {
        // Adding under the list lock keeps a draw or analysis pass from seeing the list change
        // partway through.
        synchronized (m_items) {
            m_items.add(new HeartRate(rate, tick));
            if (m_ecg == null) {
                m_ecg = new ECGAnalysisEx();
            }
        }
    }

    public void addData(ArrayList<HeartRate> rates) {
        // A null list is treated as empty, and the analyser is still created.
        if (rates == null) {
            rates = new ArrayList<>();
        }
        m_items.addAll(rates);
        if (m_ecg == null) {
            m_ecg = new ECGAnalysisEx();
        }
    }

    /**
     * 设置一组新数据
     *
     * @param rates
     */
    public void setData(ArrayList<HeartRate> rates, int startIndex) {
        // Slots missing up to startIndex + length are padded with rate 0x1fb and tick 0, which
        // draws on the centre line, then each given item's tick and rate are copied in place: with
        // 100 items, startIndex 120 and 10 rates, the list grows to 130, slots 100-119 stay
        // padding and 120-129 take the new values.
        int length = rates.size();
        int endItem = startIndex + length;
        while (m_items.size() < endItem) {
            m_items.add(new HeartRate((short) 0x1fb, 0));
        }

        for (int i = 0; i < length; i++) {
            HeartRate src = rates.get(i);
            HeartRate item = m_items.get(startIndex + i);
            item.tick = src.tick;
            item.rate = src.rate;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed and nothing is done with it.
        return true;
    }

    private class DrawThread extends Thread {
        private final SurfaceHolder surfaceHolder;
        private boolean running = false;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            running = true;
            long startTicket = System.currentTimeMillis();
            while (running) {
                Canvas canvasEx = null;
                try {
                    synchronized (surfaceHolder) {
                        // Only a running clock adds the real time since the last loop to playTick,
                        // so playback speed follows the wall clock; startTicket is reset on every
                        // loop, so a pause does not add its length on resume.
                        if (isRunning) {
                            long endTicket = System.currentTimeMillis();
                            long tick = endTicket - startTicket;
                            playTick += tick;
                            if (playProgress != null) {
                                playProgress.updateProgress(playTick / 1000L);
                            }
                        }

                        startTicket = System.currentTimeMillis();

                        // Drawing holds the m_items lock so data calls wait for the frame, and the
                        // 50 ms sleep inside the holder lock limits drawing to about 20 frames a
                        // second.
                        canvasEx = this.surfaceHolder.lockCanvas();
                        synchronized (m_items) {
                            Draw(canvasEx);
                        }

                        SystemClock.sleep(50);
                    }
                } catch (Exception e) {
                    Log.w("DrawThread", "Exception: ", e);
                } finally {
                    // The canvas is posted even after a failed draw, so the surface is not left
                    // locked.
                    if (canvasEx != null) {
                        try {
                            surfaceHolder.unlockCanvasAndPost(canvasEx);
                        } catch (Exception e) {
                            Log.i("HeartRateView", "unlockCanvasAndPost error.");
                        }
                    }
                }
            }
        }

        public void stopThread() {
            running = false;
        }
    }

    private class AnalysisThread extends Thread {
        private boolean running = true;

        @Override
        public void run() {
            while (running) {
                long tick = System.currentTimeMillis();
                // The sample copy is taken under the list lock and analysed outside it, so adding
                // data waits only for the copy; a pass shorter than a second is followed by a
                // one-second sleep.
                if (m_ecg != null) {
                    ArrayList<Double> values;
                    synchronized (m_items) {
                        values = getAnalysisData();
                    }
                    m_ecg.analysis(values);
                    m_currentRate = m_ecg.HeartRate;
                    if ((System.currentTimeMillis() - tick) < 1000) {
                        SystemClock.sleep(1000);
                    }
                }
            }
        }

        public void stopThread() {
            running = false;
        }
    }

    private ArrayList<Double> getAnalysisData() {
        ArrayList<Double> array = new ArrayList<>();

        // Under 1250 samples every sample is analysed; from then on the window is up to 2501
        // samples ending at m_endIndex, the newest drawn one, e.g. m_endIndex 3000 gives indexes
        // 500 to 3000, and a start below 0 is raised to 0.
        final int maxCount = 1250 * 2;
        int count = m_items.size();
        if (count < 1250) {
            for (int i = 0; i < count; i++) {
                HeartRate d = m_items.get(i);
                array.add((double) d.rate);
            }
        } else {
            int start = m_endIndex - maxCount;
            if (start < 0) start = 0;
            for (int i = start; i <= m_endIndex; i++) {
                HeartRate d = m_items.get(i);
                array.add((double) d.rate);
            }
        }

        return array;
    }
}
