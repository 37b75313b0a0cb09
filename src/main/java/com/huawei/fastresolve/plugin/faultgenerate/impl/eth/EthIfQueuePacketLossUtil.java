/*
 * Builds the Spark SQL queries for fault code 1043 from eight queue indicators, r11013_i10012 to
 * r11013_i10019, in the 11013 output table, and runs each one through SparkUtils.doSQL. init reads
 * one threshold per indicator into instance fields, and getNewAlarm places those thresholds in its
 * query text, so init must run first. The clear and un-crossed queries are fixed strings. They
 * need all eight indicators present and each equal to 0 or -1.879048191E9. The history and count
 * queries filter shared tables on r20025_p1014 = 1043. getAlarmWithType maps a type code to one of
 * these six queries.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.eth;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.util.FaultSettings;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import lombok.extern.slf4j.Slf4j;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

@Slf4j
public class EthIfQueuePacketLossUtil implements FaultGenerateInterface {
    /**
     * The 1047 generator also reads this table, so the history query narrows it to r20025_p1014 =
     * 1043, and the clear query joins against it to find resources that already have a recorded
     * fault.
     */
    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_eth_output";
    private static final String CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_eth_output";
    /**
     * Holds the 11013 indicator rows that the new, clear and un-crossed queries read.
     */
    private static final String DATA_RES_11013_TBL = "csv_data_res_11013_5_output";
    private static final String DOUBLE_PARENTHESES = "))";
    /**
     * Separates thresholds into distinct quoted SQL literals. With all defaults the
     * buildDetailForIfQueue arguments end in '0.1','0.1','0.1','0.1','0.1','0.1','0.1','0.1' and
     * then the closing parenthesis.
     */
    private static final String COMMA = "','";
    private static final String PARENTHESES = ")";
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_eth_output";
    /**
     * Passed to getThresholdValue as the fallback for all eight indicator thresholds. It is
     * spliced into SQL as text, so it must stay a plain decimal literal.
     */
    private static final String DEFAULT_THRESHOLD_VALUE_QUEUE_PL = "0.1";

    /**
     * 清除类型故障sql字符串
     */
    private static final String CLEAR_FAULT = "select unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,r20025_p1004,r20025_p1005,r20025_p1014,"
            + "perf.time_id as r20025_i10003  from " + DATA_RES_11013_TBL + " perf,"
            + HIS_NEW_FAULT_TBL + " hisAlarm where "
            + "generateUuidForKey"
            + "("
            + "concat_ws('_',r11013_p1016,r11013_p1004,1043))=hisAlarm.res_ins_id"
            + " and (r11013_i10012 is not null and (r11013_i10012 = 0 "
            + "or r11013_i10012 =-1.879048191E9)) "
            + "and (r11013_i10013 is not null and"
            + " (r11013_i10013 = 0 or r11013_i10013 =-1.879048191E9)) "
            + "and (r11013_i10014 is not null and "
            + "(r11013_i10014 = 0 or r11013_i10014 =-1.879048191E9)) "
            + "and (r11013_i10015 is not null and "
            + "(r11013_i10015 = 0 or r11013_i10015 =-1.879048191E9)) "
            + "and (r11013_i10016 is not null and "
            + "(r11013_i10016 = 0 or r11013_i10016 =-1.879048191E9)) "
            + "and (r11013_i10017 is not null and (r11013_i10017 = 0 "
            + "or r11013_i10017 =-1.879048191E9)) "
            + "and (r11013_i10018 is not null and (r11013_i10018 = 0 "
            + "or r11013_i10018 =-1.879048191E9)) "
            + "and (r11013_i10019 is not null and (r11013_i10019 = 0 "
            + "or r11013_i10019 =-1.879048191E9))";

    /**
     * Applies the same eight-indicator condition as CLEAR_FAULT but does not join the history
     * table, so it lists every resource whose indicators all read 0 or -1.879048191E9, whether or
     * not a fault is open. A row with any of the eight indicators null is left out by both
     * queries. res_ins_id is built with the same key expression as in getNewAlarm, so results from
     * the two queries can be matched.
     */
    private static final String UNCROSSING_DATA_SQL = "select unix_timestamp() * 1000 as time_id,"
            + " generateuuidforkey"
            + "("
            + "concat_ws('_',r11013_p1016,r11013_p1004,1043)) as res_ins_id"
            + " from " + DATA_RES_11013_TBL + " where "
            + "(r11013_i10012 is not null and (r11013_i10012 = 0 "
            + "or r11013_i10012 =-1.879048191E9)) "
            + "and (r11013_i10013 is not null and (r11013_i10013 = 0"
            + " or r11013_i10013 =-1.879048191E9)) "
            + "and (r11013_i10014 is not null and "
            + "(r11013_i10014 = 0 or r11013_i10014 =-1.879048191E9)) "
            + "and (r11013_i10015 is not null and (r11013_i10015 = 0"
            + " or r11013_i10015 =-1.879048191E9)) "
            + "and (r11013_i10016 is not null and (r11013_i10016 = 0"
            + " or r11013_i10016 =-1.879048191E9)) "
            + "and (r11013_i10017 is not null and (r11013_i10017 = 0"
            + " or r11013_i10017 =-1.879048191E9)) "
            + "and (r11013_i10018 is not null and (r11013_i10018 = 0"
            + " or r11013_i10018 =-1.879048191E9)) "
            + "and (r11013_i10019 is not null and (r11013_i10019 = 0 "
            + "or r11013_i10019 =-1.879048191E9))";

    /**
     * Holds the threshold for r11013_i10012, which init fills. It and the next seven fields stay
     * null until init runs. If getNewAlarm is called before init, Double.parseDouble receives null
     * and throws NullPointerException.
     */
    private String threshold10012;

    private String threshold10013;

    private String threshold10014;

    private String threshold10015;

    private String threshold10016;

    private String threshold10017;

    private String threshold10018;

    private String threshold10019;

    /**
     * get Dataset with type
     *
     * @param type
     *            0 new new_alarm;1 clear alarm;2 old alarm <br>
     *            3 clear alarm count;4 new alarm count;5 unCrossDataSet <br>
     * @return Dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(final int type) {
        // Any code outside the six cases falls to default and yields null rather than an
        // exception, so callers must check the result.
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
        // Creates a new FaultSettings on each call. Each lookup passes the rule key, the 0.1
        // default and "2", and the result is kept as text for later splicing into SQL.
        final FaultSettings faultSettings = new FaultSettings();
        // 获取各指标丢包率阈值
        threshold10012 = faultSettings.getThresholdValue("r11013_i10012_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10013 = faultSettings.getThresholdValue("r11013_i10013_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10014 = faultSettings.getThresholdValue("r11013_i10014_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10015 = faultSettings.getThresholdValue("r11013_i10015_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10016 = faultSettings.getThresholdValue("r11013_i10016_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10017 = faultSettings.getThresholdValue("r11013_i10017_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10018 = faultSettings.getThresholdValue("r11013_i10018_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        threshold10019 = faultSettings.getThresholdValue("r11013_i10019_rule",
                DEFAULT_THRESHOLD_VALUE_QUEUE_PL, "2");
        log.warn("[EthIfQueuePacketLossUtil] init success");
    }

    @Override
    public Dataset<Row> getNewAlarm() {
        // Emits one row per 11013 row in which at least one indicator is non-null and at or above
        // its threshold. With every threshold at 0.1, a row with r11013_i10013 = 0.2 and the other
        // seven null qualifies. A row whose values all sit at 0.05 is neither a new fault nor
        // cleared. row_id hashes unix_timestamp() together with the key, so repeated runs give
        // different ids. threshold10012 is appended as text, while the other seven pass through
        // Double.parseDouble and throw NumberFormatException if not numeric.
        Dataset<Row> newFault = SparkUtils.doSQL(
                new StringBuilder().append("select unix_timestamp() * 1000 as time_id,")
                        .append("generateuuidforkey(concat_ws('_',r11013_p1016,r11013_p1004,1043)) ")
                        .append("as res_ins_id,hash(concat_ws('_',")
                        .append("unix_timestamp(),r11013_p1016,r11013_p1004,1043)) as row_id,")
                        .append("2 as r20025_p1002,9 as r20025_p1003, r11013_p1022 as r20025_p1004,")
                        .append("ponPositionPointId")
                        .append("(")
                        .append("r11013_p1002) as r20025_p1005,'reason_1043' as r20025_p1006,")
                        .append("buildDetailForIfQueue").append("(").append("r11013_i10012,")
                        .append("r11013_i10013,")
                        .append("r11013_i10014,").append("r11013_i10015,").append("r11013_i10016,").append("r11013_i10017,")
                        .append("r11013_i10018,").append("r11013_i10019,").append("1043,")
                        .append("'").append(threshold10012).append(COMMA)
                        .append(threshold10013).append(COMMA).append(threshold10014).append(COMMA)
                        .append(threshold10015).append(COMMA).append(threshold10016).append(COMMA)
                        .append(threshold10017).append(COMMA).append(threshold10018).append(COMMA)
                        .append(threshold10019).append("'").append(PARENTHESES)
                        .append(" as r20025_p1007,null as r20025_p1008,")
                        .append("2 as r20025_p1010,3 as r20025_p1011,")
                        .append("buildUserDataForIfQueue").append("(")
                        .append("res_ins_id,300,11013,res_ins_id,r11013_p1012)")
                        .append(" as r20025_p1012,null as r20025_p1013,1043 as r20025_p1014,1 as r20025_p1015,")
                        .append("r11013_p1012 as r20025_p1016,ponPositionPointId")
                        .append("(")
                        .append("r11013_p1002) as r20025_p1017,0 AS r20025_i10001,")
                        .append("time_id AS r20025_i10002,0 AS r20025_i10003,r11013_p1004 ")
                        .append("as r20025_p1019,r11013_p1016 as r20025_p1020,")
                        .append("0 as r20025_i10004, 0 as r20025_i10005  from ")
                        .append(DATA_RES_11013_TBL).append(" where ").append("(r11013_i10012 is not null and ")
                        .append("r11013_i10012 >=").append(threshold10012).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10013 is not null and ").append("r11013_i10013  >=")
                        .append(Double.parseDouble(threshold10013)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10014 is not null and ").append("r11013_i10014  >=")
                        .append(Double.parseDouble(threshold10014)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10015 is not null and ").append("r11013_i10015  >=")
                        .append(Double.parseDouble(threshold10015)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10016 is not null and ").append("r11013_i10016  >=")
                        .append(Double.parseDouble(threshold10016)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10017 is not null and ").append("r11013_i10017  >=")
                        .append(Double.parseDouble(threshold10017)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10018 is not null and ").append("r11013_i10018  >=")
                        .append(Double.parseDouble(threshold10018)).append(PARENTHESES)
                        .append(" or ").append("(r11013_i10019 is not null and ").append("r11013_i10019  >=")
                        .append(Double.parseDouble(threshold10019)).append(PARENTHESES).toString());
        return newFault;
    }

    @Override
    public Dataset<Row> getClearedAlarm() {
        // Joins current 11013 rows to history rows by the recomputed key. A resource is reported
        // cleared only when it already has a history entry and now shows all eight indicators at 0
        // or -1.879048191E9. perf.time_id carries the sample time into r20025_i10003.
        return SparkUtils.doSQL(CLEAR_FAULT);
    }

    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Keeps only history rows with r20025_p1014 = 1043, which is the value getNewAlarm writes
        // into r20025_p1014.
        return SparkUtils.doSQL("select * from " + HIS_NEW_FAULT_TBL + " where r20025_p1014 = 1043");
    }

    @Override
    public Dataset<Row> getClearFaultCount() {
        // Uses the same 1043 filter on the shared clear-count table.
        return SparkUtils.doSQL("select * from " + CLEAR_FAULT_COUNT_TBL + " where r20025_p1014 = 1043");
    }

    public Dataset<Row> getNewFaultCount() {
        // Uses the same 1043 filter on the shared new-count table.
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL + " where r20025_p1014 = 1043");
    }

    public Dataset<Row> getUnCrossDataSet() {
        // Uses no thresholds and no history join, so the result does not depend on init or on any
        // earlier fault.
        return SparkUtils.doSQL(UNCROSSING_DATA_SQL);
    }
}
