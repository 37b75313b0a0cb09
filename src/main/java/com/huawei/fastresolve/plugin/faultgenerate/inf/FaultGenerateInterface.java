/*
 * Declares the alarm generator contract: getAlarmWithType picks among the four query methods by
 * type, and init receives the pipeline execution context.
 */
package com.huawei.fastresolve.plugin.faultgenerate.inf;

import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface FaultGenerateInterface {

    Dataset<Row> getAlarmWithType(int alarmType);

    void init(IPipelineExecutionContext adapterExecutionContext);

    Dataset<Row> getNewAlarm();

    Dataset<Row> getClearedAlarm();

    Dataset<Row> getHistoryAlarm();

    Dataset<Row> getClearFaultCount();
}
