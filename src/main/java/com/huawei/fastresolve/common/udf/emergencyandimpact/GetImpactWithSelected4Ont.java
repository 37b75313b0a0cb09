/*
 * Totals four integer inputs as a four-argument Spark UDF, using the same unweighted sum as the
 * emergency variant for the selected case.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF4;

/**
 *<p>Sums the four selected ONT impact levels.</p>
 */
@TQLOperator(name = "GetImpactWithSelected4Ont", type = OperatorType.SPARK)
public class GetImpactWithSelected4Ont implements UDF4<Integer, Integer, Integer, Integer, Integer> {

    private static final long serialVersionUID = 3512949416594707667L;

    @Override
    public Integer call(Integer veryHigh, Integer high, Integer medium, Integer low) throws Exception {
        // A null argument fails on unboxing rather than adding zero, and sums above
        // Integer.MAX_VALUE wrap to negative values.
        return veryHigh + high + medium + low;
    }
}
