/*
 * Spark SQL function that turns a key string into the decimal text of a 64-bit polynomial hash of
 * its UTF-8 bytes. Equal keys always give equal output.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.io.UnsupportedEncodingException;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 根据key生成UUID<br>
 * 
 */
@TQLOperator(name = "generateUuidForKey", type = OperatorType.SPARK)
public class GenerateUuidForKey implements UDF1<String, String> {

    private static final long serialVersionUID = 861738616253857616L;

    private static final long NUMBER_SEVENTEEN = 17L;

    private static final long NUMBER_THIRTYSEVEN = 37L;

    /**
     * 计算一个字符串的64位hashcode
     *
     * @param key 要计算的字符串
     * @return hashcode的值
     * @throws UnsupportedEncodingException 不支持UTF-8编码时抛出
     */
    private long hashCode64(String key) throws UnsupportedEncodingException {
        // Starts at 17, then for each byte multiplies by 37 and adds the signed byte value. For
        // example, "A" gives 17*37+65 = 694, and an empty key gives 17. Overflow wraps silently.
        // Bytes above 127 add negative amounts. A null key throws from getBytes.
        long total = NUMBER_SEVENTEEN;
        byte[] bytes = key.getBytes("UTF-8");

        for (byte value : bytes) {
            total = NUMBER_THIRTYSEVEN * total;
            total += value;
        }
        return total;
    }

    @Override
    public String call(String key) throws UnsupportedEncodingException {
        return String.valueOf(hashCode64(key));
    }
}
