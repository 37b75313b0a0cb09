/*
 * Holds one fault's threshold configuration as a plain bean: an id, coded indicator and condition
 * choices with produce and recover values and periods, tiered emergency and effect bounds, an on
 * flag, an update time and three further values. Nothing here validates or compares the numbers;
 * callers read them through getters and apply them elsewhere. Every field is primitive, so an
 * instance built with the default constructor reports 0 or 0.0 for anything not set, with no way
 * to tell that from a real zero.
 */
package com.huawei.fastresolve.common.model;

/**
 * 阈值设定
 *
 *
 */
public class ThresholdModel {
    /**
     * Plain long id of the fault this setting belongs to; equals and hashCode are not overridden,
     * so two models with the same id are still different objects in sets or maps.
     */
    private long faultId;
    /**
     * The enum-suffixed fields hold int codes only; their mapping to meanings is not defined in
     * this class, so any value, including negatives, is accepted.
     */
    private int indicatorEnum;
    private int produceConditionEnum;
    private double produceValue;
    private int recoveredConditionEnum;
    private double recoveredValue;
    private int emergencyEnum;
    /**
     * The four emergency bounds are doubles while the four effect bounds below are ints, so an
     * effect bound such as 2.5 cannot be stored and its setters take only whole numbers.
     */
    private double emergencyLow;
    private double emergencyMedium;
    private double emergencyHigh;
    private double emergencyVeryHigh;
    private int effectEnum;
    private int effectLow;
    private int effectMedium;
    private int effectHigh;
    private int effectVeryHigh;
    /**
     * on is an int rather than a boolean, so the class itself does not restrict it to 0 and 1.
     */
    private int on;
    /**
     * updateTime is a raw long; its unit and time base are not fixed by this class.
     */
    private long updateTime;
    /**
     * 故障阈值判断产生时的时间范围
     */
    private int producePeriod;
    /**
     * 故障阈值判断恢复时的时间范围
     */
    private int recoveredPeriod;

    /**
     * These three values default to 0.0 like the rest, so a setting read before they are filled
     * looks like an explicit zero.
     */
    private double hisProduceValue;

    private double lowProduceValue;

    private double lowRecoveredValue;




    public long getFaultId() {
        return faultId;
    }

    public int getIndicatorEnum() {
        return indicatorEnum;
    }

    public int getProduceConditionEnum() {
        return produceConditionEnum;
    }

    public double getProduceValue() {
        return produceValue;
    }

    public int getRecoveredConditionEnum() {
        return recoveredConditionEnum;
    }

    public double getRecoveredValue() {
        return recoveredValue;
    }

    public int getEmergencyEnum() {
        return emergencyEnum;
    }

    public double getEmergencyLow() {
        return emergencyLow;
    }

    public double getEmergencyMedium() {
        return emergencyMedium;
    }

    public double getEmergencyHigh() {
        return emergencyHigh;
    }

    public double getEmergencyVeryHigh() {
        return emergencyVeryHigh;
    }

    public int getEffectEnum() {
        return effectEnum;
    }

    public int getEffectLow() {
        return effectLow;
    }

    public int getEffectMedium() {
        return effectMedium;
    }

    public int getEffectHigh() {
        return effectHigh;
    }

    public int getEffectVeryHigh() {
        return effectVeryHigh;
    }

    public int getOn() {
        return on;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getProducePeriod() {
        return producePeriod;
    }

    public int getRecoveredPeriod() {
        return recoveredPeriod;
    }

    public double getHisProduceValue() {
        return hisProduceValue;
    }

    public double getLowProduceValue() {
        return lowProduceValue;
    }

    public double getLowRecoveredValue() {
        return lowRecoveredValue;
    }

    public void setFaultId(long faultId) {
        this.faultId = faultId;
    }

    public void setIndicatorEnum(int indicatorEnum) {
        this.indicatorEnum = indicatorEnum;
    }

    public void setProduceConditionEnum(int produceConditionEnum) {
        this.produceConditionEnum = produceConditionEnum;
    }

    public void setProduceValue(double produceValue) {
        this.produceValue = produceValue;
    }

    public void setRecoveredConditionEnum(int recoveredConditionEnum) {
        this.recoveredConditionEnum = recoveredConditionEnum;
    }

    public void setRecoveredValue(double recoveredValue) {
        this.recoveredValue = recoveredValue;
    }

    public void setEmergencyEnum(int emergencyEnum) {
        this.emergencyEnum = emergencyEnum;
    }

    public void setEmergencyLow(double emergencyLow) {
        this.emergencyLow = emergencyLow;
    }

    public void setEmergencyMedium(double emergencyMedium) {
        this.emergencyMedium = emergencyMedium;
    }

    public void setEmergencyHigh(double emergencyHigh) {
        this.emergencyHigh = emergencyHigh;
    }

    public void setEmergencyVeryHigh(double emergencyVeryHigh) {
        this.emergencyVeryHigh = emergencyVeryHigh;
    }

    public void setEffectEnum(int effectEnum) {
        this.effectEnum = effectEnum;
    }

    public void setEffectLow(int effectLow) {
        this.effectLow = effectLow;
    }

    public void setEffectMedium(int effectMedium) {
        this.effectMedium = effectMedium;
    }

    public void setEffectHigh(int effectHigh) {
        this.effectHigh = effectHigh;
    }

    public void setEffectVeryHigh(int effectVeryHigh) {
        this.effectVeryHigh = effectVeryHigh;
    }

    public void setOn(int on) {
        this.on = on;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setProducePeriod(int producePeriod) {
        this.producePeriod = producePeriod;
    }

    public void setRecoveredPeriod(int recoveredPeriod) {
        this.recoveredPeriod = recoveredPeriod;
    }

    public void setHisProduceValue(double hisProduceValue) {
        this.hisProduceValue = hisProduceValue;
    }

    public void setLowProduceValue(double lowProduceValue) {
        this.lowProduceValue = lowProduceValue;
    }

    public void setLowRecoveredValue(double lowRecoveredValue) {
        this.lowRecoveredValue = lowRecoveredValue;
    }



    /**
     * Built by string concatenation in declaration order, calling each getter, so doubles print in
     * Java's default form, for example 10000000.0 shows as 1.0E7, and a subclass overriding any
     * getter changes the output.
     */
    @Override
    public String toString() {
        return "ThresholdModel(faultId=" + this.getFaultId() + ", indicatorEnum=" + this.getIndicatorEnum() + ", produceConditionEnum=" + this.getProduceConditionEnum() + ", produceValue=" + this.getProduceValue() + ", recoveredConditionEnum=" + this.getRecoveredConditionEnum() + ", recoveredValue=" + this.getRecoveredValue() + ", emergencyEnum=" + this.getEmergencyEnum() + ", emergencyLow=" + this.getEmergencyLow() + ", emergencyMedium=" + this.getEmergencyMedium() + ", emergencyHigh=" + this.getEmergencyHigh() + ", emergencyVeryHigh=" + this.getEmergencyVeryHigh() + ", effectEnum=" + this.getEffectEnum() + ", effectLow=" + this.getEffectLow() + ", effectMedium=" + this.getEffectMedium() + ", effectHigh=" + this.getEffectHigh() + ", effectVeryHigh=" + this.getEffectVeryHigh() + ", on=" + this.getOn() + ", updateTime=" + this.getUpdateTime() + ", producePeriod=" + this.getProducePeriod() + ", recoveredPeriod=" + this.getRecoveredPeriod() + ", hisProduceValue=" + this.getHisProduceValue() + ", lowProduceValue=" + this.getLowProduceValue() + ", lowRecoveredValue=" + this.getLowRecoveredValue() + ")";
    }
}
