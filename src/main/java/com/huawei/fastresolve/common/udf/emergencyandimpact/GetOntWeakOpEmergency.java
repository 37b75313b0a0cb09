package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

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
        // missing values and the -1879048191 marker become Double.MAX_VALUE
        if (ontNewMin == null || ontNewMin == -1879048191) {
            ontNewMin = Double.MAX_VALUE;
        }
        double diff = ontMinByClass == null ? Math.abs(ontNewMin - threshold)
                : Math.abs(ontNewMin - Double.parseDouble(ontMinByClass));
        if (diff >= (-veryHigh)) {
            return 1;
        } else if (diff >= (-high)) {
            return 2;
        } else if (diff >= (-medium)) {
            return 3;
        } else {
            return 4;
        }
    }
}
