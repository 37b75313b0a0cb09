/*
 * Produces fault 1047 records from two sources, r8003_i11002 in the 8003 table and r11013_i10001
 * in the 11013 table, and merges the two per-source results with Dataset.union. init loads one
 * ThresholdModel per source from csv_threshold_settings_output. The new, clear and un-crossed
 * methods then fill the numbered slots in the SQL templates from those models through
 * TqlUtil.format, and run the results with SparkUtils.doSQL. A value above the produce threshold
 * raises a new fault. A value at or below the recovered threshold, other than -1.879048191E9,
 * clears one. The history and count queries only filter shared tables on r20025_p1014 = 1047.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.eth;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.model.ThresholdModel;
import com.huawei.fastresolve.common.util.ThresholdSettings;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import lombok.extern.slf4j.Slf4j;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

@Slf4j
public class EthInterfacePacketLossUtil implements FaultGenerateInterface {

    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_eth_output";
    private static final String CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_eth_output";
    /**
     * Source table for the r8003_i11002 indicator.
     */
    private static final String DATA_RES_8003_TBL = "csv_data_res_8003_5_output";
    /**
     * Source table for the r11013_i10001 indicator.
     */
    private static final String DATA_RES_11013_TBL = "csv_data_res_11013_5_output";
    private static final String FROM = " from ";
    private static final String SELECT = "select ";
    private static final String TIME_ID = " as time_id,";
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_eth_output";
    /**
     * get8003NewFault SQL
     */
    String get8003NewFault = "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1047)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,"
            + "1047)) as row_id,2 as r20025_p1002,10 as r20025_p1003, r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,''reason_1047'' as r20025_p1006,"
            + "concat_ws('','',''detail_1047'',r8003_i11002)"
            + " as r20025_p1007,null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011,"
            + "buildUserDataForBandWith(11002,res_ins_id,300,8003,res_ins_id)"
            + " as r20025_p1012,null as r20025_p1013,1047 as r20025_p1014,1 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,ponPositionPointId(r8003_p1002)"
            + " as r20025_p1017,0 AS r20025_i10001,time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,r8003_p1004 as r20025_p1019,r8003_p1007"
            + " as r20025_p1020, GetSingleIndicatorEmergency(r8003_i11002,"
            + "cast({0,number,#.##} as double),  cast({1,"
            + "number,#.##} as double),"
            + "cast({2,number,#.##} as double), cast({3,number,#.##} as double)) as r20025_i10004,"
            + "0 as r20025_i10005  from " + DATA_RES_8003_TBL + " where r8003_i11002 is not null "
            + "and r8003_i11002 > {4,number,#.##}";

    /**
     * get11013NewFault SQL
     */
    String get11013NewFault = "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1047)) "
            + "as res_ins_id,hash(concat_ws(''_'',unix_timestamp()," +
            "r11013_p1016,r11013_p1004,1047)) as row_id,2 as r20025_p1002,"
            + "10 as r20025_p1003, r11013_p1022 as r20025_p1004,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1005,''reason_1047'' as r20025_p1006,"
            + "concat_ws('','',''detail_1047'',r11013_i10001)"
            + " as r20025_p1007,null as r20025_p1008," + "2 as r20025_p1010,3 as r20025_p1011,"
            + "buildUserDataForBandWith(10001,res_ins_id,300,11013,res_ins_id)"
            + " as r20025_p1012,null as r20025_p1013,1047 as r20025_p1014,1 as r20025_p1015,"
            + "r11013_p1012 as r20025_p1016,ponPositionPointId(r11013_p1002)"
            + " as r20025_p1017,0 AS r20025_i10001,time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,r11013_p1004 as r20025_p1019,r11013_p1016"
            + " as r20025_p1020, GetSingleIndicatorEmergency(r11013_i10001,"
            + "cast({0,number,#.##} as double),  cast({1,"
            + "number,#." + "#" + "#} as double),"
            + "cast({2,number,#.##} as double), cast({3,number,#.##} as double)) as r20025_i10004,0 "
            + "as r20025_i10005  from " + DATA_RES_11013_TBL + " where r11013_i10001 is not null and "
            + "r11013_i10001 > {4,number,#.##}";

    /**
     * 8003 clear fault sql
     */
    String get8003ClearFalut = "select unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003  "
            + "from " + DATA_RES_8003_TBL + " perf,"
            + HIS_NEW_FAULT_TBL + " hisAlarm where r8003_i11002 is not null  and "
            + "r8003_i11002 <= {0,number,#.##} and r8003_i11002 != -1.879048191E9  and "
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1047))=hisAlarm.res_ins_id";

    /**
     * 11013 clear fault sql
     */
    String get11013ClearFault = "select unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003  "
            + "from " + DATA_RES_11013_TBL + " perf,"
            + HIS_NEW_FAULT_TBL + " hisAlarm where r11013_i10001 is not null and "
            + "r11013_i10001 <= {0,number,#.##}  and r11013_i10001 != -1.879048191E9  "
            +
            "and generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1047))=hisAlarm.res_ins_id";
    /**
     * 8003 unCrossingDataset SQL
     */
    String get8003UnCrossingDataset = "select unix_timestamp() * 1000 as time_id, "
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1047)) as res_ins_id from "
            + DATA_RES_8003_TBL + " where r8003_i11002 is not null and r8003_i11002 != -1.879048191E9 "
            + "and r8003_i11002 <= {0,number,#.##}";

    /**
     * 11013 unCrossingDataset SQL
     */
    String get11013UnCrossingDataset = "select unix_timestamp() * 1000 as time_id, "
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1047)) as res_ins_id from "
            + DATA_RES_11013_TBL + " where r11013_i10001 is not null and r11013_i10001 "
            + "<= {0,number,#.##} and r11013_i10001 != -1.879048191E9";

    /**
     * Holds the thresholds for the 8003 source. init replaces the initial empty model. getNewAlarm
     * reads its on flag, and all three query builders read its threshold values.
     */
    private ThresholdModel pkLossModel = new ThresholdModel();

    /**
     * Plays the same role for the 11013 source.
     */
    private ThresholdModel pkLoss11013Model = new ThresholdModel();

    /**
     *
     * @param type
     *            0 new new_alarm;1 clear new alarm;2 old alarm;
     *            3 clear alarm count;4 new alarm count;5 unCrossDataSet;
     * @return Dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(final int type) {
        // Any code outside the six cases returns null.
        switch (type) {
            case Constant.FaultType.NEW_FAULT:
                return getNewAlarm();
            case Constant.FaultType.CLEARED_FAULT:
                return getClearedAlarm();
            case Constant.FaultType.HIS_FAULT:
                return getHistoryAlarm();
            case Constant.FaultType.CLEARED_FAULT_COUNT:
                return getClearFaultCount();
            case Constant.FaultType.NEW_FAULT_COUNT:
                return getNewFaultCount();
            case Constant.FaultType.UN_CRS_SET:
                return getUnCrossDataSet();
            default:
                return null;
        }
    }

    /**
     * 初始化相关配置
     *
     * @param pipelineExecutionContext
     *            数据上下文
     */
    @Override
    public void init(final IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        pkLossModel = new ThresholdModel();
        // indicatorEnum 2 selects the fault 1047 settings for the 8003 source; the query below
        // uses indicatorEnum 3 for the 11013 source. getInterfacePklSetting turns each result set
        // into a model.
        String pkSql = "select  * from csv_threshold_settings_output where faultid = 1047 "
                + " and indicatorEnum = 2";
        Dataset<Row> pkThreshold = SparkUtils.doSQL(pkSql);
        pkLossModel = thresholdSettings.getInterfacePklSetting(pkThreshold);
        pkLoss11013Model = new ThresholdModel();
        String pk11013Sql = "select  * from csv_threshold_settings_output where faultid = 1047 "
                + " and indicatorEnum = 3";
        Dataset<Row> pk11013Threshold = SparkUtils.doSQL(pk11013Sql);
        pkLoss11013Model = thresholdSettings.getInterfacePklSetting(pk11013Threshold);
        log.warn("get eth/olt interface packet loss config success.{}",
                pkLossModel.toString());
        log.warn("get eth/olt interface 11013 packet loss config success.{}",
                pkLoss11013Model.toString());

    }

    /**
     *
     * @return Dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // 获取8003和11013新增数据集
        if (pkLossModel.getOn() == 0 && pkLoss11013Model.getOn() == 0) {
            // When both sources are switched off, no query runs and the caller receives null
            // instead of an empty dataset.
            return null;
        }
        // Each call yields null when that source's on flag is not 1. The templates use
        // MessageFormat-style slots: {0} to {3} are the four emergency thresholds passed to
        // GetSingleIndicatorEmergency, and {4} is the produce value. A #.## pattern writes 10.0 as
        // 10 and 12.5 as 12.5. The doubled quotes, as in ''_'', are MessageFormat escapes for a
        // single quote.
        Dataset<Row> new8003Fault = getNewFault(pkLossModel, get8003NewFault);
        Dataset<Row> new11013Fault = getNewFault(pkLoss11013Model, get11013NewFault);
        // Both new-fault templates select the same columns in the same order, which union needs
        // because it matches columns by position.
        if (new8003Fault != null && new11013Fault != null) {
            return new8003Fault.union(new11013Fault);
        }
        // Example: with the 8003 flag at 1 and the 11013 flag at 0, new11013Fault is null and the
        // 8003 rows are returned alone.
        if (new8003Fault != null) {
            return new8003Fault;
        }
        // This line is reached only when new8003Fault is null. It returns the 11013 result, or
        // null if neither flag is 1, for instance when both flags hold a value other than 0 or 1.
        return new11013Fault;
    }

    /**
     * Arguments to format are positional: very high, high, medium and low emergency values, then
     * the produce value, filling slots {0} to {4}. A row counts as new only when its indicator is
     * non-null and strictly greater than the produce value.
     */
    private Dataset<Row> getNewFault(final ThresholdModel lossModel, final String newFaultSql) {
        Dataset<Row> newFault = null;
        if (lossModel.getOn() == 1) {
            newFault = SparkUtils.doSQL(
                    TqlUtil.format(newFaultSql,
                            lossModel.getEmergencyVeryHigh(),
                            lossModel.getEmergencyHigh(),
                            lossModel.getEmergencyMedium(),
                            lossModel.getEmergencyLow(),
                            lossModel.getProduceValue()));
            return newFault;
        }
        return newFault;
    }

    /**
     *
     * @return Dataset
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // Runs for both sources whatever their on flags, with slot {0} set to the recovered value.
        // A row qualifies when its indicator is non-null, at or below that value and not
        // -1.879048191E9, and its recomputed key matches a history row. Example: with produce 5
        // and recovered 2, a value of 6 raises a fault, 1.5 clears one, and 3 does neither.
        final Dataset<Row> clear8003Fault = SparkUtils.doSQL(
                TqlUtil.format(get8003ClearFalut,
                        pkLossModel.getRecoveredValue()));
        final Dataset<Row> clear11013Fault = SparkUtils.doSQL(
                TqlUtil.format(get11013ClearFault,
                        pkLoss11013Model.getRecoveredValue()));
        // Both clear queries select the same columns in the same order, so union stacks them by
        // position.
        return clear8003Fault.union(clear11013Fault);
    }

    /**
     *
     * @return Dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Keeps only history rows with r20025_p1014 = 1047, which is the value both new-fault
        // templates write into r20025_p1014.
        return SparkUtils
                .doSQL("select * from " + HIS_NEW_FAULT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     * 清除故障数量
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        // Applies the 1047 filter to the shared clear-count table.
        return SparkUtils.doSQL("select * from " + CLEAR_FAULT_COUNT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     * 新增故障数量
     */
    public Dataset<Row> getNewFaultCount() {
        // Applies the 1047 filter to the shared new-count table.
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     *
     * @return Dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // 8003 unCrossing
        final Dataset<Row> unCrossDataset8003 = SparkUtils.doSQL(
                TqlUtil.format(get8003UnCrossingDataset,
                        pkLossModel.getRecoveredValue()));
        // 11013 unCrossing
        final Dataset<Row> unCrossDataset11013 = SparkUtils.doSQL(
                TqlUtil.format(get11013UnCrossingDataset,
                        pkLoss11013Model.getRecoveredValue()));
        // Applies the same recovered-value test as the clear queries but skips the history join.
        // It lists every key of either source that is currently at or below its recovered value
        // and not -1.879048191E9.
        return unCrossDataset8003.union(unCrossDataset11013);
    }
}
