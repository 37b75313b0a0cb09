/*
 * Builds Spark SQL result sets for the PON optical position fault, fault id 1020, from the
 * 15-minute 8004 resource table and earlier fault output tables. init loads the fault 1020
 * thresholds into an instance ThresholdModel, but only the new-fault query reads it, for its on
 * switch and its four emergency levels. The cleared, history, count and un-crossing queries are
 * fixed SQL. Fault and recovery are decided per row by a CASE on r8004_p1045 that picks which
 * measurement column to test. Cleared faults are recovered rows whose generated key already
 * appears in the earlier alarm table.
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
 * pon optical position fault generation
 *
 */
public class PonOpticalPositionUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(PonOpticalPositionUtil.class);

    /**
     * Padded with spaces so it can sit between SQL keywords. CLEAR_FAULT_SQL selects res_ins_id
     * from this table without filtering on r20025_p1014. It relies instead on the generated key
     * being built from a string that ends in 1020.
     */
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_15_output ";

    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_15_output ";

    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_15_output";

    /**
     * Unpadded, so every query that concatenates it supplies the surrounding spaces.
     */
    private static final String DATA_RES_8004_TBLNAME = "csv_data_res_8004_15_output";

    // select previous faults of the pon position fault id
    private static final String HIS_NEW_FAULT_SQL = " select "
            + "* "
            + " from " + HIS_NEW_FAULT_TBL + " where r20025_p1014 = 1020";

    // cleared fault count sql
    private static final String CLEAR_FAULT_COUNT_SQL = " select "
            + "* "
            + " from " + CLEAR_FAULT_COUNT_TBL + " where r20025_p1014 = 1020";

    // new fault sql, the emergency placeholders are filled from the thresholds
    private static final String NEW_FAULT_SQL = "select "
            + "floor(unix_timestamp()/300) * 300000 as time_id, "
            + " generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1020)) as res_ins_id, "
            + " hash(concat_ws(''_'',unix_timestamp(),r8004_p1020,r8004_p1004,1020)) as row_id, "
            + " 2 as r20025_p1002, "
            + "13 as r20025_p1003, "
            + " r8004_p1033 as r20025_p1004, "
            + " ponPositionPointId(r8004_p1002) as r20025_p1005, "
            + " concat_ws(''_'',''reason'',1020) as r20025_p1006, "
            + " ponOpticalPositionCurValue(r8004_i10084, r8004_i10085, r8004_i10005 , r8004_i10119, r8004_p1045) as r20025_p1007, "
            + " 0 as r20025_p1008, "
            + " 2 as r20025_p1010, "
            + " 2 as r20025_p1011, "
            + " ponPositionUserData(r8004_p1004,r8004_p1213) as r20025_p1012, "
            + " null as r20025_p1013, "
            + " 1020 as r20025_p1014, "
            + " 1 as r20025_p1015, "
            + " r8004_p1213 as r20025_p1016, "
            + " ponPositionPointId(r8004_p1002) as r20025_p1017, "
            + " 0 as r20025_i10001, "
            + " time_id as r20025_i10002, "
            + " 0 as r20025_i10003, "
            + "r8004_p1004 as r20025_p1019, "
            + "r8004_p1020 as r20025_p1020,"
            + " GetEmergencyWithSelected(cast({0,number,#.##} as int), cast({1,number,#.##} as int),cast({2,number,#.##} as int),cast({3,number,#.##} as int)) as r20025_i10004, "
            + " 0 as r20025_i10005 "
            + "from " + DATA_RES_8004_TBLNAME
            + " where  case "
            + "when r8004_p1045 = '3' or r8004_p1045 = '4' or r8004_p1045 = '9' "
            + "  then (         "
            + "r8004_i10085 = 1 or          (r8004_i10084 = 1 and             "
            + "(r8004_i10119 = 0 or r8004_i10119 = -1 "
            + "                 or r8004_i10119 = -40 or r8004_i10119 = -1.879048191E9"
            + "            )         )     ) "
            + "when r8004_p1045 != '-1' "
            + " then (         "
            + "r8004_i10085 = 1 or          (r8004_i10084 = 1 "
            + "and              (r8004_i10005 = 0 or r8004_i10005 = -1 "
            + "                 or r8004_i10005 = -40 or r8004_i10005 = -1.879048191E9"
            + "            )         )     ) "
            + "else      1 != 1  end ";

    // clear fault sql: previous faults whose pon port state has recovered
    private static final String CLEAR_FAULT_SQL = "select "
            // statistics time
            + "floor(unix_timestamp()/300) * 300000 as time_id, "
            +
            // resinsid
            "generateUuidForKey(concat_ws('_',r8004_p1020,r8004_p1004,1020)) as res_ins_id, "
            +
            // res name
            "r8004_p1033 as r20025_p1004, "
            +
            // res ins name
            "ponPositionPointId(r8004_p1002) as r20025_p1005, "
            +
            // fault id
            "1020 as r20025_p1014, "
            +
            // datasource time id
            "time_id as r20025_i10003 "
            +
            // data source
            "from " + DATA_RES_8004_TBLNAME
            +
            // select clear faults
            " where generateUuidForKey(concat_ws('_',r8004_p1020,r8004_p1004,1020)) in "
            +
            // select from previous csv_new_alarm_15_output output table
            "(select res_ins_id from " + HIS_NEW_FAULT_TBL + ") "
            +
            // clear fault condition
            " and " + " case " + "when r8004_p1045 = '3' or r8004_p1045 = '4' or r8004_p1045 = '9' "
            + " then (         r8004_i10084 = 1 and r8004_i10085 != 1 and r8004_i10119 != 0 "
            + "             and r8004_i10119 != -1 and r8004_i10119 != -40 and r8004_i10119 != -1.879048191E9 "
            + "     )  " + "when r8004_p1045 != '-1' "
            + "  then (         r8004_i10084 = 1  and r8004_i10085 != 1 "
            + " and r8004_i10005 != 0 " + " and r8004_i10005 != -1 and r8004_i10005 != -40 "
            + " and r8004_i10005 != -1.879048191E9  "
            + "  ) " + " else   1 !=  1 " + " end ";

    /**
     * uncross dataset sql
     */
    String unCrossingDatasetSql =
            "select floor(unix_timestamp()/300) * 300000 as time_id, " + "generateUuidForKey(concat_ws('_',r8004_p1020,r8004_p1004,1020)) as res_ins_id "
                    + " from " + DATA_RES_8004_TBLNAME + " where case "
                    + "when r8004_p1045 = '3' or r8004_p1045 = '4' or r8004_p1045 = '9' "
                    + "   then (         r8004_i10084 = 1 and r8004_i10085 != 1 "
                    + "and r8004_i10119 != 0"
                    + "             and r8004_i10119 != -1 and r8004_i10119 != -40 "
                    + "and r8004_i10119 != -1.879048191E9"
                    + "    )  "
                    + "when r8004_p1045 != '-1' "
                    + "  then (         r8004_i10084 = 1  and r8004_i10085 != 1 "
                    + " and r8004_i10005 != 0"
                    + "             and r8004_i10005 != -1  and r8004_i10005 != -40"
                    + "  and r8004_i10005 != -1.879048191E9 "
                    + "   ) "
                    + " else      1 != 1 "
                    + " end ";

    /**
     * pon optical position threshold
     */
    private ThresholdModel ponPositionModel = new ThresholdModel();

    /**
     * get alarm with different type
     *
     * @param type alarm type
     * @return dataset
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Unlisted types return null from the default branch, so callers must check for null.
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
        ponPositionModel = new ThresholdModel();
        String pkSql = "select "
                + " * "
                + " from csv_threshold_settings_output where faultid = 1020";
        // Reads the threshold rows configured for fault id 1020.
        Dataset<Row> pkThreshold = SparkUtils.doSQL(pkSql);
        // Replaces the instance model; only getNewAlarm reads it, so a changed switch or emergency
        // level takes effect on the next new-fault query after init.
        ponPositionModel = thresholdSettings.getPonPositionSetting(pkThreshold);
        LOGGER.warn("get pon position config success.{}", ponPositionModel.toString());
    }

    /**
     * get new alarm
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // A switch value of 0 disables new faults and returns null rather than an empty dataset.
        // When r8004_p1045 is '3', '4' or '9', a row raises a fault if r8004_i10085 is 1, or if
        // r8004_i10084 is 1 and r8004_i10119 is 0, -1, -40 or -1.879048191E9. Any other value
        // except '-1' applies the same test to r8004_i10005. A null or '-1' r8004_p1045 reaches
        // the else branch, where 1 != 1 is false, so such rows never raise a fault.
        if (ponPositionModel.getOn() == 0) {
            return null;
        }
        // faults in the 8004 table, with the emergency taken from the thresholds
        Dataset<Row> new8004Fault = SparkUtils.doSQL(TqlUtil.format(NEW_FAULT_SQL,
                ponPositionModel.getEmergencyVeryHigh(), ponPositionModel.getEmergencyHigh(),
                ponPositionModel.getEmergencyMedium(), ponPositionModel.getEmergencyLow()));
        // Placeholders 0 to 3 take the four emergency levels, cast to int for
        // GetEmergencyWithSelected; there is no produce threshold. count() is a Spark action, so
        // logging the size runs the query once before the dataset is returned.
        LOGGER.warn("[PonOpticalPositionUtil]get new Alarm for Pon Position, Fault size: {}.",
                new8004Fault.count());
        // Rows carry time_id = floor(unix_timestamp()/300) * 300000, the start of the current
        // five-minute window in milliseconds: at 1000 seconds, floor(3.33) = 3 gives 900000.
        return new8004Fault;
    }

    /**
     * get cleard new alarms
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // previous faults in the 8004 table whose port state has recovered
        Dataset<Row> clear8004Fault = SparkUtils.doSQL(CLEAR_FAULT_SQL);
        // A row is cleared only if its key is in csv_new_alarm_15_output and the CASE holds. For
        // r8004_p1045 of '3', '4' or '9', r8004_i10084 must be 1, r8004_i10085 not 1, and
        // r8004_i10119 not 0, -1, -40 or -1.879048191E9. Other values except '-1' test
        // r8004_i10005 instead. For example, '3' with r8004_i10084 = 1, r8004_i10085 = 0 and
        // r8004_i10119 = -5 clears. This is not the negation of the new-fault test: a row with
        // neither flag equal to 1 is neither raised nor cleared.
        LOGGER.warn("[PonOpticalPositionUtil]get Cleared Alarm for PonPosition,Fault size: {}",
                clear8004Fault.count());
        // This SQL is not passed through TqlUtil.format, so its quotes are single, and the count()
        // above has already run it once.
        return clear8004Fault;
    }

    /**
     * get history alarm
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // The only filter is fault id 1020.
        return SparkUtils.doSQL(HIS_NEW_FAULT_SQL);
    }

    /**
     * get clear fault count
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        // Cleared-count rows filtered only by fault id 1020.
        return SparkUtils.doSQL(CLEAR_FAULT_COUNT_SQL);
    }

    /**
     * get new fault count
     *
     * @return dataset
     */
    public Dataset<Row> getNewFaultCount() {
        // The same fault id filter applied to the new-fault count table.
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL + " where r20025_p1014 = 1020");
    }

    /**
     * get un crossing dataset
     *
     * @return dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Applies the same recovery CASE as getClearedAlarm without the subquery on earlier
        // alarms, so it lists every recovered row whether or not it had an alarm. It is also run
        // without TqlUtil.format, which is why its quotes are single.
        return SparkUtils.doSQL(unCrossingDatasetSql);
    }
}
