/*
 * Grades how far an ONT's minimum optical power lies from a reference, as a seven-argument Spark
 * UDF. The reference is ontMinByClass parsed as a number when present, and threshold otherwise.
 * The absolute gap is compared with the absolute tier limits, largest tier first.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.spark.sql.api.java.UDF7;

/**
 *<p> 强光紧急程度计算</p>
 */
@TQLOperator(name = "GetOntStrongOpEmergency", type = OperatorType.SPARK)
public class GetOntStrongOpEmergency
        implements UDF7<Double, String, Double, Double, Double, Double, Double, Integer> {
    private static final long serialVersionUID = 8505438780702329618L;

    @Override
    public Integer call(Double ontMin, String ontMinByClass, Double threshold, Double veryHigh, Double high,
            Double medium, Double low) throws Exception {
        Double ontNewMin = ontMin;
        // missing values and the invalid-data marker become Double.MAX_VALUE
        if (ontNewMin == null || ontNewMin == Constant.DATA_INVALID) {
            // With the reading at Double.MAX_VALUE the gap is enormous, so missing data grades
            // very high for any finite reference and limits.
            ontNewMin = Double.MAX_VALUE;
        }

        // Double.parseDouble throws NumberFormatException for a non-numeric class value.
        double diff = ontMinByClass == null ? Math.abs(ontNewMin - threshold)
                : Math.abs(ontNewMin - Double.parseDouble(ontMinByClass));
        if (diff >= Math.abs(veryHigh)) {
            return Constant.VERY_HIGH_VALUE;
        } else if (diff >= Math.abs(high)) {
            return Constant.HIGH_VALUE;
        } else if (diff >= Math.abs(medium)) {
            return Constant.MEDIUM_VALUE;
        }
        return Constant.LOW_VALUE;
    }
}
