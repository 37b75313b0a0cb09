/*
 * Builds the Spark SQL datasets for one OLT fault kind, tagged 1013 in r20025_p1014, from
 * csv_data_res_8003_5_output and the shared OLT fault tables. init must run first: it loads the
 * thresholds for fault id 1013 into upFlickerModel, and each query method formats its SQL pattern
 * from that model. getAlarmWithType routes a type code to one query. A new fault needs
 * r8003_i10052 at or above the produce value, while clearing needs it below the recovered value,
 * so a reading in between does neither.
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
 * OLT上行闪断故障算法
 */
public class OltUpperFlickerUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(OltUpperFlickerUtil.class);

    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_olt_output";

    private static final String CLEAR_FAULT_COUNT_TBL =  "csv_clear_alarm_count_olt_output";

    private static final String NEW_FAULT_COUNT_TBL =  "csv_new_fault_count_olt_output";

    private static final double MAX_DATA = 1000d;


    /**
     * MessageFormat-style pattern: a doubled quote becomes one literal quote, and {0}..{3} take
     * the four emergency thresholds and {4} the produce value, each printed with at most two
     * decimals (85.456 becomes 85.46). res_ins_id hashes the source res_ins_id with 1013; the
     * clear query recomputes the same expression to join, so the two must stay identical. row_id
     * also mixes in unix_timestamp(), so it changes every second. Rows qualify only when
     * r8003_p1235 = 1 and r8003_i10052 lies from the produce value up to 1000.0 inclusive.
     */
    String getNewAlarmNextUpperFlicker ="select unix_timestamp() * 1000 as time_id,"
            + "hash(concat_ws(''_'',res_ins_id,1013))  as res_ins_id, "
            + "hash(concat_ws(''_'',unix_timestamp(),res_ins_id,1013))  as row_id,"
            + "2 as r20025_p1002 , "
            + "10 as r20025_p1003,"
            + "r8003_p1029 as r20025_p1004,"
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1013'' as r20025_p1006, "
            + " concat_ws('','',''detail_1013'',r8003_i10052)  as r20025_p1007,"
            + " null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "2 as r20025_p1011,"
            + " FrvBuildUserDataResinsid(10052, res_ins_id,300, 8003,res_ins_id)"
            + " as r20025_p1012,"
            + " null as r20025_p1013,"
            + "1013 as r20025_p1014 ,"
            + "1 as r20025_p1015 ,"
            + " r8003_p1202 as r20025_p1016,"
            + " ponPositionPointId(r8003_p1002) as r20025_p1017, "
            + "0 as r20025_i10001, "
            + "time_id AS r20025_i10002,"
            + "0 as r20025_i10003,"
            + "r8003_p1004 as r20025_p1019, "
            + "r8003_p1007 as r20025_p1020, "
            + "GetSingleIndicatorEmergency(r8003_i10052,cast({0,number,#.##} as double), "
            + " cast({1,number,#.##} as double),cast({2,number,#.##} as double), cast({3,number,#.##} as double)) "
            + "as r20025_i10004,0 as r20025_i10005  "
            + "from csv_data_res_8003_5_output where r8003_i10052 <= 1000.0 and r8003_i10052>={4,number,#.##} and r8003_p1235 = 1";

    /**
     * A source row joins a stored fault when its hashed key equals the stored res_ins_id, and it
     * counts as cleared when r8003_i10052 is below {0}, the recovered value. With produce 80 and
     * recovered 70, 69.5 clears here and 75 matches neither query. The source time_id lands in
     * r20025_i10003, which new faults set to 0.
     */
    String  clearAlarmUpperFlicker ="select unix_timestamp() * 1000 as time_id, "
            + "csv_new_alarm_olt_output.res_ins_id, "
            + "r20025_p1004,r20025_p1005,r20025_p1014, data_8003.time_id as r20025_i10003 "
            + " from csv_data_res_8003_5_output as data_8003 "
            + "inner join csv_new_alarm_olt_output "
            + "on  hash(concat_ws(''_'',data_8003.res_ins_id,1013))= csv_new_alarm_olt_output.res_ins_id "
            + " where r8003_i10052< {0,number,#.##} "
            + "and data_8003.r8003_p1235 = 1";

    /**
     * Same hashed key as the other queries, but without the join to stored faults and without the
     * r8003_p1235 check.
     */
    String  unCrossingAlarmUpperFlicker = "select unix_timestamp() * 1000 as time_id, "
            + " hash(concat_ws(''_'',data_8003.res_ins_id,1013)) as res_ins_id from csv_data_res_8003_5_output as data_8003 "
            + " where r8003_i10052< {0,number,#.##}";

    /**
     * The column list matches the aliases produced by getNewAlarmNextUpperFlicker, in the same
     * order.
     */
    String  csvNewAlarmUpperFlicker="select time_id,res_ins_id,"
            + "row_id,"
            + "r20025_p1002,"
            + "r20025_p1003,"
            + "r20025_p1004,"
            + "r20025_p1005,"
            + "r20025_p1006,"
            + "r20025_p1007,"
            + "r20025_p1008,"
            + "r20025_p1010,"
            + "r20025_p1011,"
            + "r20025_p1012,"
            + "r20025_p1013,"
            + "r20025_p1014,"
            + "r20025_p1015,"
            + "r20025_p1016,"
            + "r20025_p1017,"
            + "r20025_i10001,"
            + "r20025_i10002,"
            + "r20025_i10003,"
            + "r20025_p1019,"
            + "r20025_p1020,"
            + "r20025_i10004,"
            + "r20025_i10005 from csv_new_alarm_olt_output where r20025_p1014 = 1013 ";

    String  csvClearAlarmCountUpperFlicker ="select * from csv_clear_alarm_count_olt_output "
            + " where  r20025_p1014 = 1013 ";

    /**
     * Read by every formatted query; until init replaces it, those queries see a
     * default-constructed model.
     */
    private ThresholdModel upFlickerModel = new ThresholdModel();

    /**
     * type 0: new fault 1: clear fault 2: history fault 3: clear fault count 4: new fault count 5: uncrossed data
     *
     * @param type operation code
     * @return result of dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Unknown codes yield null, and getNewAlarm may also return null, so callers must check
        // the result.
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
     * olt 上行闪断故障阈值初始化
     *
     * @param pipelineExecutionContext 执行上下文
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();

        upFlickerModel = new ThresholdModel();
        // Threshold rows are chosen by fault id 1013, and ThresholdSettings turns them into the
        // model that init keeps.
        String upSql = "select  * from csv_threshold_settings_output where faultid = 1013";
        Dataset<Row> upThreshold = SparkUtils.doSQL(upSql);
        upFlickerModel = thresholdSettings.getOltUpFlickerSetting(upThreshold);

        LOGGER.warn("get upper flicker config success.{}", upFlickerModel.toString());
    }


    /**
     * 获取新增故障点
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // An on flag of 0 disables only new-fault detection; clearing and the other queries still
        // run.
        if (upFlickerModel.getOn() == 0) {
            return null;
        }

        // The argument order fixes the placeholders: very high, high, medium and low feed
        // GetSingleIndicatorEmergency, and the produce value is the lower bound of the filter.
        return SparkUtils.doSQL(TqlUtil.format(getNewAlarmNextUpperFlicker,
                upFlickerModel.getEmergencyVeryHigh(),
                upFlickerModel.getEmergencyHigh(),
                upFlickerModel.getEmergencyMedium(),
                upFlickerModel.getEmergencyLow(),
                upFlickerModel.getProduceValue()
                ));
    }

    /**
     * Formats the clear pattern with the recovered value as a strict upper bound, whatever the on
     * flag is.
     */
    @Override
    public Dataset<Row> getClearedAlarm() {

        return SparkUtils.doSQL(TqlUtil.format(clearAlarmUpperFlicker, upFlickerModel.getRecoveredValue()));
    }

    /**
     * 获取历史故障点
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {

        return SparkUtils.doSQL(csvNewAlarmUpperFlicker);
    }

    /**
     * 获取故障清除数量
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {

        return SparkUtils.doSQL(csvClearAlarmCountUpperFlicker);
    }

    /**
     * 获取故障发现数量
     *
     * @return dataset
     */
    public Dataset<Row> getNewFaultCount() {


        // Keeps every column of the new-fault-count rows tagged 1013.
        return SparkUtils.doSQL("select * from csv_new_fault_count_olt_output where r20025_p1014 = 1013");
    }

    /**
     * 获取低于恢复阈值的数据集
     *
     * @return dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Uses the same recovered value as getClearedAlarm, so both treat the same readings as
        // below threshold.
        return SparkUtils.doSQL(TqlUtil.format(unCrossingAlarmUpperFlicker, upFlickerModel.getRecoveredValue()));
    }
}
