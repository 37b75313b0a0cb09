/*
 * Describes one fault group: an id with lists of object entries and threshold conditions, all
 * starting empty so the getters never return null unless a setter passes null.
 */
package com.huawei.fastresolve.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 故障组的详细定义
 *
 *
 */
public class AlarmRuleGroup {
    String groupId = "";

    List<AlarmRuleObject> objects = new ArrayList<>();

    List<AlarmRuleThreshold> thresholds = new ArrayList<>();

    public String getGroupId() {
        return groupId;
    }

    public List<AlarmRuleObject> getObjects() {
        return objects;
    }

    public List<AlarmRuleThreshold> getThresholds() {
        return thresholds;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getObjects.
     */
    public void setObjects(List<AlarmRuleObject> objects) {
        this.objects = objects;
    }

    public void setThresholds(List<AlarmRuleThreshold> thresholds) {
        this.thresholds = thresholds;
    }
}
