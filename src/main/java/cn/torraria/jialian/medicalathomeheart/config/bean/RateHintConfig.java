/*
 * Plain holder for the heart-rate hint switch and its lower and upper bounds.
 */
package cn.torraria.jialian.medicalathomeheart.config.bean;

public class RateHintConfig {
    public boolean isShowHint;
    public int min;
    public int max;
}
