/*
 * Integer routines that derive a heart rate from an int sample array. getHeartRate smooths the
 * caller's array in place with filterGauss and takes a threshold from getHigh. It then scans for
 * runs of at least three samples above that threshold, records the highest sample of each run, and
 * converts the span from the first peak to the last into a rate.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart.ecg;

public class ECGUtils {

    /**
     * 高斯滤波
     */
    public static void filterGauss(int[] rawdata, int size) {
        // The update is in place, so rawdata[i - 1] is already the smoothed value, and integer
        // division truncates. For example, 4, 8, 4 becomes (4 + 16 + 4) / 4 = 6 at the middle. The
        // first and last elements stay unchanged.
        for (int i = 1; i < (size - 1); i++) {
            rawdata[i] = rawdata[i - 1] + 2 * rawdata[i];
            rawdata[i] = rawdata[i] + rawdata[i + 1];
            rawdata[i] = rawdata[i] / 4;
        }
    }

    /**
     * 获取高门示值
     */
    public static int getHigh(int[] filterdata, int size) {
        // The copy is sorted so the caller's array keeps its order. The size must be at least 8
        // for both eight-value loops to stay in bounds.
        int[] tempdata = new int[size];
        for (int i = 0; i < size; i++) tempdata[i] = filterdata[i];

        // 升序排序
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < (size - j - 1); i++) {
                if (tempdata[i] > tempdata[i + 1]) {
                    int min = tempdata[i + 1];
                    tempdata[i + 1] = tempdata[i];
                    tempdata[i] = min;
                }
            }
        }
        // 最大的8个值取平均值
        int i = 0;
        int SumMax = 0;
        for (i = size - 1; i >= size - 8; i--) {
            SumMax += tempdata[i];
        }
        int Max = SumMax >> 3;

        // 最小的8个值取平均值
        int SumMin = 0;
        for (i = 0; i < 8; i++) {
            SumMin += tempdata[i];
        }
        int Min = SumMin >> 3;

        // The threshold sits 70% of the way from the low mean to the high mean; Min 100 and Max
        // 300 give 100 + 140 = 240.
        return (int) (Min + (Max - Min) * 0.7);
    }

    /**
     * 获取心率值
     */
    public static int getHeartRate(int[] filterdata, int rawsize) {
        filterGauss(filterdata, rawsize);  // 高斯滤波
        int _high = getHigh(filterdata, rawsize);// 计算出R峰高门示值

        // Holds at most 50 peak positions; a 51st peak would index past the array.
        int[] _flags = new int[50];

        int peakCount = 0;
        int istart = 0;
        int max = 0;
        int n = 0;
        // The loop stops three short of the end because each step reads up to i + 2.
        for (int i = 0; i < rawsize - 3; i++) {
            if (istart == 0) {
                if ((filterdata[i] > _high) && (filterdata[i + 1] > _high))
                    if ((filterdata[i + 2] > _high)) {
                        istart = 1;
                        max = filterdata[i + 2];
                        n = i + 2;
                        // Skipping ahead places i on the third high sample, which the same
                        // iteration then checks for a new maximum and for the tail.
                        i += 2;
                    }
            }
            if (istart != 0) if (filterdata[i] > max) {
                max = filterdata[i];
                n = i;
            }
            // A peak ends only after three consecutive samples fall below the threshold; a peak
            // still open at the end of the data is not recorded.
            if (istart != 0) // 找峰尾
                if ((filterdata[i] < _high)
                        && (filterdata[i + 1] < _high)
                        && (filterdata[i + 2] < _high)) {
                    // 记录峰值位置
                    _flags[peakCount] = n;
                    peakCount++;
                    istart = 0;
                }
        }

        if (peakCount < 2)
            return -1;
        else {
            int total = 0;
            int count = 0;
            total = _flags[peakCount - 1] - _flags[0];
            count = peakCount - 1;
            // Peaks at 100 and 500 with one between give count 2 and total 400, so 2 * 15000 / 400
            // = 75, rounded by adding 0.5 before truncation.
            return (int) ((double) count * 15000 / total + 0.5);
        }
    }
}
