/*
 * Static, stateless filters for ECG sample lists: every public list method returns a new list the
 * same length as its input and never changes the input. Middle, GaussFilter and both Filter50HZ
 * overloads run through conv, which does a full convolution and then cuts out a window aligned on
 * the kernel centre; the double[] overload wraps the list version. The moving-window and recursive
 * filters compute only where their window or recursion fits, and copy the other input samples
 * through unchanged. Max and Min are int helpers that bound conv's inner loop.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart.ecg;

import java.util.ArrayList;

/**
 * Name : Filter
 *
 * Description : 滤波功能集合
 */
public class Filter {
    /**
     * 均值滤波，从左到右，4次
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> Middle(ArrayList<Double> data_) {
        // The four equal weights sum to 1, so a constant signal passes unchanged. conv centres the
        // kernel at offset n/2 = 2, so output m averages input samples m-1 to m+2 where they
        // exist. Near either end fewer samples fall inside, so values there shrink toward zero.
        return conv(data_, new double[]{0.25, 0.25, 0.25, 0.25});
    }

    /**
     * 高斯滤波，15点卷积核
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> GaussFilter(ArrayList<Double> data_) {
        // 15 taps; conv reads its output from offset 7, so sample m combines input samples m-7 to
        // m+7 where they exist.
        return conv(data_, new double[]{0.0400647030548777, 0.0506919324912871,
                0.061671751228014, 0.0721446660064529, 0.0811507778452007, 0.0877711240371997,
                0.0912811592237752, 0.0912811592237752, 0.0877711240371997,
                0.0811507778452007, 0.0721446660064529, 0.061671751228014, 0.0506919324912871,
                0.0400647030548777, 0.0304477722263854});
    }

    /**
     * 高通滤波，目的为去除直流漂移，保留差分信号
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> HighFilter(ArrayList<Double> data_) {
        // Copying the input makes result[0] equal data_[0], which seeds the recursion.
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        try {
            for (int y = 1; y < data_.size(); y++) {
                // Each output decays the previous output by 0.92 and adds the absolute step
                // between neighbouring inputs, so flat stretches fade and sharp changes build up;
                // e.g. input [0, 1, 1] gives [0, 1, 0.92]. It reads result[y-1], so the loop must
                // run left to right.
                result.set(y, 0.92 * result.get(y - 1) + Math.abs(data_.get(y) - data_.get(y - 1)));
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * 低通滤波，75点滑动均值
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> LowFilter(ArrayList<Double> data_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        int length = 75;
        try {
            // Only indices 75 and up are replaced; lists of 75 samples or fewer, and the first 75
            // samples of longer ones, come back as copies of the input.
            for (int y = length; y < data_.size(); y++) {
                double sum = 0;
                for (int y_length = y - length; y_length < y; y_length++) {
                    sum += data_.get(y_length);
                }
                // The mean covers the 75 samples before y, not y itself, so the output lags the
                // input.
                result.set(y, sum / length);
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * 求最大值，提取R波
     *
     * @param data_    待处理数据
     * @param length_input_     滤波窗长度
     * @return 处理后数据
     */
    public static ArrayList<Double> RFilter(ArrayList<Double> data_, int length_input_) {
        int length_ = length_input_;
        // Windows shorter than 50 samples are raised to 50.
        if (length_ < 50) {
            length_ = 50;
        }
        double Max = -1000;
        int MaxIndex = 0;
        ArrayList<Double> result = new ArrayList<>();
        // Zero-fill so every position not chosen as a window maximum reads 0; a list of at most
        // length_/2*2 samples stays all zeros.
        for (int result_i = 0; result_i < data_.size(); result_i++) {
            result.add(0.0);
        }
        // For centre i the window is the length_/2*2 samples from i-length_/2 up to but not
        // including i+length_/2; e.g. length 50 at i = 30 covers samples 5 to 54.
        for (int i = length_ / 2; i < data_.size() - length_ / 2; i++) {
            // The search starts at -1000, so a window whose samples are all at or below -1000
            // keeps MaxIndex from the previous window.
            Max = -1000;
            for (int window_i = i - length_ / 2; window_i < i + length_ / 2; window_i++) {
                if (data_.get(window_i) > Max) {
                    Max = data_.get(window_i);
                    MaxIndex = window_i;
                }
            }
            // The whole window is cleared before its peak is written, so a sample survives only if
            // it is the maximum of the last window that covers it. Peaks of earlier overlapping
            // windows that lose there are erased.
            for (int result_i = i - length_ / 2; result_i < i + length_ / 2; result_i++) {
                result.set(result_i, 0.0);
            }
            result.set(MaxIndex, data_.get(MaxIndex));
        }
        return result;
    }

    /**
     * 一阶递推平滑滤波
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> QRSFilter(ArrayList<Double> data_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        // Samples 0 and 1 and the last two are copied unchanged; sample 1 seeds the recursion.
        for (int i = 2; i < data_.size() - 2; i++) {
            // Exponential smoothing: each output keeps 98% of the previous output and takes 2% of
            // the new input; e.g. previous 10 and input 20 give 10.2.
            result.set(i, 0.02 * data_.get(i) + 0.98 * result.get(i - 1));
        }
        return result;
    }

    /**
     * 向右移动均值滤波
     *
     * @param data_   待处理数据
     * @param length_ 滤波窗长度
     * @return 处理后数据
     */
    public static ArrayList<Double> MoveWindowRightFilter(ArrayList<Double> data_, int length_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        // Trailing mean of the length_ samples before index, with index itself excluded; the first
        // length_ samples are copied through.
        for (int index = length_; index < data_.size(); index++) {
            double sum = 0;
            for (int sum_i = index - length_; sum_i < index; sum_i++) {
                sum += data_.get(sum_i);
            }
            result.set(index, sum / length_);
        }
        return result;
    }

    /**
     * 向左移动均值滤波
     *
     * @param data_   待处理数据
     * @param length_ 滤波窗长度
     * @return 处理后数据
     */
    public static ArrayList<Double> MoveWindowLeftFilter(ArrayList<Double> data_, int length_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        // Leading mean of the length_ samples that start at index; the last length_ samples are
        // copied through.
        for (int index = 0; index < data_.size() - length_; index++) {
            double sum = 0;
            for (int sum_i = index; sum_i < index + length_; sum_i++) {
                sum += data_.get(sum_i);
            }
            result.set(index, sum / length_);
        }
        return result;
    }

    /**
     * 居中均值滤波
     *
     * @param data_   待处理数据
     * @param length_ 滤波窗长度
     * @return 处理后数据
     */
    public static ArrayList<Double> MoveWindowMiddleFilter(ArrayList<Double> data_, int length_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        // With half-window h = length_/2, centres from h to size-h-1 are averaged over indices
        // index-h to index+h-1.
        for (int index = length_ / 2; index < data_.size() - length_ / 2; index++) {
            double sum = 0;
            for (int sum_i = index - length_ / 2; sum_i < index + length_ / 2; sum_i++) {
                sum += data_.get(sum_i);
            }
            // Dividing by h*2 rather than length_ matches the sample count when length_ is odd;
            // e.g. length_ 5 gives h = 2 and a 4-sample window.
            result.set(index, sum / (length_ / 2 * 2));
        }
        return result;
    }

    /**
     * 数值卷积
     *
     * @param x 待处理数据
     * @param W 卷积核
     * @return 处理后数据
     */
    public static ArrayList<Double> conv(ArrayList<Double> x, double[] W) {
        // The full convolution has k+n-1 slots, each starting at 0 and accumulating.
        ArrayList<Double> middle_result = new ArrayList<>();
        int k = x.size();
        int n = W.length;
        int y = k + n - 1;
        for (int t = 0; t < y; t++) {
            middle_result.add(0.0);
        }
        for (int y_i = 0; y_i < y; y_i++) {
            // The bounds keep x_i inside the input and y_i-x_i inside the kernel; e.g. with k = 5
            // and n = 4, y_i = 1 gives x_i from 0 to 1.
            for (int x_i = Max(0, y_i - n + 1); x_i <= Min(y_i, k - 1); x_i++) {
                middle_result.set(y_i, middle_result.get(y_i) + x.get(x_i) * W[y_i - x_i]);
            }

        }
        ArrayList<Double> result = new ArrayList<>();
        for (int m = 0; m < k; m++) {
            // Taking k samples from offset n/2 trims the convolution back to the input length with
            // the kernel centred; e.g. k = 5 and n = 4 keep indices 2 to 6 of 8. An empty input
            // yields an empty list.
            result.add(middle_result.get(n / 2 + m));
        }
        return result;
    }

    /**
     * 50HZ滤波
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static ArrayList<Double> Filter50HZ(ArrayList<Double> data_) {

        double[] W = new double[]{-0.0104, 0.0067, 0.0021, -0.0002, 0.0000,
                0.0013, 0.0018, 0.0011, 0.0001, 0.0000, 0.0006, 0.0010, 0.0007, 0.0001, -0.0001,
                0.0003, 0.0006, 0.0004, -0.0000, 0.0000, 0.0020, 0.0003, 0.0001, -0.0000, 0.0001,
                0.0002, 0.0001, -0.0002, -0.0000, 0.0004, 0.0003, -0.0002, -0.0005, 0.0000, 0.0006,
                0.0004, -0.0005, -0.0006, 0.0001, 0.0010, 0.0006, -0.0007, -0.0011, 0.0001, 0.0014,
                0.0007, -0.0010, -0.0015, 0.0002, 0.0018, 0.0009, -0.0013, -0.0018, 0.0003, 0.0021,
                0.0010, -0.0016, -0.0021, 0.0004, 0.0025, 0.0011, -0.0019, -0.0024, 0.0005, 0.0028,
                0.0012, -0.0021, -0.0026, 0.0005, 0.0030, 0.0013, -0.0022, -0.0027, 0.0006, 0.0031,
                0.0013, -0.0023, -0.0027, 0.0006, 0.0031, 0.0013, -0.0023, -0.0027, 0.0006, 0.0030,
                0.0012, -0.0022, -0.0024, 0.0006, 0.0027, 0.0010, -0.0019, -0.0021, 0.0005, 0.0022,
                0.0008, -0.0015, -0.0016, 0.0004, 0.0014, 0.0005, -0.0010, -0.0009, 0.0002, 0.0007,
                0.0002, -0.0003, -0.0001, 0.0000, -0.0003, -0.0002, 0.0005, 0.0009, -0.0002, -0.0015,
                -0.0007, 0.0015, 0.0020, -0.0006, -0.0029, -0.0012, 0.0026, 0.0032, -0.0009, -0.0044,
                -0.0018, 0.0038, 0.0016, -0.0014, -0.0060, -0.0024, 0.0052, 0.0060, -0.0018, -0.0078,
                -0.0030, 0.0065, 0.0075, -0.0023, -0.0096, -0.0036, 0.0080, 0.0090, -0.0029, -0.0114,
                -0.0042, 0.0095, 0.0105, -0.0034, -0.0132, -0.0018, 0.0109, 0.0119, 0.0040, -0.0150,
                -0.0053, 0.0123, 0.0133, -0.0045, -0.0167, -0.0058, 0.0137, 0.0116, -0.0050, -0.0182,
                -0.0062, 0.0148, 0.0157, -0.0055, -0.0196, -0.0066, 0.0160, 0.0167, -0.0060, -0.0298,
                -0.0069, 0.0169, 0.0175, -0.0064, -0.0218, -0.0071, 0.0177, 0.0181, 0.0067, -0.0225,
                -0.0072, 0.0182, 0.0185, -0.0969, -0.0228, -0.0072, 0.0186, 0.0196, -0.0071, 0.9770,
                -0.0071, 0.0186, 0.0186, -0.0072, -0.0229, -0.0069, 0.0185, 0.0182, -0.0072, -0.0225,
                -0.0067, 0.0181, 0.0177, -0.0071, 0.0218, -0.0064, 0.0175, 0.0169, -0.0069, -0.0208,
                -0.0060, 0.0167, 0.0160, -0.0066, -0.0196, -0.0055, 0.0157, 0.0149, -0.0062, -0.0182,
                -0.0050, 0.0146, 0.0137, -0.0058, -0.0167, -0.0015, 0.0133, 0.0123, -0.0053, -0.0150,
                -0.0040, 0.0119, 0.0109, -0.0018, -0.0132, -0.0034, 0.0105, 0.0095, -0.0042, -0.0114,
                -0.0029, 0.0090, 0.0080, -0.0036, -0.0056, -0.0023, 0.0075, 0.0065, -0.0030, -0.0078,
                -0.0018, 0.0060, 0.0052, -0.0024, -0.0060, -0.0014, 0.0046, 0.0038, -0.0018, -0.0044,
                -0.0009, 0.0032, 0.0026, -0.0012, -0.0029, -0.0006, 0.0020, 0.0015, -0.0007, -0.0015,
                -0.0002, 0.0009, 0.0005, -0.0002, -0.0003, 0.0000, -0.0001, -0.0003, 0.0002, 0.0007,
                0.0002, -0.0000, -0.0010, 0.0050, 0.0016, 0.0004, -0.0016, -0.0015, 0.0008, 0.0022,
                0.0005, -0.0021, -0.0019, 0.0010, 0.0027, 0.0006, -0.0024, -0.0022, 0.0012, 0.0030,
                0.00006, -0.0027, -0.0023, 0.0013, 0.0031, 0.0006, -0.0027, -0.0023, 0.00013,
                0.00031, 0.0006, -0.0027, -0.0022, 0.0013, 0.0030, 0.0005, -0.0026, -0.0021,
                0.0012, 0.0028, 0.0005, -0.0024, -0.0019, 0.0011, 0.0025, 0.0004, -0.0021, -0.0015,
                0.0010, 0.0021, 0.0003, -0.0018, -0.0013, 0.0009, 0.0018, 0.0002, -0.0015, -0.0010,
                0.0007, 0.0014, 0.0001, -0.0011, -0.0007, 0.0006, 0.0010, 0.0001, -0.0008, -0.0005,
                0.0004, 0.0006, 0.0000, -0.0005, -0.0002, 0.0003, 0.0004, -0.0000, -0.0002, 0.0001,
                0.0002, 0.0001, -0.0000, 0.0001, 0.0003, 0.0002, -0.0000, -0.0000, 0.0004, 0.0006,
                0.0003, -0.0001, 0.0001, 0.0007, 0.0001, 0.0006, 0.0000, 0.0001, 0.0011, 0.0018,
                0.0013, 0.0000, -0.0002, 0.0021, 0.0067, -0.0104
        };
        // conv keeps the output length equal to data_.size() and aligns the output on offset
        // W.length/2 of the table.
        ArrayList<Double> result = conv(data_, W);
        return result;
    }

    /**
     * 50HZ滤波
     *
     * @param data_ 待处理数据
     * @return 处理后数据
     */
    public static double[] Filter50HZ(double[] data_) {
        int length = data_.length;
        ArrayList<Double> dataList = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            dataList.add(data_[index]);
        }
        // The list version returns exactly length values, so copying back by index fills the
        // array.
        ArrayList<Double> result = Filter50HZ(dataList);
        double[] res = new double[length];
        for (int index = 0; index < length; index++) {
            res[index] = result.get(index);
        }
        return res;
    }

    /**
     * Used by conv for its loop bounds; when the inputs are equal, either one is returned.
     */
    public static int Max(int a_, int b_) {
        if (a_ > b_) {
            return a_;
        } else {
            return b_;
        }
    }

    /**
     * Counterpart of Max that gives conv its upper loop bound.
     */
    public static int Min(int a_, int b_) {
        if (a_ > b_) {
            return b_;
        } else {
            return a_;
        }
    }
}
