/*
 * Builds Spark SQL datasets for fault 1045 from two performance tables, csv_data_res_8003_5_output
 * and csv_data_res_11013_5_output, each checked against its own threshold model. init loads both
 * models from csv_threshold_settings_output and must run before the new-alarm, cleared-alarm and
 * un-crossed queries, which format their SQL with values from those fields. getAlarmWithType picks
 * one query method per fault-type constant. A reading at or above the produce value raises an
 * alarm, and a reading below the recovered value clears one or lands in the un-crossed set. The
 * shared generateUuidForKey expression lets a clear find the alarm stored earlier in
 * csv_new_alarm_eth_output.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.eth;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.model.ThresholdModel;
import com.huawei.fastresolve.common.util.ThresholdSettings;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthTxBandWithUsageUtil implements FaultGenerateInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(EthTxBandWithUsageUtil.class);

    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_eth_output";
    private static final String CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_eth_output";
    private static final String DATA_RES_8003_TBL = "csv_data_res_8003_5_output";
    private static final String DATA_RES_11013_TBL = "csv_data_res_11013_5_output";

    private static final String FROM = " from ";
    private static final String SELECT = "select ";
    private static final String TIME_ID = " as time_id,";
    private static final  String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_eth_output";
    /**
     * New-alarm template for the 8003 table, comparing r8003_i10011. The doubled quotes and
     * {n,number,#.##} placeholders follow MessageFormat pattern syntax: {0} to {3} receive the
     * very-high, high, medium and low emergency levels and {4} the produce value. res_ins_id has
     * no time part, so one resource keeps one key across runs, while row_id includes
     * unix_timestamp(). With a produce value of 90, readings of 89.99 are left out and 90 is kept.
     */
    String get8003NewAlarm =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1045)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1045)) as row_id,"
            + "2 as r20025_p1002,"
            + "9 as r20025_p1003, "
            + "r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1045'' as r20025_p1006,"
            + "concat_ws('','',''detail_1045'',r8003_i10011) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10011,res_ins_id,300,8003,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1045 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,"
            + "ponPositionPointId(r8003_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r8003_p1004 as r20025_p1019,"
            + "r8003_p1007 as r20025_p1020,"
            + "GetSingleIndicatorEmergency(r8003_i10011,"
            + "cast({0,number,#.##} as double), "
            + " cast({1,number,#.##} as double),"
            + "cast({2,number,#.##} as double),"
            + "cast({3,number,#.##} as double)) as r20025_i10004,"
            + "0 as r20025_i10005 "
            + " from csv_data_res_8003_5_output where r8003_i10011 is not null and r8003_i10011 >= {4,number,#.##}";

    /**
     * Same column list and order as get8003NewAlarm, which the union in getNewAlarm relies on, but
     * it reads the 11013 table, compares r11013_i10028 and keys on r11013_p1016 and r11013_p1004.
     */
    String get11013NewAlarm =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1045)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1045)) as row_id,"
            + "2 as r20025_p1002,"
            + "9 as r20025_p1003, "
            + "r11013_p1022 as r20025_p1004,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1005,"
            + "''reason_1045'' as r20025_p1006,"
            + "concat_ws('','',''detail_1045'',r11013_i10028) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10028,res_ins_id,300,11013,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1045 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r11013_p1012 as r20025_p1016,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r11013_p1004 as r20025_p1019,"
            + "r11013_p1016 as r20025_p1020, "
            + "GetSingleIndicatorEmergency(r11013_i10028,"
            + "cast({0,number,#.##} as double), cast({1,number,#.##} as double),"
            + "cast({2,number,#.##} as double),"
            + "cast({3,number,#.##} as double)) as r20025_i10004,"
            + "0 as r20025_i10005 "
            + " from csv_data_res_11013_5_output where r11013_i10028 is not null and r11013_i10028 >= {4,number,#.##}";

    /**
     * Clear template for the 8003 table. The comma join with the key equality acts as an inner
     * join, so only stored alarms whose res_ins_id equals the key built exactly as in
     * get8003NewAlarm are returned; both key expressions must change together. {0} is the
     * recovered value, so with a produce value of 90 and a recovered value of 80, a reading of 85
     * is in neither the new nor the cleared result.
     */
    String get8003ClearAlarm =
        "select "
            + "unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,"
            + "r20025_p1005,"
            + "r20025_p1014,"
            + "perf.time_id as r20025_i10003 "
            + " from "
            + "csv_data_res_8003_5_output perf,csv_new_alarm_eth_output hisAlarm "
            + "where r8003_i10011 is not null and r8003_i10011 != -1.879048191E9 "
            + "and r8003_i10011 < {0,number,#.##} and "
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1045))= hisAlarm.res_ins_id";

    /**
     * 11013 counterpart of get8003ClearAlarm, keyed the same way as get11013NewAlarm.
     */
    String get11013ClearAlarm =
        "select "
            + "unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,"
            + "r20025_p1005,"
            + "r20025_p1014,"
            + "perf.time_id as r20025_i10003 "
            + " from csv_data_res_11013_5_output perf,csv_new_alarm_eth_output hisAlarm "
            + "where r11013_i10028 is not null and r11013_i10028 != -1.879048191E9 "
            + "and r11013_i10028 < {0,number,#.##} and "
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1045)) =hisAlarm.res_ins_id";

    /**
     * Readings below the recovered value, keyed like the alarms. Its columns must match
     * get11013UnCrossingDataset for the positional union in getUnCrossDataSet.
     */
    private final String get8003UnCrossingDataset =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1045)) as res_ins_id " +
        "from csv_data_res_8003_5_output " +
        "where r8003_i10011 is not null and r8003_i10011 != -1.879048191E9 " +
        "and r8003_i10011 < {0,number,#.##}";

    private final String get11013UnCrossingDataset =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1045)) as res_ins_id " +
        "from csv_data_res_11013_5_output " +
        "where r11013_i10028 is not null and r11013_i10028 != -1.879048191E9 " +
        "and r11013_i10028 < {0,number,#.##}";

    /**
     * Thresholds for the 8003 table. Until init replaces them, both fields hold a
     * default-constructed ThresholdModel.
     */
    private ThresholdModel txBwUsageModel = new ThresholdModel();

    private ThresholdModel txBw11013UsageModel = new ThresholdModel();

    /**
     * Returns null for an unknown type, and NEW_FAULT may return null as well, so callers must
     * handle it.
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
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
     * Both models are read under faultid 1045, indicatorEnum 2 for the 8003 model and 3 for the
     * 11013 model. ThresholdSettings.getTxBwUsageSetting converts each result into a
     * ThresholdModel.
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext){

        ThresholdSettings thresholdSettings = new ThresholdSettings();

        // 获取8003类型的阈值配置
        this.txBwUsageModel = new ThresholdModel();
        String txBwSql = "select  * from csv_threshold_settings_output " +
            "where faultid = 1045 and indicatorEnum = 2";
        Dataset<Row> txThreshold = SparkUtils.doSQL(txBwSql);
        this.txBwUsageModel = thresholdSettings.getTxBwUsageSetting(txThreshold);

        // 获取11013类型的阈值配置
        this.txBw11013UsageModel = new ThresholdModel();
        String txBw11013Sql = "select  * from csv_threshold_settings_output where faultid = 1045 and indicatorEnum = 3";
        Dataset<Row> tx11013Threshold = SparkUtils.doSQL(txBw11013Sql);
        this.txBw11013UsageModel = thresholdSettings.getTxBwUsageSetting(tx11013Threshold);

        LOGGER.warn("get eth/olt tx bw usage config success.{}", this.txBwUsageModel.toString());
        LOGGER.warn("get eth/olt tx bw 11013 usage config success.{}", this.txBw11013UsageModel.toString());
    }

    @Override
    public Dataset<Row> getNewAlarm() {
        // Skips all SQL and returns null when both switches read 0.
        if (txBwUsageModel.getOn() == 0 && txBw11013UsageModel.getOn() == 0) {
            return null;
        }
        Dataset<Row> new8003Fault = getNewFault(txBwUsageModel, get8003NewAlarm);
        Dataset<Row> new11013Fault = getNewFault(txBw11013UsageModel, get11013NewAlarm);
        // Spark union is positional, so both new-alarm templates must keep identical column order.
        // If only one model produced a dataset, that one is returned alone.
        if (new8003Fault != null && new11013Fault != null) {
            return new8003Fault.union(new11013Fault);
        }

        if (new8003Fault != null) {
            return new8003Fault;
        }

        // This can still be null when neither switch equals 1, for example one reads 0 and the
        // other some other value.
        return new11013Fault;
    }

    /**
     * Runs the SQL only when the switch equals 1, otherwise returns null. Arguments go in
     * placeholder order: four emergency levels, then the produce value.
     */
    private Dataset<Row> getNewFault(ThresholdModel txUsageModel, String newAlarmSql) {

        Dataset<Row> newFault = null;

        if (txUsageModel.getOn() == 1) {
            newFault = SparkUtils.doSQL(TqlUtil.format(newAlarmSql,
                txUsageModel.getEmergencyVeryHigh(),
                txUsageModel.getEmergencyHigh(),
                txUsageModel.getEmergencyMedium(),
                txUsageModel.getEmergencyLow(),
                txUsageModel.getProduceValue()));
        }

        return newFault;
    }

    /**
     * Runs for both tables whatever the switches say, so stored alarms can still be matched for
     * clearing after a model is switched off. The two templates' six columns must line up for the
     * union.
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        Dataset<Row> clear8003Fault = SparkUtils.doSQL(TqlUtil.format(get8003ClearAlarm,
            txBwUsageModel.getRecoveredValue()));

        Dataset<Row> clear11013Fault = SparkUtils.doSQL(TqlUtil.format(get11013ClearAlarm,
            txBw11013UsageModel.getRecoveredValue()));

        return clear8003Fault.union(clear11013Fault);
    }

    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Filters on 1045, the value both new-alarm templates write into r20025_p1014.
        return SparkUtils.doSQL("select * from csv_new_alarm_eth_output where r20025_p1014 = 1045");
    }

    @Override
    public Dataset<Row> getClearFaultCount() {
        return SparkUtils.doSQL("select * from csv_clear_alarm_count_eth_output where r20025_p1014 = 1045");
    }

    public Dataset<Row> getNewFaultCount() {
        return SparkUtils.doSQL("select * from csv_new_fault_count_eth_output where r20025_p1014 = 1045");
    }

    /**
     * Ignores the switches, always queries both tables and unions them by position.
     */
    public Dataset<Row> getUnCrossDataSet() {
        Dataset<Row> unCrossDataset8003 = SparkUtils.doSQL(TqlUtil.format(get8003UnCrossingDataset,
            txBwUsageModel.getRecoveredValue()));
        Dataset<Row> unCrossDataset11013 = SparkUtils.doSQL(TqlUtil.format(get11013UnCrossingDataset,
            txBw11013UsageModel.getRecoveredValue()));
        return unCrossDataset8003.union(unCrossDataset11013);
    }
}
