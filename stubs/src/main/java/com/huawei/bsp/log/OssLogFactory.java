/*
 * Stand-in for com.huawei.bsp logging (not available from any registry); not the maker's code.
 * Backed by slf4j.
 */
package com.huawei.bsp.log;

public final class OssLogFactory {
    private OssLogFactory() {
    }

    public static OssLog getLogger(Class<?> clazz) {
        return new OssLog(clazz);
    }
}
