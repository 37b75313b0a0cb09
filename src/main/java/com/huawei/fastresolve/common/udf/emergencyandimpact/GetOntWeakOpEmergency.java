/*
 * Grades an ONT's weak optical power gap as a seven-argument Spark UDF. It picks the reference and
 * handles missing data the same way as the strong-light variant. The tier limits are negated
 * instead of taken as absolute values, so negative limits become positive distances.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import java.rmi.ServerException;

import org.apache.spark.sql.api.java.UDF7;

/**
 *<p> Grades the ONT weak optical power deviation, from very high (1) to low (4).</p>
 */
@TQLOperator(name = "GetOntWeakOpEmergency", type = OperatorType.SPARK)
public class GetOntWeakOpEmergency
        implements UDF7<Double, String, Double, Double, Double, Double, Double, Integer> {
    private static final long serialVersionUID = -8595458808094241334L;

    @Override
    public Integer call(Double ontMin, String ontMinByClass, Double threshold, Double veryHigh, Double high,
            Double medium, Double low) throws ServerException {
        Double ontNewMin = ontMin;
        // missing values and the invalid-data marker become Double.MAX_VALUE
        if (ontNewMin == null || ontNewMin == Constant.DATA_INVALID) {
            ontNewMin = Double.MAX_VALUE;
        }
        double diff = ontMinByClass == null ? Math.abs(ontNewMin - threshold)
                : Math.abs(ontNewMin - Double.parseDouble(ontMinByClass));
        // Worked case: reading -28, threshold -27 and limits -3, -2, -1 give a diff of 1, which
        // fails 3 and 2 and first meets 1, returning MEDIUM_VALUE. A positive limit turns negative
        // after negation, and every diff meets it.
        if (diff >= (-veryHigh)) {
            return Constant.VERY_HIGH_VALUE;
        } else if (diff >= (-high)) {
            return Constant.HIGH_VALUE;
        } else if (diff >= (-medium)) {
            return Constant.MEDIUM_VALUE;
        } else {
            return Constant.LOW_VALUE;
        }
    }
}
