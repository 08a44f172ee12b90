/*
 * Pairs a heart-rate value with a tick. The no-argument constructor sets both to zero.
 */
package cn.torraria.jialian.medicalathomeheart.bean;

/**
 * Description: 心跳
 */
public class HeartRate {

    public long tick;
    public short rate;

    public HeartRate() {

        this.rate = 0;
        this.tick = 0;
    }

    public HeartRate(short rate, long tick) {
        this.rate = rate;
        this.tick = tick;
    }

}
