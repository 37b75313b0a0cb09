/*
 * Builds three one-row threshold datasets for alarm rules and writes each to its own output port.
 * Each query method assembles a SQL select whose columns are constant numbers computed up front by
 * queryThresholdValue. That lookup reads a rule's JSON groups text from
 * csv_threshold_alarm_output, takes the threshold whose level is "2", and falls back to a
 * per-query default when anything is missing. The finished SQL goes through TqlUtil.praseTql with
 * the params map, runs through SparkUtils.doSQL, and is written with PipeLineUtil.outWriteNext
 * after sparkInit has prepared the inputs.
 */
package com.huawei.fastresolve.plugin.report;

import com.alibaba.fastjson.JSON;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.EngineType;
import com.huawei.cloudsop.odaehelper.plugin.stage.PortType;
import com.huawei.cloudsop.odaehelper.plugin.stage.StageType;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Plugin;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Port;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.fastresolve.common.model.AlarmRuleGroup;
import com.huawei.fastresolve.common.model.AlarmRuleThreshold;
import com.huawei.fastresolve.common.pipeline.FaultModelSortDataFlow;
import com.huawei.fastresolve.common.util.PipeLineUtil;
import com.huawei.fastresolve.common.util.TqlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支撑阈值告警
 *
 */
@Plugin(
    name = "ThresholdValuePlugin",
    version = "1.0.1",
    engineType = EngineType.SPARK_BATCH,
    stageType = StageType.ANALYTICS)
public class ThresholdValuePlugin extends FaultModelSortDataFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThresholdValuePlugin.class);

    /**
     * 默认门限值
     */
    private static final Double DEFAULT_THRESHOLD_VALUE = 999.0;

    /**
     * 8001中默认门限值
     */
    private static final Double DEFAULT_8001_THRESHOLD_VALUE = 60.0;

    /**
     * 重要性等级
     */
    private static final String IMPORTMENT_LEVEL = "2";

    private static final String SQL_SELECT = "select ";

    private static final String CAST_PREFIX = "cast(";

    /**
     * Every threshold query ends with this suffix, so each output has at most one row. It has none
     * when the table is empty, even though the selected columns are only constants.
     */
    private static final String SQL_FROM_LIMIT_1 = " from csv_threshold_alarm_output limit 1";

    /**
     * The same name is used directly in queryThresholdValue's lookup and is also handed to TqlUtil
     * under the key thresholdTable.
     */
    private static final String CSV_THRESOHLD_ALARM_OUTPUT = "csv_threshold_alarm_output";

    private static final long serialVersionUID = 2999112145156103040L;

    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * 8001阈值告警
     */
    @Port(name = "threshold_alarm_8001")
    private IDataOutput<JavaRDD<StructuredRecord>> threshold8001Sink;

    /**
     * 8003阈值告警
     */
    @Port(name = "threshold_alarm_8003")
    private IDataOutput<JavaRDD<StructuredRecord>> threshold8003Sink;

    /**
     * 8004阈值告警
     */
    @Port(name = "threshold_alarm_8004")
    private IDataOutput<JavaRDD<StructuredRecord>> threshold8004Sink;

    /**
     * Each dataset is queried and written before the next starts. queryThresholdValue runs its own
     * Spark query per rule, so one run issues 11 lookups (3 + 4 + 4) plus 3 output queries.
     */
    public void transform() {
        sparkInit(input);
        Map<String, String> params = getParams();
        // 8001
        Dataset<Row> threshold8001 = query8001Threshold(params);
        PipeLineUtil.outWriteNext(threshold8001, threshold8001Sink, sparkUtil);
        // 8003
        Dataset<Row> threshold8003 = query8003Threshold(params);
        PipeLineUtil.outWriteNext(threshold8003, threshold8003Sink, sparkUtil);
        // 8004
        Dataset<Row> threshold8004 = query8004Threshold(params);
        PipeLineUtil.outWriteNext(threshold8004, threshold8004Sink, sparkUtil);

    }

    /**
     * <查询8001阈值>
     *
     * @return 阈值数据集
     */
    private Dataset<Row> query8001Threshold(Map<String, String> params) {
        LOGGER.warn("start 8001 threshold mession");
        StringBuilder sqlBuilder = new StringBuilder();
        // The Double is appended via its string form. If r8001_i10001_rule has no row, the
        // fragment becomes "cast(60.0 as double) as threshold_i10001, ", the 8001 default of 60.0.
        sqlBuilder.append(SQL_SELECT).append(CAST_PREFIX).append(queryThresholdValue("r8001_i10001_rule",
                IMPORTMENT_LEVEL, DEFAULT_8001_THRESHOLD_VALUE)).append(" as double) as threshold_i10001, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8001_i10003_rule", IMPORTMENT_LEVEL,
                DEFAULT_8001_THRESHOLD_VALUE)).append(" as double) as threshold_i10003, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8001_i10005_rule", IMPORTMENT_LEVEL,
                DEFAULT_8001_THRESHOLD_VALUE)).append(" as double) as threshold_i10005 ");
        // The last column has no trailing comma, so the FROM clause can follow it directly; adding
        // a column means moving the comma.
        sqlBuilder.append(SQL_FROM_LIMIT_1);
        String tql = sqlBuilder.toString();
        LOGGER.warn("[SQL:] {} ", tql);
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

    /**
     * <查询8003阈值>
     *
     * @return 阈值数据集
     */
    private Dataset<Row> query8003Threshold(Map<String, String> params) {
        LOGGER.warn("start 8003 threshold mession");
        StringBuilder sqlBuilder = new StringBuilder();
        // The aliases do not repeat the rule ids: r8003_i11002_rule feeds threshold_i11033, and so
        // on in order, so the pairing is set only by this sequence. The defaults here are 999.0,
        // not 60.0.
        sqlBuilder.append(SQL_SELECT).append(CAST_PREFIX).append(queryThresholdValue("r8003_i11002_rule",
                IMPORTMENT_LEVEL, DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i11033, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8003_i10010_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i11034, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8003_i10011_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i11035, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8003_i10052_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i11036 ");

        sqlBuilder.append(SQL_FROM_LIMIT_1);
        String tql = sqlBuilder.toString();
        LOGGER.warn("[SQL:] {} ", tql);
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

    /**
     * <查询8004阈值>
     *
     * @return 阈值数据集
     */
    private Dataset<Row> query8004Threshold(Map<String, String> params) {
        LOGGER.warn("start 8004 threshold mession");
        StringBuilder sqlBuilder = new StringBuilder();
        // The same positional pairing holds: r8004_i10104_rule becomes threshold_i10107, then
        // i10089 becomes i10101, i10009 becomes i10102, and i10004 becomes i10103.
        sqlBuilder.append(SQL_SELECT).append(CAST_PREFIX).append(queryThresholdValue("r8004_i10104_rule",
                IMPORTMENT_LEVEL, DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i10107, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8004_i10089_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i10101, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8004_i10009_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i10102, ");

        sqlBuilder.append(CAST_PREFIX).append(queryThresholdValue("r8004_i10004_rule", IMPORTMENT_LEVEL,
                DEFAULT_THRESHOLD_VALUE)).append(" as double) as threshold_i10103 ");

        sqlBuilder.append(SQL_FROM_LIMIT_1);
        String tql = sqlBuilder.toString();
        LOGGER.warn("[SQL:]{}", tql);
        return SparkUtils.doSQL(TqlUtil.praseTql(tql, params));
    }

    /**
     * 查询具体attrName阈值
     *
     * @param attrName attrName
     * @param severity severity
     * @param defaultValue 未配置时取默认值
     * @return 返回阈值
     */
    private Double queryThresholdValue(String attrName, String severity, Double defaultValue) {
        LOGGER.warn("[THRESHOLDVALUE]attrName = {}", attrName);
        // Exact match on ruleId; the ids come only from string literals in the three query methods
        // above.
        Dataset<Row> value = SparkUtils.doSQL("select groups from " + CSV_THRESOHLD_ALARM_OUTPUT + " where ruleId='"
            + attrName + "'");
        // Dataset.take has a generic array return type, so Java needs this cast to Row[]. Only the
        // first matching row is read, even if several rows share the ruleId.
        Row[] valueRows = (Row[]) value.take(1);

        if (valueRows.length == 0) {
            LOGGER.warn("[THRESHOLDVALUE]valueRows is empty ,return default value {}", defaultValue);
            return defaultValue;
        }

        // The first and last characters are dropped before parsing, so the column must hold a
        // single group wrapped in one outer pair, e.g. [{...}] is parsed as {...}.
        String groups = valueRows[0].getString(0);
        AlarmRuleGroup group = JSON.parseObject(groups.substring(1, groups.length() - 1), AlarmRuleGroup.class);
        List<AlarmRuleThreshold> alarmRuleThresholds = group.getThresholds();
        boolean isEmpty = CollectionUtils.isEmpty(alarmRuleThresholds);
        if (isEmpty) {
            LOGGER.warn("[THRESHOLDVALUE]group.getThresholds is empty ,return default value {}", defaultValue);
            return defaultValue;
        }
        // Starts at the default, so a group with no threshold at the requested level returns the
        // default.
        Double threshold = defaultValue;
        // Each threshold at the matching level is parsed, and a later one overwrites an earlier
        // result, so with several level-2 entries the last in list order wins.
        for (AlarmRuleThreshold ruleThreshold : alarmRuleThresholds) {
            if (!severity.equals(ruleThreshold.getLevel())) {
                continue;
            }
            // The condition's outer characters are stripped the same way, e.g. "[80,90]" becomes
            // "80,90".
            String values = ruleThreshold.getCondition().substring(1, ruleThreshold.getCondition().length() - 1);
            // A blank inner condition returns the default at once, discarding any value parsed
            // from an earlier matching entry.
            if (StringUtils.isBlank(values)) {
                LOGGER.warn("[THRESHOLDVALUE]values of {} {} is empty ,return default value", severity, defaultValue);
                return defaultValue;
            }
            try {
                // Only the first comma-separated field is used: "80,90" gives 80.0, and "75" alone
                // gives 75.0.
                threshold = Double.parseDouble(values.split(",")[0]);
            } catch (NumberFormatException e) {
                LOGGER.warn("[THRESHOLDVALUE]NumberFormatException, value is : {},return default value {}", values,
                    defaultValue);
                // A non-numeric field resets the result to the default, but the loop keeps going,
                // so a later matching entry can still set a value.
                threshold = defaultValue;
            }
        }
        LOGGER.warn("[THRESHOLDVALUE]threshold = {}", threshold);
        return threshold;
    }

    /**
     * Holds only the thresholdTable key; the same map goes to TqlUtil.praseTql for all three
     * output queries.
     */
    private Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("thresholdTable", CSV_THRESOHLD_ALARM_OUTPUT);
        return params;
    }

}
