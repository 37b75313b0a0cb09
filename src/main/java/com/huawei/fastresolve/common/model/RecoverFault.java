/*
 * Bundles the Spark datasets that one pass of fault raising and clearing builds or reads, so steps
 * can hand them along as a single object. Each field is only a reference to a Dataset of rows:
 * setting it runs no query, and a getter hands back the same lazy plan that was stored. All fields
 * start null, so a step must set a dataset before a later step reads it, or the reader gets null.
 */
package com.huawei.fastresolve.common.model;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 故障产生与恢复过程中的各类数据集
 *
 *
 */
public class RecoverFault {
    /**
     * The class does not relate any field to another; nothing checks that datasets set here share
     * a schema or come from the same window.
     */
    private Dataset<Row> newFault;
    private Dataset<Row> clearFault;
    private Dataset<Row> hisNewFault;
    private Dataset<Row> clearFaultCount;
    // 清除的手动录入的INV信息
    private Dataset<Row> manualRemoveInv;
    // 恢复的手动录入的INV信息
    private Dataset<Row> manualRecoveryInv;
    // 窗口时间
    private Dataset<Row> period;
    // 高斯数据库保存未清除故障
    private Dataset<Row> gaussUnclearedFault;
    // 已清除的历史故障
    private Dataset<Row> hisClearedFault;
    // 新产生故障的统计
    private Dataset<Row> newFaultCount;

    /**
     * No comment states what columns the threshold datasets hold; the Row type leaves the schema
     * to whoever builds them.
     */
    private Dataset<Row> thresSettings;

    private Dataset<Row> unCrossThresholdSet;

    /**
     * Setters replace the stored reference, so a setter called twice keeps only the last dataset,
     * and passing null empties the field again.
     */
    public void setNewFault(Dataset<Row> newFault) {
        this.newFault = newFault;
    }

    public void setClearFault(Dataset<Row> clearFault) {
        this.clearFault = clearFault;
    }

    public void setHisNewFault(Dataset<Row> hisNewFault) {
        this.hisNewFault = hisNewFault;
    }

    public void setClearFaultCount(Dataset<Row> clearFaultCount) {
        this.clearFaultCount = clearFaultCount;
    }

    public void setManualRemoveInv(Dataset<Row> manualRemoveInv) {
        this.manualRemoveInv = manualRemoveInv;
    }

    public void setManualRecoveryInv(Dataset<Row> manualRecoveryInv) {
        this.manualRecoveryInv = manualRecoveryInv;
    }

    public void setPeriod(Dataset<Row> period) {
        this.period = period;
    }

    public void setGaussUnclearedFault(Dataset<Row> gaussUnclearedFault) {
        this.gaussUnclearedFault = gaussUnclearedFault;
    }

    public void setHisClearedFault(Dataset<Row> hisClearedFault) {
        this.hisClearedFault = hisClearedFault;
    }

    public void setNewFaultCount(Dataset<Row> newFaultCount) {
        this.newFaultCount = newFaultCount;
    }

    public void setThresSettings(Dataset<Row> thresSettings) {
        this.thresSettings = thresSettings;
    }

    public void setUnCrossThresholdSet(Dataset<Row> unCrossThresholdSet) {
        this.unCrossThresholdSet = unCrossThresholdSet;
    }

    public Dataset<Row> getNewFault() {
        return newFault;
    }

    public Dataset<Row> getClearFault() {
        return clearFault;
    }

    public Dataset<Row> getHisNewFault() {
        return hisNewFault;
    }

    public Dataset<Row> getClearFaultCount() {
        return clearFaultCount;
    }

    public Dataset<Row> getManualRemoveInv() {
        return manualRemoveInv;
    }

    public Dataset<Row> getManualRecoveryInv() {
        return manualRecoveryInv;
    }

    public Dataset<Row> getPeriod() {
        return period;
    }

    public Dataset<Row> getGaussUnclearedFault() {
        return gaussUnclearedFault;
    }

    public Dataset<Row> getHisClearedFault() {
        return hisClearedFault;
    }

    public Dataset<Row> getNewFaultCount() {
        return newFaultCount;
    }

    public Dataset<Row> getThresSettings() {
        return thresSettings;
    }

    public Dataset<Row> getUnCrossThresholdSet() {
        return unCrossThresholdSet;
    }
}
