/*
 * Spark SQL function that builds the weak-light fault description "detail_1006_<mode>". The mode
 * is "t" when power is at or below the minimum, "f" when above, and "null" when power is null or
 * equals POWER_INVALID. Only mode "t" adds ",<power>".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 生成低光描述
 *
 */
@TQLOperator(name = "FrvOpWeakJudge", type = OperatorType.SPARK)
public class FrvOpWeakJudge implements UDF2<Double, Double, String> {
    private static final long serialVersionUID = -574186578000058468L;

    /**
     * 指标为该值，表示是无效功率
     */
    private static final double POWER_INVALID = -1.879048191E9;

    @Override
    public String call(Double ontPower, Double ontMin) {
        String strOntPower = getValue(ontPower);
        String ontMode = getMode(ontPower, ontMin);
        // For example, power -30.0 and min -27.0 give "detail_1006_t,-30.0". Power -20.0 gives
        // "detail_1006_f", and null power gives "detail_1006_null".
        return "detail_1006_" + ontMode + getAppendStr(strOntPower, ontMode);
    }

    /**
     * The power value is shown only when the low limit is reached. Otherwise the suffix is empty.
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

    String getMode(Double power, Double min) {
        // Validity is checked through getValue's "--" marker, so an invalid power never reaches
        // the comparison. When power is valid, min must be non-null because it is unboxed.
        if ("--".equals(getValue(power))) {
            return "null";
        } else if (power <= min) {
            return "t";
        } else {
            return "f";
        }
    }
}
