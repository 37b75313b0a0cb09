/*
 * Maps one indicator value to an urgency level using four descending thresholds, as a
 * five-argument Spark UDF; higher values are more urgent.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.spark.sql.api.java.UDF5;

/**
 *<p>Grades a single indicator against thresholds, from very high (1) to low (4).</p>
 */
@TQLOperator(name = "GetSingleIndicatorEmergency", type = OperatorType.SPARK)
public class GetSingleIndicatorEmergency implements UDF5<Double, Double, Double, Double, Double, Integer> {

    private static final long serialVersionUID = 3767626406968242609L;

    @Override
    public Integer call(Double indicator, Double veryHigh, Double high, Double medium, Double low) throws Exception {
        // The checks run from veryHigh downward. For example, indicator 7 with limits 9, 6 and 3
        // fails the first and meets the second, returning HIGH_VALUE; a value under medium falls
        // through to LOW_VALUE.
        if (indicator >= veryHigh) {
            return Constant.VERY_HIGH_VALUE;
        } else if (indicator >= high) {
            return Constant.HIGH_VALUE;
        } else if (indicator >= medium) {
            return Constant.MEDIUM_VALUE;
        } else {
            return Constant.LOW_VALUE;
        }
    }
}
