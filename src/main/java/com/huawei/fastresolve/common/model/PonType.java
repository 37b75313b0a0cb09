/*
 * Serializable bean holding a PON port's location and its GPON type, both as plain strings set and
 * read through getters and setters.
 */
package com.huawei.fastresolve.common.model;

import java.io.Serializable;

/**
 * PON口位置与PON类型
 */
public class PonType implements Serializable {
    private static final long serialVersionUID = 5170391839017519672L;

    private String location;

    private String gponType;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getGponType() {
        return gponType;
    }

    public void setGponType(String gponType) {
        this.gponType = gponType;
    }
}
