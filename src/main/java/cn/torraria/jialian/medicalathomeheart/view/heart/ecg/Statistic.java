/*
 * Summary statistics and baseline removal for ECG sample lists, all static and stateless. Max,
 * Min, MaxIndex and both Avg methods scan a whole list, or an inclusive index range, in one pass.
 * BoxInfo gathers max, min and mean together into an Average holder. BaseLine uses BoxInfo for the
 * whole-list mean and subtracts a centred moving-average baseline around it.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart.ecg;

import java.util.ArrayList;

public class Statistic {
    /**
     * An empty list throws from get(0); Min and MaxIndex do the same.
     */
    public static Double Max(ArrayList<Double> data_) {
        double Max = data_.get(0);
        for (int i = 0; i < data_.size(); i++) {
            if (data_.get(i) > Max) {
                Max = data_.get(i);
            }
        }
        return Max;
    }

    public static Double Min(ArrayList<Double> data_) {
        double Min = data_.get(0);
        for (int i = 0; i < data_.size(); i++) {
            if (data_.get(i) < Min) {
                Min = data_.get(i);
            }
        }
        return Min;
    }

    /**
     * Running mean avg = (avg*i + x)/(i+1); e.g. [2, 4, 6] steps through 2, 3, 4. An empty list
     * returns 0.
     */
    public static Double Avg(ArrayList<Double> data_) {
        double Avg = 0;
        for (int i = 0; i < data_.size(); i++) {
            Avg = (Avg * i + data_.get(i)) / (i + 1);
        }
        return Avg;
    }

    /**
     * The strict > keeps the first index when the maximum repeats.
     */
    public static int MaxIndex(ArrayList<Double> data_) {
        double Max = data_.get(0);
        int index = 0;
        for (int i = 0; i < data_.size(); i++) {
            if (data_.get(i) > Max) {
                Max = data_.get(i);
                index = i;
            }
        }
        return index;
    }

    /**
     * Both bounds are inclusive; this is the same running mean as Avg, counted from start_. When
     * end_ < start_ it returns 0.
     */
    public static Double Avg(ArrayList<Double> data_, int start_, int end_) {
        double Avg = 0;
        for (int i = start_; i <= end_; i++) {
            Avg = (Avg * (i - start_) + data_.get(i)) / ((i - start_) + 1);
        }
        return Avg;
    }

    /**
     * Inclusive range; the first index of the maximum wins.
     */
    public static int MaxIndex(ArrayList<Double> data_, int start_, int end_) {
        double Max = data_.get(start_);
        int index = start_;
        for (int i = start_; i <= end_; i++) {
            if (data_.get(i) > Max) {
                Max = data_.get(i);
                index = i;
            }
        }
        return index;
    }

    public static ArrayList<Double> BaseLine(ArrayList<Double> data_, int length_input_) {
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(data_);
        ArrayList<Double> baseline = new ArrayList<>();
        baseline.addAll(data_);

        int length_ = length_input_;
        Average average = BoxInfo(data_, 0, data_.size() - 1);
        // 滤波窗
        length_ *= 3;
        length_ /= 2;

        // Centred mean over the length_/2*2 samples around i, as in Filter.MoveWindowMiddleFilter.
        for (int i = length_ / 2; i < data_.size() - length_ / 2; i++) {
            double sum = 0;
            for (int window_i = i - length_ / 2; window_i < i + length_ / 2; window_i++) {
                sum += data_.get(window_i);
            }
            baseline.set(i, sum / (length_ / 2 * 2));
        }
        // 两端不足一个窗长的部分沿用最近的基线值
        for (int i = 0; i < length_ / 2; i++) {
            // The left edge copies the first computed centre; the right-edge loop below copies the
            // last one.
            baseline.set(i, baseline.get(length_ / 2));
        }
        for (int i = data_.size() - length_ / 2; i < data_.size(); i++) {
            baseline.set(i, baseline.get(data_.size() - length_ / 2 - 1));
        }
        for (int i = 0; i < data_.size(); i++) {
            // Subtracting the baseline's offset from the whole-list mean removes drift but keeps
            // the overall level; e.g. sample 5, baseline 3 and mean 2 give 4.
            result.set(i, data_.get(i) - (baseline.get(i) - average._avg));
        }
        return result;
    }

    /**
     * Indices are inclusive; end_index is clamped to the last element, but begin_index is not
     * checked.
     */
    public static Average BoxInfo(ArrayList<Double> data_, int begin_index, int end_index) {
        Average average = new Average();
        average._min = data_.get(begin_index);
        average._max = data_.get(begin_index);
        average._avg = data_.get(begin_index);
        int end = end_index;
        if (end > data_.size() - 1) {
            end = data_.size() - 1;
        }
        for (int n = begin_index; n <= end; n++) {
            // On the first pass this reduces to the first sample; after that it is the same
            // running mean as Avg.
            average._avg = (average._avg * (n - begin_index) + data_.get(n)) / ((n - begin_index) + 1);
            if (data_.get(n) > average._max) {
                average._max = data_.get(n);
            } else if (data_.get(n) < average._min) {
                average._min = data_.get(n);
            }
        }
        return average;
    }

    /**
     * Plain mutable holder that BoxInfo fills.
     */
    public static class Average {
        public double _max;
        public double _min;
        public double _avg;
    }
}
