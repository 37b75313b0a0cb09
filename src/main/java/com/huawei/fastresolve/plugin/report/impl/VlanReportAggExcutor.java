/*
 * Builds per-period roll-ups of one performance table family by running fixed SQL-like templates
 * through Spark. Each of the four period methods takes one static template, passes it with the
 * caller's params map to TqlUtil.praseTql, and runs the resulting text with SparkUtils.doSQL,
 * returning that Dataset unchanged. The hour template reads the table bound to perfTable8006_15
 * and the day template reads perfTable8006_60. The week and month templates both read
 * perfTable8006_1440, so they differ only in the batch window the caller supplies. Every template
 * keeps rows whose time_id lies in the half-open window from batchStartTime to batchEndTime,
 * groups them by res_ins_id, and stamps each result row with batchStartTime. The class holds only
 * the four constant templates and no mutable state, so the methods need no call order and can be
 * used independently.
 */
package com.huawei.fastresolve.plugin.report.impl;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.report.inf.IReportPeriodAgg;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * VLAN指标序列周期聚合 :<br/>
 *  小时周期:15分钟指标序列进行聚合<br/>
 *  天周期:60分钟指标序列进行聚合<br/>
 *  周周期:1440分钟指标序列进行聚合<br/>
 *  月周期:1440分钟指标序列进行聚合<br/>
*/
public class VlanReportAggExcutor implements IReportPeriodAgg {

    /**
     * Hour template over the table bound to perfTable8006_15, using alias data_8006_15. Grouping
     * by res_ins_id gives one output row for each resource instance present in the window. The
     * selected time_id is the literal batchStartTime, not any source timestamp, so every row of
     * one batch shares the same time_id. The filter is inclusive at the start and exclusive at the
     * end. For example, with batchStartTime 1000 and batchEndTime 2000, rows at 1000 and 1999 are
     * kept and a row at 2000 is left for the batch starting at 2000, so adjacent batches never
     * count a row twice.
     */
    private static final String HOUR_PERIOD_AGG_TQL = "select #{batchStartTime} as time_id, data_8006_15.res_ins_id," +
            "     NIUUID(data_8006_15.res_ins_id) as row_id," +
            "     NILATESTSTR(data_8006_15.r8006_p1001, time_id) as r8006_p1001," +
            "     NILATESTSTR(data_8006_15.r8006_p1002, time_id) as r8006_p1002," +
            "     NILATESTSTR(data_8006_15.r8006_p1003, time_id) as r8006_p1003," +
            "     NILATESTSTR(data_8006_15.r8006_p1004, time_id) as r8006_p1004," +
            "     NILATEST(data_8006_15.r8006_p1005, time_id) as r8006_p1005," +
            "     NILATESTSTR(data_8006_15.r8006_p1006, time_id) as r8006_p1006," +
            "     NILATESTSTR(data_8006_15.r8006_p1007, time_id) as r8006_p1007," +
            "     NILATESTSTR(data_8006_15.r8006_p1008, time_id) as r8006_p1008," +
            "     NILATESTSTR(data_8006_15.r8006_p1009, time_id) as r8006_p1009," +
            "     NILATESTSTR(data_8006_15.r8006_p1010, time_id) as r8006_p1010," +
            "     NILATEST(data_8006_15.r8006_p1011, time_id) as r8006_p1011," +
            "     NILATESTSTR(data_8006_15.r8006_p1012, time_id) as r8006_p1012," +
            "     NILATESTSTR(data_8006_15.r8006_p1013, time_id) as r8006_p1013," +
            "     NILATESTSTR(data_8006_15.r8006_p1014, time_id) as r8006_p1014," +
            "     NILATESTSTR(data_8006_15.r8006_p1015, time_id) as r8006_p1015," +
            "     NILATESTSTR(data_8006_15.r8006_p1016, time_id) as r8006_p1016," +
            "     NILATESTSTR(data_8006_15.r8006_p1017, time_id) as r8006_p1017," +
            "     NILATESTSTR(data_8006_15.r8006_p1018, time_id) as r8006_p1018," +
            "     NILATESTSTR(data_8006_15.r8006_p1019, time_id) as r8006_p1019," +
            "     NILATESTSTR(data_8006_15.r8006_p1020, time_id) as r8006_p1020," +
            "     NILATESTSTR(data_8006_15.r8006_p1059, time_id) as r8006_p1059," +
            "     NILATESTSTR(data_8006_15.r8006_p1100, time_id) as r8006_p1100," +
            "     NILATESTSTR(data_8006_15.r8006_p1101, time_id) as r8006_p1101," +
            "     NILATESTSTR(data_8006_15.r8006_p1102, time_id) as r8006_p1102," +
            "     NILATESTSTR(data_8006_15.r8006_p1104, time_id) as r8006_p1104," +
            "     NILATESTSTR(data_8006_15.r8006_p1105, time_id) as r8006_p1105," +
            "     NILATEST(data_8006_15.r8006_p1211, time_id) as r8006_p1211," +
            "     NILATEST(data_8006_15.r8006_p1212, time_id) as r8006_p1212," +
            "     NILATESTSTR(data_8006_15.r8006_p1902, time_id) as r8006_p1902," +
            "     NIAVG(data_8006_15.r8006_i10001) as r8006_i10001," +
            "     NIMAX(data_8006_15.r8006_i10002) as r8006_i10002," +
            "     NIAVG(data_8006_15.r8006_i10003) as r8006_i10003," +
            "     NIMAX(data_8006_15.r8006_i10004) as r8006_i10004," +
            "     NIAVG(data_8006_15.r8006_i10005) as r8006_i10005," +
            "     NIMAX(data_8006_15.r8006_i10006) as r8006_i10006," +
            "     NIAVG(data_8006_15.r8006_i10007) as r8006_i10007," +
            "     NIMAX(data_8006_15.r8006_i10008) as r8006_i10008," +
            "     NIAVG(data_8006_15.r8006_i10009) as r8006_i10009," +
            "     NIMAX(data_8006_15.r8006_i10010) as r8006_i10010," +
            "     NIAVG(data_8006_15.r8006_i10011) as r8006_i10011," +
            "     NIMAX(data_8006_15.r8006_i10012) as r8006_i10012," +
            "     NIMAXTIME(data_8006_15.r8006_i10013, time_id) as r8006_i10013," +
            "     NIMAXTIME(data_8006_15.r8006_i10014, time_id) as r8006_i10014," +
            "     NILATESTSTR(data_8006_15.r8006_p1215, time_id) as r8006_p1215," +
            "     NILATESTSTR(data_8006_15.r8006_p1213, time_id) as r8006_p1213," +
            "     NILATESTSTR(data_8006_15.r8006_p1216, time_id) as r8006_p1216" +
            "   from #{perfTable8006_15} as data_8006_15" +
            "  where  time_id >= #{batchStartTime}" +
            "     and time_id < #{batchEndTime} group by  res_ins_id";

    /**
     * Day template with the same output columns as the hour template, in the same order and with
     * the same functions. It differs only in reading the table bound to perfTable8006_60, using
     * alias data_8006_60. The p-columns are taken with NILATESTSTR, except p1005, p1011, p1211 and
     * p1212, which use NILATEST; each is passed time_id as its second argument. Among the
     * i-columns, i10001 to i10012 alternate NIAVG on odd and NIMAX on even numbers, and i10013 and
     * i10014 use NIMAXTIME with time_id. A column added here but not to the other templates would
     * make the day Dataset's schema differ from the other periods.
     */
    private static final String DAY_PERIOD_AGG_TQL = "select  #{batchStartTime} as time_id, data_8006_60.res_ins_id," +
            "     NIUUID(data_8006_60.res_ins_id) as row_id," +
            "     NILATESTSTR(data_8006_60.r8006_p1001, time_id) as r8006_p1001," +
            "     NILATESTSTR(data_8006_60.r8006_p1002, time_id) as r8006_p1002," +
            "     NILATESTSTR(data_8006_60.r8006_p1003, time_id) as r8006_p1003," +
            "     NILATESTSTR(data_8006_60.r8006_p1004, time_id) as r8006_p1004," +
            "     NILATEST(data_8006_60.r8006_p1005, time_id) as r8006_p1005," +
            "     NILATESTSTR(data_8006_60.r8006_p1006, time_id) as r8006_p1006," +
            "     NILATESTSTR(data_8006_60.r8006_p1007, time_id) as r8006_p1007," +
            "     NILATESTSTR(data_8006_60.r8006_p1008, time_id) as r8006_p1008," +
            "     NILATESTSTR(data_8006_60.r8006_p1009, time_id) as r8006_p1009," +
            "     NILATESTSTR(data_8006_60.r8006_p1010, time_id) as r8006_p1010," +
            "     NILATEST(data_8006_60.r8006_p1011, time_id) as r8006_p1011," +
            "     NILATESTSTR(data_8006_60.r8006_p1012, time_id) as r8006_p1012," +
            "     NILATESTSTR(data_8006_60.r8006_p1013, time_id) as r8006_p1013," +
            "     NILATESTSTR(data_8006_60.r8006_p1014, time_id) as r8006_p1014," +
            "     NILATESTSTR(data_8006_60.r8006_p1015, time_id) as r8006_p1015," +
            "     NILATESTSTR(data_8006_60.r8006_p1016, time_id) as r8006_p1016," +
            "     NILATESTSTR(data_8006_60.r8006_p1017, time_id) as r8006_p1017," +
            "     NILATESTSTR(data_8006_60.r8006_p1018, time_id) as r8006_p1018," +
            "     NILATESTSTR(data_8006_60.r8006_p1019, time_id) as r8006_p1019," +
            "     NILATESTSTR(data_8006_60.r8006_p1020, time_id) as r8006_p1020," +
            "     NILATESTSTR(data_8006_60.r8006_p1059, time_id) as r8006_p1059," +
            "     NILATESTSTR(data_8006_60.r8006_p1100, time_id) as r8006_p1100," +
            "     NILATESTSTR(data_8006_60.r8006_p1101, time_id) as r8006_p1101," +
            "     NILATESTSTR(data_8006_60.r8006_p1102, time_id) as r8006_p1102," +
            "     NILATESTSTR(data_8006_60.r8006_p1104, time_id) as r8006_p1104," +
            "     NILATESTSTR(data_8006_60.r8006_p1105, time_id) as r8006_p1105," +
            "     NILATEST(data_8006_60.r8006_p1211, time_id) as r8006_p1211," +
            "     NILATEST(data_8006_60.r8006_p1212, time_id) as r8006_p1212," +
            "     NILATESTSTR(data_8006_60.r8006_p1902, time_id) as r8006_p1902," +
            "     NIAVG(data_8006_60.r8006_i10001) as r8006_i10001," +
            "     NIMAX(data_8006_60.r8006_i10002) as r8006_i10002," +
            "     NIAVG(data_8006_60.r8006_i10003) as r8006_i10003," +
            "     NIMAX(data_8006_60.r8006_i10004) as r8006_i10004," +
            "     NIAVG(data_8006_60.r8006_i10005) as r8006_i10005," +
            "     NIMAX(data_8006_60.r8006_i10006) as r8006_i10006," +
            "     NIAVG(data_8006_60.r8006_i10007) as r8006_i10007," +
            "     NIMAX(data_8006_60.r8006_i10008) as r8006_i10008," +
            "     NIAVG(data_8006_60.r8006_i10009) as r8006_i10009," +
            "     NIMAX(data_8006_60.r8006_i10010) as r8006_i10010," +
            "     NIAVG(data_8006_60.r8006_i10011) as r8006_i10011," +
            "     NIMAX(data_8006_60.r8006_i10012) as r8006_i10012," +
            "     NIMAXTIME(data_8006_60.r8006_i10013, time_id) as r8006_i10013," +
            "     NIMAXTIME(data_8006_60.r8006_i10014, time_id) as r8006_i10014," +
            "     NILATESTSTR(data_8006_60.r8006_p1215, time_id) as r8006_p1215," +
            "     NILATESTSTR(data_8006_60.r8006_p1213, time_id) as r8006_p1213," +
            "     NILATESTSTR(data_8006_60.r8006_p1216, time_id) as r8006_p1216" +
            "  from #{perfTable8006_60} as data_8006_60 where   time_id >= #{batchStartTime}" +
            "  and time_id < #{batchEndTime} group by   res_ins_id";

    /**
     * Week template over the table bound to perfTable8006_1440, using alias druid_8006_1440
     * instead of the data_ prefix of the hour and day templates. The alias only qualifies columns
     * inside the statement, so the output column names and order still match the hour and day
     * templates. Its text differs from the month template only in spacing. Any weekly boundary
     * therefore comes entirely from the batchStartTime and batchEndTime the caller places in
     * params, not from anything in this statement.
     */
    private static final String WEEK_PERIOD_AGG_TQL = "select #{batchStartTime} as time_id, druid_8006_1440.res_ins_id, NIUUID(druid_8006_1440.res_ins_id) as row_id, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1001, time_id) as r8006_p1001, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1002, time_id) as r8006_p1002, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1003, time_id) as r8006_p1003, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1004, time_id) as r8006_p1004, " +
            " NILATEST(druid_8006_1440.r8006_p1005, time_id) as r8006_p1005, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1006, time_id) as r8006_p1006, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1007, time_id) as r8006_p1007, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1008, time_id) as r8006_p1008, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1009, time_id) as r8006_p1009, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1010, time_id) as r8006_p1010, " +
            " NILATEST(druid_8006_1440.r8006_p1011, time_id) as r8006_p1011, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1012, time_id) as r8006_p1012, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1013, time_id) as r8006_p1013, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1014, time_id) as r8006_p1014, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1015, time_id) as r8006_p1015, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1016, time_id) as r8006_p1016, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1017, time_id) as r8006_p1017, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1018, time_id) as r8006_p1018, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1019, time_id) as r8006_p1019, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1020, time_id) as r8006_p1020, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1059, time_id) as r8006_p1059, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1100, time_id) as r8006_p1100, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1101, time_id) as r8006_p1101, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1102, time_id) as r8006_p1102, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1104, time_id) as r8006_p1104, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1105, time_id) as r8006_p1105, " +
            " NILATEST(druid_8006_1440.r8006_p1211, time_id) as r8006_p1211, " +
            " NILATEST(druid_8006_1440.r8006_p1212, time_id) as r8006_p1212, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1902, time_id) as r8006_p1902, " +
            " NIAVG(druid_8006_1440.r8006_i10001) as r8006_i10001, " +
            " NIMAX(druid_8006_1440.r8006_i10002) as r8006_i10002, " +
            " NIAVG(druid_8006_1440.r8006_i10003) as r8006_i10003, " +
            " NIMAX(druid_8006_1440.r8006_i10004) as r8006_i10004, " +
            " NIAVG(druid_8006_1440.r8006_i10005) as r8006_i10005, " +
            " NIMAX(druid_8006_1440.r8006_i10006) as r8006_i10006, " +
            " NIAVG(druid_8006_1440.r8006_i10007) as r8006_i10007, " +
            " NIMAX(druid_8006_1440.r8006_i10008) as r8006_i10008, " +
            " NIAVG(druid_8006_1440.r8006_i10009) as r8006_i10009, " +
            " NIMAX(druid_8006_1440.r8006_i10010) as r8006_i10010, " +
            " NIAVG(druid_8006_1440.r8006_i10011) as r8006_i10011, " +
            " NIMAX(druid_8006_1440.r8006_i10012) as r8006_i10012, " +
            " NIMAXTIME(druid_8006_1440.r8006_i10013, time_id) as r8006_i10013, " +
            " NIMAXTIME(druid_8006_1440.r8006_i10014, time_id) as r8006_i10014, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1215, time_id) as r8006_p1215, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1213, time_id) as r8006_p1213, " +
            " NILATESTSTR(druid_8006_1440.r8006_p1216, time_id) as r8006_p1216 " +
            " from #{perfTable8006_1440} as druid_8006_1440 where  time_id >= #{batchStartTime} " +
            " and time_id < #{batchEndTime} group by  res_ins_id";

    /**
     * Month template, running the same query as the week template over perfTable8006_1440. The
     * month's length is set only by the window in params. For example, if the window holds 30
     * source rows for one res_ins_id, that instance yields one output row built from those 30. If
     * no source row falls inside the window, the grouped query returns no rows rather than a row
     * of nulls, so an empty batch gives an empty Dataset.
     */
    private static final String MONTH_PERIOD_AGG_TQL = "select  #{batchStartTime} as time_id, " +
            "  druid_8006_1440.res_ins_id, " +
            "    NIUUID(druid_8006_1440.res_ins_id) as row_id, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1001, time_id) as r8006_p1001, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1002, time_id) as r8006_p1002, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1003, time_id) as r8006_p1003, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1004, time_id) as r8006_p1004, " +
            "    NILATEST(druid_8006_1440.r8006_p1005, time_id) as r8006_p1005, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1006, time_id) as r8006_p1006, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1007, time_id) as r8006_p1007, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1008, time_id) as r8006_p1008, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1009, time_id) as r8006_p1009, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1010, time_id) as r8006_p1010, " +
            "    NILATEST(druid_8006_1440.r8006_p1011, time_id) as r8006_p1011, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1012, time_id) as r8006_p1012, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1013, time_id) as r8006_p1013, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1014, time_id) as r8006_p1014, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1015, time_id) as r8006_p1015, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1016, time_id) as r8006_p1016, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1017, time_id) as r8006_p1017, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1018, time_id) as r8006_p1018, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1019, time_id) as r8006_p1019, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1020, time_id) as r8006_p1020, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1059, time_id) as r8006_p1059, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1100, time_id) as r8006_p1100, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1101, time_id) as r8006_p1101, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1102, time_id) as r8006_p1102, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1104, time_id) as r8006_p1104, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1105, time_id) as r8006_p1105, " +
            "    NILATEST(druid_8006_1440.r8006_p1211, time_id) as r8006_p1211, " +
            "    NILATEST(druid_8006_1440.r8006_p1212, time_id) as r8006_p1212, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1902, time_id) as r8006_p1902, " +
            "    NIAVG(druid_8006_1440.r8006_i10001) as r8006_i10001, " +
            "    NIMAX(druid_8006_1440.r8006_i10002) as r8006_i10002, " +
            "    NIAVG(druid_8006_1440.r8006_i10003) as r8006_i10003, " +
            "    NIMAX(druid_8006_1440.r8006_i10004) as r8006_i10004, " +
            "    NIAVG(druid_8006_1440.r8006_i10005) as r8006_i10005, " +
            "    NIMAX(druid_8006_1440.r8006_i10006) as r8006_i10006, " +
            "    NIAVG(druid_8006_1440.r8006_i10007) as r8006_i10007, " +
            "    NIMAX(druid_8006_1440.r8006_i10008) as r8006_i10008, " +
            "    NIAVG(druid_8006_1440.r8006_i10009) as r8006_i10009, " +
            "    NIMAX(druid_8006_1440.r8006_i10010) as r8006_i10010, " +
            "    NIAVG(druid_8006_1440.r8006_i10011) as r8006_i10011, " +
            "    NIMAX(druid_8006_1440.r8006_i10012) as r8006_i10012, " +
            "    NIMAXTIME(druid_8006_1440.r8006_i10013, time_id) as r8006_i10013, " +
            "    NIMAXTIME(druid_8006_1440.r8006_i10014, time_id) as r8006_i10014, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1215, time_id) as r8006_p1215, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1213, time_id) as r8006_p1213, " +
            "    NILATESTSTR(druid_8006_1440.r8006_p1216, time_id) as r8006_p1216 " +
            " from #{perfTable8006_1440} as druid_8006_1440 " +
            " where  time_id >= #{batchStartTime} " +
            " and time_id < #{batchEndTime} group by res_ins_id";

    /*
     * 小时周期聚合
     */
    @Override
    public Dataset<Row> doHourPeriodAgg(Map<String,String> params) {
        // Passes the hour template and the caller's params to TqlUtil.praseTql, runs the text it
        // returns with SparkUtils.doSQL, and returns that Dataset unchanged. The template's
        // placeholders are batchStartTime, batchEndTime and perfTable8006_15, so those are the
        // keys params is meant to carry. Nothing is caught here, so an exception from either call
        // reaches the caller.
        return SparkUtils.doSQL(TqlUtil.praseTql(HOUR_PERIOD_AGG_TQL,params));
    }

    /*
     * 天周期聚合
     */
    @Override
    public Dataset<Row> doDayPeriodAgg(Map<String,String> params) {
        // Follows the same flow as the hourly method but with the day template. Its placeholders
        // are batchStartTime, batchEndTime and perfTable8006_60, and the only table it reads is
        // the one bound to perfTable8006_60.
        return SparkUtils.doSQL(TqlUtil.praseTql(DAY_PERIOD_AGG_TQL,params));
    }

    /*
     * 周周期聚合
     */
    @Override
    public Dataset<Row> doWeekPeriodAgg(Map<String,String> params) {
        // Follows the same flow with the week template. Its placeholders are batchStartTime,
        // batchEndTime and perfTable8006_1440, and the width of the week is whatever window params
        // gives.
        return SparkUtils.doSQL(TqlUtil.praseTql(WEEK_PERIOD_AGG_TQL,params));
    }

    /*
     * 月周期聚合
     */
    @Override
    public Dataset<Row> doMonthPeriodAgg(Map<String,String> params) {
        // Follows the same flow with the month template, whose placeholders match the week
        // template's. This method and the week method therefore differ only in which batch window
        // the caller puts into params.
        return SparkUtils.doSQL(TqlUtil.praseTql(MONTH_PERIOD_AGG_TQL,params));
    }
}
