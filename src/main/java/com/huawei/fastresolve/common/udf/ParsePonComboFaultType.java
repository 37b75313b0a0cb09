/*
 * Reads the comboFaultType value out of a comma-separated key=value string and returns it as an
 * integer, defaulting to 0 when the input is empty or lacks that key.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "parsePonComboFaultType", type = OperatorType.SPARK)
public class ParsePonComboFaultType implements UDF1<String, Integer> {
    private static final long serialVersionUID = 2691039737551535854L;

    private static final int ARR_LEN_TWO = 2;

    @Override
    public Integer call(String userData) {
        // The value reaches parseInt untrimmed, so it must be bare digits: "comboFaultType= 3"
        // would throw NumberFormatException.
        return Integer.parseInt(String.valueOf(parseKeyValue(userData).getOrDefault("comboFaultType", "0")));
    }

    private Map<String, Object> parseKeyValue(String userData) {
        if (StringUtils.isEmpty(userData)) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        String[] items = userData.split(",");
        for (String item : items) {
            String[] keyValue = item.split("=");
            // Items without '=' are dropped; for "a=b=c" the value is "b", and a repeated key
            // keeps its last value.
            if (keyValue.length >= ARR_LEN_TWO) {
                map.put(keyValue[0].trim(), keyValue[1]);
            }
        }
        return map;
    }
}
