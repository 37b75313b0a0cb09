/*
 * Spark SQL function that rates one optical power reading against optional high and low
 * thresholds. It returns "detail_<faultId>_1,<value>" when the reading is high, "_2" when it is
 * low, and an empty string when it is in range or null.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF4;

/**
 * 根据对应的配置，生成光功率的detail
 *
 */
@TQLOperator(name = "buildDetailForOpticalPower", type = OperatorType.SPARK)
public class BuildDetailForOpticalPower implements UDF4<Double, String, String, Integer, String> {

    private static final long serialVersionUID = 6250644633458301536L;

    @Override
    public String call(Double indicator, String highThreshold, String lowThreshold, Integer faultId) {

        if (indicator == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        // An empty high threshold skips the high test, so only the low one applies, and an empty
        // low threshold skips the low test. For example, faultId 5, indicator -30.0, high "-8" and
        // low "-27" give "detail_5_2,-30.0".
        if (StringUtils.isNotEmpty(highThreshold) && (indicator >= Double.parseDouble(highThreshold))) {
            result.append("detail_").append(faultId).append("_1,").append(indicator);
        } else if (StringUtils.isNotEmpty(lowThreshold) && (indicator <= Double.parseDouble(lowThreshold))) {
            result.append("detail_").append(faultId).append("_2,").append(indicator);
        }
        return result.toString();
    }
}
