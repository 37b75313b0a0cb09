/*
 * Stand-in for com.huawei.bsp's ServiceException (not available from any registry); not the maker's code.
 */
package com.huawei.bsp.remoteservice.exception;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
