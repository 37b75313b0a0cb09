/*
 * Holds the settings of one parquet query: table name, column names, time bounds, a where
 * condition, slice period and partition policy name. It is a plain value holder whose only logic
 * is copying the column name array on the way in and out.
 */
package com.huawei.fastresolve.common.parquet;

/**
 * parquet query info
 */
public class QueryCriteriaParquet {
    private String tableName;
    private String[] columnNames;
    /**
     * Both time bounds stay -1 until their setters are called.
     */
    private long startTime = -1;
    private long endTime = -1;
    private String whereCondition;
    /**
     * Defaults to NONE, which getFileList reads as the single no-time folder, and to the DEFAULT
     * policy name.
     */
    private ESlicePeriod slicePeriod = ESlicePeriod.NONE;
    private String partPolicyName = ParquetConstant.PART_POLICY_NAME;

    /**
     * QueryCriteriaParquet
     *
     * @param tableName table name
     */
    public QueryCriteriaParquet(String tableName) {
        this.tableName = tableName;
    }

    /**
     * setStartTime
     *
     * @param startTime start time
     */
    public void setStartTime(Long startTime) {
        // The Long argument is unboxed, so passing null throws NullPointerException; setEndTime
        // behaves the same.
        this.startTime = startTime;
    }

    /**
     * setEndTime
     *
     * @param endTime end time
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * setColumnNames
     *
     * @param columnNames column names
     */
    public void setColumnNames(String[] columnNames) {
        if (null != columnNames) {
            // Cloned so later changes to the caller's array do not alter this query.
            this.columnNames = columnNames.clone();
        } else {
            this.columnNames = null;
        }
    }

    /**
     * getColumnNames
     *
     * @return column names
     */
    public String[] getColumnNames() {
        if (null != columnNames) {
            return columnNames.clone();
        }

        // Returns an empty array instead of null when no columns were set.
        return new String[0];
    }

    public QueryCriteriaParquet() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getWhereCondition() {
        return whereCondition;
    }

    public void setWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
    }

    public ESlicePeriod getSlicePeriod() {
        return slicePeriod;
    }

    public void setSlicePeriod(ESlicePeriod slicePeriod) {
        this.slicePeriod = slicePeriod;
    }

    public String getPartPolicyName() {
        return partPolicyName;
    }

    public void setPartPolicyName(String partPolicyName) {
        this.partPolicyName = partPolicyName;
    }

}
