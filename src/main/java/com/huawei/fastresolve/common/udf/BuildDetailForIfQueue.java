/*
 * Spark SQL function that lists which of eight traffic classes (BE, AF1 to AF4, EF, CS6, CS7)
 * reached their thresholds. call seeds the text with "detail_<faultId>,". addIndicatorDetail then
 * appends "NAME:value%;" for each class whose value is at or above its threshold, in a fixed
 * order. The last character is trimmed at the end.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF17;

/**
 * 通过阈值判断端口流量拥塞的各类流量情况<br>
 *
 * 
 */
@TQLOperator(name = "buildDetailForIfQueue", type = OperatorType.SPARK)
public class BuildDetailForIfQueue
        implements UDF17<Double, Double, Double, Double, Double, Double, Double, Double, Integer, String, String, String, String, String, String, String, String, String> {
    private static final long serialVersionUID = 6244339026264408806L;

    @Override
    public String call(Double indicatorBe, Double indicatorAf1, Double indicatorAf2, Double indicatorAf3,
                       Double indicatorAf4, Double indicatorEf, Double indicatorCs6, Double indicatorCs7,
                       Integer faultId, String thresholdBe, String thresholdAf1, String thresholdAf2,
                       String thresholdAf3, String thresholdAf4, String thresholdEf, String thresholdCs6, String thresholdCs7) {

        StringBuilder detail = new StringBuilder("detail_");
        detail.append(faultId).append(',');

        addIndicatorDetail("BE", indicatorBe, thresholdBe, detail);
        addIndicatorDetail("AF1", indicatorAf1, thresholdAf1, detail);
        addIndicatorDetail("AF2", indicatorAf2, thresholdAf2, detail);
        addIndicatorDetail("AF3", indicatorAf3, thresholdAf3, detail);
        addIndicatorDetail("AF4", indicatorAf4, thresholdAf4, detail);
        addIndicatorDetail("EF", indicatorEf, thresholdEf, detail);
        addIndicatorDetail("CS6", indicatorCs6, thresholdCs6, detail);
        addIndicatorDetail("CS7", indicatorCs7, thresholdCs7, detail);
        // Drops the final character. That is the trailing ';' when some class was listed, or the
        // ',' after the fault id when none was. For example, faultId 3 with only BE 95.0 over
        // threshold "90" gives "detail_3,BE:95.0%".
        return detail.substring(0, detail.length() - 1);
    }

    /**
     * 判断指定流量的是否超过阈值
     *
     * @param indicatorName 流量名称，拼在detail中
     * @param indicator 流量的指标值
     * @param threshold 流量指标的阈值
     * @param detail 要返回的结果拼接字符串
     */
    private void addIndicatorDetail(String indicatorName, Double indicator, String threshold, StringBuilder detail) {
        // A class with no value or no threshold is skipped and never listed.
        if (indicator == null) {
            return;
        }

        if (StringUtils.isEmpty(threshold)) {
            return;
        }
        // Reaching the threshold exactly counts as exceeding it. A threshold that is not numeric
        // throws NumberFormatException.
        if (indicator >= Double.parseDouble(threshold)) {
            detail.append(indicatorName).append(':').append(indicator).append("%;");
        }

    }
}
