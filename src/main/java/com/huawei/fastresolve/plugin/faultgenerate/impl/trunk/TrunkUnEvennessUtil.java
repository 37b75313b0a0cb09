/*
 * Generates alarm rows with code 1021 from the df_data_res_11999_5_output table and reads stored
 * alarms of that code back, with every query run by SparkUtils.doSQL. getAlarmWithType chooses one
 * of four query methods by type constant. A row whose r11999_i10001 flag is 1 raises a new alarm.
 * A row whose flag is 0 clears any stored 1021 alarm for the same r11999_p1107 and r11999_p1004
 * pair. The fields are constants, so the methods can run in any order once the tables are
 * registered.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.trunk;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrunkUnEvennessUtil implements FaultGenerateInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrunkUnEvennessUtil.class);
    private static final String HIS_TX_NEW_FAULT_TBL = "csv_new_alarm_output";
    private static final String TX_CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_output";
    private static final String DATA_RES_11999_TBL = "df_data_res_11999_5_output";


    @Override
    public Dataset<Row> getAlarmWithType(int alarmType) {
        // Unknown type values return null rather than throwing, so callers must handle a null
        // Dataset.
        switch (alarmType) {
            case Constant.FaultType.NEW_FAULT:
                return getNewAlarm();
            case Constant.FaultType.CLEARED_FAULT:
                return getClearedAlarm();
            case Constant.FaultType.HIS_FAULT:
                return getHistoryAlarm();
            case Constant.FaultType.CLEARED_FAULT_COUNT:
                return getClearFaultCount();
            default:
                return null;
        }
    }

    @Override
    public void init(IPipelineExecutionContext adapterExecutionContext) {
        // Logs only; there is no setup, so skipping init changes nothing.
        LOGGER.warn("[TrunkFlowOverLimitUtil] nothing need to init");
    }

    @Override
    public Dataset<Row> getNewAlarm() {
        StringBuilder newFaultSql = new StringBuilder();

        newFaultSql.append("select unix_timestamp() * 1000 as time_id,");

        // Key text such as 'A_B_1021' has no time part, so repeated alarms on one object share one
        // key input. The 1021 suffix keeps it apart from keys built for other codes.
        newFaultSql.append("generateUuidForKey(concat_ws('_',r11999_p1107,r11999_p1004,1021)) as res_ins_id,");

        // Adding the current second makes row_id differ between runs, even for the same object.
        newFaultSql.append("hash(concat_ws('_',unix_timestamp(),r11999_p1107,r11999_p1004,1021)) as row_id,");

        newFaultSql.append("2 as r20025_p1002,");
        newFaultSql.append("9 as r20025_p1003,");
        newFaultSql.append(" r11999_p1106 as r20025_p1004,");
        newFaultSql.append(" r11999_p1002 as r20025_p1005,");
        newFaultSql.append("'reason_1021' as r20025_p1006,");
        // Only one measured value follows the label, e.g. 'detail_1021,35'.
        newFaultSql.append("concat_ws(',','detail_1021',r11999_i10003) as r20025_p1007,");
        newFaultSql.append("null as r20025_p1008,");
        newFaultSql.append("2 as r20025_p1010,");
        newFaultSql.append("3 as r20025_p1011,");

        newFaultSql.append("FrvBuildUserDataResinsidIp(10001,");
        newFaultSql.append("res_ins_id,300,");
        newFaultSql.append("11999,");
        newFaultSql.append("res_ins_id,");
        newFaultSql.append("r11999_p1107) as r20025_p1012,");

        newFaultSql.append("null as r20025_p1013,");
        // getClearedAlarm, getHistoryAlarm and getClearFaultCount all filter on this value, so
        // changing it here means changing those filters too.
        newFaultSql.append("1021 as r20025_p1014,");
        newFaultSql.append("2 as r20025_p1015,");
        // These copies of the object columns are the join keys getClearedAlarm uses against later
        // measurements.
        newFaultSql.append("r11999_p1107 as r20025_p1016,");
        newFaultSql.append("r11999_p1004 as r20025_p1017,");
        newFaultSql.append("0 AS r20025_i10001,");
        newFaultSql.append("time_id AS r20025_i10002,");
        newFaultSql.append("0 AS r20025_i10003 ");

        // r11999_i10001 is the trigger column; the clear query tests the same column for 0, so the
        // two must stay in step.
        newFaultSql.append(" from " + DATA_RES_11999_TBL + " where r11999_i10001 =1");
        Dataset<Row> newFault = SparkUtils.doSQL(newFaultSql.toString());
        LOGGER.warn("[TrunkUnEvennessUtil] get new alarm succeed!");
        return newFault;
    }

    @Override
    public Dataset<Row> getClearedAlarm() {
        StringBuilder clearFaultSql = new StringBuilder();
        clearFaultSql.append("select unix_timestamp() * 1000 as time_id,");
        clearFaultSql.append("hisAlarm.res_ins_id as res_ins_id,");
        clearFaultSql.append("r20025_p1004,");
        clearFaultSql.append("r20025_p1005,");
        clearFaultSql.append("r20025_p1014,");
        // Takes the measurement row's time_id, separate from the query-time time_id in the first
        // column.
        clearFaultSql.append("perf.time_id as r20025_i10003");
        // This implicit join pairs each flag-0 measurement row with every stored 1021 alarm on the
        // same object. Two stored alarms give two cleared rows, and an object with no stored alarm
        // gives none.
        clearFaultSql.append(" from " + DATA_RES_11999_TBL + " perf," + HIS_TX_NEW_FAULT_TBL + " hisAlarm");
        clearFaultSql.append(" where r11999_i10001 =0");
        clearFaultSql.append(" and perf.r11999_p1107 = hisAlarm.r20025_p1016");
        clearFaultSql.append(" and perf.r11999_p1004 = hisAlarm.r20025_p1017");
        clearFaultSql.append(" and hisAlarm.r20025_p1014 = 1021");
        Dataset<Row> clearFault = SparkUtils.doSQL(clearFaultSql.toString());
        LOGGER.warn("[TrunkUnEvennessUtil] get cleared alarm succeed!");
        return clearFault;
    }

    @Override
    public Dataset<Row> getHistoryAlarm() {
        // The shared table also holds other codes, so the filter keeps only code 1021.
        String hisNewFaultSql = "select * from " + HIS_TX_NEW_FAULT_TBL + " where r20025_p1014 = 1021";
        Dataset<Row> hisNewFault = SparkUtils.doSQL(hisNewFaultSql);
        LOGGER.warn("[TrunkUnEvennessUtil] get history alarm succeed!");
        return hisNewFault;
    }

    @Override
    public Dataset<Row> getClearFaultCount() {
        // Reads the stored rows for code 1021 unchanged; nothing is counted here.
        String clearFaultCountSql = "select * from " + TX_CLEAR_FAULT_COUNT_TBL + " where r20025_p1014 = 1021";
        Dataset<Row> clearFaultCount = SparkUtils.doSQL(clearFaultCountSql);
        LOGGER.warn("[TrunkUnEvennessUtil] get cleared alarm count succeed!");
        return clearFaultCount;
    }
}
