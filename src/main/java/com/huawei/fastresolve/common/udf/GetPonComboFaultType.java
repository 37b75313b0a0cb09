/*
 * Computes a combined fault code for a Spark SQL row from a GPON indicator and a 10G PON
 * indicator, each checked against its own pair of string thresholds. The code is returned as a
 * string: 0 when neither indicator is out of range, 1 for GPON only, 2 for 10G only and 3 for
 * both.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.spark.sql.api.java.UDF6;

/**
 * 组合故障类型
 * 1.单PON
 * 2.10G PON
 * 3.单/10G组合
 *
 */
@TQLOperator(name = "getPonComboFaultType", type = OperatorType.SPARK)
public class GetPonComboFaultType implements UDF6<Double, Double, String, String, String, String, String> {
    private static final long serialVersionUID = 2691039737551535854L;

    private static final int COUNT_ONE = 1;

    private static final int COUNT_TWO = 2;

    @Override
    public String call(Double indicatorGpon, Double indicator10Gpon, String highThresholdGpon, String lowThresholdGpon, String highThreshold10Gpon, String lowThreshold10Gpon) {
        // Example: a GPON indicator of 5.0 with high threshold "4" adds 1, and a null 10G
        // indicator adds nothing, so "1" is returned.
        int count = 0;
        if(indicatorGpon != null && !indicatorGpon.equals(Constant.DATA_INVALID) && isParamsValid(indicatorGpon, highThresholdGpon, lowThresholdGpon)){
            count += COUNT_ONE;
        }
        if(indicator10Gpon != null && !indicator10Gpon.equals(Constant.DATA_INVALID) && isParamsValid(indicator10Gpon, highThreshold10Gpon, lowThreshold10Gpon)){
            count += COUNT_TWO;
        }
        return String.valueOf(count);
    }

    /**
     * True when the indicator reaches the high threshold or falls to the low one, both bounds
     * inclusive; a null threshold is skipped, and a non-numeric one throws NumberFormatException.
     */
    private static boolean isParamsValid(Double indicator10Gpon, String highThreshold10Gpon, String lowThreshold10Gpon) {
        return (highThreshold10Gpon != null && indicator10Gpon >= Double.parseDouble(highThreshold10Gpon))
                || (lowThreshold10Gpon != null && indicator10Gpon <= Double.parseDouble(lowThreshold10Gpon));
    }
}
