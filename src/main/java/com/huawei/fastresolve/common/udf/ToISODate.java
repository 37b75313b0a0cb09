/*
 * Formats an epoch-millisecond timestamp as an ISO-8601 date-time string in UTC using Joda-Time,
 * e.g. 0 gives "1970-01-01T00:00:00.000Z".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF1;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

@TQLOperator(name = "ToISODate", type = OperatorType.SPARK)
public class ToISODate implements UDF1<Long, String> {

    /**
     * Matches the 24 characters of a UTC result with milliseconds, so the buffer needs no growth
     * for four-digit years.
     */
    private static final int TIMESTAMP_LENGTH = 24;

    private static final long serialVersionUID = -1418471745871416538L;

    @Override
    public String call(Long time) throws Exception {
        DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTime();
        dateTimeFormatter = dateTimeFormatter.withChronology(ISOChronology.getInstanceUTC());
        StringBuffer stringBuffer = new StringBuffer(TIMESTAMP_LENGTH);
        // A null time fails on unboxing with NullPointerException.
        dateTimeFormatter.printTo(stringBuffer, time);
        return stringBuffer.toString();
    }
}
