/*
 * Builds, for a day, week or month batch, a four-row distribution of the r8004_i10063 values read
 * from the table named by #{perfTable8004_1440}, and returns it as a Spark Dataset. Each period
 * method holds a query template made of four single-row aggregate SELECTs joined by UNION, one per
 * usage range. The template and the caller's params go to TqlUtil.praseTql, and the string it
 * returns runs through SparkUtils.doSQL. The three templates match except for the table alias and
 * spacing, so the span covered depends only on the batch bounds supplied with params. No state is
 * kept between calls, and the hourly entry point builds no query.
 */
package com.huawei.fastresolve.plugin.report.impl;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.report.inf.IReportPeriodAgg;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * PON口使用率分布统计[周期汇总]，按[0,0.25)、[0.25,0.5)、[0.5,0.75)、[0.75,1]四个区间统计数量及占比
 *
 */
public class PonUsageAnalysisReportAggExcutor implements IReportPeriodAgg {

    /**
     * Hourly aggregation builds no query and returns null, so a caller going through the interface
     * gets no Dataset for this report at hour granularity and has to handle a null result.
     */
    @Override
    public Dataset<Row> doHourPeriodAgg(Map<String, String> params) {
        return null;
    }

    /**
     * Produces one row per usage range for a day batch. r8024_i10001 and r8024_i10004 hold the
     * range's lower and upper bounds as doubles, and r8024_i10002 holds the number of source rows
     * whose r8004_i10063 falls in the range. r8024_i10003 holds that number divided by all rows in
     * the window. res_ins_id and every r8024_p column are null in all four rows, so the result
     * carries only totals across the whole table.
     */
    @Override
    public Dataset<Row> doDayPeriodAgg(Map<String, String> params) {
        // Each SELECT aggregates without GROUP BY, so it yields exactly one row even when the
        // window is empty. The bound constants differ per SELECT, so UNION's duplicate removal
        // never merges two of them. The first three ranges are half-open and the last is closed:
        // 0.25 counts in the second range, and 1 counts in the fourth. Source rows are kept when
        // time_id lies in [batchStartTime, batchEndTime), and every output row takes
        // batchStartTime as its time_id.
        String tql = "select   #{batchStartTime} as time_id,  " +
                " null as res_ins_id,  " +
                "   NIUUID(unix_timestamp()) as row_id, " +
                "  null as r8024_p1001, " +
                " null as r8024_p1002,   " +
                "   null as r8024_p1003," +
                "  null as r8024_p1004, " +
                "null as r8024_p1105,  " +
                "   cast(0 as double) as r8024_i10001,  " +
                "sum(  " +
                "case  " +
                "            when data_8004_1440.r8004_i10063 >= cast(0 as double) " +
                "            and data_8004_1440.r8004_i10063 < cast(0.25 as double) " +
                "then 1  " +
                "else 0 " +
                "        end " +
                ") as r8024_i10002, sum(case when data_8004_1440.r8004_i10063 >= cast(0 as double)" +
                "           and data_8004_1440.r8004_i10063 < cast(0.25 as double) then 1 " +
                "  else 0   " +
                "      end  " +
                " ) / count(*) as r8024_i10003,   " +
                " cast(0.25 as double) as r8024_i10004   " +
                "  from #{perfTable8004_1440} as data_8004_1440" +
                " where   " +
                "  data_8004_1440.time_id >= #{batchStartTime}  " +
                " and data_8004_1440.time_id < #{batchEndTime}" +
                " union " +
                "select #{batchStartTime} as time_id,  " +
                " null as res_ins_id,   " +
                "  NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001,  " +
                " null as r8024_p1002,   " +
                "   null as r8024_p1003," +
                " null as r8024_p1004,null as r8024_p1105,  " +
                "   cast(0.25 as double) as r8024_i10001," +
                " sum(" +
                "case " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                "            and data_8004_1440.r8004_i10063 < cast(0.5 as double) " +
                "then 1" +
                " else 0  " +
                "       end" +
                " ) as r8024_i10002," +
                " sum(" +
                " case " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                "            and data_8004_1440.r8004_i10063 < cast(0.5 as double) then 1 " +
                "else 0   " +
                "      end " +
                " ) / count(*) as r8024_i10003, " +
                " cast(0.5 as double) as r8024_i10004" +
                "   from  #{perfTable8004_1440} as data_8004_1440" +
                " where   " +
                "  data_8004_1440.time_id >= #{batchStartTime}  " +
                " and data_8004_1440.time_id < #{batchEndTime}   " +
                " union " +
                "select #{batchStartTime} as time_id," +
                " null as res_ins_id,   " +
                "  NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001,  " +
                " null as r8024_p1002,   " +
                "   null as r8024_p1003, " +
                "null as r8024_p1004, null as r8024_p1105,  " +
                "   cast(0.5 as double) as r8024_i10001," +
                " sum(  " +
                "case " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.5 as double) " +
                "            and data_8004_1440.r8004_i10063 < cast(0.75 as double) then 1 " +
                "else 0 " +
                "        end " +
                " ) as r8024_i10002,  " +
                " sum( " +
                "case  " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.5 as double)" +
                "            and data_8004_1440.r8004_i10063 < cast(0.75 as double) then 1 else 0  " +
                "      end " +
                " ) / count(*) as r8024_i10003, " +
                " cast(0.75 as double) as r8024_i10004   " +
                " from  #{perfTable8004_1440} as data_8004_1440 " +
                "where   " +
                "  data_8004_1440.time_id >= #{batchStartTime} " +
                " and data_8004_1440.time_id < #{batchEndTime}    " +
                " union" +
                " select   " +
                " #{batchStartTime} as time_id," +
                " null as res_ins_id,   " +
                "  NIUUID(unix_timestamp()) as row_id, " +
                "null as r8024_p1001, " +
                "null as r8024_p1002,   " +
                "   null as r8024_p1003," +
                "  null as r8024_p1004,  " +
                "null as r8024_p1105,  " +
                "   cast(0.75 as double) as r8024_i10001, " +
                "sum(  " +
                "case  " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.75 as double)" +
                "            and data_8004_1440.r8004_i10063 <= cast(1 as double)" +
                " then 1" +
                " else 0  " +
                "       end " +
                " ) as r8024_i10002, " +
                "   sum(  " +
                "case " +
                "            when data_8004_1440.r8004_i10063 >= cast(0.75 as double) " +
                "            and data_8004_1440.r8004_i10063 <= cast(1 as double) then 1 " +
                " else 0 " +
                "        end " +
                " ) / count(*) as r8024_i10003,   " +
                " cast(1 as double) as r8024_i10004" +
                " from " +
                "    #{perfTable8004_1440} as data_8004_1440" +
                " where " +
                "    data_8004_1440.time_id >= #{batchStartTime} " +
                "  and data_8004_1440.time_id < #{batchEndTime}";
        // Worked example: eight rows in the window with values 0.1, 0.2, 0.3, 0.6, 0.8, 1.0, 1.2
        // and null give counts 2, 1, 1 and 2. The ratios are 0.25, 0.125, 0.125 and 0.25. Because
        // count(*) also counts the 1.2 and null rows, the ratios add up to 0.75 rather than 1. The
        // template is handed over still holding its #{...} placeholders, together with params, to
        // TqlUtil.praseTql. The string that call returns is what SparkUtils.doSQL runs.
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

    /**
     * Weekly aggregation uses the day query with the alias druid_8004_1440 and different spacing.
     * It reads the same table placeholder and applies the same four ranges and the same half-open
     * time filter. What makes the result weekly is only the batchStartTime and batchEndTime
     * supplied in params.
     */
    @Override
    public Dataset<Row> doWeekPeriodAgg(Map<String, String> params) {
        // Values below 0, above 1 or null fall into no range but still count in the denominator,
        // so the four ratios add to 1 only when every value lies in [0, 1]. When the window holds
        // no rows at all, each sum over zero rows is NULL and count(*) is 0. Then r8024_i10002 and
        // r8024_i10003 are NULL in all four rows rather than 0, while the bound columns still
        // carry their constants.
        String tql = "select #{batchStartTime} as time_id, " +
                " null as res_ins_id," +
                " NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001, " +
                " null as r8024_p1002, " +
                " null as r8024_p1003, " +
                " null as r8024_p1004, " +
                " null as r8024_p1105," +
                " cast(0 as double) as r8024_i10001," +
                " sum(" +
                " case " +
                " when druid_8004_1440.r8004_i10063 >= cast(0 as double)" +
                " and druid_8004_1440.r8004_i10063 < cast(0.25 as double) then 1" +
                " else 0 " +
                " end" +
                " ) as r8024_i10002," +
                " sum( case " +
                " when druid_8004_1440.r8004_i10063 >= cast(0 as double)" +
                " and druid_8004_1440.r8004_i10063 < cast(0.25 as double) then 1 else 0" +
                " end " +
                " )/ " +
                " count(*) as r8024_i10003," +
                " cast(0.25 as double) as r8024_i10004" +
                " from #{perfTable8004_1440}  as druid_8004_1440" +
                " where " +
                " druid_8004_1440.time_id >= #{batchStartTime}" +
                " and druid_8004_1440.time_id" +
                " < #{batchEndTime}" +
                " union" +
                " select #{batchStartTime} as time_id, " +
                " null as res_ins_id, " +
                " NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001," +
                " null as r8024_p1002, " +
                " null as r8024_p1003, null as r8024_p1004, null as r8024_p1105, " +
                " cast(0.25 as double) as r8024_i10001, " +
                " sum( case " +
                " when druid_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                " and druid_8004_1440.r8004_i10063 < cast(0.5 as double) " +
                " then 1 " +
                " else 0 " +
                " end " +
                " ) as r8024_i10002, sum( case " +
                " when druid_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                " and druid_8004_1440.r8004_i10063 " +
                " < cast(0.5 as double) " +
                " then 1 else 0 " +
                " end " +
                " ) / count(*) " +
                " as r8024_i10003, " +
                " cast(0.5 as double) as r8024_i10004 " +
                " from  #{perfTable8004_1440} as druid_8004_1440 " +
                "  where druid_8004_1440.time_id >= #{batchStartTime} " +
                "and druid_8004_1440.time_id" +
                "< #{batchEndTime}" +
                " union " +
                "select #{batchStartTime} as time_id, " +
                "null as res_ins_id," +
                " NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001," +
                " null as r8024_p1002, " +
                " null as r8024_p1003," +
                " null as r8024_p1004," +
                " null as r8024_p1105," +
                " cast(0.5 as double) as r8024_i10001," +
                " sum( " +
                "case " +
                " when druid_8004_1440.r8004_i10063 >= cast(0.5 as double) " +
                "and druid_8004_1440.r8004_i10063 < cast(0.75 as double) then 1 " +
                "else 0 " +
                " end ) as r8024_i10002,  " +
                "sum( case " +
                "when druid_8004_1440.r8004_i10063 >= cast(0.5 as double) " +
                "and druid_8004_1440.r8004_i10063 < cast(0.75 as double) " +
                "then 1 else 0" +
                " end ) / count(*) as r8024_i10003, " +
                "cast(0.75 as double) as r8024_i10004 from " +
                " #{perfTable8004_1440} as druid_8004_1440 where " +
                " druid_8004_1440.time_id >= #{batchStartTime} " +
                "and druid_8004_1440.time_id " +
                "< #{batchEndTime} " +
                "union   select #{batchStartTime} as time_id," +
                "null as res_ins_id," +
                "NIUUID(unix_timestamp()) as row_id, " +
                "null as r8024_p1001," +
                " null as r8024_p1002," +
                " null as r8024_p1003," +
                " null as r8024_p1004," +
                " null as r8024_p1105," +
                " cast(0.75 as double) as r8024_i10001," +
                " sum( case " +
                "when druid_8004_1440.r8004_i10063 >= cast(0.75 as double) " +
                "and druid_8004_1440.r8004_i10063 <= cast(1 as double)  " +
                "then 1 else 0 " +
                " end " +
                " ) as r8024_i10002," +
                " sum( case " +
                "when druid_8004_1440.r8004_i10063 >= cast(0.75 as double) " +
                "and druid_8004_1440.r8004_i10063 <= cast(1 as double)" +
                " then 1 else 0 " +
                "end " +
                ") / count(*) " +
                " as r8024_i10003, " +
                "cast(1 as double) as r8024_i10004 from #{perfTable8004_1440} as " +
                " druid_8004_1440 where  druid_8004_1440.time_id >= #{batchStartTime} " +
                "and druid_8004_1440.time_id < #{batchEndTime}";
        // The hand-off is the same as in the day method: TqlUtil.praseTql receives the template
        // and params, and SparkUtils.doSQL runs the returned string. A change to any range bound
        // has to be made in all four SELECTs of each of the three templates, or the day, week and
        // month reports will bucket the same values differently.
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

    /**
     * Monthly aggregation runs the same four-range query over the same table placeholder and
     * differs from the weekly one only in spacing. The month span comes entirely from the
     * batchStartTime and batchEndTime values in params.
     */
    @Override
    public Dataset<Row> doMonthPeriodAgg(Map<String, String> params) {
        // Inside each SELECT the range test is written twice, once for the count and once for the
        // ratio's numerator. The two must stay identical, or r8024_i10003 would stop equalling
        // r8024_i10002 divided by count(*). Worked example: 40 rows in the month, 10 of them from
        // 0.5 up to just under 0.75, give a third row with r8024_i10001 0.5, r8024_i10004 0.75,
        // r8024_i10002 10 and r8024_i10003 10 / 40 = 0.25.
        String tql = "select  #{batchStartTime} as time_id, " +
                " null as res_ins_id, " +
                " NIUUID(unix_timestamp()) as row_id, " +
                "null as r8024_p1001, " +
                " null as r8024_p1002, " +
                " null as r8024_p1003, " +
                "null as r8024_p1004, " +
                " null as r8024_p1105," +
                "    cast(0 as double) as r8024_i10001," +
                " sum(  " +
                " case " +
                "            when druid_8004_1440.r8004_i10063 >= cast(0 as double) " +
                "            and druid_8004_1440.r8004_i10063 < cast(0.25 as double) then 1 " +
                " else 0" +
                "        end" +
                " ) as r8024_i10002,sum(case " +
                "when druid_8004_1440.r8004_i10063 >= cast(0 as double) " +
                "           and druid_8004_1440.r8004_i10063 < cast(0.25 as double)" +
                " then 1 " +
                " else 0" +
                "        end" +
                ") / count(*) as r8024_i10003,  " +
                "cast(0.25 as double) as r8024_i10004 from" +
                "      #{perfTable8004_1440} as druid_8004_1440" +
                " where" +
                "    druid_8004_1440.time_id >= #{batchStartTime}" +
                " and druid_8004_1440.time_id < #{batchEndTime}" +
                "    union select  #{batchStartTime} as time_id," +
                "null as res_ins_id," +
                "    NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001," +
                " null as r8024_p1002," +
                "null as r8024_p1003," +
                " null as r8024_p1004," +
                " null as r8024_p1105," +
                "    cast(0.25 as double) as r8024_i10001," +
                " sum( " +
                "  case" +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                "            and druid_8004_1440.r8004_i10063 < cast(0.5 as double)" +
                " then 1 else 0" +
                "        end" +
                " ) as r8024_i10002, sum(  " +
                "case" +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.25 as double) " +
                "            and druid_8004_1440.r8004_i10063 < cast(0.5 as double)" +
                " then 1 " +
                "else 0" +
                "        end" +
                ") / count(*) as r8024_i10003," +
                "cast(0.5 as double) as r8024_i10004" +
                "    from  #{perfTable8004_1440} as druid_8004_1440 " +
                " where" +
                "    druid_8004_1440.time_id >= #{batchStartTime} and druid_8004_1440.time_id < #{batchEndTime}" +
                "    union  select #{batchStartTime} as time_id," +
                "  null as res_ins_id, " +
                "    NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001," +
                "null as r8024_p1002," +
                "    null as r8024_p1003," +
                " null as r8024_p1004," +
                " null as r8024_p1105," +
                "    cast(0.5 as double) as r8024_i10001, " +
                "sum(case" +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.5 as double)" +
                " and druid_8004_1440.r8004_i10063 < cast(0.75 as double)" +
                " then 1 " +
                "else 0" +
                "        end" +
                " ) as r8024_i10002,sum( case " +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.5 as double) " +
                "            and druid_8004_1440.r8004_i10063 < cast(0.75 as double)" +
                " then 1 " +
                "else 0" +
                "        end" +
                " ) / count(*) as r8024_i10003,  " +
                "cast(0.75 as double) as r8024_i10004" +
                "    from #{perfTable8004_1440} as druid_8004_1440 " +
                "  where druid_8004_1440.time_id >= #{batchStartTime} and druid_8004_1440.time_id < #{batchEndTime}" +
                "    union select #{batchStartTime} as time_id, " +
                "null as res_ins_id, " +
                "    NIUUID(unix_timestamp()) as row_id," +
                " null as r8024_p1001," +
                "null as r8024_p1002," +
                "    null as r8024_p1003," +
                " null as r8024_p1004," +
                " null as r8024_p1105," +
                "    cast(0.75 as double) as r8024_i10001, " +
                "sum( case " +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.75 as double)" +
                " and druid_8004_1440.r8004_i10063 <= cast(1 as double)" +
                " then 1 " +
                "else 0" +
                "        end " +
                " ) as r8024_i10002, sum( case " +
                "            when druid_8004_1440.r8004_i10063 >= cast(0.75 as double) " +
                "            and druid_8004_1440.r8004_i10063 <= cast(1 as double) " +
                "then 1 " +
                "else 0" +
                "  end)/count(*) as r8024_i10003, " +
                "cast(1 as double) as r8024_i10004" +
                " from #{perfTable8004_1440}    as druid_8004_1440 where  " +
                "   druid_8004_1440.time_id >= #{batchStartTime} and druid_8004_1440.time_id < #{batchEndTime}";
        // The result is whatever SparkUtils.doSQL yields for the parsed query, with no check on
        // its contents here. Callers receive the four range rows as they are, including NULL
        // counts and ratios when the month window held no rows.
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

}
