/*
 * Builds per-period rollups of one set of performance records. Each of the four interface methods
 * takes a parameter map and passes it, with its own fixed query template, to TqlUtil.praseTql,
 * then hands the resulting text to SparkUtils.doSQL and returns the Dataset it yields. The hour
 * template reads the table named by perfTable8002_15, the day template reads perfTable8002_60, and
 * the week and month templates both read perfTable8002_1440. All four select the same output
 * columns under the same aliases and group by res_ins_id, so they return one row per res_ins_id
 * found in the window. The class keeps no state beyond these constants, so the methods neither
 * depend on each other nor need any call order.
 */
package com.huawei.fastresolve.plugin.report.impl;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.report.inf.IReportPeriodAgg;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 接入层资源性能统计聚合执行器
 *
 */
public class AccessCpReportAggExcutor implements IReportPeriodAgg {

    /**
     * 小时周期性能聚合模板语句
     */
    private static final String HOUR_PERIOD_AGG_TQL =
        "select #{batchStartTime} as time_id,"
            + "data_8002_15.res_ins_id,"
            + "  NIUUID(unix_timestamp()) as row_id,"
            + "  NILATESTSTR(data_8002_15.r8002_p1001, time_id) as r8002_p1001,"
            + "  NILATESTSTR(data_8002_15.r8002_p1002, time_id) as r8002_p1002,"
            + "  NILATESTSTR(data_8002_15.r8002_p1003, time_id) as r8002_p1003,"
            + "  NILATESTSTR(data_8002_15.r8002_p1004, time_id) as r8002_p1004,"
            + "  NILATEST(data_8002_15.r8002_p1005, time_id) as r8002_p1005,"
            + "  NILATESTSTR(data_8002_15.r8002_p1006, time_id) as r8002_p1006,"
            + "  NILATESTSTR(data_8002_15.r8002_p1007, time_id) as r8002_p1007,"
            + "  NILATESTSTR(data_8002_15.r8002_p1008, time_id) as r8002_p1008,"
            + "  NILATESTSTR(data_8002_15.r8002_p1009, time_id) as r8002_p1009,"
            + "  NILATESTSTR(data_8002_15.r8002_p1010, time_id) as r8002_p1010,"
            + "  NILATESTSTR(data_8002_15.r8002_p1011, time_id) as r8002_p1011,"
            + "  NILATESTSTR(data_8002_15.r8002_p1012, time_id) as r8002_p1012,"
            + "  NILATEST(data_8002_15.r8002_p1013, time_id) as r8002_p1013,"
            + "  NILATEST(data_8002_15.r8002_p1014, time_id) as r8002_p1014,"
            + "  NILATEST(data_8002_15.r8002_p1015, time_id) as r8002_p1015,"
            + "  NILATESTSTR(data_8002_15.r8002_p1017, time_id) as r8002_p1017,"
            + "  NILATESTSTR(data_8002_15.r8002_p1018, time_id) as r8002_p1018,"
            + "  NILATESTSTR(data_8002_15.r8002_p1019, time_id) as r8002_p1019,"
            + "  NILATESTSTR(data_8002_15.r8002_p1020, time_id) as r8002_p1020,"
            + "  NILATESTSTR(data_8002_15.r8002_p1059, time_id) as r8002_p1059,"
            + "  NILATESTSTR(data_8002_15.r8002_p1100, time_id) as r8002_p1100,"
            + "  NILATESTSTR(data_8002_15.r8002_p1101, time_id) as r8002_p1101,"
            + "  NILATESTSTR(data_8002_15.r8002_p1102, time_id) as r8002_p1102,"
            + "  NILATESTSTR(data_8002_15.r8002_p1103, time_id) as r8002_p1103,"
            + "  NILATESTSTR(data_8002_15.r8002_p1105, time_id) as r8002_p1105,"
            + "  NILATEST(data_8002_15.r8002_p1211, time_id) as r8002_p1211,"
            + "  NILATEST(data_8002_15.r8002_p1212, time_id) as r8002_p1212,"
            + "  NILATEST(data_8002_15.r8002_p1213, time_id) as r8002_p1213,"
            + "  NILATEST(data_8002_15.r8002_p1214, time_id) as r8002_p1214,"
            + "  NILATESTSTR(data_8002_15.r8002_p1902, time_id) as r8002_p1902,"
            + "  NIMAX(data_8002_15.r8002_i10001) as r8002_i10001,"
            + "  NIMIN(data_8002_15.r8002_i10002) as r8002_i10002,"
            + "  NIMAX(data_8002_15.r8002_i10003) as r8002_i10003,"
            + "  NIMIN(data_8002_15.r8002_i10004) as r8002_i10004,"
            + "  NIMAX(data_8002_15.r8002_i10005) as r8002_i10005,"
            + "  NIMIN(data_8002_15.r8002_i10006) as r8002_i10006,"
            + "  NIMAX(data_8002_15.r8002_i10007) as r8002_i10007,"
            + "  NISUM(data_8002_15.r8002_i10008) as r8002_i10008,"
            + "  NISUM(data_8002_15.r8002_i10009) as r8002_i10009,"
            + "  NISUM(data_8002_15.r8002_i10010) as r8002_i10010,"
            + "  NIAVG(data_8002_15.r8002_i10011) as r8002_i10011,"
            + "  NIAVG(data_8002_15.r8002_i10012) as r8002_i10012,"
            + "  NIAVG(data_8002_15.r8002_i10013) as r8002_i10013,"
            + " NILATESTSTR(data_8002_15.r8002_p1218, time_id) as r8002_p1218,"
            + "  NILATESTSTR(data_8002_15.r8002_p1219, time_id) as r8002_p1219,"
            + "  NILATESTSTR(data_8002_15.r8002_p1220, time_id) as r8002_p1220,"
            + "  NILATESTSTR(data_8002_15.r8002_p1215, time_id) as r8002_p1215,"
            + "  NILATESTSTR(data_8002_15.r8002_p1216, time_id) as r8002_p1216"
            + "  from #{perfTable8002_15} as data_8002_15 "
            + " where data_8002_15.time_id >= #{batchStartTime} and"
            + " data_8002_15.time_id < #{batchEndTime}  group by data_8002_15.res_ins_id";

    /**
     * 天周期性能聚合模板语句
     */
    private static final String DAY_PERIOD_AGG_TQL =
        "select #{batchStartTime} as time_id, data_8002_60.res_ins_id,"
            + " NIUUID(unix_timestamp()) as row_id,"
            + "  NILATESTSTR(data_8002_60.r8002_p1001, time_id) as r8002_p1001,"
            + "  NILATESTSTR(data_8002_60.r8002_p1002, time_id) as r8002_p1002,"
            + "  NILATESTSTR(data_8002_60.r8002_p1003, time_id) as r8002_p1003,"
            + "  NILATESTSTR(data_8002_60.r8002_p1004, time_id) as r8002_p1004,"
            + "  NILATEST(data_8002_60.r8002_p1005, time_id) as r8002_p1005,"
            + "  NILATESTSTR(data_8002_60.r8002_p1006, time_id) as r8002_p1006,"
            + "  NILATESTSTR(data_8002_60.r8002_p1007, time_id) as r8002_p1007,"
            + "  NILATESTSTR(data_8002_60.r8002_p1008, time_id) as r8002_p1008,"
            + "  NILATESTSTR(data_8002_60.r8002_p1009, time_id) as r8002_p1009,"
            + "  NILATESTSTR(data_8002_60.r8002_p1010, time_id) as r8002_p1010,"
            + "  NILATESTSTR(data_8002_60.r8002_p1011, time_id) as r8002_p1011,"
            + "  NILATESTSTR(data_8002_60.r8002_p1012, time_id) as r8002_p1012,"
            + "  NILATEST(data_8002_60.r8002_p1013, time_id) as r8002_p1013,"
            + "  NILATEST(data_8002_60.r8002_p1014, time_id) as r8002_p1014,"
            + "  NILATEST(data_8002_60.r8002_p1015, time_id) as r8002_p1015,"
            + "  NILATESTSTR(data_8002_60.r8002_p1017, time_id) as r8002_p1017,"
            + "  NILATESTSTR(data_8002_60.r8002_p1018, time_id) as r8002_p1018,"
            + "  NILATESTSTR(data_8002_60.r8002_p1019, time_id) as r8002_p1019,"
            + "  NILATESTSTR(data_8002_60.r8002_p1020, time_id) as r8002_p1020,"
            + "  NILATESTSTR(data_8002_60.r8002_p1059, time_id) as r8002_p1059,"
            + "  NILATESTSTR(data_8002_60.r8002_p1100, time_id) as r8002_p1100,"
            + "  NILATESTSTR(data_8002_60.r8002_p1101, time_id) as r8002_p1101,"
            + "  NILATESTSTR(data_8002_60.r8002_p1102, time_id) as r8002_p1102,"
            + "  NILATESTSTR(data_8002_60.r8002_p1103, time_id) as r8002_p1103,"
            + "  NILATESTSTR(data_8002_60.r8002_p1105, time_id) as r8002_p1105,"
            + "  NILATEST(data_8002_60.r8002_p1211, time_id) as r8002_p1211,"
            + "  NILATEST(data_8002_60.r8002_p1212, time_id) as r8002_p1212,"
            + "  NILATEST(data_8002_60.r8002_p1213, time_id) as r8002_p1213,"
            + "  NILATEST(data_8002_60.r8002_p1214, time_id) as r8002_p1214,"
            + "  NILATESTSTR(data_8002_60.r8002_p1902, time_id) as r8002_p1902,"
            + "  NIMAX(data_8002_60.r8002_i10001) as r8002_i10001,"
            + "  NIMIN(data_8002_60.r8002_i10002) as r8002_i10002,"
            + "  NIMAX(data_8002_60.r8002_i10003) as r8002_i10003,"
            + "  NIMIN(data_8002_60.r8002_i10004) as r8002_i10004,"
            + "  NIMAX(data_8002_60.r8002_i10005) as r8002_i10005,"
            + "  NIMIN(data_8002_60.r8002_i10006) as r8002_i10006,"
            + "  NIMAX(data_8002_60.r8002_i10007) as r8002_i10007,"
            + "  NISUM(data_8002_60.r8002_i10008) as r8002_i10008,"
            + "  NISUM(data_8002_60.r8002_i10009) as r8002_i10009,"
            + "  NISUM(data_8002_60.r8002_i10010) as r8002_i10010,"
            + "  NIAVG(data_8002_60.r8002_i10011) as r8002_i10011,"
            + "  NIAVG(data_8002_60.r8002_i10012) as r8002_i10012,"
            + "  NIAVG(data_8002_60.r8002_i10013) as r8002_i10013,"
            + "  NILATESTSTR(data_8002_60.r8002_p1218, time_id) as r8002_p1218,"
            + "  NILATESTSTR(data_8002_60.r8002_p1219, time_id) as r8002_p1219,"
            + "  NILATESTSTR(data_8002_60.r8002_p1220, time_id) as r8002_p1220,"
            + "  NILATESTSTR(data_8002_60.r8002_p1215, time_id) as r8002_p1215,"
            + "  NILATESTSTR(data_8002_60.r8002_p1216, time_id) as r8002_p1216"
            + "  from #{perfTable8002_60} as data_8002_60 where"
            + " data_8002_60.time_id >= #{batchStartTime} "
            + " and data_8002_60.time_id < #{batchEndTime} "
            + "group by data_8002_60.res_ins_id";

    /**
     * 周周期性能聚合模板语句
     */
    private static final String WEEK_PERIOD_AGG_TQL =
        "select #{batchStartTime} as time_id, "
            + " data_8002_1440.res_ins_id,"
            + " NIUUID(unix_timestamp()) as row_id,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1001, time_id) as "
            + "r8002_p1001,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1002, time_id) as "
            + "r8002_p1002,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1003, time_id) as"
            + " r8002_p1003,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1004, time_id) as"
            + " r8002_p1004,"
            + "  NILATEST(data_8002_1440.r8002_p1005, time_id) as"
            + " r8002_p1005,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1006, time_id) as r8002_p1006,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1007, time_id) as r8002_p1007,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1008, time_id) as r8002_p1008,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1009, time_id) as r8002_p1009,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1010, time_id) as r8002_p1010,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1011, time_id) as r8002_p1011,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1012, time_id) as r8002_p1012,"
            + "  NILATEST(data_8002_1440.r8002_p1013, time_id) as r8002_p1013,"
            + "  NILATEST(data_8002_1440.r8002_p1014, time_id) as r8002_p1014,"
            + "  NILATEST(data_8002_1440.r8002_p1015, time_id) as r8002_p1015,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1017, time_id) as"
            + " r8002_p1017,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1018, time_id) as"
            + " r8002_p1018,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1019, time_id) as"
            + " r8002_p1019,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1020, time_id) as"
            + " r8002_p1020,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1059, time_id) as"
            + " r8002_p1059,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1100, time_id) as r8002_p1100,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1101, time_id) as"
            + " r8002_p1101,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1102, time_id) as"
            + " r8002_p1102,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1103, time_id) as"
            + " r8002_p1103,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1105, time_id) as"
            + " r8002_p1105,"
            + "  NILATEST(data_8002_1440.r8002_p1211, time_id) as"
            + " r8002_p1211,"
            + "  NILATEST(data_8002_1440.r8002_p1212, time_id) as r8002_p1212,"
            + "  NILATEST(data_8002_1440.r8002_p1213, time_id) as r8002_p1213,"
            + "  NILATEST(data_8002_1440.r8002_p1214, time_id) as r8002_p1214,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1902, time_id) as"
            + " r8002_p1902,"
            + "  NIMAX(data_8002_1440.r8002_i10001) as r8002_i10001,"
            + "  NIMIN(data_8002_1440.r8002_i10002) as r8002_i10002,"
            + "  NIMAX(data_8002_1440.r8002_i10003) as r8002_i10003,"
            + "  NIMIN(data_8002_1440.r8002_i10004) as r8002_i10004,"
            + "  NIMAX(data_8002_1440.r8002_i10005) as r8002_i10005,"
            + "  NIMIN(data_8002_1440.r8002_i10006) as r8002_i10006,"
            + "  NIMAX(data_8002_1440.r8002_i10007) as r8002_i10007,"
            + "  NISUM(data_8002_1440.r8002_i10008) as r8002_i10008,"
            + "  NISUM(data_8002_1440.r8002_i10009) as r8002_i10009,"
            + "  NISUM(data_8002_1440.r8002_i10010) as r8002_i10010,"
            + "  NIAVG(data_8002_1440.r8002_i10011) as r8002_i10011,"
            + "  NIAVG(data_8002_1440.r8002_i10012) as r8002_i10012,"
            + "  NIAVG(data_8002_1440.r8002_i10013) as r8002_i10013,"
            + " NILATESTSTR(data_8002_1440.r8002_p1218, time_id) as"
            + " r8002_p1218,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1219, time_id) as"
            + " r8002_p1219,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1220, time_id) as"
            + " r8002_p1220,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1215, time_id) as"
            + " r8002_p1215,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1216, time_id) as"
            + " r8002_p1216"
            + "  from #{perfTable8002_1440} as data_8002_1440 "
            + " where data_8002_1440.time_id >= #{batchStartTime} "
            + " and data_8002_1440.time_id < #{batchEndTime} "
            + "group by data_8002_1440.res_ins_id";

    /**
     * 月周期性能聚合模板语句
     */
    private static final String MONTH_PERIOD_AGG_TQL =
        "select #{batchStartTime} as time_id, "
            + "data_8002_1440.res_ins_id,"
            + " NIUUID(unix_timestamp()) as row_id,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1001, time_id) as "
            + "r8002_p1001,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1002, time_id) as "
            + "r8002_p1002,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1003, time_id) as"
            + " r8002_p1003,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1004, time_id) as"
            + " r8002_p1004,"
            + "  NILATEST(data_8002_1440.r8002_p1005, time_id) as"
            + " r8002_p1005,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1006, time_id) as r8002_p1006,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1007, time_id) as r8002_p1007,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1008, time_id) as r8002_p1008,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1009, time_id) as r8002_p1009,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1010, time_id) as r8002_p1010,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1011, time_id) as r8002_p1011,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1012, time_id) as r8002_p1012,"
            + "  NILATEST(data_8002_1440.r8002_p1013, time_id) as r8002_p1013,"
            + "  NILATEST(data_8002_1440.r8002_p1014, time_id) as r8002_p1014,"
            + "  NILATEST(data_8002_1440.r8002_p1015, time_id) as r8002_p1015,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1017, time_id) as"
            + " r8002_p1017,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1018, time_id) as"
            + " r8002_p1018,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1019, time_id) as"
            + " r8002_p1019,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1020, time_id) as"
            + " r8002_p1020,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1059, time_id) as"
            + " r8002_p1059,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1100, time_id) as r8002_p1100,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1101, time_id) as"
            + " r8002_p1101,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1102, time_id) as"
            + " r8002_p1102,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1103, time_id) as"
            + " r8002_p1103,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1105, time_id) as"
            + " r8002_p1105,"
            + "  NILATEST(data_8002_1440.r8002_p1211, time_id) as"
            + " r8002_p1211,"
            + "  NILATEST(data_8002_1440.r8002_p1212, time_id) as r8002_p1212,"
            + "  NILATEST(data_8002_1440.r8002_p1213, time_id) as r8002_p1213,"
            + "  NILATEST(data_8002_1440.r8002_p1214, time_id) as r8002_p1214,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1902, time_id) as"
            + " r8002_p1902,"
            + "  NIMAX(data_8002_1440.r8002_i10001) as r8002_i10001,"
            + "  NIMIN(data_8002_1440.r8002_i10002) as r8002_i10002,"
            + "  NIMAX(data_8002_1440.r8002_i10003) as r8002_i10003,"
            + "  NIMIN(data_8002_1440.r8002_i10004) as r8002_i10004,"
            + "  NIMAX(data_8002_1440.r8002_i10005) as r8002_i10005,"
            + "  NIMIN(data_8002_1440.r8002_i10006) as r8002_i10006,"
            + "  NIMAX(data_8002_1440.r8002_i10007) as r8002_i10007,"
            + "  NISUM(data_8002_1440.r8002_i10008) as r8002_i10008,"
            + "  NISUM(data_8002_1440.r8002_i10009) as r8002_i10009,"
            + "  NISUM(data_8002_1440.r8002_i10010) as r8002_i10010,"
            + "  NIAVG(data_8002_1440.r8002_i10011) as r8002_i10011,"
            + "  NIAVG(data_8002_1440.r8002_i10012) as r8002_i10012,"
            + "  NIAVG(data_8002_1440.r8002_i10013) as r8002_i10013,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1218, time_id) as"
            + " r8002_p1218,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1219, time_id) as"
            + " r8002_p1219,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1220, time_id) as"
            + " r8002_p1220,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1215, time_id) as"
            + " r8002_p1215,"
            + "  NILATESTSTR(data_8002_1440.r8002_p1216, time_id) as"
            + " r8002_p1216"
            + "  from #{perfTable8002_1440} as data_8002_1440 "
            + " where data_8002_1440.time_id >= #{batchStartTime} "
            + " and data_8002_1440.time_id < #{batchEndTime} "
            + " group by data_8002_1440.res_ins_id";

    /**
     * doHourPeriodAgg
     *
     * @param para Map<String,String>
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> doHourPeriodAgg(Map<String, String> para) {
        // The hour template holds only three markers, #{batchStartTime}, #{batchEndTime} and
        // #{perfTable8002_15}, and para is the only other input praseTql receives. The window is
        // half-open because the filter is time_id >= start and time_id < end. With a start of 100
        // and an end of 200, rows stamped 100 through 199 are included. A row stamped 200 is left
        // out here and falls into the batch that starts at 200, so back-to-back batches never
        // count a row twice. Each output row carries the batch start as its time_id, not a source
        // row's time.
        return SparkUtils.doSQL(TqlUtil.praseTql(HOUR_PERIOD_AGG_TQL, para));
    }

    /**
     * doDayPeriodAgg
     *
     * @param para Map<String, String>
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> doDayPeriodAgg(Map<String, String> para) {
        // The day template uses the same column list, aggregate functions and half-open window
        // rule as the hour template, but it reads the table named by #{perfTable8002_60}. Because
        // the query groups by res_ins_id, a window with no source rows yields an empty Dataset
        // rather than a row of nulls. Each method reads only its own constant. A column added to
        // or removed from one template therefore changes only that period's output schema, and the
        // four periods will no longer line up column for column.
        return SparkUtils.doSQL(TqlUtil.praseTql(DAY_PERIOD_AGG_TQL, para));
    }

    /**
     * doWeekPeriodAgg
     *
     * @param para Map<String, String>
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> doWeekPeriodAgg(Map<String, String> para) {
        // The week template reads #{perfTable8002_1440}, the same table the month template reads.
        // Apart from whitespace, its text matches the month template. For the same para, this call
        // and doMonthPeriodAgg build the same query, so the week and month results differ only
        // through the batchStartTime and batchEndTime values the caller supplies. The p columns
        // are taken with NILATESTSTR or NILATEST, each given time_id. The i columns are combined
        // with NIMAX, NIMIN, NISUM or NIAVG.
        return SparkUtils.doSQL(TqlUtil.praseTql(WEEK_PERIOD_AGG_TQL, para));
    }

    /**
     * doMonthPeriodAgg
     *
     * @param para Map<String, String>
     * @return Dataset<Row>
     */
    @Override
    public Dataset<Row> doMonthPeriodAgg(Map<String, String> para) {
        // The month template reads #{perfTable8002_1440} and filters on the same half-open range
        // as every other period, time_id >= batchStartTime and time_id < batchEndTime. The length
        // of the month therefore depends entirely on the two bounds in para, not on anything in
        // this class. With a start of 1000 and an end of 4000, for example, the query covers
        // time_id values 1000 through 3999. Every output row is stamped 1000 and gets a row_id
        // from NIUUID(unix_timestamp()).
        return SparkUtils.doSQL(TqlUtil.praseTql(MONTH_PERIOD_AGG_TQL, para));
    }
}
