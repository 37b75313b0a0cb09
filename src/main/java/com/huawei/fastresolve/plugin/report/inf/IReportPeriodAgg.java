package com.huawei.fastresolve.plugin.report.inf;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Aggregates report data over hour, day, week and month periods.
 */
public interface IReportPeriodAgg {

    /**
     * Every period takes the same transDate map and returns an untyped Spark Dataset of Rows.
     */
    Dataset<Row> doHourPeriodAgg(Map<String, String> transDate);

    Dataset<Row> doDayPeriodAgg(Map<String, String> transDate);

    Dataset<Row> doWeekPeriodAgg(Map<String, String> transDate);

    Dataset<Row> doMonthPeriodAgg(Map<String, String> transDate);
}
