/*
 * Estimates a heart rate from a buffer of raw ECG samples taken at DATARATE samples per second.
 * analysis shifts and scales the samples, then runs them through the Statistic and Filter chain.
 * It turns the moving-window signal into a 0/1 mask against a threshold and marks one FLAG_R in
 * m_flags for each run of ones. _getRR converts the spacing of those flags into a rate, and
 * IsTooShort and a five-slot history then filter that rate. Every field, including PreHeartRate,
 * keeps its state between calls, so each call shifts the history. The getters return the live
 * lists from the latest call, not copies.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart.ecg;

import java.util.ArrayList;

public class ECGAnalysisEx {
    private ArrayList<Integer> m_flags = new ArrayList<>();

    public static int FLAG_Q = 1;
    public static int FLAG_R = 2;
    public static int FLAG_S = 3;
    public static int FLAG_PS = 4;
    public static int FLAG_P = 5;
    public static int FLAG_PE = 6;
    public static int FLAG_TS = 7;
    public static int FLAG_T = 8;
    public static int FLAG_TE = 9;

    double m_baseLine = -1;                 // 基线平均值
    double m_baseLineNew = -1;              // 基线平均值新算法
    int m_pointCount = 0;
    private ArrayList<Double> m_rawPoints = new ArrayList<>();             // 原始数据
    private ArrayList<Double> m_drawPointBase = new ArrayList<>();         // 基础数据
    private ArrayList<Double> m_drawPointGauss = new ArrayList<>();        // 高斯滤波
    private ArrayList<Double> m_drawPointHigh = new ArrayList<>();         // 高滤波
    private ArrayList<Double> m_drawPointLeftWindow = new ArrayList<>();   // 移窗数据
    private ArrayList<Double> m_drawPointMiddleWindow = new ArrayList<>(); // 移窗数据

    public int DATARATE = 250;
    public int HeartRate = -1;
    private int[] PreHeartRate = {-1, -1, -1, -1, -1};

    public ECGAnalysisEx() {
        PreHeartRate[0] = -1;
        PreHeartRate[1] = -1;
        PreHeartRate[2] = -1;
        PreHeartRate[3] = -1;
        PreHeartRate[4] = -1;
    }

    public Double getBaseLine() {
        return m_baseLine;
    }

    public ArrayList<Double> getPointBase() {
        return m_drawPointBase;
    }

    public Double getBaseLineNew() {
        return m_baseLineNew;
    }

    public ArrayList<Double> getPointGauss() {
        return m_drawPointGauss;
    }

    public ArrayList<Double> getPointHigh() {
        return m_drawPointHigh;
    }

    public ArrayList<Double> getMiddleWindow() {
        return m_drawPointMiddleWindow;
    }

    public ArrayList<Double> getLeftWindow() {
        return m_drawPointLeftWindow;
    }

    public ArrayList<Integer> getFlags() {
        return m_flags;
    }

    /**
     * 计算心率
     *
     * @param inPoints 原始数据
     */
    public void analysis(ArrayList<Double> inPoints)    // 心率计算入口
    {
        m_pointCount = inPoints.size();
        m_rawPoints.clear();
        // 原始数据 计数不足2秒，直接退出
        if (m_pointCount < (DATARATE * 2)) {
            HeartRate = -1;
            m_baseLineNew = -1d;
            return;
        }

        m_rawPoints.addAll(inPoints);

        // 将原始数据值做偏移和缩放
        for (int i = 0; i < m_pointCount; i++) {
            // Each sample is shifted and scaled in place before any filtering, so every later list
            // and threshold works on these normalised values.
            m_rawPoints.set(i, (m_rawPoints.get(i) - 507.0) / 103.0);
        }

        HeartRate = -1;
        // 无数据，直接退出
        if (m_pointCount == 0)
            return;
        // 开始计算心率

        // 处理基础，进行去噪处理
        m_drawPointBase = Statistic.BaseLine(m_rawPoints, DATARATE);
        m_drawPointGauss = Filter.GaussFilter(m_drawPointBase);
        m_drawPointHigh = Filter.HighFilter(m_drawPointGauss);
        // The window width is integer arithmetic: 250 * 75 / 1000 gives 18 samples.
        m_drawPointLeftWindow = Filter.MoveWindowLeftFilter(m_drawPointHigh, DATARATE * 75 / 1000);
        m_drawPointMiddleWindow = Filter.MoveWindowMiddleFilter(m_drawPointHigh, DATARATE * 75 / 1000);


        // m_flags is rebuilt with one zero per sample, so a flag index is also a sample index into
        // every filtered list.
        m_flags.clear();
        for (int i = 0; i < m_rawPoints.size(); i++) m_flags.add(0);

        // 统计一下数组的最大值、最小值、平均值
        Statistic.Average ave = Statistic.BoxInfo(m_drawPointMiddleWindow, DATARATE, m_drawPointGauss.size() - 1 - DATARATE);
        // 计算一个中间门示值
        Double threshold = (ave._max - ave._avg) * 4 / 10;

        // 移窗数据的基线和门示处理
        double SumBase = 0;
        int CountBase = 0;
        // Both window lists are overwritten in place with 1 above the cut-off and 0 otherwise, so
        // the getters return masks after this point. Only the middle-window values below the
        // cut-off feed the baseline sum, and they are summed before being zeroed.
        for (int i = 0; i < m_pointCount; i++) {
            // 高于门示设为1，否则设为0
            if (m_drawPointMiddleWindow.get(i) > ave._avg + threshold)
                m_drawPointMiddleWindow.set(i, 1d);
            else {
                // 统计基线
                SumBase += m_drawPointMiddleWindow.get(i);
                CountBase += 1;
                m_drawPointMiddleWindow.set(i, 0d);
            }
            if (m_drawPointLeftWindow.get(i) > ave._avg + threshold)
                m_drawPointLeftWindow.set(i, 1d);
            else {
                m_drawPointLeftWindow.set(i, 0d);
            }
        }

        m_baseLine = SumBase / CountBase;

        // 寻找每段超过门示值的数据组的开始，找到最大值点，标记一下
        double minValue = 0.1;

        // The loop walks runs of ones in the middle mask; 0.1 only separates the stored 0 from 1.
        // After each run, i jumps past it, so each run yields exactly one R flag.
        for (int i = 0; i < m_pointCount; ) {
            if (m_drawPointMiddleWindow.get(i) < minValue) {
                i += 1;
                continue;
            }
            // 找出连续的数据区间
            int scanIndex = i;
            int lastIndex = scanIndex;

            for (; scanIndex < m_pointCount; scanIndex++) {
                if (m_drawPointMiddleWindow.get(scanIndex) > minValue) lastIndex = scanIndex;
                else break;
            }

            // 找区间最高点
            double maxDis = Math.abs(m_drawPointBase.get(i) - m_baseLine);
            maxDis = maxDis * maxDis;
            double minDis = maxDis;
            int maxIndex = i;
            for (int ii = i; ii <= lastIndex; ii++) {
                double dis =
                        Math.abs(m_drawPointBase.get(ii) - m_baseLine);
                dis = dis * dis;
                if (dis >= maxDis) {
                    maxDis = dis;
                    maxIndex = ii;
                }
            }
            // 搜索窗口半宽
            int halfWindow = DATARATE * 20 / 1000;
            if (halfWindow < 2) halfWindow = 2;
            int begin = 0;
            int end = 0;
            // 找最小值位置
            begin = i - halfWindow;
            if (begin < 0) begin = 0;

            end = begin + halfWindow * 2;
            if (end >= m_drawPointBase.size()) end = m_drawPointBase.size() - 1;

            for (int ii = begin; ii <= end; ii++) {
                double dis =
                        Math.abs(m_drawPointBase.get(ii) - m_baseLine);
                dis = dis * dis;
                if (dis <= minDis) {
                    minDis = dis;
                }
            }

            m_flags.set(maxIndex, FLAG_R);

            i = lastIndex + 1;
        }

        // 数据比对完成，计算RR间隔值
        double RR = _getRR();
        if (RR > 0)
            HeartRate = (int) (60 * 1000d / RR);
        else
            HeartRate = -1;

        // When there are no flag pairs, the average comes back as NaN, which fails > 0 and is
        // stored as -1.
        double newbase = _getBaseLineNew();
        if (newbase > 0)
            m_baseLineNew = newbase;
        else
            m_baseLineNew = -1d;

        // 过滤可疑值
        if (HeartRate > 200) HeartRate = -1;
        else if (HeartRate < 30) HeartRate = -1;

        // 过滤缺乏数据
        if (HeartRate > 0)
            if (this.IsTooShort())
                HeartRate = -1;

        // 过滤错误值
        PreHeartRate[0] = PreHeartRate[1];
        PreHeartRate[1] = PreHeartRate[2];
        PreHeartRate[2] = PreHeartRate[3];
        PreHeartRate[3] = PreHeartRate[4];
        PreHeartRate[4] = HeartRate;
        // 记录过去5个心率的情况，此当前的心率值过渡整理。
        int rateCount = 0, rateSum = 0;
        for (int i = 0; i < PreHeartRate.length; i++) {
            if (PreHeartRate[i] > 0) {
                rateCount++;
                rateSum += PreHeartRate[i];
            }
        }
        if (rateCount > 3) {
            HeartRate = rateSum / rateCount;
        } else {
            HeartRate = -1;
        }
    } // 处理结束

    /**
     * Returns true when the reading should be rejected. That happens when the base signal's max
     * and min both lie within 0.15 of its mean, or when the flagged peaks have on average fewer
     * than 4 far samples around them.
     */
    private boolean IsTooShort() {
        int from = 0;
        int to = m_pointCount;
        Statistic.Average ave = Statistic.BoxInfo(m_drawPointBase, from, to);
        double range = Math.abs(ave._max - ave._min);
        // A sample counts as far when it lies more than 30% of the signal's range from the mean; a
        // range of 2.0 gives a limit of 0.6.
        double farLimit = range * 3 / 10d;

        double t1 = Math.abs(ave._max - ave._avg);
        double t2 = Math.abs(ave._min - ave._avg);
        if (t1 < 0.15 && t2 < 0.15)
            return true;
        int farTotal = 0;
        int peakCount = 0;
        // Only every tenth index is tested for FLAG_R, so peaks flagged at other indices add
        // nothing here. Each peak that is tested counts far samples over the 20 positions from i -
        // 10 to i + 9.
        for (int i = 10; i < m_pointCount - 10; i += 10) {
            if (m_flags.get(i) == FLAG_R) {
                int farCount = 0;
                for (int p = i - 10; p < i + 10; p++) {
                    double dis = Math.abs(m_drawPointBase.get(p) - ave._avg);
                    if (dis > farLimit)
                        farCount += 1;
                }
                farTotal += farCount;
                peakCount += 1;
            }
        }
        // With no sampled peaks or no far samples at all, the reading is kept.
        if (peakCount == 0) return false;
        if (farTotal == 0) return false;
        else {
            int avg = farTotal / peakCount;
            if (avg < 4) return true;
            else {
                return false;
            }
        }
    }

    /**
     * Collects the distance in milliseconds between consecutive R flags, ignoring the first and
     * last 10 samples. It drops outliers and returns the mean of the rest, or -1 when fewer than
     * two flags exist.
     */
    private double _getRR()             // 计算RR
    {
        ArrayList<Double> distances = new ArrayList<Double>();
        int first = -1;

        for (int i = 10; i < m_flags.size() - 10; i++) {
            if (m_flags.get(i) == ECGAnalysisEx.FLAG_R) {
                if (first >= 0) {
                    // For example, flags 200 samples apart at 250 per second give 200 * 1000 / 250
                    // = 800 ms.
                    double dis = (double) (i - first) * 1000 / DATARATE;
                    distances.add(dis);
                }
                first = i;
            }
        }

        // 删除不合理数据
        if (distances.size() == 0) return -1;

        double avgDis = averageDouble(distances);

        ArrayList<Double> keptDistances = new ArrayList<Double>();

        // Only intervals between two-thirds and four-thirds of the mean survive; a mean of 900
        // keeps 600 to 1200. If none survive, the mean of the empty list is NaN.
        for (int i = 0; i < distances.size(); i++) {
            if (distances.get(i) < avgDis * 2 / 3d)
                continue;
            if (distances.get(i) > avgDis * 4 / 3d)
                continue;
            keptDistances.add(distances.get(i));
        }

        return averageDouble(keptDistances);
    }

    /**
     * For each pair of consecutive R flags, averages the Gaussian-filtered signal over a window
     * centred midway between them. It then returns the mean of those averages.
     */
    private Double _getBaseLineNew()             // 计算基线
    {
        ArrayList<Double> gapMeans = new ArrayList<>();

        int first = -1;
        int second = -1;

        for (int i = 10; i < m_flags.size() - 10; i++) {
            if (m_flags.get(i) == ECGAnalysisEx.FLAG_R) {
                if (first >= 0) {
                    second =
                            i;
                    int middle = (first + second) / 2;
                    // The half-width is 250 * 6 / 100 = 15 samples, so each window holds 30
                    // values, from begin inclusive to end exclusive.
                    int begin = middle - DATARATE * 6 / 100;
                    int end = middle + DATARATE * 6 / 100;

                    double sum = 0;
                    for (int v = begin; v < end; v++) {
                        sum += m_drawPointGauss.get(v);
                    }
                    gapMeans.add(sum / (end - begin));
                }
                first = i;
            }
        }

        return this.averageDouble(gapMeans);
    }

    /**
     * The sum is a double, so an empty list gives 0.0 / 0, which is NaN rather than an exception;
     * callers rely on NaN failing their > 0 checks.
     */
    private double averageDouble(ArrayList<Double> input) {
        double sum = 0.0;
        for (double value : input) {
            sum += value;
        }
        return sum / input.size();
    }

    private int averageInteger(ArrayList<Integer> input) {
        int sum = 0;
        for (int value : input) {
            sum += value;
        }
        return sum / input.size();
    }

}
