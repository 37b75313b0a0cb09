/*
 * Builds Spark SQL result sets for the PON interface packet-loss fault, fault id 1047, from the
 * 15-minute 8004 resource table and earlier fault output tables. init loads the thresholds for
 * fault 1047 into a ThresholdModel held on the instance. The new, cleared and un-crossing queries
 * substitute values from that model into their SQL templates, so init has to run before them or
 * they use the default model. A row raises a new fault when r8004_i10089 exceeds the produce
 * value, and counts as recovered when it is at or below the recovered value. Cleared alarms are
 * the recovered rows whose generated key matches an earlier alarm.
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

public class PonInterfacePackageLossUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(PonInterfacePackageLossUtil.class);

    /**
     * Leading and trailing spaces let this name be concatenated straight between SQL keywords;
     * NEW_FAULT_COUNT_TBL has none, so the query that uses it supplies the spaces itself.
     */
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_15_output ";

    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_15_output ";

    private static final String DATA_RES_8004_TBL = " csv_data_res_8004_15_output ";

    private static final String FROM = " from ";

    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_15_output";

    /**
     * get cleared pon interface package loss alarm sqls
     */
    String clearAlarmPonPkl = "select unix_timestamp() * 1000 as time_id,"
            + "hisAlarm.res_ins_id as res_ins_id,r20025_p1004,r20025_p1005,r20025_p1014,"
            + "perf.time_id as r20025_i10003 "
            + " from " + DATA_RES_8004_TBL + " perf, "
            + HIS_NEW_FAULT_TBL + " hisAlarm where r8004_i10089 is not null and r8004_i10089 != -1.879048191E9 "
            + " and r8004_i10089 <= {0,number,#.##} and generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1047))=hisAlarm.res_ins_id";

    /**
     * get uncrossing pon interface fault dataset sql
     */
    String unCrossingDatasetSql = "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1047)) as res_ins_id"
            + " from " + DATA_RES_8004_TBL + " "
            + "where r8004_i10089 is not null and r8004_i10089 != -1.879048191E9 and r8004_i10089 <= {0,number,#.##}";

    /**
     * Placeholders 0 to 3 take the very-high, high, medium and low emergency thresholds for
     * GetSingleIndicatorEmergency, and placeholder 4 takes the produce value; the doubled single
     * quotes and {n,number,#.##} patterns are why this template is only run after TqlUtil.format.
     * The res_ins_id expression must stay identical to the one in the cleared and un-crossing
     * templates, because cleared alarms are found by matching this key against earlier alarms.
     * time_id here is the current second times 1000, in milliseconds. With a produce value of 5,
     * the filter becomes r8004_i10089 > 5.
     */
    String newAlarmPonPkl = "select "
            // time_id
            + " unix_timestamp() * 1000 as time_id, "
            // res_ins_id
            + " generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1047)) as res_ins_id, "
            // row_id
            + " hash(concat_ws(''_'',unix_timestamp(),r8004_p1020,r8004_p1004,1047)) as row_id , "
            // alarm type
            + " 2 as r20025_p1002, "
            // data source
            + " 10 as r20025_p1003, "
            // res_name
            + " r8004_p1033 as r20025_p1004, "
            // res_ins_name
            + " ponPositionPointId(r8004_p1002) as r20025_p1005, "
            // soulution
            + " ''reason_1047'' as r20025_p1006, "
            // res_detail
            + " concat_ws('','',''detail_1047'',r8004_i10089) as r20025_p1007, "
            // repair identifier
            + " null as r20025_p1008, "
            // res_type
            + " 2 as r20025_p1010, "
            // alarm id, default 3
            + " 3 as r20025_p1011, "
            // user_data
            + " buildUserDataForBandWith(10089,res_ins_id,900,8004,res_ins_id) as r20025_p1012, "
            // notice identified
            + " null as r20025_p1013, "
            // faultid
            + " 1047 as r20025_p1014, "
            // modelid
            + " 1 as r20025_p1015, "
            // threshold rule
            + " r8004_p1213 as r20025_p1016, "
            // owner_id
            + " ponPositionPointId(r8004_p1002) as r20025_p1017, "
            // delay time
            + " 0 AS r20025_i10001, "
            // version
            + " time_id AS r20025_i10002, "
            // datasource time id
            + " 0 AS r20025_i10003, "
            // res_ins_id_display
            + " r8004_p1004 as r20025_p1019, "
            // res_type_display
            + " r8004_p1020 as r20025_p1020, "
            // fault level
            + " GetSingleIndicatorEmergency(r8004_i10089, cast({0,number,#.##} as double), "
            + " cast({1,number,#.##} as double),cast({2,number,#.##} as double),cast({3,number,#.##} as double))"
            + " as r20025_i10004, "
            // gap
            + "0 as r20025_i10005 "
            + " from " + DATA_RES_8004_TBL + " where r8004_i10089 is not null "
            + "and r8004_i10089 > {4,number,#.##}";

    /**
     * threshold
     */
    private ThresholdModel pkLossModel = new ThresholdModel();

    /**
     * get alarm with different type
     *
     * @param type alarm type
     * @return dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Types not listed fall to the default branch and yield null, so callers must handle a
        // null dataset.
        switch (type) {
            case Constant.FaultType.NEW_FAULT: {
                return getNewAlarm();
            }
            case Constant.FaultType.CLEARED_FAULT: {
                return getClearedAlarm();
            }
            case Constant.FaultType.HIS_FAULT: {
                return getHistoryAlarm();
            }
            case Constant.FaultType.CLEARED_FAULT_COUNT: {
                return getClearFaultCount();
            }
            case Constant.FaultType.NEW_FAULT_COUNT: {
                return getNewFaultCount();
            }
            case Constant.FaultType.UN_CRS_SET: {
                return getUnCrossDataSet();
            }
            default:
                return null;
        }
    }

    /**
     * init
     *
     * @param pipelineExecutionContext context
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        pkLossModel = new ThresholdModel();
        String pkSql = "select "
                + " * "
                + " from csv_threshold_settings_output where faultid = 1047";
        // Reads every threshold row configured for fault id 1047; ThresholdSettings turns them
        // into the model.
        Dataset<Row> pkThreshold = SparkUtils.doSQL(pkSql);
        // The returned model replaces the instance state that getNewAlarm, getClearedAlarm and
        // getUnCrossDataSet read, so calling init again reloads the thresholds for all three.
        pkLossModel = thresholdSettings.getInterfacePklSetting(pkThreshold);
        LOGGER.warn("get pon interface packet loss config success.{}", pkLossModel.toString());
    }

    @Override
    public Dataset<Row> getNewAlarm() {
        // A switch value of 0 disables new faults and returns null rather than an empty dataset.
        if (pkLossModel.getOn() == 0) {
            return null;
        }
        // Argument order must match the template placeholders: the four emergency thresholds fill
        // 0 to 3 and the produce value fills 4.
        return SparkUtils.doSQL(TqlUtil.format(newAlarmPonPkl, pkLossModel.getEmergencyVeryHigh(),
                pkLossModel.getEmergencyHigh(), pkLossModel.getEmergencyMedium(),
                pkLossModel.getEmergencyLow(), pkLossModel.getProduceValue()));
    }

    /**
     * get cleard new alarms
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // Only the recovered value is substituted. Rows at or below it are joined to
        // csv_new_alarm_15_output on the generated key, and the joined 8004 row's time_id becomes
        // r20025_i10003.
        return SparkUtils.doSQL(TqlUtil.format(clearAlarmPonPkl, pkLossModel.getRecoveredValue()));
    }

    /**
     * get history alarm
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // The only filter is fault id 1047.
        return SparkUtils.doSQL("select * from " + HIS_NEW_FAULT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     * get clear fault count
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        return SparkUtils.doSQL("select * from " + CLEAR_FAULT_COUNT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     * get new fault count
     *
     * @return dataset
     */
    public Dataset<Row> getNewFaultCount() {
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL + " where r20025_p1014 = 1047");
    }

    /**
     * get un crossing dataset
     *
     * @return dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Uses the same recovered threshold and key expression as getClearedAlarm but without the
        // join to earlier alarms, so it lists every recovered row whether or not it had an alarm.
        return SparkUtils.doSQL(TqlUtil.format(unCrossingDatasetSql, pkLossModel.getRecoveredValue()));
    }
}
