/*
 * Builds the Spark SQL queries that raise, clear and look up alarms for PON receive-direction
 * bandwidth usage, fault id 1046, measured by r8004_i10009 in the 8004 data table. init loads the
 * thresholds for 1046 into rxBwUsageModel, and the new-alarm, clear and uncrossed queries are
 * formatted with values from that model, so init must run before them. getAlarmWithType maps a
 * numeric type to one of six query methods, each returning the Dataset from SparkUtils.doSQL. The
 * new, clear and uncrossed queries derive res_ins_id from the same expression, so a raised alarm
 * and its later clear refer to one resource key.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.pon;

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

/**
 * pon口接收带宽的工具类
 */
public class PonRxBandWithUsageUtil implements FaultGenerateInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(PonRxBandWithUsageUtil.class);

    /**
     * Table names are padded with spaces because they are concatenated directly into SQL text.
     * This table is read whole by getHistoryAlarm and joined as hisAlarm in the clear query.
     */
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_15_output ";

    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_15_output ";

    private static final String DATA_RES_8004_TBL = " csv_data_res_8004_15_output ";

    private static final String FROM = " from ";

    /**
     * Unlike the other table constants this one has no padding; getNewFaultCount supplies the
     * spaces around it.
     */
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_15_output";


    // ponRx方向带宽用量新增告警查询
    String get8004NewAlarm = "select unix_timestamp() * 1000 as time_id," +
            "generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1046)) as res_ins_id,"+
            "hash(concat_ws(''_'',unix_timestamp(),r8004_p1020,r8004_p1004,1046)) as row_id," +
            "2 as r20025_p1002," +
            "9 as r20025_p1003, " +
            "r8004_p1033 as r20025_p1004, " +
            "ponPositionPointId(r8004_p1002) as r20025_p1005," +
            "''reason_1046'' as r20025_p1006," +
            "concat_ws('','',''detail_1046'',r8004_i10009) as r20025_p1007," +
            "null as r20025_p1008," +
            "2 as r20025_p1010," +
            "3 as r20025_p1011," +
            "buildUserDataForBandWith(10009,res_ins_id,900,8004,res_ins_id) as r20025_p1012," +
            "null as r20025_p1013," +
            "1046 as r20025_p1014," +
            "1 as r20025_p1015," +
            "r8004_p1213 as r20025_p1016," +
            "ponPositionPointId(r8004_p1002) as r20025_p1017," +
            "0 AS r20025_i10001," +
            "time_id AS r20025_i10002," +
            "0 AS r20025_i10003," +
            "r8004_p1004 as r20025_p1019," +
            "r8004_p1020 as r20025_p1020, " +
            "GetSingleIndicatorEmergency(r8004_i10009,cast({0,number,#.##} as double), " +
            " cast({1,number,#.##} as double),cast({2,number,#.##} as double),cast({3,number,#.##} as double)) as r20025_i10004," +
            "0 as r20025_i10005 "+FROM+DATA_RES_8004_TBL +
            " where  r8004_i10009 is not null and r8004_i10009 >= {4,number,#.##}";


    // ponRx方向带宽用量恢复告警查询
    String get8004ClearAlam = "select unix_timestamp() * 1000 as time_id," +
            " hisAlarm.res_ins_id as res_ins_id," +
            "r20025_p1004,r20025_p1005," +
            "r20025_p1014," +
            "perf.time_id as r20025_i10003 "+FROM+
            DATA_RES_8004_TBL  + " perf" +
            ","+HIS_NEW_FAULT_TBL + " hisAlarm where " +
            "  r8004_i10009 is not null and r8004_i10009 != -1.879048191E9 " +
            "and r8004_i10009  < {0,number,#.##} "+
            "and generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1046))=hisAlarm.res_ins_id";

    // ponRx方向带宽利用率未穿越正常阈值
    String unCrossingDatasetSql = "select unix_timestamp() * 1000 as time_id, " +
            "generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1046)) as res_ins_id" +
            FROM + DATA_RES_8004_TBL +
            " where " +
            "  r8004_i10009 is not null and r8004_i10009 != -1.879048191E9 " +
            "and r8004_i10009  < {0,number,#.##}";

    //pon口接收方向带宽阈值配置
    private ThresholdModel rxBwUsageModel = new ThresholdModel();

    /**
     * 查询分发方法
     * @param type [0-新增告警，1-清除告警，2-历史告警，3-清除告警次数，4-新增次数，5-未穿越数据集]
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Any unrecognised type returns null, and the NEW_FAULT branch also returns null when the
        // threshold switch is off, so callers must check the result for null.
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
     * 初始化pon口接收方向带宽阈值配置
     * @param pipelineExecutionContext 流水线执行上下文
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext){
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        rxBwUsageModel = new ThresholdModel();
        // Only threshold rows with faultid 1046 are read; getRxBwUsageSetting turns them into the
        // model that replaces rxBwUsageModel.
        String rxBwSql = "select  * from csv_threshold_settings_output where faultid = 1046";
        Dataset<Row> rxThreshold = SparkUtils.doSQL(rxBwSql);
        rxBwUsageModel = thresholdSettings.getRxBwUsageSetting(rxThreshold);
        LOGGER.warn("get pon rx bw usage config success.{}",rxBwUsageModel.toString());
    }

    /**
     * PonRx方向带宽利用率新增告警
     *
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // A getOn() value of 0 disables raising new alarms and skips the SQL entirely; the clear
        // and uncrossed queries do not check this switch.
        if (rxBwUsageModel.getOn() == 0) {
            return null;
        }
        // Arguments fill pattern slots {0} to {4} in order: the four emergency bounds go to
        // GetSingleIndicatorEmergency, and the produce value is the where-clause floor, so only
        // rows with r8004_i10009 at or above it raise an alarm. res_ins_id is generateUuidForKey
        // over concat_ws('_', r8004_p1020, r8004_p1004, 1046); for A and B that input is A_B_1046.
        // row_id also hashes the current second, so it differs per run. Quotes in the pattern are
        // doubled because it is a format string.
        return SparkUtils.doSQL(TqlUtil.format(get8004NewAlarm,
                rxBwUsageModel.getEmergencyVeryHigh(),rxBwUsageModel.getEmergencyHigh(),rxBwUsageModel.getEmergencyMedium(),
                rxBwUsageModel.getEmergencyLow(),rxBwUsageModel.getProduceValue()));
    }

    /**
     * PonRx方向带宽利用率恢复告警
     *
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // The recovered value fills {0}: a history alarm clears when a row with the same key has
        // r8004_i10009 non-null, not equal to -1.879048191E9 and below that value. The comma join
        // is restricted by the key match, and perf.time_id becomes r20025_i10003.
        return SparkUtils.doSQL(TqlUtil.format(get8004ClearAlam, rxBwUsageModel.getRecoveredValue()));
    }

    /**
     * PonRx方向带宽利用率历史的告警
     *
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // The value 1046 in r20025_p1014 selects this fault's rows from the shared alarm table; it
        // is the same id the new-alarm query writes into that column.
        return SparkUtils.doSQL("select * from " + HIS_NEW_FAULT_TBL +
                " where r20025_p1014 = 1046");
    }

    /**
     * PonRx方向带宽利用率根据告警信息统计恢复数
     *
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        // Filters the shared clear-count table down to fault 1046 in the same way.
        return SparkUtils.doSQL("select * from " + CLEAR_FAULT_COUNT_TBL
                + " where r20025_p1014 = 1046");
    }

    /**
     * PonRx方向带宽利用率根据告警统计出新增数.
     *
     * @return Dataset<Row>
     */
    public Dataset<Row> getNewFaultCount() {
        // Filters the shared new-count table down to fault 1046.
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL +
                " where r20025_p1014 = 1046");
    }

    /**
     * PonRx方向带宽利用率没有穿越阈值.
     *
     * @return Dataset<Row>
     */
    public Dataset<Row> getUnCrossDataSet(){
        // Uses the clear query's condition without the history join, so it returns the key of
        // every resource currently below the recovered value, whether or not an alarm exists for
        // it.
        return SparkUtils.doSQL(TqlUtil.format(unCrossingDatasetSql, rxBwUsageModel.getRecoveredValue()));
    }
}
