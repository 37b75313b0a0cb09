/*
 * Stand-in for com.utraffic's JsonUtil (not available from any registry); not the maker's code.
 * Hands on to fastjson.
 */
package com.utraffic.cbb.common.util;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
