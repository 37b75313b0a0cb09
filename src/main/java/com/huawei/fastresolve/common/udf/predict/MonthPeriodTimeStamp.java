/*
 * Turns a timestamp and an offset into a natural-month period timestamp as a two-argument Spark
 * UDF, delegating both steps to TimeUtil with the Calendar.MONTH field.
 */
package com.huawei.fastresolve.common.udf.predict;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.util.TimeUtil;

import java.util.Calendar;

import org.apache.spark.sql.api.java.UDF2;

/**
 *智家时间戳转自然月时间戳
 */
@TQLOperator(name = "MONTHPERIODTIMESTAMP", type = OperatorType.SPARK)
public class MonthPeriodTimeStamp implements UDF2<Long, Integer, Long> {
    private static final long serialVersionUID = -7061311890944598792L;

    @Override
    public Long call(Long timeValue, Integer offset) {
        // The check is called on the same two arguments before any conversion takes place.
        TimeUtil.checkPeriodTimeVaild(timeValue, offset);
        return TimeUtil.getPeriodNaturalTimeStamp(timeValue, offset, Calendar.MONTH);
    }
}
