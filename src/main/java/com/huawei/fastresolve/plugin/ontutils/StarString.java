/*
 * Holds a Spark SQL expression for the current time in milliseconds.
 */
package com.huawei.fastresolve.plugin.ontutils;

public final class StarString {

    /**
     * 获取当前系统的时间
     */
    public static final String UNIX_TIMESTAMP = "unix_timestamp() * 1000";

    private StarString() {

    }
}
