/*
 * Builds Spark SQL that turns receive optical power readings from two performance tables (8003 and
 * 11013) into fault 1041 records. It covers new faults when a reading reaches an upper bound or
 * falls to a lower bound, cleared faults when an already raised resource reads strictly inside the
 * recovery bounds, and the set of resources now inside the bounds. init must run first: it
 * registers the batch_start_time view that every 11013 query reads, and it loads one
 * ThresholdModel per source from csv_threshold_settings_output. For each source, the model's
 * produce condition picks between bounds taken from the data and configured values formatted into
 * a template. The 8003 and 11013 results are joined with Dataset.union, which matches columns by
 * position, so paired queries must list their columns in the same order.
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
 * 8003 ETH端口收光功率/11013 收光功率异常故障生成
 */
public class EthRxOpticalPowerUtil implements FaultGenerateInterface {
    // 日志打印
    private static final Logger LOGGER = LoggerFactory.getLogger(EthRxOpticalPowerUtil.class);

    /**
     * History of raised faults: the clear queries join it on res_ins_id, and getHistoryAlarm
     * filters it to fault 1041. The leading and trailing spaces let the name be concatenated
     * without extra separators.
     */
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_olt_output ";

    /**
     * Cleared-fault count table, read only by getClearFaultCount.
     */
    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_olt_output ";

    /**
     * Source of 8003 readings; the class-threshold 8003 queries also spell
     * csv_data_res_8003_5_output out literally in their join condition, so a rename must change
     * both places.
     */
    private static final String DATA_RES_8003_TBL = " csv_data_res_8003_5_output ";

    /**
     * Source of 11013 readings; every query on it also filters on the batch start time.
     */
    private static final String DATA_RES_11013_TBL = " csv_data_res_11013_5_output ";

    private static final String FROM = " from ";

    private static final String SELECT = "select ";

    private static final String TIME_ID = " as time_id,";

    /**
     * Unlike the other table names this one has no surrounding spaces, so getNewFaultCount adds "
     * from " and " where " around it itself.
     */
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_olt_output";

    /**
     * Opens an inequality; each use appends the same numeric literal, so rows carrying exactly
     * that reading are dropped along with null readings.
     */
    private static final String AND_R8003_I10009_NOT_NULL = " and r8003_i10009 != ";

    private static final String WHERE = " where ";

    /**
     * Raw batchStartTime property kept as text; init splices it into SQL with an L suffix, so
     * "1800000" becomes the long literal 1800000L.
     */
    private String batchStartTime = "0";

    // SQL中的批量开始时间: init注册的临时视图, 构造时拼接的SQL也能读到init设置的值
    private static final String BATCH_START_TIME = "(select batchStartTime from batch_start_time)";

    /**
     * 新增 8003 ETH端口收光功率异常 sql
     */
    private final String new8003PrefixByClass =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1041)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1041)) as row_id,"
            + "2 as r20025_p1002,"
            + "10 as r20025_p1003, "
            + "r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1041'' as r20025_p1006,"
            + "buildDetailForOpticalPower(r8003_i10009,classThre.oltMaxRx,classThre.oltMinRx,1041) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10009,res_ins_id,300,8003,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1041 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,"
            + "ponPositionPointId(r8003_p1002)  as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r8003_p1004 as r20025_p1019,"
            + "r8003_p1007 as r20025_p1020,"
            + "GetEmergencyWithSelected(cast({0,number,#.##} as int),cast({1,number,#.##} as int),cast({2,number,#.##} as int),cast({3,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005 "
            + "from " + DATA_RES_8003_TBL + " left join csv_olt_eth_op_threshold_output as classThre "
            + " on csv_data_res_8003_5_output"
            + ".r8003_p1012 = classThre.type "
            + " where cast(r8003_i10071 as integer) =1 and " + " r8003_i10009 is not null " + " and r8003_i10009 != "
            + "-1.879048191E9" + " and ((r8003_i10009 >= cast(classThre.oltMaxRx as double))"
            + " or (r8003_i10009 <= cast(classThre.oltMinRx as double)))";

    /**
     * 按配置阈值新增 8003 故障 sql
     */
    private final String new8003Prefix =
        "select unix_timestamp() * 1000 as time_id," + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1041)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8003_p1007,r8003_p1004,1041)) as row_id,"
            + "2 as r20025_p1002,"
            + "10 as r20025_p1003, "
            + "r8003_p1029 as r20025_p1004, "
            + "ponPositionPointId(r8003_p1002) as r20025_p1005,"
            + "''reason_1041'' as r20025_p1006,"
            + "buildDetailForOpticalPower(r8003_i10009,cast({0,number,#.##} as string),cast({1,number,#.##} as string),1041) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10009,res_ins_id,300,8003,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1041 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r8003_p1202 as r20025_p1016,"
            + "ponPositionPointId(r8003_p1002)  as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r8003_p1004 as r20025_p1019,"
            + "r8003_p1007 as r20025_p1020,"
            + "GetEmergencyWithSelected(cast({2,number,#.##} as int),cast({3,number,#.##} as int),cast({4,number,#.##} as int),cast({5,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005 "
            + "from " + DATA_RES_8003_TBL + " where cast(r8003_i10071 as integer) =1 and "
            + " r8003_i10009 is not null " + " and r8003_i10009 != " + "-1.879048191E9"
            + " and ((r8003_i10009 >= cast({6,number,#.##} as double)) or (r8003_i10009 <= cast({7,number,#.##} as double)))";

    /**
     * 按资源自带阈值新增 11013 故障 sql
     */
    private final String new11013PrefixByClass =
        SELECT + "unix_timestamp() * 1000 as time_id," + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1041)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1041)) as row_id,"
            + "2 as r20025_p1002,"
            + "10 as r20025_p1003, " + "r11013_p1022 as r20025_p1004,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1005,"
            + "''reason_1041'' as r20025_p1006,"
            + "buildDetailForOpticalPower(r11013_i10021,r11013_p1108,r11013_p1107,1041) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10021,res_ins_id,300,11013,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1041 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r11013_p1012 as r20025_p1016,"
            + "ponPositionPointId(r11013_p1002)  as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r11013_p1004 as r20025_p1019,"
            + "r11013_p1016 as r20025_p1020, GetEmergencyWithSelected(cast({0,number,#.##} as int),cast({1,number,#.##} as int),cast({2,number,#.##} as int),cast({3,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM + DATA_RES_11013_TBL + WHERE
            + BATCH_START_TIME + " % 900000 = 0 and r11013_i10021 is not null  and r11013_i10021 != -1.879048191E9" + " and r11013_p1108 != r11013_p1107 "
            + "and (r11013_i10021 >= cast(r11013_p1108 as double)"
            + " or (r11013_i10021 <= cast(r11013_p1107 as double)))";

    /**
     * Configured-threshold template for 11013 new faults, in MessageFormat syntax. {0}/{1} (upper
     * and lower produce values) go into the detail text, {2}-{5} are the four emergency levels,
     * and {6}/{7} repeat the upper and lower bounds for the filter. #.## keeps at most two
     * decimals (-27.456 is written -27.46), and '' becomes one literal quote. With {6} = -8 and
     * {7} = -28, a reading of -30 or -8 raises a fault, while -20 does not.
     */
    private final String new11013Prefix =
        SELECT + "unix_timestamp() * 1000 as time_id," + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1041)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r11013_p1016,r11013_p1004,1041)) as row_id,"
            + "2 as r20025_p1002,"
            + "10 as r20025_p1003, " + "r11013_p1022 as r20025_p1004,"
            + "ponPositionPointId(r11013_p1002) as r20025_p1005,"
            + "''reason_1041'' as r20025_p1006,"
            + "buildDetailForOpticalPower(r11013_i10021,cast({0,number,#.##} as string),cast({1,number,#.##} as string),1041) as r20025_p1007,"
            + "null as r20025_p1008,"
            + "2 as r20025_p1010,"
            + "3 as r20025_p1011,"
            + "buildUserDataForBandWith(10021,res_ins_id,300,11013,res_ins_id) as r20025_p1012,"
            + "null as r20025_p1013,"
            + "1041 as r20025_p1014,"
            + "1 as r20025_p1015,"
            + "r11013_p1012 as r20025_p1016,"
            + "ponPositionPointId(r11013_p1002)  as r20025_p1017,"
            + "0 AS r20025_i10001,"
            + "time_id AS r20025_i10002,"
            + "0 AS r20025_i10003,"
            + "r11013_p1004 as r20025_p1019,"
            + "r11013_p1016 as r20025_p1020, GetEmergencyWithSelected(cast({2,number,#.##} as int),cast({3,number,#.##} as int),cast({4,number,#.##} as int),cast({5,number,#.##} as int)) as r20025_i10004, 0 as r20025_i10005" + FROM + DATA_RES_11013_TBL + WHERE
            + BATCH_START_TIME + " % 900000 = 0 and r11013_i10021 is not null  and r11013_i10021 != -1.879048191E9" + " and "
            + "(r11013_i10021 >= cast({6,number,#.##} as double) "
            + " or (r11013_i10021 <= cast({7,number,#.##} as double)))";

    /**
     * 8003 依据阈值，不跨阈值 SQL
     */
    private final String unCross8003ByClass =
        "select unix_timestamp() * 1000 as time_id, "
            + "generateUuidForKey(concat_ws('_',r8003_p1007,r8003_p1004,1041)) as res_ins_id from "
            + DATA_RES_8003_TBL
            + " left join csv_olt_eth_op_threshold_output as classThre "
            + " on csv_data_res_8003_5_output.r8003_p1012 = classThre.type "
            + " where cast(r8003_i10071 as integer) =1 and " + " r8003_i10009 is not null "
            + AND_R8003_I10009_NOT_NULL + "-1.879048191E9"
            + " and r8003_i10009 < cast(classThre.oltMaxRx as double)"
            + " and r8003_i10009 > cast(classThre.oltMinRx as double)";

    /**
     * Resources inside the configured 8003 bounds: {0} is the upper and {1} the lower bound, both
     * exclusive. A reading equal to a bound is therefore a new fault and never in range, so this
     * set and the new-fault filter never share a row.
     */
    private final String unCross8003Prefix =
        SELECT + "unix_timestamp() * 1000 as time_id, " + "generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004,1041)) as res_ins_id from "
            + DATA_RES_8003_TBL + " where cast(r8003_i10071 as integer) =1 and "
            + " r8003_i10009 is not null " + AND_R8003_I10009_NOT_NULL + "-1.879048191E9" + " and " + "r8003_i10009 < cast({0,number,#.##}"
            + " as double) and r8003_i10009 > cast({1,number,#.##} as double)";

    /**
     * Resources inside the per-row 11013 bounds, r11013_p1108 above and r11013_p1107 below. Rows
     * whose two bounds are equal are left out, as in the matching new-fault query. It is run
     * without formatting, so the underscore literal takes single quotes.
     */
    private final String unCross11013ByClass =
        SELECT + "unix_timestamp() * 1000 as time_id, " + "generateUuidForKey(concat_ws('_',r11013_p1016,r11013_p1004,1041)) as res_ins_id from "
            + DATA_RES_11013_TBL + WHERE + BATCH_START_TIME + " % 900000 = 0 and "
            + " r11013_i10021 is not null and r11013_i10021 != " + "-1.879048191E9"
            + " and r11013_p1108 != r11013_p1107 "
            + "and r11013_i10021 < cast(r11013_p1108 as double) and r11013_i10021 > cast(r11013_p1107 as double)";

    /**
     * Configured-bound form of the 11013 in-range set. It returns rows only when the batch start
     * time divides evenly by 900000: 1800000 passes, while 1850000 gives nothing.
     */
    private final String unCross11013Prefix =
        SELECT + "unix_timestamp() * 1000 as time_id, "
            + "generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004,1041)) as res_ins_id from "
            + DATA_RES_11013_TBL
            + WHERE + BATCH_START_TIME + " % 900000 = 0 and " + " r11013_i10021 is not null and r11013_i10021 != "
            + "-1.879048191E9"
            + " and r11013_i10021 < cast({0,number,#.##} as double) and r11013_i10021 > cast({1,number,#.##} as double)";

    /**
     * ETH端口收光功率异常自动清除-8003 基于判定条件
     */
    private final String clear8003ByClass =
        SELECT + "unix_timestamp() * 1000 as time_id," + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004," + "r20025_p1005," + "r20025_p1014,perf.time_id as r20025_i10003 "
            + " from " + DATA_RES_8003_TBL + " perf," + HIS_NEW_FAULT_TBL + " hisAlarm "
            + " left join csv_olt_eth_op_threshold_output as classThre "
            + "on perf.r8003_p1012 = classThre.type "
            + " where cast(r8003_i10071 as integer) =1 and" + " r8003_i10009 is not null "
            + AND_R8003_I10009_NOT_NULL + "-1.879048191E9"
            + " and r8003_i10009 < cast(classThre.oltMaxRx as double) and "
            + "r8003_i10009 > cast(classThre.oltMinRx as double) "
            + "and generateUuidForKey(concat_ws('_',r8003_p1007,r8003_p1004," + "1041"
            + "))=hisAlarm.res_ins_id";

    /**
     * Clears 8003 faults. The comma join pairs each reading with each history row, and the last
     * condition keeps only the pairs where the key rebuilt from r8003_p1007, r8003_p1004 and 1041
     * equals the stored res_ins_id, the same key that the new-fault queries emit. {0}/{1} are the
     * exclusive upper and lower recovered bounds, and perf.time_id becomes r20025_i10003.
     */
    private final String clear8003Prefix =
        SELECT + "unix_timestamp() * 1000 as time_id," + "hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004," + "r20025_p1005," + "r20025_p1014,perf.time_id as r20025_i10003 "
            + " from " + DATA_RES_8003_TBL + " perf, " + HIS_NEW_FAULT_TBL + " hisAlarm" + WHERE
            + "cast(r8003_i10071 as integer)"
            + " =1 and "
            + "r8003_i10009 is not null "
            + AND_R8003_I10009_NOT_NULL
            + "-1.879048191E9"
            + " and "
            + "r8003_i10009 "
            + "< cast({0,number,#.##} as double) and r8003_i10009 > cast({1,number,#.##} as double) "
            + "and generateUuidForKey(concat_ws(''_'',r8003_p1007,r8003_p1004," + "1041"
            + "))=hisAlarm.res_ins_id";

    /**
     * 11013 自动清除 SQL
     */
    private final String clear11013ByClass =
        SELECT + "unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,r20025_p1005,r20025_p1014, perf.time_id as r20025_i10003 "
            + " from " + DATA_RES_11013_TBL + " perf," + HIS_NEW_FAULT_TBL + " hisAlarm" + WHERE
            + BATCH_START_TIME
            + " % 900000 = 0 "
            + "and "
            + " r11013_i10021 is not null and r11013_i10021 != "
            + "-1.879048191E9"
            + " and r11013_p1108 != r11013_p1107 "
            + "and r11013_i10021 < cast(r11013_p1108 as double) and r11013_i10021 > cast(r11013_p1107 as double) "
            + "and generateUuidForKey(concat_ws('_',r11013_p1016,r11013_p1004," + "1041"
            + "))=hisAlarm.res_ins_id";

    /**
     * The same clearing join for 11013, gated by the batch start time, using recovered bounds {0}
     * (upper) and {1} (lower).
     */
    private final String clear11013Prefix =
        SELECT + "unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003 "
            + " from " + DATA_RES_11013_TBL + " perf," + HIS_NEW_FAULT_TBL + " hisAlarm" + WHERE
            + BATCH_START_TIME
            + " % 900000 = 0 "
            + "and "
            + " r11013_i10021 is not null and r11013_i10021 != "
            + "-1.879048191E9"
            + " and r11013_i10021 < cast({0,number,#.##} as double)"
            + " and r11013_i10021 > cast({1,number,#.##} as double) "
            + "and generateUuidForKey(concat_ws(''_'',r11013_p1016,r11013_p1004," + "1041"
            + "))=hisAlarm.res_ins_id";

    /**
     * Thresholds for 8003 readings. init replaces this empty instance, so the getters reflect the
     * configuration only after init has run.
     */
    private ThresholdModel rxOpModel = new ThresholdModel();

    /**
     * Thresholds for 11013 readings, filled in init from the indicatorEnum = 3 settings rows.
     */
    private ThresholdModel rx11013OpModel = new ThresholdModel();

    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Maps a fault type constant to its query. Any other type yields null, and getNewAlarm can
        // also return null, so callers must handle null.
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

    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        // The property value is spliced into SQL unchanged, so it must be an integer literal for
        // the statement below to parse.
        batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
        // Registers a one-row view. The 11013 templates read it through a scalar subquery when
        // they run, so this must happen before any 11013 query, and a later init call changes the
        // value those queries see.
        SparkUtils.doSQL("select " + batchStartTime + "L as batchStartTime").createOrReplaceTempView("batch_start_time");

        // 获取阈值配置
        // 获取8003
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        rxOpModel = new ThresholdModel();
        final String rxSql =
            "select  * from csv_threshold_settings_output" + " where faultid = 1041 and indicatorEnum = 2";

        Dataset<Row> rxThreshold = SparkUtils.doSQL(rxSql);
        // Settings rows for fault 1041 with indicatorEnum 2 are turned into the 8003 model by
        // ThresholdSettings.
        rxOpModel = thresholdSettings.getRxOpExceptionSetting(rxThreshold);

        // 获取11013
        rx11013OpModel = new ThresholdModel();
        final String tx11013Sql =
            "select  * from csv_threshold_settings_output" + " where faultid = 1041 and indicatorEnum = 3";

        Dataset<Row> tx11013Threshold = SparkUtils.doSQL(tx11013Sql);
        // The 11013 model is built from the indicatorEnum 3 rows through getTxBwUsageSetting.
        rx11013OpModel = thresholdSettings.getTxBwUsageSetting(tx11013Threshold);

        // Both loaded models are logged at warn level through their toString output.
        LOGGER.warn("get eth/olt rx op config success.{}", rxOpModel.toString());
        LOGGER.warn("get eth/olt rx op config success.{}", rx11013OpModel.toString());
    }

    /**
     * 基于阈值新增故障 生成SQL 8003（ETH端口收光功率） 以及 11013
     * 
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // 8003 与 11013 均未开启时不计算新增故障
        if (rxOpModel.getOn() == 0 && rx11013OpModel.getOn() == 0) {
            // Returns null rather than an empty dataset, so no query runs when neither source is
            // on.
            return null;
        }

        // 8003
        Dataset<Row> new8003Fault =
            getNewFault(new8003PrefixByClass, rxOpModel, new8003Prefix);

        // 11013
        Dataset<Row> new11013Fault =
            getNewFault(new11013PrefixByClass, rx11013OpModel, new11013Prefix);

        // Either result may be null when its model is not on. The two are unioned only when both
        // exist; otherwise the one that exists is returned.
        if (new8003Fault != null && new11013Fault != null) {
            return new8003Fault.union(new11013Fault);
        }

        if (new8003Fault != null) {
            return new8003Fault;
        }

        // Reached when the 8003 query did not run. The 11013 result is returned, which is null if
        // that model is not on either.
        return new11013Fault;
    }

    /**
     * Runs one source's new-fault query, but only when rxModel.getOn() is exactly 1. Produce
     * condition 1 picks the data-bound template, which takes only the four emergency levels as
     * {0}-{3}. Any other condition picks the configured template, which takes eight arguments.
     */
    private Dataset<Row> getNewFault(String newFaultSqlPrefixByClass, ThresholdModel rxModel,
        String newFaultSqlPrefix) {
        Dataset<Row> newFault = null;
        if (rxModel.getOn() == 1) {
            if (rxModel.getProduceConditionEnum() == 1) {
                newFault = SparkUtils.doSQL(TqlUtil.format(newFaultSqlPrefixByClass,
                    rxModel.getEmergencyVeryHigh(),
                    rxModel.getEmergencyHigh(),
                    rxModel.getEmergencyMedium(),
                    rxModel.getEmergencyLow()));
            } else {
                // The argument order must match the template indices: produce and low produce
                // values fill {0}/{1} and again {6}/{7}, and the emergency levels from very high
                // to low fill {2}-{5}. For example, produce -8 and low -28 give the filter reading
                // >= -8 or reading <= -28.
                newFault = SparkUtils.doSQL(TqlUtil.format(newFaultSqlPrefix,
                    rxModel.getProduceValue(),
                    rxModel.getLowProduceValue(),
                    rxModel.getEmergencyVeryHigh(),
                    rxModel.getEmergencyHigh(),
                    rxModel.getEmergencyMedium(),
                    rxModel.getEmergencyLow(),
                    rxModel.getProduceValue(),
                    rxModel.getLowProduceValue()));
            }
        }
        // Null when the model is not on, which getNewAlarm treats as no result.
        return newFault;
    }

    /**
     * 8003/11013 故障自动清除 SQL
     * 
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // 8003
        Dataset<Row> clear8003Fault;

        // Here the produce condition alone chooses the query. Condition 1 takes bounds from the
        // per-type threshold table; otherwise, the recovered value fills {0} and the low recovered
        // value fills {1}.
        if (rxOpModel.getProduceConditionEnum() == 1) {
            // Run without formatting, so its SQL keeps plain single quotes.
            clear8003Fault = SparkUtils.doSQL(clear8003ByClass);
        } else {
            clear8003Fault = SparkUtils.doSQL(TqlUtil.format(clear8003Prefix,
                rxOpModel.getRecoveredValue(),
                rxOpModel.getLowRecoveredValue()));
        }

        // 11013
        Dataset<Row> clear11013Fault;
        if (rx11013OpModel.getProduceConditionEnum() == 1) {
            // The per-row 11013 clear query also skips rows whose upper and lower bounds are
            // equal.
            clear11013Fault = SparkUtils.doSQL(clear11013ByClass);
        } else {
            clear11013Fault = SparkUtils.doSQL(TqlUtil.format(clear11013Prefix,
                rx11013OpModel.getRecoveredValue(),
                rx11013OpModel.getLowRecoveredValue()));
        }

        // Positional union: both clear queries select time_id, res_ins_id, r20025_p1004,
        // r20025_p1005, r20025_p1014 and r20025_i10003, in that order.
        return clear8003Fault.union(clear11013Fault);
    }

    /**
     * 获取历史库中 1041 故障
     * 
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // All columns of history rows for fault 1041.
        final String sql =
            SELECT + "*" + FROM + HIS_NEW_FAULT_TBL + WHERE + "r20025_p1014 = " + "1041";
        return SparkUtils.doSQL(sql);
    }

    @Override
    public Dataset<Row> getClearFaultCount() {
        // Cleared-fault counts limited to fault 1041.
        final String sql =
            SELECT + "*" + FROM + CLEAR_FAULT_COUNT_TBL + WHERE + "r20025_p1014 = " + "1041";
        return SparkUtils.doSQL(sql);
    }

    public Dataset<Row> getNewFaultCount() {
        // New-fault counts limited to fault 1041.
        final String sql =
            SELECT + "* from " + NEW_FAULT_COUNT_TBL + " where " + "r20025_p1014 = " + "1041";

        return SparkUtils.doSQL(sql);
    }

    /**
     * 获取不跨阈值的资源 8003以及11013
     * 
     */
    public Dataset<Row> getUnCrossDataSet() {
        // 8003
        Dataset<Row> unCrossDataset8003;
        // Same choice as in getClearedAlarm, but the configured branch uses the produce values
        // rather than the recovered ones. This makes the result the in-range counterpart of the
        // new-fault filter for the same thresholds.
        if (rxOpModel.getProduceConditionEnum() == 1) {
            unCrossDataset8003 = SparkUtils.doSQL(unCross8003ByClass);
        } else {
            unCrossDataset8003 = SparkUtils.doSQL(TqlUtil.format(unCross8003Prefix,
                rxOpModel.getProduceValue(),
                rxOpModel.getLowProduceValue()));
        }

        // 11013
        Dataset<Row> unCrossDataset11013;
        // The 11013 half is empty unless the batch start time is a multiple of 900000. The union
        // below then still returns the 8003 rows.
        if (rx11013OpModel.getProduceConditionEnum() == 1) {
            unCrossDataset11013 = SparkUtils.doSQL(unCross11013ByClass);
        } else {
            unCrossDataset11013 = SparkUtils.doSQL(TqlUtil.format(unCross11013Prefix,
                rx11013OpModel.getProduceValue(),
                rx11013OpModel.getLowProduceValue()));
        }

        // 合并两个采集
        return unCrossDataset8003.union(unCrossDataset11013);
    }
}
