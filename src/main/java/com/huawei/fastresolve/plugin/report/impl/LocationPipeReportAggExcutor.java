/*
 * Builds per-period aggregation queries for one family of performance tables and runs them through
 * Spark, giving one row per res_ins_id for each batch window. Each of the four period methods
 * follows the same path: its fixed template, holding #{...} placeholders such as batchStartTime,
 * batchEndTime and a perfTable5019_* table, goes to TqlUtil.praseTql together with the caller's
 * map, and the resulting text goes to SparkUtils.doSQL. The hour template reads perfTable5019_15;
 * the day template joins perfTable5019_60 with a lookback over perfTable5019_1440; the week and
 * month templates both read perfTable5019_1440. Every template emits the same column names in the
 * same order, so the four datasets share one layout.
 */
package com.huawei.fastresolve.plugin.report.impl;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.report.inf.IReportPeriodAgg;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Implements IReportPeriodAgg with four methods and no mutable fields; nothing is cached, so each
 * call resolves its template again and builds a new Dataset from it.
 */
public class LocationPipeReportAggExcutor implements IReportPeriodAgg {

    /**
     * Hourly level: aggregates rows of the table bound to perfTable5019_15 inside the batch
     * window, grouped by res_ins_id.
     */
    @Override
    public Dataset<Row> doHourPeriodAgg(Map<String, String> paramMap) {
        // HOUR_PERIOD_AGG_TQL refers to #{batchStartTime}, #{batchEndTime} and
        // #{perfTable5019_15}, so these are the placeholders this call resolves from paramMap.
        String realTql = TqlUtil.praseTql(HOUR_PERIOD_AGG_TQL, paramMap);
        // The window filter in the template is half-open (time_id >= start and < end). For
        // example, with batches bounded 10:00–11:00 and 11:00–12:00, a row stamped 11:00 falls
        // only into the second, so adjacent batches do not count it twice.
        return SparkUtils.doSQL(realTql);
    }

    /**
     * Daily level: combines a grouped pass over perfTable5019_60 with a per-resource lookback over
     * perfTable5019_1440 to fill the ratio and offset columns.
     */
    @Override
    public Dataset<Row> doDayPeriodAgg(Map<String, String> paramMap) {
        // DAY_PERIOD_AGG_TQL uses #{batchStartTime}, #{batchEndTime}, #{perfTable5019_60} and
        // #{perfTable5019_1440}; the lower bound of the lookback is written into the template and
        // does not come from the map.
        String realTql = TqlUtil.praseTql(DAY_PERIOD_AGG_TQL, paramMap);
        // Because of the left join in the template, a res_ins_id present in the 60 table but
        // absent from the 1440 lookback still yields a row, with its offset columns and the
        // percentages derived from them left null.
        return SparkUtils.doSQL(realTql);
    }

    /**
     * Weekly level: reads only the table bound to perfTable5019_1440; the week span comes solely
     * from the batch bounds in paramMap.
     */
    @Override
    public Dataset<Row> doWeekPeriodAgg(Map<String, String> paramMap) {
        // WEEK_PERIOD_AGG_TQL and MONTH_PERIOD_AGG_TQL differ only in whitespace, so week and
        // month results differ only through the bounds and table name that paramMap supplies.
        String realTql = TqlUtil.praseTql(WEEK_PERIOD_AGG_TQL, paramMap);
        // As with the other levels, the result has one row per res_ins_id found in the window; an
        // empty window gives an empty dataset, not a row of nulls.
        return SparkUtils.doSQL(realTql);
    }

    /**
     * Monthly level: same query shape as the weekly one over perfTable5019_1440, with the month's
     * start and end taken from paramMap.
     */
    @Override
    public Dataset<Row> doMonthPeriodAgg(Map<String, String> paramMap) {
        // Uses the same placeholders as the weekly call: #{batchStartTime}, #{batchEndTime} and
        // #{perfTable5019_1440}.
        String realTql = TqlUtil.praseTql(MONTH_PERIOD_AGG_TQL, paramMap);
        // The time_id column of each output row is the batchStartTime value itself rather than a
        // value read from the data, so every row of one batch carries the same time_id.
        return SparkUtils.doSQL(realTql);
    }

    /**
     * Hourly template over the 15 table, grouped by res_ins_id. The p-columns pass through
     * NILATEST or NILATESTSTR with time_id as the second argument, the i-columns through NISUM,
     * NIAVG or NIMAX. Columns i10004 to i10007 and i10011 to i10013 are not aggregated here at
     * all: each is the same fixed double constant. They are kept so the output has the same
     * columns, in the same order, as the day, week and month templates. Putting real aggregates
     * there would change what the hourly dataset reports for those columns.
     */
    private static final String HOUR_PERIOD_AGG_TQL = "select " +
        "#{batchStartTime} as time_id, " +
        "data_5019_15.res_ins_id, " +
        "NIUUID(data_5019_15.res_ins_id) as row_id, " +
        "NILATESTSTR(data_5019_15.r5019_p1001, time_id) as r5019_p1001, " +
        "NILATESTSTR(data_5019_15.r5019_p1002, time_id) as r5019_p1002 , " +
        "NILATESTSTR(data_5019_15.r5019_p1003, time_id) as r5019_p1003 , " +
        "NILATESTSTR(data_5019_15.r5019_p1004, time_id) as r5019_p1004 , " +
        "NILATESTSTR(data_5019_15.r5019_p1005, time_id) as r5019_p1005 , " +
        "NILATEST(data_5019_15.r5019_p1006, time_id) as r5019_p1006 , " +
        "NILATESTSTR(data_5019_15.r5019_p1007, time_id) as r5019_p1007 , " +
        "NILATEST(data_5019_15.r5019_p1008, time_id) as r5019_p1008 , " +
        "NILATEST(data_5019_15.r5019_p1009, time_id) as r5019_p1009 , " +

        "NILATESTSTR(data_5019_15.r5019_p1100, time_id) as r5019_p1100 , " +
        "NILATESTSTR(data_5019_15.r5019_p1101, time_id) as r5019_p1101 , " +
        "NILATESTSTR(data_5019_15.r5019_p1102, time_id) as r5019_p1102 , " +
        "NILATESTSTR(data_5019_15.r5019_p1105, time_id) as r5019_p1105 , " +
        "NILATEST(data_5019_15.r5019_p1211, time_id) as r5019_p1211 , " +
        "NILATEST(data_5019_15.r5019_p1212, time_id) as r5019_p1212 , " +
        "NILATESTSTR(data_5019_15.r5019_p1902, time_id) as r5019_p1902 , " +

        "NISUM(data_5019_15.r5019_i10001) as r5019_i10001 , " +
        "NISUM(data_5019_15.r5019_i10002) as r5019_i10002 , " +
        "NISUM(data_5019_15.r5019_i10003) as r5019_i10003 , " +
        "cast(-1879048191 as double) as r5019_i10004, " +
        "cast(-1879048191 as double) as r5019_i10005, " +
        "cast(-1879048191 as double) as r5019_i10006, " +
        "cast(-1879048191 as double) as r5019_i10007, " +

        "NISUM(data_5019_15.r5019_i10008) as r5019_i10008 , " +
        "NISUM(data_5019_15.r5019_i10009) as r5019_i10009 , " +
        "NISUM(data_5019_15.r5019_i10010) as r5019_i10010 , " +
        "cast(-1879048191 as double) as r5019_i10011, " +
        "cast(-1879048191 as double) as r5019_i10012, " +
        "cast(-1879048191 as double) as r5019_i10013, " +

        "NIAVG(data_5019_15.r5019_i10014) as r5019_i10014 , " +
        "NIAVG(data_5019_15.r5019_i10015) as r5019_i10015 , " +
        "NIAVG(data_5019_15.r5019_i10016) as r5019_i10016 , " +
        "NIAVG(data_5019_15.r5019_i10017) as r5019_i10017 , " +
        "NIAVG(data_5019_15.r5019_i10018) as r5019_i10018 , " +
        "NIAVG(data_5019_15.r5019_i10019) as r5019_i10019 , " +

        "NIMAX(data_5019_15.r5019_i10020) as r5019_i10020 , " +
        "NIMAX(data_5019_15.r5019_i10021) as r5019_i10021 , " +
        "NIMAX(data_5019_15.r5019_i10022) as r5019_i10022 , " +
        "NIMAX(data_5019_15.r5019_i10023) as r5019_i10023 , " +
        "NIMAX(data_5019_15.r5019_i10024) as r5019_i10024 , " +
        "NIMAX(data_5019_15.r5019_i10025) as r5019_i10025 , " +
        "NIMAX(data_5019_15.r5019_i10026) as r5019_i10026 " +

        "from  #{perfTable5019_15} as data_5019_15 " +
        "where time_id >= #{batchStartTime} " +
        "and time_id < #{batchEndTime} " +
        "group by res_ins_id " +
        "";

    /**
     * Daily template in two parts joined on res_ins_id. subquery_5019_60 aggregates the 60 table
     * over the batch window exactly as the hourly template aggregates the 15 table.
     * subquery_5019_1440 applies NIOFFSET with a double 1 to the 1440 table over a wider window,
     * from NIPERIODTIMESTAMP('1d', -7) up to batchEndTime. i10004 to i10006 take the offsets of
     * i10001 to i10003 directly. i10007 compares the window's i10003 sum with the offset of
     * i10003, as (sum - offset) * 100 / offset. For example, a sum of 120 against an offset of 100
     * gives (120 - 100) * 100 / 100 = 20. i10011, i10012 and i10013 do the same for i10008, i10009
     * and i10010. The cast to double keeps the division from being integer arithmetic.
     */
    private static final String DAY_PERIOD_AGG_TQL = "select " +
        "#{batchStartTime} as time_id, " +
        "subquery_5019_60.res_ins_id, " +
        "NIUUID(subquery_5019_60.res_ins_id) as row_id, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1001 as r5019_p1001, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1002 as r5019_p1002, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1003 as r5019_p1003, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1004 as r5019_p1004, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1005 as r5019_p1005, " +
        "subquery_5019_60.NILATEST_of_r5019_p1006 as r5019_p1006, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1007 as r5019_p1007, " +
        "subquery_5019_60.NILATEST_of_r5019_p1008 as r5019_p1008, " +
        "subquery_5019_60.NILATEST_of_r5019_p1009 as r5019_p1009, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1100 as r5019_p1100, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1101 as r5019_p1101, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1102 as r5019_p1102, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1105 as r5019_p1105, " +
        "subquery_5019_60.NILATEST_of_r5019_p1211 as r5019_p1211, " +
        "subquery_5019_60.NILATEST_of_r5019_p1212 as r5019_p1212, " +
        "subquery_5019_60.NILATESTSTR_of_r5019_p1902 as r5019_p1902, " +
        "subquery_5019_60.NISUM_of_r5019_i10001 as r5019_i10001, " +
        "subquery_5019_60.NISUM_of_r5019_i10002 as r5019_i10002, " +
        "subquery_5019_60.NISUM_of_r5019_i10003 as r5019_i10003, " +
        "subquery_5019_1440.OFFSET_of_r5019_i10004 as r5019_i10004, " +
        "subquery_5019_1440.OFFSET_of_r5019_i10005 as r5019_i10005, " +
        "subquery_5019_1440.OFFSET_of_r5019_i10006 as r5019_i10006, " +
        "(subquery_5019_60.NISUM_of_r5019_i10003 - subquery_5019_1440.OFFSET_of_r5019_i10007) * " +
        " cast(100 as double) / subquery_5019_1440.OFFSET_of_r5019_i10007 as r5019_i10007, " +
        "   subquery_5019_60.NISUM_of_r5019_i10008 as r5019_i10008, " +
        "subquery_5019_60.NISUM_of_r5019_i10009 as r5019_i10009, " +
        "subquery_5019_60.NISUM_of_r5019_i10010 as r5019_i10010, " +
        " (subquery_5019_60.NISUM_of_r5019_i10008 - subquery_5019_1440.OFFSET_of_r5019_i10011) * " +
        " cast(100 as double) / subquery_5019_1440.OFFSET_of_r5019_i10011 as r5019_i10011, " +
        "(subquery_5019_60.NISUM_of_r5019_i10009 - subquery_5019_1440.OFFSET_of_r5019_i10012) * " +
        " cast(100 as double) / subquery_5019_1440.OFFSET_of_r5019_i10012 as r5019_i10012, " +
        "(subquery_5019_60.NISUM_of_r5019_i10010 - subquery_5019_1440.OFFSET_of_r5019_i10013) * " +
        "cast(100 as double) / subquery_5019_1440.OFFSET_of_r5019_i10013 as r5019_i10013, " +
        "subquery_5019_60.NIAVG_of_r5019_i10014 as r5019_i10014, " +
        "subquery_5019_60.NIAVG_of_r5019_i10015 as r5019_i10015, " +
        "subquery_5019_60.NIAVG_of_r5019_i10016 as r5019_i10016, " +
        "subquery_5019_60.NIAVG_of_r5019_i10017 as r5019_i10017, " +
        "subquery_5019_60.NIAVG_of_r5019_i10018 as r5019_i10018, " +
        "subquery_5019_60.NIAVG_of_r5019_i10019 as r5019_i10019, " +
        "subquery_5019_60.NIMAX_of_r5019_i10020 as r5019_i10020, " +
        "subquery_5019_60.NIMAX_of_r5019_i10021 as r5019_i10021, " +
        "subquery_5019_60.NIMAX_of_r5019_i10022 as r5019_i10022, " +
        "subquery_5019_60.NIMAX_of_r5019_i10023 as r5019_i10023, " +
        "subquery_5019_60.NIMAX_of_r5019_i10024 as r5019_i10024, " +
        "subquery_5019_60.NIMAX_of_r5019_i10025 as r5019_i10025, " +
        "subquery_5019_60.NIMAX_of_r5019_i10026 as r5019_i10026 " +
        "from " +
        "    ( " +
        "        select " +
        "            druid_5019_60.res_ins_id, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1001, time_id) as NILATESTSTR_of_r5019_p1001, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1002, time_id) as NILATESTSTR_of_r5019_p1002, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1003, time_id) as NILATESTSTR_of_r5019_p1003, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1004, time_id) as NILATESTSTR_of_r5019_p1004, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1005, time_id) as NILATESTSTR_of_r5019_p1005, " +
        "            NILATEST(druid_5019_60.r5019_p1006, time_id) as NILATEST_of_r5019_p1006, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1007, time_id) as NILATESTSTR_of_r5019_p1007, " +
        "            NILATEST(druid_5019_60.r5019_p1008, time_id) as NILATEST_of_r5019_p1008, " +
        "            NILATEST(druid_5019_60.r5019_p1009, time_id) as NILATEST_of_r5019_p1009, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1100, time_id) as NILATESTSTR_of_r5019_p1100, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1101, time_id) as NILATESTSTR_of_r5019_p1101, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1102, time_id) as NILATESTSTR_of_r5019_p1102, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1105, time_id) as NILATESTSTR_of_r5019_p1105, " +
        "            NILATEST(druid_5019_60.r5019_p1211, time_id) as NILATEST_of_r5019_p1211, " +
        "            NILATEST(druid_5019_60.r5019_p1212, time_id) as NILATEST_of_r5019_p1212, " +
        "            NILATESTSTR(druid_5019_60.r5019_p1902, time_id) as NILATESTSTR_of_r5019_p1902, " +
        "            NISUM(druid_5019_60.r5019_i10001) as NISUM_of_r5019_i10001, " +
        "            NISUM(druid_5019_60.r5019_i10002) as NISUM_of_r5019_i10002, " +
        "            NISUM(druid_5019_60.r5019_i10003) as NISUM_of_r5019_i10003, " +
        "            NISUM(druid_5019_60.r5019_i10008) as NISUM_of_r5019_i10008, " +
        "            NISUM(druid_5019_60.r5019_i10009) as NISUM_of_r5019_i10009, " +
        "            NISUM(druid_5019_60.r5019_i10010) as NISUM_of_r5019_i10010, " +
        "            NIAVG(druid_5019_60.r5019_i10014) as NIAVG_of_r5019_i10014, " +
        "            NIAVG(druid_5019_60.r5019_i10015) as NIAVG_of_r5019_i10015, " +
        "            NIAVG(druid_5019_60.r5019_i10016) as NIAVG_of_r5019_i10016, " +
        "            NIAVG(druid_5019_60.r5019_i10017) as NIAVG_of_r5019_i10017, " +
        "            NIAVG(druid_5019_60.r5019_i10018) as NIAVG_of_r5019_i10018, " +
        "            NIAVG(druid_5019_60.r5019_i10019) as NIAVG_of_r5019_i10019, " +
        "            NIMAX(druid_5019_60.r5019_i10020) as NIMAX_of_r5019_i10020, " +
        "            NIMAX(druid_5019_60.r5019_i10021) as NIMAX_of_r5019_i10021, " +
        "            NIMAX(druid_5019_60.r5019_i10022) as NIMAX_of_r5019_i10022, " +
        "            NIMAX(druid_5019_60.r5019_i10023) as NIMAX_of_r5019_i10023, " +
        "            NIMAX(druid_5019_60.r5019_i10024) as NIMAX_of_r5019_i10024, " +
        "            NIMAX(druid_5019_60.r5019_i10025) as NIMAX_of_r5019_i10025, " +
        "            NIMAX(druid_5019_60.r5019_i10026) as NIMAX_of_r5019_i10026 " +
        "        from " +
        "            #{perfTable5019_60} as druid_5019_60 " +
        "        where " +
        "            time_id >= #{batchStartTime} " +
        "            and time_id < #{batchEndTime} " +
        "        group by " +
        "            res_ins_id " +
        "    ) as subquery_5019_60 " +
        "    left join ( " +
        "        select " +
        "            res_ins_id, " +
        "            NIOFFSET(r5019_i10001, cast(1 as double), time_id) as OFFSET_of_r5019_i10004, " +
        "            NIOFFSET(r5019_i10002, cast(1 as double), time_id) as OFFSET_of_r5019_i10005, " +
        "            NIOFFSET(r5019_i10003, cast(1 as double), time_id) as OFFSET_of_r5019_i10006, " +
        "            NIOFFSET(r5019_i10003, cast(1 as double), time_id) as OFFSET_of_r5019_i10007, " +
        "            NIOFFSET(r5019_i10008, cast(1 as double), time_id) as OFFSET_of_r5019_i10011, " +
        "            NIOFFSET(r5019_i10009, cast(1 as double), time_id) as OFFSET_of_r5019_i10012, " +
        "            NIOFFSET(r5019_i10010, cast(1 as double), time_id) as OFFSET_of_r5019_i10013 from " +
        "            #{perfTable5019_1440} " +
        "        where " +
        "            time_id >= NIPERIODTIMESTAMP('1d', -7) " +
        "            and time_id < #{batchEndTime} " +
        "        group by " +
        "            res_ins_id " +
        "    ) as subquery_5019_1440 on subquery_5019_60.res_ins_id = subquery_5019_1440.res_ins_id";

    /**
     * Weekly template over the 1440 table, grouped by res_ins_id. Unlike the hourly template, it
     * aggregates every i-column, including the offset and percentage columns the day template
     * produced. i10007 uses NIAVG while i10001 to i10013 otherwise use NISUM, so that percentage
     * column is averaged across the window's daily rows instead of being added up. If the
     * aggregate for a column is changed here, the same change is needed in MONTH_PERIOD_AGG_TQL to
     * keep the two levels matching.
     */
    private static final String WEEK_PERIOD_AGG_TQL = "select  #{batchStartTime} as time_id, " +
        " druid_5019_1440.res_ins_id, " +
        " NIUUID(druid_5019_1440.res_ins_id) as row_id, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1001, time_id) as r5019_p1001, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1002, time_id) as r5019_p1002, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1003, time_id) as r5019_p1003, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1004, time_id) as r5019_p1004, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1005, time_id) as r5019_p1005, " +
        " NILATEST(druid_5019_1440.r5019_p1006, time_id) as r5019_p1006, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1007, time_id) as r5019_p1007, " +
        " NILATEST(druid_5019_1440.r5019_p1008, time_id) as r5019_p1008, " +
        " NILATEST(druid_5019_1440.r5019_p1009, time_id) as r5019_p1009, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1100, time_id) as r5019_p1100, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1101, time_id) as r5019_p1101, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1102, time_id) as r5019_p1102, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1105, time_id) as r5019_p1105, " +
        " NILATEST(druid_5019_1440.r5019_p1211, time_id) as r5019_p1211, " +
        " NILATEST(druid_5019_1440.r5019_p1212, time_id) as r5019_p1212, " +
        " NILATESTSTR(druid_5019_1440.r5019_p1902, time_id) as r5019_p1902, " +
        " NISUM(druid_5019_1440.r5019_i10001) as r5019_i10001, " +
        " NISUM(druid_5019_1440.r5019_i10002) as r5019_i10002, " +
        " NISUM(druid_5019_1440.r5019_i10003) as r5019_i10003, " +
        " NISUM(druid_5019_1440.r5019_i10004) as r5019_i10004, " +
        " NISUM(druid_5019_1440.r5019_i10005) as r5019_i10005, " +
        " NISUM(druid_5019_1440.r5019_i10006) as r5019_i10006, " +
        " NIAVG(druid_5019_1440.r5019_i10007) as r5019_i10007, " +
        " NISUM(druid_5019_1440.r5019_i10008) as r5019_i10008, " +
        " NISUM(druid_5019_1440.r5019_i10009) as r5019_i10009, " +
        " NISUM(druid_5019_1440.r5019_i10010) as r5019_i10010, " +
        " NISUM(druid_5019_1440.r5019_i10011) as r5019_i10011, " +
        " NISUM(druid_5019_1440.r5019_i10012) as r5019_i10012, " +
        " NISUM(druid_5019_1440.r5019_i10013) as r5019_i10013, " +
        " NIAVG(druid_5019_1440.r5019_i10014) as r5019_i10014, " +
        " NIAVG(druid_5019_1440.r5019_i10015) as r5019_i10015, " +
        " NIAVG(druid_5019_1440.r5019_i10016) as r5019_i10016, " +
        " NIAVG(druid_5019_1440.r5019_i10017) as r5019_i10017, " +
        " NIAVG(druid_5019_1440.r5019_i10018) as r5019_i10018, " +
        " NIAVG(druid_5019_1440.r5019_i10019) as r5019_i10019, " +
        " NIMAX(druid_5019_1440.r5019_i10020) as r5019_i10020, " +
        " NIMAX(druid_5019_1440.r5019_i10021) as r5019_i10021, " +
        " NIMAX(druid_5019_1440.r5019_i10022) as r5019_i10022, " +
        " NIMAX(druid_5019_1440.r5019_i10023) as r5019_i10023, " +
        " NIMAX(druid_5019_1440.r5019_i10024) as r5019_i10024, " +
        " NIMAX(druid_5019_1440.r5019_i10025) as r5019_i10025, " +
        " NIMAX(druid_5019_1440.r5019_i10026) as r5019_i10026 " +

        " from  #{perfTable5019_1440} as druid_5019_1440 " +
        " where  time_id >= #{batchStartTime} " +
        " and time_id < #{batchEndTime} " +
        " group by  res_ins_id";

    /**
     * Monthly template: the same select list, source table, half-open window and grouping as
     * WEEK_PERIOD_AGG_TQL, laid out with different whitespace. The only thing that separates it
     * from the weekly result is the batchStartTime and batchEndTime span the caller puts in
     * paramMap. As in every other template, row_id is computed by NIUUID from res_ins_id.
     */
    private static final String MONTH_PERIOD_AGG_TQL = "select     #{batchStartTime} as time_id, " +
        "     druid_5019_1440.res_ins_id, " +
        "     NIUUID(druid_5019_1440.res_ins_id) as row_id, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1001, time_id) as r5019_p1001, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1002, time_id) as r5019_p1002, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1003, time_id) as r5019_p1003, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1004, time_id) as r5019_p1004, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1005, time_id) as r5019_p1005, " +
        "     NILATEST(druid_5019_1440.r5019_p1006, time_id) as r5019_p1006, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1007, time_id) as r5019_p1007, " +
        "     NILATEST(druid_5019_1440.r5019_p1008, time_id) as r5019_p1008, " +
        "     NILATEST(druid_5019_1440.r5019_p1009, time_id) as r5019_p1009, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1100, time_id) as r5019_p1100, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1101, time_id) as r5019_p1101, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1102, time_id) as r5019_p1102, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1105, time_id) as r5019_p1105, " +
        "     NILATEST(druid_5019_1440.r5019_p1211, time_id) as r5019_p1211, " +
        "     NILATEST(druid_5019_1440.r5019_p1212, time_id) as r5019_p1212, " +
        "     NILATESTSTR(druid_5019_1440.r5019_p1902, time_id) as r5019_p1902, " +
        "     NISUM(druid_5019_1440.r5019_i10001) as r5019_i10001, " +
        "     NISUM(druid_5019_1440.r5019_i10002) as r5019_i10002, " +
        "     NISUM(druid_5019_1440.r5019_i10003) as r5019_i10003, " +
        "     NISUM(druid_5019_1440.r5019_i10004) as r5019_i10004, " +
        "     NISUM(druid_5019_1440.r5019_i10005) as r5019_i10005, " +
        "     NISUM(druid_5019_1440.r5019_i10006) as r5019_i10006, " +
        "     NIAVG(druid_5019_1440.r5019_i10007) as r5019_i10007, " +
        "     NISUM(druid_5019_1440.r5019_i10008) as r5019_i10008, " +
        "     NISUM(druid_5019_1440.r5019_i10009) as r5019_i10009, " +
        "     NISUM(druid_5019_1440.r5019_i10010) as r5019_i10010, " +
        "     NISUM(druid_5019_1440.r5019_i10011) as r5019_i10011, " +
        "     NISUM(druid_5019_1440.r5019_i10012) as r5019_i10012, " +
        "     NISUM(druid_5019_1440.r5019_i10013) as r5019_i10013, " +
        "     NIAVG(druid_5019_1440.r5019_i10014) as r5019_i10014, " +
        "     NIAVG(druid_5019_1440.r5019_i10015) as r5019_i10015, " +
        "     NIAVG(druid_5019_1440.r5019_i10016) as r5019_i10016, " +
        "     NIAVG(druid_5019_1440.r5019_i10017) as r5019_i10017, " +
        "     NIAVG(druid_5019_1440.r5019_i10018) as r5019_i10018, " +
        "     NIAVG(druid_5019_1440.r5019_i10019) as r5019_i10019, " +
        "     NIMAX(druid_5019_1440.r5019_i10020) as r5019_i10020, " +
        "     NIMAX(druid_5019_1440.r5019_i10021) as r5019_i10021, " +
        "     NIMAX(druid_5019_1440.r5019_i10022) as r5019_i10022, " +
        "     NIMAX(druid_5019_1440.r5019_i10023) as r5019_i10023, " +
        "     NIMAX(druid_5019_1440.r5019_i10024) as r5019_i10024, " +
        "     NIMAX(druid_5019_1440.r5019_i10025) as r5019_i10025, " +
        "     NIMAX(druid_5019_1440.r5019_i10026) as r5019_i10026 " +
        " from " +
        "     #{perfTable5019_1440} as druid_5019_1440 " +
        " where " +
        "     time_id >= #{batchStartTime} " +
        "     and time_id < #{batchEndTime} " +
        " group by " +
        "     res_ins_id";
}
