/*
 * Reads fault analysis settings and thresholds from Spark SQL temp tables through
 * SparkUtils.doSQL, taking the first row of each query and returning a caller-supplied default
 * when no row comes back. init fills the byClass flag and the OLT and ONT limits from
 * attrName/attrValue rows, and the getters return whatever init left, or the field defaults if
 * init has not run. getThresholdValue parses a JSON rule group and picks a threshold by severity
 * level.
 */
package com.huawei.fastresolve.common.util;

import com.alibaba.fastjson.JSON;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.fastresolve.common.model.AlarmRuleGroup;
import com.huawei.fastresolve.common.model.AlarmRuleThreshold;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fault analysis settings read through Spark SQL
 *
 */
public class FaultSettings {
    private static final Logger LOGGER = LoggerFactory.getLogger(FaultSettings.class);

    private static final String SEVERTITY = "2";

    private Boolean byClass = false;

    private double oltMax = 100;

    private double oltMin = -100;

    private double ontMax = -9;

    private double ontMin = -28;

    public void init() {
        // byClass is parsed outside the try because Boolean.parseBoolean never throws; it yields
        // false for any text other than true, ignoring case.
        byClass = Boolean.parseBoolean(getValue("byClass", "false"));
        // The four parses run in order, so a bad value stops the rest: if OltMin fails, oltMax
        // keeps its parsed value while oltMin, ontMax and ontMin keep their defaults.
        try {
            oltMax = Double.parseDouble(getValue("OltMax", "100"));
            oltMin = Double.parseDouble(getValue("OltMin", "-100"));
            ontMax = Double.parseDouble(getValue("OntMax", "-9"));
            ontMin = Double.parseDouble(getValue("OntMin", "-28"));
        } catch (NumberFormatException e) {
            LOGGER.warn("number format error");
        }
    }

    public String getValue(String attrName, String defaultValue) {
        Dataset<Row> value = SparkUtils.doSQL("select attrValue from csv_video_key_value_output where attrName='" + escapeSqlLiteral(attrName) + "'");
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0) {
            return defaultValue;
        }
        return valueRows[0].getString(0);
    }

    public String getValueUpdateTime(String attrName, String defaultValue) {
        Dataset<Row> value = SparkUtils.doSQL("select attrValue from csv_video_key_value_output where attrName='" + escapeSqlLiteral(attrName) + "'");
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0) {
            return defaultValue;
        }
        return valueRows[0].getString(0);
    }

    public String getValueFromPro(String attrName, String attrValue, String tableName, String defaultValue) {
        Dataset<Row> value = SparkUtils.doSQL("select " + attrValue + " from " + tableName + " where attrName='" + escapeSqlLiteral(attrName) + "'");
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0) {
            return defaultValue;
        }
        return valueRows[0].getString(0);
    }

    /**
     * This is the same lookup as the String overload, but it reads the column with getLong, so the
     * selected column must hold a long value.
     */
    public long getValueFromPro(String attrName, String attrValue, String tableName, long defaultValue) {
        Dataset<Row> value = SparkUtils.doSQL("select " + attrValue + " from " + tableName + " where attrName='" + escapeSqlLiteral(attrName) + "'");
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0) {
            return defaultValue;
        }
        return valueRows[0].getLong(0);
    }

    public String getThresholdValue(String attrName, String defaultValue, String severity) {
        Dataset<Row> value = SparkUtils.doSQL("select groups from csv_threshold_alarm_output where ruleId='" + escapeSqlLiteral(attrName) + "'");
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0) {
            return defaultValue;
        }
        String groups = valueRows[0].getString(0);
        // The first and last characters of the stored groups text are cut off, and the rest is
        // parsed as a single AlarmRuleGroup; a value shorter than two characters makes substring
        // throw.
        AlarmRuleGroup group = JSON.parseObject(groups.substring(1, groups.length() - 1), AlarmRuleGroup.class);
        List<AlarmRuleThreshold> alarmRuleThresholds = group.getThresholds();
        if (CollectionUtils.isEmpty(alarmRuleThresholds)) {
            return defaultValue;
        }
        String threshold = defaultValue;
        // Every threshold whose level equals severity is visited, so the last match wins, and with
        // no match the default is returned. Example: condition "[30,40]" gives values "30,40" and
        // threshold "30".
        for (AlarmRuleThreshold ruleThreshold : alarmRuleThresholds) {
            if (!severity.equals(ruleThreshold.getLevel())) {
                continue;
            }
            String values = ruleThreshold.getCondition().substring(1, ruleThreshold.getCondition().length() - 1);
            // An empty condition body returns the default at once, even if an earlier matching
            // threshold had already set threshold.
            if (StringUtils.isEmpty(values)) {
                return defaultValue;
            }
            threshold = values.split(",")[0];
        }
        return threshold;
    }

    public long getValueFromFlagCsv(String tableName, long defaultValue) {
        Dataset<Row> value = SparkUtils.doSQL("select * from " + tableName);
        Row[] valueRows = (Row[]) value.take(1);
        if (valueRows.length == 0 || valueRows[0] == null) {
            return defaultValue;
        }
        // A row whose only column is null prints as "[null]", so this returns the default before
        // getLong would fail on the null value.
        if ("[null]".equals(valueRows[0].toString()) || StringUtils.isEmpty(valueRows[0].toString())) {
            LOGGER.warn("value json: equals [null],return defaultValue");
            return defaultValue;
        }
        return valueRows[0].getLong(0);
    }

    public Boolean getByClass() {
        return byClass;
    }

    public double getOltMax() {
        return oltMax;
    }

    public double getOltMin() {
        return oltMin;
    }

    public double getOntMax() {
        return ontMax;
    }

    public double getOntMin() {
        return ontMin;
    }

    // Escapes a value placed inside a single-quoted Spark SQL string literal
    private static String escapeSqlLiteral(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; for example, a'b becomes a\'b.
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'");
    }

}
