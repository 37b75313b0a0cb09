package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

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
        // missing values and the -1879048191 marker become Double.MAX_VALUE
        if (ontNewMin == null || ontNewMin == -1879048191) {
            ontNewMin = Double.MAX_VALUE;
        }

        double diff = ontMinByClass == null ? Math.abs(ontNewMin - threshold)
                : Math.abs(ontNewMin - Double.parseDouble(ontMinByClass));
        if (diff >= Math.abs(veryHigh)) {
            return 1;
        } else if (diff >= Math.abs(high)) {
            return 2;
        } else if (diff >= Math.abs(medium)) {
            return 3;
        }
        return 4;
    }
}
