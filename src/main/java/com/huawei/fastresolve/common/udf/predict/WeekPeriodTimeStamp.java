/*
 * Turns a timestamp and an offset into a natural-week period timestamp as a two-argument Spark
 * UDF, delegating both steps to TimeUtil with the Calendar.WEEK_OF_YEAR field.
 */
package com.huawei.fastresolve.common.udf.predict;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.util.TimeUtil;

import java.util.Calendar;

import org.apache.spark.sql.api.java.UDF2;

/**
 *智家时间戳转自然周时间戳
 */
@TQLOperator(name = "WEEKPERIODTIMESTAMP", type = OperatorType.SPARK)
public class WeekPeriodTimeStamp implements UDF2<Long, Integer, Long> {

    private static final long serialVersionUID = 4960646165358513792L;

    @Override
    public Long call(Long timeValue, Integer offset) {
        // The check is called on the same two arguments before any conversion takes place.
        TimeUtil.checkPeriodTimeVaild(timeValue, offset);
        return TimeUtil.getPeriodNaturalTimeStamp(timeValue, offset, Calendar.WEEK_OF_YEAR);
    }
}
