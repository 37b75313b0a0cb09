/*
 * Spark SQL function that rates a GPON and a 10G optical power reading, each against its own high
 * and low thresholds, and joins the two verdicts into one detail string. call passes each reading
 * through isParamValid. Each reading that passes is written by txDetailBuilder into one shared
 * StringBuffer. A reading that fails adds nothing, so the result can hold one part, both parts
 * joined by "<>", or be empty.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF7;

/**
 * 通过阈值判断上下行光，生成detail
 *
 */
@TQLOperator(name = "buildDetailForComboOpticalPower", type = OperatorType.SPARK)
public class BuildDetailForComboOpticalPower
        implements UDF7<Double, String, String, Double, String, String, Integer, String> {
    private static final long serialVersionUID = -2684402816902118066L;

    @Override
    public String call(Double indicatorGpon, String highThresholdGpon, String lowThresholdGpon, Double indicator10Gpon,
            String highThreshold10Gpon, String lowThreshold10Gpon, Integer faultId) {
        StringBuffer result = new StringBuffer();

        boolean isGponValid = false;
        if (isParamValid(indicatorGpon, highThresholdGpon, lowThresholdGpon)) {
            isGponValid = true;
            // GPON verdicts use suffixes _1 (high), _2 (low) and _3 (in range). For example,
            // faultId 7, indicator -8.0, high "-8" and low "-27" give "detail_pon_7_1,-8.0".
            txDetailBuilder(indicatorGpon, highThresholdGpon, lowThresholdGpon, faultId, result, "_1,", "_2,", "_3,");
        }
        if (isParamValid(indicator10Gpon, highThreshold10Gpon, lowThreshold10Gpon)) {
            // The separator is written only after a GPON part, so a lone 10G part never starts
            // with "<>".
            if (isGponValid) {
                result.append("<>");
            }
            txDetailBuilder(indicator10Gpon, highThreshold10Gpon, lowThreshold10Gpon, faultId, result, "_4,", "_5,",
                    "_6,");
        }
        return result.toString();
    }

    /**
     * 将指标值与高低阈值比较，拼接对应的detail
     *
     * @param indicator        指标值
     * @param highThreshold    高阈值
     * @param lowThreshold     低阈值
     * @param faultId          故障id
     * @param result           要返回的结果拼接字符串
     * @param strongOptical    高告警detail的suffix
     * @param weakOptical      低告警detail的suffix
     * @param others           正常时的suffix
     */
    private void txDetailBuilder(Double indicator, String highThreshold, String lowThreshold, Integer faultId,
            StringBuffer result, String strongOptical, String weakOptical, String others) {
        // Both comparisons include the threshold itself. High is tested first, so if high is not
        // above low, a value meeting both gets the high suffix. A threshold that is not numeric
        // throws NumberFormatException, because isParamValid only checks that it is non-empty.
        if (indicator >= Double.parseDouble(highThreshold)) {
            result.append("detail_pon_").append(faultId).append(strongOptical).append(indicator);
        } else if (indicator <= Double.parseDouble(lowThreshold)) {
            result.append("detail_pon_").append(faultId).append(weakOptical).append(indicator);
        } else {
            result.append("detail_pon_").append(faultId).append(others).append(indicator);
        }
    }

    /**
     * 参数是否合法
     *
     * @param indicatorGpon      实际指标值
     * @param highThresholdGpon  高阈值
     * @param lowThresholdGpon   低阈值
     * @return 是否合法
     */
    private static boolean isParamValid(Double indicatorGpon, String highThresholdGpon, String lowThresholdGpon) {
        // Rejects a null reading, a reading equal to Constant.DATA_INVALID, and an empty or null
        // threshold.
        return indicatorGpon != null && !indicatorGpon.equals(Constant.DATA_INVALID)
                && StringUtils.isNotEmpty(highThresholdGpon) && StringUtils.isNotEmpty(lowThresholdGpon);
    }
}
