/*
 * Collects string names used by fault processing: a set of camel-case identifiers at the top
 * level, the column names of a performance detail table, and the count column of a fault count
 * table. It declares only constants and cannot be instantiated.
 */
package com.huawei.fastresolve.common.constant;

public final class FaultModelConstant {
    private FaultModelConstant() {
        // use by nobody
    }

    /**
     * The identifiers from here down to FINAL_NEW_FAULT are all distinct strings, so each can
     * serve as a unique key.
     */
    public static final String HIS_CLEARED_FAULT = "hisClearedFault";
    public static final String CSV_PRO_KEY_VALUES = "csvKeyValues";
    public static final String FAULT_GUASS = "faultGauss";
    public static final String FAULT_DRUID = "faultDruid";
    public static final String SCROLL_NEW_FAULT = "scrollNewFault";
    public static final String CLEAR_FAULT_COUNT = "clearFaultCount";
    public static final String FINAL_NEW = "finalNew";
    public static final String FINAL_CLEAR = "finalClear";
    public static final String FINAL_HIS_CLEAR = "finalHisClear";
    public static final String SCROLL_REMOVE_INV = "scrollRemoveInv";
    public static final String DELAY_REMOVE_INV = "delayRemoveInv";
    public static final String MANUAL_RECOVERY_INV = "manualRecoveryInv";
    public static final String FINAL_NEW_FAULT_COUNT = "finalNewFaultCount";
    public static final String FINAL_NEW_FAULT = "finalNewFault";

    /**
     * 性能表r20025的字段定义
     *
     */
    public static class FaultDetail {
        /**
         * The r20025 columns and these key columns are lower snake case; the fields from UUID
         * onward switch to camel case.
         */
        public static final String TIME_ID = "time_id";
        public static final String RES_INS_ID = "res_ins_id";
        public static final String ROW_ID = "row_id";
        public static final String R20025_P1002 = "r20025_p1002";
        public static final String R20025_P1003 = "r20025_p1003";
        public static final String R20025_P1004 = "r20025_p1004";
        public static final String R20025_P1005 = "r20025_p1005";
        public static final String R20025_P1006 = "r20025_p1006";
        public static final String R20025_P1007 = "r20025_p1007";
        public static final String R20025_P1008 = "r20025_p1008";
        public static final String R20025_P1010 = "r20025_p1010";
        public static final String R20025_P1011 = "r20025_p1011";
        public static final String R20025_P1012 = "r20025_p1012";
        public static final String R20025_P1013 = "r20025_p1013";
        public static final String R20025_P1014 = "r20025_p1014";
        public static final String R20025_P1015 = "r20025_p1015";
        public static final String R20025_P1016 = "r20025_p1016";
        public static final String R20025_P1017 = "r20025_p1017";
        public static final String R20025_P1018 = "r20025_p1018";
        public static final String R20025_P1019 = "r20025_p1019";
        public static final String R20025_P1020 = "r20025_p1020";
        public static final String R20025_I10001 = "r20025_i10001";
        public static final String R20025_I10002 = "r20025_i10002";
        public static final String R20025_I10003 = "r20025_i10003";
        /**
         * Going by the values, RES_TYPE names the column "type" and LASTTIME names
         * "lastExecuteTime".
         */
        public static final String UUID = "uuid";
        public static final String RES_TYPE = "type";
        public static final String FAULTOBJECTID = "faultObjectId";
        public static final String FAULTPOINTID = "faultPointId";
        public static final String EVENTTIME = "eventTime";
        public static final String FAULTID = "faultId";
        public static final String ATTRVALUE = "attrValue";
        public static final String LASTTIME = "lastExecuteTime";
    }

    /**
     * 告警表faultCount的字段定义
     *
     */
    public static class CountDetail {
        public static final String COUNT = "count";
    }
}
