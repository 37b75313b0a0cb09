package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF5;

/**
 *<p>Grades a single indicator against thresholds, from very high (1) to low (4).</p>
 */
@TQLOperator(name = "GetSingleIndicatorEmergency", type = OperatorType.SPARK)
public class GetSingleIndicatorEmergency implements UDF5<Double, Double, Double, Double, Double, Integer> {

    private static final long serialVersionUID = 3767626406968242609L;

    @Override
    public Integer call(Double filcker, Double veryHigh, Double high, Double medium, Double low) throws Exception {
        if (filcker >= veryHigh) {
            return 1;
        } else if (filcker >= high) {
            return 2;
        } else if (filcker >= medium) {
            return 3;
        } else {
            return 4;
        }
    }
}
