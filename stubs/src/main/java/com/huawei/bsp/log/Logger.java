/*
 * Stand-in for com.huawei.bsp logging (not available from any registry); not the maker's code.
 * Backed by slf4j.
 */
package com.huawei.bsp.log;

public interface Logger {
    boolean isInfoEnabled();

    void info(String message);

    void warn(String message);
}
