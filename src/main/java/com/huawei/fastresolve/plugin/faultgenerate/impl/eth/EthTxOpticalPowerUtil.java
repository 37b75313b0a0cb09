/*
 * Builds Spark SQL datasets for fault 1042 from two performance views, csv_data_res_8003_5_output
 * and csv_data_res_11013_5_output. It yields new faults when a reading reaches a bound, cleared
 * faults when a reading is back inside recovery bounds and matches a stored history fault, and
 * rows back inside the production bounds. init must run first: it registers the batch_start_time
 * view that several templates query and loads one ThresholdModel per source view. Each model's
 * produce-condition flag picks either a template with per-type or per-row bounds, run as is, or a
 * fixed-value template filled by TqlUtil.format.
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

/**
 * 以太网接口发送光功率异常
 */
public class EthTxOpticalPowerUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(EthTxOpticalPowerUtil.class);
    // 获取历史数据故障表
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_olt_output ";
    // 数据清除表
    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_olt_output ";
    /**
     * The table names carry leading and trailing spaces, so they can be concatenated straight
     * between SQL keywords, as in "* from" + HIS_NEW_FAULT_TBL.
     */
    private static final String DATA_RES_8003_TBL = " csv_data_res_8003_5_output ";
    private static final String DATA_RES_11013_TBL = " csv_data_res_11013_5_output ";
    // 产生新增故障MetricSet
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_olt_output";
    /**
     * Keyword fragments also carry their own spaces. NEW_FAULT_COUNT_TBL has none, which is why
     * getNewFaultCount writes "* from " with a trailing space.
     */
    private static final String SELECT = "select ";
    private static final String TIME_ID = " as time_id,";
    private static final String FROM = " from ";
    private static final String WHERE = " where ";

    // 作为过滤条件选取批量开始时间
    private String batchStartTime = "0";

    // SQL中的批量开始时间: init注册的临时视图, 构造时拼接的SQL也能读到init设置的值
    private static final String BATCH_START_TIME = "(select batchStartTime from batch_start_time)";

    /**
     * Per-type bounds: left joins csv_olt_eth_op_threshold_output on r8003_p1012 = type and keeps
     * a row when r8003_i10008 is at or above oltMaxTx or at or below oltMinTx. Only rows with
     * r8003_i10071 = 1 and a non-null reading other than -1.879048191E9 qualify. {0}-{3} are the
     * four emergency levels for GetEmergencyWithSelected. Quotes are doubled because this text
     * goes through TqlUtil.format. res_ins_id is keyed on r8003_p1007, r8003_p1004 and 1042, the
     * same key the clear templates recompute. row_id also hashes unix_timestamp, so it differs on
     * every run.
     */
    private final String new8003PrefixByClass = SELECT + "unix_timestamp() * 1000" + TIME_ID +
        "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1042)) as res_ins_id," +
        "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1042)) as row_id,2 as r20025_p1002," +
        "10 as r20025_p1003, r8003_p1029 as r20025_p1004, ponPositionPointId(r8003_p1002) as r20025_p1005," +
        "''reason_1042'' as r20025_p1006," +
        "buildDetailForOpticalPower(r8003_i10008,classThre.oltMaxTx,classThre.oltMinTx,1042) as r20025_p1007," +
        "null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011," +
        "buildUserDataForBandWith(10008,res_ins_id,300,8003,res_ins_id) as r20025_p1012,null as r20025_p1013," +
        "1042 as r20025_p1014,1 as r20025_p1015,r8003_p1202 as r20025_p1016," +
        "ponPositionPointId(r8003_p1002) as r20025_p1017" +
        ",0 AS r20025_i10001,time_id AS r20025_i10002,0 AS r20025_i10003," +
        "r8003_p1004 as r20025_p1019,r8003_p1007 as r20025_p1020, " +
        "GetEmergencyWithSelected(cast({0,number,#.##} as int),cast({1,number,#.##} as int), " +
        "cast({2,number,#.##} as int),cast({3,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM +
        DATA_RES_8003_TBL + " left join csv_olt_eth_op_threshold_output as classThre  on r8003_p1012 = classThre.type " +
        WHERE + "cast(r8003_i10071 as integer) =1  and r8003_i10008 is not null and r8003_i10008 != -1.879048191E9 " +
        "and ((r8003_i10008 >= cast(classThre.oltMaxTx as double))" +
        " or (r8003_i10008 <= cast(classThre.oltMinTx as double)))";

    /**
     * Fixed bounds with eight placeholders: {0} and {1} are the produce and low produce values
     * shown in the detail text, {2}-{5} are the emergency levels, and {6} and {7} repeat the two
     * produce values in WHERE. Example: with produceValue 5 and lowProduceValue -3, readings 5 and
     * -4 qualify and a reading of 0 does not.
     */
    private final String new8003Prefix = SELECT + "unix_timestamp() * 1000" + TIME_ID +
        "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1042)) as res_ins_id," +
        "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1042)) as row_id,2 as r20025_p1002," +
        "10 as r20025_p1003, r8003_p1029 as r20025_p1004, ponPositionPointId(r8003_p1002) as r20025_p1005," +
        "''reason_1042'' as r20025_p1006," +
        "buildDetailForOpticalPower(r8003_i10008,cast({0,number,#.##} as string),cast({1,number,#.##} as string),1042)" +
        " as r20025_p1007," +
        "null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011," +
        "buildUserDataForBandWith(10008,res_ins_id,300,8003,res_ins_id) as r20025_p1012,null as r20025_p1013," +
        "1042 as r20025_p1014,1 as r20025_p1015,r8003_p1202 as r20025_p1016," +
        "ponPositionPointId(r8003_p1002) as r20025_p1017" +
        ",0 AS r20025_i10001,time_id AS r20025_i10002,0 AS r20025_i10003," +
        "r8003_p1004 as r20025_p1019,r8003_p1007 as r20025_p1020, " +
        "GetEmergencyWithSelected(cast({2,number,#.##} as int),cast({3,number,#.##} as int), " +
        "cast({4,number,#.##} as int),cast({5,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM +
        DATA_RES_8003_TBL + WHERE +
        "cast(r8003_i10071 as integer) =1  and r8003_i10008 is not null and r8003_i10008 != -1.879048191E9 " +
        "and ((r8003_i10008 >= cast({6,number,#.##} as double))" +
        " or (r8003_i10008 <= cast({7,number,#.##} as double)))";
    /**
     * Per-row bounds: r11013_p1110 is the upper bound and r11013_p1109 the lower, taken from the
     * row itself rather than from a join. Rows whose two bounds are equal are skipped. Rows are
     * selected only when the batch start time is a multiple of 900000, so 1800000 passes and
     * 1850000 yields nothing. The sentinel is appended as a Java double, whose string form
     * -1.879048191E9 matches the 8003 literal.
     */
    private final String new11013PrefixByClass = SELECT + "unix_timestamp() * 1000" + TIME_ID +
        "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1042)) as res_ins_id," +
        "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1042)) as row_id,2 as r20025_p1002," +
        "10 as r20025_p1003, r11013_p1022 as r20025_p1004,ponPositionPointId(r11013_p1002) as r20025_p1005," +
        "''reason_1042'' as r20025_p1006," +
        "buildDetailForOpticalPower(r11013_i10020,r11013_p1110,r11013_p1109,1042) as r20025_p1007," +
        "null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011," +
        "buildUserDataForBandWith(10020,res_ins_id,300,11013,res_ins_id) as r20025_p1012,null as r20025_p1013," +
        "1042 as r20025_p1014,1 as r20025_p1015,r11013_p1012 as r20025_p1016," +
        "ponPositionPointId(r11013_p1002) as r20025_p1017" +
        ",0 AS r20025_i10001,time_id AS r20025_i10002,0 AS r20025_i10003," +
        "r11013_p1004 as r20025_p1019,r11013_p1016 as r20025_p1020, " +
        "GetEmergencyWithSelected(cast({0,number,#.##} as int),cast({1,number,#.##} as int)," +
        "cast({2,number,#.##} as int),cast({3,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM +
        DATA_RES_11013_TBL + WHERE + BATCH_START_TIME +
        " % 900000 = 0 and r11013_i10020 is not null and r11013_i10020 != " + -1.879048191E09 +
        " and r11013_p1110 != r11013_p1109  and ((r11013_i10020 >= cast(r11013_p1110 as double))" +
        " or (r11013_i10020 <= cast(r11013_p1109 as double)))";
    /**
     * Same placeholder layout as new8003Prefix, applied to the 11013 columns with the same
     * batch-start-time filter. Unlike the per-row version, it has no bound-equality check.
     */
    private final String new11013Prefix = SELECT + "unix_timestamp() * 1000" + TIME_ID +
        "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1042)) as res_ins_id," +
        "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1042)) as row_id,2 as r20025_p1002," +
        "10 as r20025_p1003, r11013_p1022 as r20025_p1004,ponPositionPointId(r11013_p1002) as r20025_p1005," +
        "''reason_1042'' as r20025_p1006," +
        "buildDetailForOpticalPower(r11013_i10020,cast({0,number,#.##} as string),cast({1,number,#.##} as string),1042)" +
        " as r20025_p1007," +
        "null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011," +
        "buildUserDataForBandWith(10020,res_ins_id,300,11013,res_ins_id) as r20025_p1012,null as r20025_p1013," +
        "1042 as r20025_p1014,1 as r20025_p1015,r11013_p1012 as r20025_p1016," +
        "ponPositionPointId(r11013_p1002) as r20025_p1017" +
        ",0 AS r20025_i10001,time_id AS r20025_i10002,0 AS r20025_i10003," +
        "r11013_p1004 as r20025_p1019,r11013_p1016 as r20025_p1020, " +
        "GetEmergencyWithSelected(cast({2,number,#.##} as int),cast({3,number,#.##} as int)," +
        "cast({4,number,#.##} as int),cast({5,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM +
        DATA_RES_11013_TBL + WHERE + BATCH_START_TIME +
        " % 900000 = 0 and r11013_i10020 is not null and r11013_i10020 != " + -1.879048191E09 +
        " and ((r11013_i10020 >= cast({6,number,#.##} as double)) " +
        " or (r11013_i10020 <= cast({7,number,#.##} as double)))";
    // 恢复正常数据Dataset
    private final String unCross8003ByClass = SELECT + "unix_timestamp() * 1000 as time_id, " +
        "generateUuidForKey(concat_ws('_',r8003_p1007,r8003_p1004,1042)) as res_ins_id" + FROM + DATA_RES_8003_TBL +
        " left join csv_olt_eth_op_threshold_output as classThre  on r8003_p1012 = classThre.type " + WHERE +
        " cast(r8003_i10071 as integer) =1 and r8003_i10008 is not null  and r8003_i10008 != -1.879048191E9 " +
        "and r8003_i10008 < cast(classThre.oltMaxTx as double)" + " and r8003_i10008 > cast(classThre.oltMinTx as double)";
    /**
     * The strict < and > tests are the complement of the >= and <= new-fault tests for the same
     * bounds. With bounds 5 and -3, a reading of 5 is a new fault and 4.9 is back in range. This
     * template and unCross11013Prefix are formatted, so they double their quotes; the by-class
     * ones run directly and use single quotes.
     */
    private final String unCross8003Prefix = SELECT + "unix_timestamp() * 1000 as time_id, " +
        "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1042)) as res_ins_id" + FROM + DATA_RES_8003_TBL +
        WHERE + "cast(r8003_i10071 as integer) =1 and r8003_i10008 is not null  and r8003_i10008 != -1.879048191E9 " +
        "and r8003_i10008 < cast({0,number,#.##} as double)" + " and r8003_i10008 > cast({1,number,#.##} as double)";
    /**
     * Uses the same per-row bounds and filters as new11013PrefixByClass, but keeps only the
     * readings strictly between them. It is run without formatting, so it uses plain single
     * quotes.
     */
    private final String unCross11013ByClass = SELECT + "unix_timestamp() * 1000 as time_id, " +
        "generateUuidForKey(concat_ws('_',r11013_p1016,r11013_p1004,1042)) as res_ins_id" + FROM + DATA_RES_11013_TBL +
        WHERE + BATCH_START_TIME + " % 900000 = 0 and  r11013_i10020 is not null and r11013_i10020 != " +
        -1.879048191E09 + " and r11013_p1110 != r11013_p1109 " +
        "and r11013_i10020 < cast(r11013_p1110 as double)" + " and r11013_i10020 > cast(r11013_p1109 as double)";
    /**
     * {0} is the upper and {1} the lower production bound, both filled from the 11013 model.
     */
    private final String unCross11013Prefix = SELECT + "unix_timestamp() * 1000 as time_id, " +
        "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1042)) as res_ins_id" + FROM + DATA_RES_11013_TBL +
        WHERE + BATCH_START_TIME + " % 900000 = 0 and  r11013_i10020 is not null  and r11013_i10020 != " +
        -1.879048191E09 + " " +
        "and r11013_i10020 < cast({0,number,#.##} as double) " + "and r11013_i10020 > cast({1,number,#.##} as double)";


    // 数据清除临时Dataset
    private final String clear8003ByClass = " select perf.time_id  as time_id, " +
        "hisAlarm.res_ins_id as res_ins_id," +
        "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003 " +
        FROM + DATA_RES_8003_TBL + " perf," + HIS_NEW_FAULT_TBL +
        " hisAlarm left join csv_olt_eth_op_threshold_output as classThre on perf.r8003_p1012 = classThre.type " +
        WHERE + "cast(r8003_i10071 as integer) =1 and r8003_i10008 is not null  and r8003_i10008 != -1.879048191E9 " +
        "and r8003_i10008 < cast(classThre.oltMaxTx as double)" + " and r8003_i10008 > cast(classThre.oltMinTx as double) " +
        "and generateUuidForKey(concat_ws('_',r8003_p1007,r8003_p1004,1042)) =hisAlarm.res_ins_id";

    /**
     * Comma-joins the readings with the history faults and pairs each in-bounds reading with the
     * history row whose res_ins_id equals the key recomputed from that reading. r20025_p1004,
     * p1005 and p1014 come from the history row. perf.time_id fills both time_id and
     * r20025_i10003. {0} is the recovered value and {1} the low recovered value. With 4 and -2, a
     * reading of 1 clears the fault and a reading of 4 does not.
     */
    private final String clear8003Prefix = SELECT + "perf.time_id  as time_id, " +
        "hisAlarm.res_ins_id as res_ins_id," +
        "r20025_p1004,r20025_p1005,r20025_p1014, perf.time_id as r20025_i10003 " +
        FROM + DATA_RES_8003_TBL + " perf, " + HIS_NEW_FAULT_TBL + " hisAlarm " +
        WHERE + "cast(r8003_i10071 as integer) =1 and r8003_i10008 is not null  and r8003_i10008 != -1.879048191E9 " +
        "and r8003_i10008 < cast({0,number,#.##} as double) and r8003_i10008 > cast({1,number,#.##} as double) "
        + "and generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1042)) =hisAlarm.res_ins_id";
    /**
     * Uses the row's own r11013_p1110 and r11013_p1109 as recovery bounds, under the same
     * batch-time and equal-bound filters as the new-fault template. It runs unformatted.
     */
    private final String clear11013ByClass = SELECT + "perf.time_id  as time_id," +
        "hisAlarm.res_ins_id as res_ins_id," +
        "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003 " +
        FROM + DATA_RES_11013_TBL + " perf," + HIS_NEW_FAULT_TBL +
        " hisAlarm" + WHERE + BATCH_START_TIME + " % 900000 = 0 and  r11013_i10020 is not null  and r11013_i10020 != " +
        -1.879048191E09 + " and r11013_p1110 != r11013_p1109 " +
        "and r11013_i10020 < cast(r11013_p1110 as double)" + " and r11013_i10020 > cast(r11013_p1109 as double) "
        +
        "and generateUuidForKey(concat_ws('_',r11013_p1016,r11013_p1004,1042))=hisAlarm" +
        ".res_ins_id";
    /**
     * Fixed recovery bounds: {0} is the recovered value and {1} the low recovered value from the
     * 11013 model.
     */
    private final String clear11013Prefix = SELECT + "perf.time_id  as time_id," +
        "hisAlarm.res_ins_id as res_ins_id," +
        "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003 " +
        FROM + DATA_RES_11013_TBL + " perf," + HIS_NEW_FAULT_TBL +
        " hisAlarm" + WHERE + BATCH_START_TIME + " % 900000 = 0 and  r11013_i10020 is not null  and r11013_i10020 != " +
        -1.879048191E09 + " " +
        "and r11013_i10020 < cast({0,number,#.##} as double)" + " and r11013_i10020 > cast({1,number,#.##} as double) "
        +
        "and generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1042))=hisAlarm" +
        ".res_ins_id";

    /**
     * Both models are replaced in init. getOn gates only new faults, while
     * getProduceConditionEnum() == 1 selects the per-type or per-row template in the new, cleared
     * and uncross queries.
     */
    private ThresholdModel txOpModel = new ThresholdModel(); // data_res_8003_tbl中的阈值
    private ThresholdModel tx11013OpModel = new ThresholdModel(); // data_res_11013_tbl中的阈值

    /**
     * 按照指定类别返回结果
     *
     * @param type 故障类别
     * @return 返回对应指定类别的故障dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Each call builds and runs a fresh query. Any type not listed falls to default and
        // returns null.
        switch (type) {
            case Constant.FaultType.NEW_FAULT:
                // 产生新增故障的dataset
                return getNewAlarm();
            case Constant.FaultType.CLEARED_FAULT:
                // 数据清除的dataset
                return getClearedAlarm();
            case Constant.FaultType.HIS_FAULT:
                // 获取当前历史故障的dataset
                return getHistoryAlarm();
            case Constant.FaultType.CLEARED_FAULT_COUNT:
                // 获取当前恢复故障的dataset
                return getClearFaultCount();
            case Constant.FaultType.NEW_FAULT_COUNT:
                // 获取当前新增故障数量的dataset
                return getNewFaultCount();
            // Returns the rows back inside the production bounds.
            case Constant.FaultType.UN_CRS_SET:
                return getUnCrossDataSet();
            default:
                return null;
        }
    }

    /**
     * Must run before any query method, because the templates read the batch_start_time view and
     * the two threshold models set here.
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {

        // 获取批量开始时间
        batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
        // createOrReplaceTempView lets each init replace the previous batch's value. The templates
        // read it through BATCH_START_TIME.
        SparkUtils.doSQL("select " + batchStartTime + "L as batchStartTime").createOrReplaceTempView("batch_start_time");
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        txOpModel = new ThresholdModel();
        // Threshold rows with indicatorEnum 2 feed the 8003 model through getTxOpExceptionSetting.
        String txSql = "select  * from csv_threshold_settings_output where faultid = 1042 and indicatorEnum = 2";
        Dataset<Row> txThreshold = SparkUtils.doSQL(txSql);
        txOpModel = thresholdSettings.getTxOpExceptionSetting(txThreshold);
        tx11013OpModel = new ThresholdModel();
        // Rows with indicatorEnum 3 feed the 11013 model through getTxBwUsageSetting.
        String tx11013Sql = "select  * from csv_threshold_settings_output where faultid = 1042 and indicatorEnum = 3";
        Dataset<Row> tx11013Threshold = SparkUtils.doSQL(tx11013Sql);
        tx11013OpModel = thresholdSettings.getTxBwUsageSetting(tx11013Threshold);
        LOGGER.warn("get tx op  config success.{}", txOpModel.toString());
        LOGGER.warn("get tx op  config success.{}", tx11013OpModel.toString());

    }

    /**
     * 获取新增故障
     *
     * @return 新增故障dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // Returns early only when both switches are exactly 0. getNewFault also returns null for
        // any model whose switch is not 1.
        if (txOpModel.getOn() == 0 && tx11013OpModel.getOn() == 0) {
            return null;
        }

        Dataset<Row> new8003Fault;
        Dataset<Row> new11013Fault;
        new8003Fault = getNewFault(new8003PrefixByClass, txOpModel, new8003Prefix);
        new11013Fault = getNewFault(new11013PrefixByClass, tx11013OpModel, new11013Prefix);

        // Either part may be null. If both are null, the final else returns the null 11013 result.
        if (new8003Fault != null && new11013Fault != null) {
            return new8003Fault.union(new11013Fault);
        } else if (new8003Fault != null) {
            return new8003Fault;
        } else {
            return new11013Fault;
        }
    }

    /**
     * Returns null unless txModel.getOn() is 1. Otherwise it chooses the template by
     * getProduceConditionEnum and runs it through TqlUtil.format.
     */
    private Dataset<Row> getNewFault(String newFaultSqlPrefixByClass, ThresholdModel txModel,
                                     String newFaultSqlPrefix) {
        Dataset<Row> newFault = null;
        if (txModel.getOn() == 1) {
            // The per-type or per-row template takes only the four emergency levels, in order {0}
            // very high, {1} high, {2} medium, {3} low.
            if (txModel.getProduceConditionEnum() == 1) { // 按照类型配置的阈值
                newFault = SparkUtils.doSQL(
                    TqlUtil.format(
                        newFaultSqlPrefixByClass,
                        txModel.getEmergencyVeryHigh(),
                        txModel.getEmergencyHigh(),
                        txModel.getEmergencyMedium(),
                        txModel.getEmergencyLow()
                    )
                );
            } else { // 按照固定阈值
                // The produce values are passed twice because the fixed template uses them at
                // {0},{1} for the detail text and again at {6},{7} for the WHERE bounds. The
                // argument order must match those indexes.
                newFault = SparkUtils.doSQL(
                    TqlUtil.format(
                        newFaultSqlPrefix,
                        txModel.getProduceValue(),
                        txModel.getLowProduceValue(),
                        txModel.getEmergencyVeryHigh(),
                        txModel.getEmergencyHigh(),
                        txModel.getEmergencyMedium(),
                        txModel.getEmergencyLow(),
                        txModel.getProduceValue(),
                        txModel.getLowProduceValue()
                    )
                );
            }
        }
        return newFault;
    }

    /**
     * 获取清除故障
     *
     * @return 清除故障dataset
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // Does not check getOn, so clears are computed for both views whatever their switches are.
        Dataset<Row> clear8003Fault;
        // The flag value 1 selects the template bound to per-type or per-row thresholds. Any other
        // value uses the recovered values from the model.
        if (txOpModel.getProduceConditionEnum() == 1) {
            clear8003Fault = SparkUtils.doSQL(clear8003ByClass);
        } else {
            clear8003Fault = SparkUtils.doSQL(
                TqlUtil.format(clear8003Prefix, txOpModel.getRecoveredValue(), txOpModel.getLowRecoveredValue())
            );
        }

        Dataset<Row> clear11013Fault;
        if (tx11013OpModel.getProduceConditionEnum() == 1) {
            clear11013Fault = SparkUtils.doSQL(clear11013ByClass);
        } else {
            clear11013Fault = SparkUtils.doSQL(TqlUtil.format(
                clear11013Prefix,
                tx11013OpModel.getRecoveredValue(),
                tx11013OpModel.getLowRecoveredValue()
            ));
        }

        // union matches columns by position. Both clear templates select time_id, res_ins_id,
        // r20025_p1004, r20025_p1005, r20025_p1014 and r20025_i10003 in that order.
        return clear8003Fault.union(clear11013Fault);
    }

    /**
     * 获取历史故障
     *
     * @return 历史故障dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Reads every stored history fault for 1042. The padded table name provides the spaces
        // around "from" and "where".
        return SparkUtils.doSQL(SELECT + "* from" + HIS_NEW_FAULT_TBL + WHERE + "r20025_p1014 = " +
            "1042");
    }

    /**
     * 获取恢复故障统计数量
     *
     * @return 恢复故障统计dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        // Reads the cleared-fault count rows for 1042 from the padded count table.
        return SparkUtils.doSQL(SELECT + "* from" + CLEAR_FAULT_COUNT_TBL + WHERE + "r20025_p1014 = " +
            "1042");
    }

    /**
     * 获取当前批次新增故障数量
     *
     * @return 新增故障统计dataset
     */
    public Dataset<Row> getNewFaultCount() {
        // NEW_FAULT_COUNT_TBL has no padding, hence the explicit space after from.
        return SparkUtils.doSQL(SELECT + "* from " + NEW_FAULT_COUNT_TBL + WHERE + "r20025_p1014 = " +
            "1042");
    }


    /**
     * 获取回归正常故障
     *
     * @return 解除告警dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Uses the produce values rather than the recovered values, so this set is exactly the
        // in-bounds side of the new-fault test.
        Dataset<Row> unCrossDataset8003;
        if (txOpModel.getProduceConditionEnum() == 1) {
            unCrossDataset8003 = SparkUtils.doSQL(unCross8003ByClass);
        } else {
            unCrossDataset8003 = SparkUtils.doSQL(TqlUtil.format(
                unCross8003Prefix,
                txOpModel.getProduceValue(),
                txOpModel.getLowProduceValue()
            ));
        }
        Dataset<Row> unCrossDataset11013;
        if (tx11013OpModel.getProduceConditionEnum() == 1) {
            unCrossDataset11013 = SparkUtils.doSQL(unCross11013ByClass);
        } else {
            unCrossDataset11013 = SparkUtils.doSQL(TqlUtil.format(
                unCross11013Prefix,
                tx11013OpModel.getProduceValue(),
                tx11013OpModel.getLowProduceValue()
            ));
        }
        // Both parts select only time_id and res_ins_id, in the same order, so the positional
        // union lines up.
        return unCrossDataset8003.union(unCrossDataset11013);
    }
}
