/*
 * Describes one object in a rule's classifications: a name, a type and a set of values, so a value
 * added twice is kept once.
 */
package com.huawei.fastresolve.common.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 分析规则里的classifications里对象信息的定义
 *
 *
 */
public class AlarmRuleObject {

    String name = "";

    String type = "";

    Set<String> value = new HashSet<>();

    public AlarmRuleObject(String name) {
        this.name = name;
    }

    /**
     * Leaves name and type empty and value an empty set until setters fill them.
     */
    public AlarmRuleObject() {

    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Set<String> getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Set<String> value) {
        this.value = value;
    }
}
