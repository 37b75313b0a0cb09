/*
 * Holds one threshold condition as three strings, condition, level and formula, each empty by
 * default; nothing here parses or checks them.
 */
package com.huawei.fastresolve.common.model;

/**
 * 阈值条件信息的定义
 *
 *
 */
public class AlarmRuleThreshold {
    String condition = "";

    String level = "";

    String formula = "";

    public String getCondition() {
        return condition;
    }

    public String getLevel() {
        return level;
    }

    public String getFormula() {
        return formula;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
