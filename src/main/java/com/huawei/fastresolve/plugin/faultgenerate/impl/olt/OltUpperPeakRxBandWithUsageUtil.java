/*
 * Builds the Spark SQL datasets for the OLT fault kind tagged 1034 in r20025_p1014. The indicator
 * checked is r8003_i10020 in csv_data_res_8003_5_output. init loads the thresholds for fault id
 * 1034 into peakRxBwUsageModel, and the query methods format their SQL patterns from that model.
 * New faults need the value at or above the produce value and clears need it below the recovered
 * value. getAlarmWithType dispatches a type code to one query, and the stored-fault tables are
 * shared with other fault kinds, which is why each fixed query filters on 1034.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.olt;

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
 * Olt接收带宽利用率峰值故障算法
 */
public class OltUpperPeakRxBandWithUsageUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(OltUpperPeakRxBandWithUsageUtil.class);

    private static final String DATA_RES_8003_TBL = "csv_data_res_8003_5_output";

    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_olt_output";

    private static final String CLEAR_FAULT_COUNT_TBL =  "csv_clear_alarm_count_olt_output";

    private static final String NEW_FAULT_COUNT_TBL =  "csv_new_fault_count_olt_output";

    /**
     * getNewAlarm compares the model's on flag with this value and returns null when they match,
     * so an on flag of 0 disables new faults.
     */
    private static final int RX_IS_ON = 0;

    // 新增故障点
    String newFaultSql="select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1034)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1034)) as row_id,"
            + "2 as r20025_p1002,"
            + "9 as r20025_p1003, "
            + "r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1034'' as r20025_p1006,"
            + "concat_ws('','',''detail_1034'',r8003_i10020) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10020,res_ins_id,300,8003,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1034 as r20025_p1014,"
            + "2 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,"
            + "ponPositionPointId(r8003_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r8003_p1004 as r20025_p1019,"
            + "r8003_p1007 as r20025_p1020, "
            + "GetSingleIndicatorEmergency(r8003_i10020,cast({0,number,#.##} as double), "
            + "cast({1,number,#.##} as double), cast({2,number,#.##} as double),cast({3,number,#.##} as double)) "
            + "as r20025_i10004,"
            + "0 as r20025_i10005  from csv_data_res_8003_5_output where r8003_i10020 is not null and r8003_i10020 >= {4,number,#.##} and r8003_p1235 = 1";

    // 符合清除条件的故障点: 低于恢复阈值 and 已产生且还未清除的故障点
    String clearFaultSql="select unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,"
            + "r20025_p1005,"
            + "r20025_p1014,"
            + "perf.time_id as r20025_i10003 "
            + " from csv_data_res_8003_5_output perf,csv_new_alarm_olt_output hisAlarm where r8003_i10020 is not null and r8003_i10020 != -1.879048191E9 and r8003_i10020 < {0,number,#.##} and generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1034)) =hisAlarm.res_ins_id and perf.r8003_p1235 = 1";

    // 低于恢复阈值的数据
    String unCrossingDatasetSql="select unix_timestamp() * 1000 as time_id, "
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1034)) as res_ins_id "
            + "from csv_data_res_8003_5_output where r8003_i10020 is not null and r8003_i10020 != -1.879048191E9 "
            + "and r8003_i10020 < {0,number,#.##}";

    /**
     * Replaced by init; every formatted query reads it, so call init before any getter.
     */
    private ThresholdModel peakRxBwUsageModel = new ThresholdModel();


    /**
     * type 0: new fault 1: clear fault 2: history fault 3: clear fault count 4: new fault count 5: uncrossed data
     *
     * @param type operation code
     * @return result of dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Any code outside the six cases gives null, as can getNewAlarm, so callers must handle
        // null.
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
     * olt以太网端口接收带宽利用率峰值阈值初始化
     *
     * @param pipelineExecutionContext 执行上下文
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();

        peakRxBwUsageModel = new ThresholdModel();
        String peakRxBwSql = "select  * from csv_threshold_settings_output where faultid = 1034";
        Dataset<Row> rxThreshold = SparkUtils.doSQL(peakRxBwSql);
        // ThresholdSettings converts the rows whose faultid is 1034 into the model the queries
        // use.
        peakRxBwUsageModel = thresholdSettings.getPeakRxBwUsageSetting(rxThreshold);

        LOGGER.warn("get olt eth peak rx bw usage config success.{}", peakRxBwUsageModel.toString());
    }


    /**
     * 获取新增故障点
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // Only new-fault detection is gated; clear, history, count and uncrossed queries ignore
        // the on flag.
        if (peakRxBwUsageModel.getOn() == RX_IS_ON) {
            return null;
        }

        // Placeholders {0}..{3} carry very high, high, medium and low to
        // GetSingleIndicatorEmergency, and {4}, the produce value, is the inclusive lower bound.
        // Null readings and rows without r8003_p1235 = 1 are skipped. res_ins_id comes from
        // generateUuidForKey over r8003_p1007, r8003_p1004 and 1034, so rows sharing those two
        // fields share a key. row_id adds unix_timestamp() and so changes every second.
        return SparkUtils.doSQL(TqlUtil.format(newFaultSql,
                peakRxBwUsageModel.getEmergencyVeryHigh(),
                peakRxBwUsageModel.getEmergencyHigh(),
                peakRxBwUsageModel.getEmergencyMedium(),
                peakRxBwUsageModel.getEmergencyLow(),
                peakRxBwUsageModel.getProduceValue()

        ));
    }

    /**
     * clearFaultSql pairs each reading with stored faults by recomputing the res_ins_id expression
     * of newFaultSql, so the two must stay identical. It checks no r20025_p1014; only the 1034
     * inside the key ties matches to this kind. With produce 80 and recovered 70, a reading of 69
     * clears and 75 does nothing.
     */
    @Override
    public Dataset<Row> getClearedAlarm() {

        return SparkUtils.doSQL(TqlUtil.format(clearFaultSql, peakRxBwUsageModel.getRecoveredValue()));
    }

    /**
     * 获取历史故障点
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {

        // Returns all columns of stored faults tagged 1034.
        return SparkUtils.doSQL("select * from csv_new_alarm_olt_output where r20025_p1014 = 1034");
    }

    /**
     * 获取故障清除数量
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {

        // Counts come from the shared clear-count table, narrowed to this kind by the 1034 tag.
        return SparkUtils.doSQL("select * from csv_clear_alarm_count_olt_output where r20025_p1014 = 1034");
    }

    /**
     * 获取故障发现数量
     *
     * @return dataset
     */
    public Dataset<Row> getNewFaultCount() {
        return SparkUtils.doSQL("select * from csv_new_fault_count_olt_output where r20025_p1014 = 1034" );
    }


    /**
     * 获取低于恢复阈值的数据集
     *
     * @return dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Lists keys below the recovered value with the same key expression as newFaultSql, with
        // no join to stored faults and no r8003_p1235 check.
        return SparkUtils.doSQL(TqlUtil.format(unCrossingDatasetSql, peakRxBwUsageModel.getRecoveredValue()));
    }
}
