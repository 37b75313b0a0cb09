/*
 * Stand-in for com.huawei.bsp logging (not available from any registry); not the maker's code.
 * Backed by slf4j.
 */
package com.huawei.bsp.log;

import org.slf4j.LoggerFactory;

public class OssLog implements Logger {
    private final org.slf4j.Logger delegate;

    OssLog(Class<?> clazz) {
        this.delegate = LoggerFactory.getLogger(clazz);
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public void info(String message) {
        delegate.info(message);
    }

    @Override
    public void warn(String message) {
        delegate.warn(message);
    }
}
