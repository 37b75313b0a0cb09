/*
 * Spark SQL function that builds the strong-light fault description "detail_1005_<mode>". The mode
 * is "t" when power is at or above the maximum, "f" when below, and "null" when power is null or
 * equals POWER_INVALID. Only mode "t" adds ",<power>".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 生成高光故障描述
 *
 */
@TQLOperator(name = "FrvOpStrongJudge", type = OperatorType.SPARK)
public class FrvOpStrongJudge implements UDF2<Double, Double, String> {
    /**
     * 指标为该值，表示是无效功率
     */
    private static final double POWER_INVALID = -1.879048191E9;

    private static final long serialVersionUID = 3068798611881461009L;

    @Override
    public String call(Double ontPower, Double ontMax) {
        String ontMode = getMode(ontPower, ontMax);
        String strOntPower = getValue(ontPower);
        // For example, power -5.0 and max -8.0 give "detail_1005_t,-5.0". Power -10.0 gives
        // "detail_1005_f", and null power gives "detail_1005_null".
        return "detail_1005_" + ontMode + getAppendStr(strOntPower, ontMode);
    }

    /**
     * The power value is shown only when the limit is reached. Otherwise the suffix is empty.
     */
    String getAppendStr(String power, String mode) {
        if ("t".equals(mode)) {
            return "," + power;
        } else {
            return "";
        }
    }

    /**
     * 获取指标显示
     *
     * @param indicator 指标值
     * @return 表述
     */
    String getValue(Double indicator) {
        if (indicator != null && indicator != POWER_INVALID) {
            return String.valueOf(indicator);
        } else {
            return "--";
        }
    }

    String getMode(Double power, Double max) {
        // Validity is checked through getValue's "--" marker, so an invalid power never reaches
        // the unboxed comparison. When power is valid, max must be non-null because it is unboxed.
        if ("--".equals(getValue(power))) {
            return "null";
        } else if (power >= max) {
            return "t";
        } else {
            return "f";
        }
    }
}
