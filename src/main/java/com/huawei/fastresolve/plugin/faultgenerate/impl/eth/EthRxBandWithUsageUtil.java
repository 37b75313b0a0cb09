/*
 * Builds Spark SQL datasets for fault 1046 from two performance tables, csv_data_res_8003_5_output
 * and csv_data_res_11013_5_output, each checked against its own threshold model. init reads both
 * models from csv_threshold_settings_output and has to run first, because the new-alarm,
 * cleared-alarm and un-crossed queries take their numbers from those two fields. getAlarmWithType
 * maps a fault-type constant to one query method. New alarms are readings at or above the produce
 * value, while cleared alarms and the un-crossed set are readings below the recovered value. All
 * three key a resource with the same generateUuidForKey expression, which is how a clear is
 * matched back to an alarm already stored in csv_new_alarm_eth_output.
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

public class EthRxBandWithUsageUtil implements FaultGenerateInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(EthRxBandWithUsageUtil.class);

    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_eth_output";
    private static final String CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_eth_output";
    private static final String DATA_RES_8003_TBL = "csv_data_res_8003_5_output";
    private static final String DATA_RES_11013_TBL = "csv_data_res_11013_5_output";

    private static final String FROM = " from ";
    private static final String SELECT = "select ";
    private static final String TIME_ID = " as time_id,";
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_eth_output";
    /**
     * Template for new alarms from the 8003 table. Its doubled quotes and {n,number,#.##}
     * placeholders follow MessageFormat pattern syntax, and getNewFault fills {0} to {3} with the
     * very-high, high, medium and low emergency levels and {4} with the produce value. res_ins_id
     * leaves out the time, so a resource keeps the same key on every run, while row_id hashes in
     * unix_timestamp() and changes each run. With a produce value of 80, a reading of 79.5 is
     * dropped and 80 is kept.
     */
    String get8003NewAlarm =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1046)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1046)) as row_id,"
            + "2 as r20025_p1002,"
            + "9 as r20025_p1003, "
            + "r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1046'' as r20025_p1006,"
            + "concat_ws('','',''detail_1046'',r8003_i10010) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10010,res_ins_id,300,8003,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1046 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,"
            + "ponPositionPointId(r8003_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r8003_p1004 as r20025_p1019,"
            + "r8003_p1007 as r20025_p1020, "
            + "GetSingleIndicatorEmergency(r8003_i10010,"
            + "cast({0,number,#.##} as double), "
            + " cast({1,number,#.##} as double),"
            + "cast({2,number,#.##} as double),"
            + "cast({3,number,#.##} as double)) as r20025_i10004,"
            + "0 as r20025_i10005 "
            + " from csv_data_res_8003_5_output where r8003_i10010 is not null and r8003_i10010 >= {4,number,#.##}";

    /**
     * Same shape as get8003NewAlarm, but it reads the 11013 table, compares r11013_i10003 and keys
     * on r11013_p1016 and r11013_p1004. Its columns must stay in the same order as get8003NewAlarm
     * for the union in getNewAlarm.
     */
    String get11013NewAlarm =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1046)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1046)) as row_id,"
            + "2 as r20025_p1002,"
            + "9 as r20025_p1003, "
            + "r11013_p1022 as r20025_p1004,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1005,"
            + "''reason_1046'' as r20025_p1006,"
            + "concat_ws('','',''detail_1046'',r11013_i10003) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10003,res_ins_id,300,11013,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1046 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r11013_p1012 as r20025_p1016,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r11013_p1004 as r20025_p1019,"
            + "r11013_p1016 as r20025_p1020, "
            + "GetSingleIndicatorEmergency(r11013_i10003,"
            + "cast({0,number,#.##} as double), "
            + " cast({1,number,#.##} as double),"
            + "cast({2,number,#.##} as double),"
            + "cast({3,number,#.##} as double)) as r20025_i10004,"
            + "0 as r20025_i10005 "
            + " from csv_data_res_11013_5_output where r11013_i10003 is not null and r11013_i10003 >= {4,number,#.##}";

    /**
     * Template for clearing alarms raised from the 8003 table. The comma join plus the key
     * equality works as an inner join, so only stored alarms whose res_ins_id equals the key built
     * exactly as in get8003NewAlarm are cleared; changing the concat_ws arguments in one template
     * but not the other breaks the match. {0} is the recovered value, so with 70 to recover and 80
     * to produce, a reading of 75 neither clears nor raises an alarm.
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
            + "where r8003_i10010 is not null  "
            + "and r8003_i10010 != -1.879048191E9 "
            + "and r8003_i10010 < {0,number,#.##} and "
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1046))=hisAlarm.res_ins_id";

    /**
     * 11013 counterpart of get8003ClearAlarm; its key expression must stay identical to the one in
     * get11013NewAlarm.
     */
    String get11013ClearAlarm =
        "select "
            + "unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,"
            + "r20025_p1005,"
            + "r20025_p1014,"
            + "perf.time_id as r20025_i10003 "
            + " from"
            + " csv_data_res_11013_5_output perf,csv_new_alarm_eth_output hisAlarm "
            + "where r11013_i10003 is not null "
            + "and r11013_i10003 != -1.879048191E9 "
            + "and r11013_i10003 < {0,number,#.##} and "
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1046))=hisAlarm.res_ins_id";

    /**
     * Resources whose reading is below the recovered value, keyed like the alarms. The column list
     * must match get11013UnCrossingDataset, because getUnCrossDataSet unions the two by position.
     */
    private final String get8003UnCrossingDataset =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1046)) as res_ins_id " +
            "from csv_data_res_8003_5_output " +
            "where r8003_i10010 is not null  and r8003_i10010 != -1.879048191E9 " +
            "and r8003_i10010 < {0,number,#.##}";

    /**
     * 11013 counterpart, built with the same key as get11013NewAlarm.
     */
    private final String get11013UnCrossingDataset =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1046)) as res_ins_id " +
            "from csv_data_res_11013_5_output " +
            "where r11013_i10003 is not null and r11013_i10003 != -1.879048191E9 " +
            "and r11013_i10003 < {0,number,#.##}";

    /**
     * Thresholds for the 8003 table. init replaces both models; until then they hold a
     * default-constructed ThresholdModel.
     */
    private ThresholdModel rxBwUsageModel = new ThresholdModel();

    private ThresholdModel rxBw11013UsageModel = new ThresholdModel();


    /**
     * Unknown types return null, and NEW_FAULT can also yield null, so callers must check the
     * result.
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
     * Both models are loaded under faultid 1046, indicatorEnum 2 for the 8003 model and 3 for the
     * 11013 model. ThresholdSettings.getRxBwUsageSetting turns each result dataset into a
     * ThresholdModel.
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext){

        ThresholdSettings thresholdSettings = new ThresholdSettings();
        this.rxBwUsageModel = new ThresholdModel();
        // 获取8003类型的阈值配置
        String rxBwSql = "select  * from csv_threshold_settings_output where faultid = 1046 " +
            "and indicatorEnum = 2";
        Dataset<Row> rxThreshold = SparkUtils.doSQL(rxBwSql);
        this.rxBwUsageModel = thresholdSettings.getRxBwUsageSetting(rxThreshold);

        // 获取11013类型的阈值配置
        this.rxBw11013UsageModel = new ThresholdModel();
        String rxBw11013Sql = "select  * from csv_threshold_settings_output where faultid = 1046 " +
            "and indicatorEnum = 3";
        Dataset<Row> rx11013Threshold = SparkUtils.doSQL(rxBw11013Sql);
        this.rxBw11013UsageModel = thresholdSettings.getRxBwUsageSetting(rx11013Threshold);


        LOGGER.warn("get eth/olt rx bw usage config success.{}", this.rxBwUsageModel.toString());
        LOGGER.warn("get eth/olt rx bw 11013 usage config success.{}", this.rxBw11013UsageModel.toString());

    }

    @Override
    public Dataset<Row> getNewAlarm() {
        // When both switches read 0, no SQL runs and the caller gets null.
        if (rxBwUsageModel.getOn() == 0 && rxBw11013UsageModel.getOn() == 0) {
            return null;
        }

        // 10010，8003类型带宽故障
        Dataset<Row> new8003Fault = getNewFault(rxBwUsageModel, get8003NewAlarm);

        // 10003，11013类型带宽故障
        Dataset<Row> new11013Fault = getNewFault(rxBw11013UsageModel, get11013NewAlarm);
        // Spark union matches columns by position, so the two new-alarm templates must keep the
        // same columns in the same order. If only one model produced a dataset, that dataset is
        // returned alone.
        if (new8003Fault != null && new11013Fault != null) {
            return new8003Fault.union(new11013Fault);
        }
        if (new8003Fault != null) {
            return new8003Fault;
        }

        // This can still be null if neither switch equals 1, for example when one reads 0 and the
        // other holds some other value.
        return new11013Fault;
    }

    /**
     * Runs the template only when the model's switch equals 1; any other value gives null.
     * Arguments are passed in placeholder order {0} to {4}.
     */
    private Dataset<Row> getNewFault(ThresholdModel rxUsageModel, String newAlarmSql) {
        Dataset<Row> newFault = null;
        if (rxUsageModel.getOn() == 1) {
            newFault = SparkUtils.doSQL(TqlUtil.format(newAlarmSql,
                rxUsageModel.getEmergencyVeryHigh(),
                rxUsageModel.getEmergencyHigh(),
                rxUsageModel.getEmergencyMedium(),
                rxUsageModel.getEmergencyLow(),
                rxUsageModel.getProduceValue()));
        }
        return newFault;
    }

    /**
     * Both clear queries run whatever the switches say, so stored alarms are still matched for
     * clearing after a model is switched off. The union needs the two templates' six columns in
     * the same order.
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        Dataset<Row> clear8003Fault = SparkUtils.doSQL(TqlUtil.format(get8003ClearAlarm,
            rxBwUsageModel.getRecoveredValue()));
        Dataset<Row> clear11013Fault = SparkUtils.doSQL(TqlUtil.format(get11013ClearAlarm,
            rxBw11013UsageModel.getRecoveredValue()));

        return clear8003Fault.union(clear11013Fault);
    }

    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Filters on 1046, the value both new-alarm templates write into r20025_p1014.
        return SparkUtils.doSQL("select * from csv_new_alarm_eth_output where r20025_p1014 = 1046");
    }

    @Override
    public Dataset<Row> getClearFaultCount() {
        return SparkUtils.doSQL("select * from csv_clear_alarm_count_eth_output where r20025_p1014 = 1046");
    }

    public Dataset<Row> getNewFaultCount(){
        return SparkUtils.doSQL("select * from csv_new_fault_count_eth_output where r20025_p1014 = 1046");
    }

    /**
     * Unlike getNewAlarm, this ignores the switches and always queries both tables, then unions
     * them by position.
     */
    public Dataset<Row> getUnCrossDataSet() {
        Dataset<Row> unCrossDataset8003 = SparkUtils.doSQL(TqlUtil.format(get8003UnCrossingDataset,
            rxBwUsageModel.getRecoveredValue()));
        Dataset<Row> unCrossDataset11013 = SparkUtils.doSQL(TqlUtil.format(get11013UnCrossingDataset,
            rxBw11013UsageModel.getRecoveredValue()));
        return unCrossDataset8003.union(unCrossDataset11013);
    }
}
