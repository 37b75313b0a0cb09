/*
 * Adds four integer counts into one total as a four-argument Spark UDF; the result is the plain
 * arithmetic sum, with no weighting of any level.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF4;

/**
 * 告警影响范围为选择网管和接入层的是情况下，告警紧急程度计算
 */
@TQLOperator(name = "GetEmergencyWithSelected", type = OperatorType.SPARK)
public class GetEmergencyWithSelected implements UDF4<Integer, Integer, Integer, Integer, Integer> {

    private static final long serialVersionUID = -9018460888994581603L;

    @Override
    public Integer call(Integer veryHigh, Integer high, Integer medium, Integer low) throws Exception {
        // Each argument is unboxed, so a null input throws NullPointerException instead of
        // counting as zero, and a sum above Integer.MAX_VALUE wraps negative.
        return veryHigh + high + medium + low;
    }
}
