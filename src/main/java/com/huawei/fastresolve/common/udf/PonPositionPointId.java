/*
 * Extracts the trailing slash-separated run of numbers from a sub-object name, e.g. "GPON 0/1/2"
 * gives "0/1/2", or an empty string when the name is empty or has no trailing digits.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "ponPositionPointId", type = OperatorType.SPARK)
public class PonPositionPointId implements UDF1<String, String> {
    private static final long serialVersionUID = -312613607898477597L;

    @Override
    public String call(String subObjName) {
        if (StringUtils.isEmpty(subObjName)) {
            return StringUtils.EMPTY;
        }
        String regex = "(\\d+/)*\\d+$";
        String[] type = subObjName.split(regex, -1);
        // Without a match, split returns the whole name as its only element.
        if (type[0].equals(subObjName)) {
            return StringUtils.EMPTY;
        }
        return subObjName.replace(type[0], "");
    }
}
