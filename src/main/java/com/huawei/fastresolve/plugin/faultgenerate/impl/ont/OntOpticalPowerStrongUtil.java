/*
 * Builds Spark SQL queries for fault 1005 over the 15-minute table csv_data_res_8017_15_output,
 * comparing r8017_i10006 with thresholds to produce new, cleared and history fault datasets, plus
 * count and un-crossed sets. init must run first: it loads the faultid 1005 row of
 * csv_threshold_settings_output into strongOpModel, which the new, cleared and un-crossed queries
 * then read. Callers reach every query through getAlarmWithType. TqlUtil.format fills each
 * template's numbered placeholders from its arguments by index, and SparkUtils.doSQL then runs the
 * text. New and cleared rows use the same key, hash(concat_ws('_', res_ins_id, 1005)), so a
 * cleared row lines up with the alarm it ends.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.ont;

import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.model.ThresholdModel;
import com.huawei.fastresolve.common.util.ThresholdSettings;
import com.huawei.fastresolve.common.util.TqlUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps threshold state per instance, so each instance answers with the configuration its own init
 * call loaded.
 */
public class OntOpticalPowerStrongUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(OntOpticalPowerStrongUtil.class);

    // 历史故障数据表
    private static final String HIS_NEW_FAULT_TBL = "csv_new_alarm_15_output";
    // 清除故障数统计表
    private static final String CLEAR_FAULT_COUNT_TBL = "csv_clear_alarm_count_15_output";
    // 新生成故障数表
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_15_output";

    private static final String SELECT = "select ";
    /**
     * The inner join keeps only data rows whose hashed key already has a row in
     * csv_new_alarm_15_output, so a clear can only be emitted for an existing alarm; r20025_i10003
     * takes the data time_id here, while new alarms set it to 0.
     */
    private static final String CLEAR_ALARM_OP_STRONG_PREFIX = "select unix_timestamp() * 1000 as time_id," +
            "csv_new_alarm_15_output.res_ins_id,r20025_p1004,r20025_p1005,r20025_p1014, data_15.time_id as " +
            "r20025_i10003 from csv_data_res_8017_15_output as data_15 inner join csv_new_alarm_15_output on  " +
            "hash(concat_ws(''_'',data_15.res_ins_id,1005))= csv_new_alarm_15_output.res_ins_id ";
    /**
     * Adds per-type/subtype thresholds; ontMax is null for rows whose r8017_p1062/r8017_p1063 pair
     * has no entry, which the following where clauses use to fall back to the global value.
     */
    private static final String CLEAR_ALARM_OP_STRONG_BY_CLASS = " left join csv_op_threshold_by_class_output " +
            "on data_15.r8017_p1062=type and data_15.r8017_p1063=subtype";
    /**
     * First branch clears against the class threshold ontMax; rows equal to the fixed excluded
     * value -1.879048191E9 never qualify.
     */
    private static final String CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN_BY_CLASS = " where  " +
            "(ontMax is not null and data_15.r8017_i10006!=-1.879048191E9 and data_15.r8017_i10006<ontMax) " ;
    /**
     * Fallback branch: with no class threshold, the recovered value in placeholder {0} is used, so
     * appending it requires a format argument at index 0.
     */
    private static final String CLEAR_ALARM_OP_STRONG_SUFFIX_BY_CLASS_15MIN = " or " +
            "(ontMax is null and data_15.r8017_i10006<{0,number,#.##} and data_15.r8017_i10006!=-1.879048191E9)";
    /**
     * Used when recovery is not by class: one global comparison, e.g. a recovered value of -8
     * clears rows with r8017_i10006 below -8.
     */
    private static final String CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN = " where data_15.r8017_i10006!=-1.879048191E9 and data_15.r8017_i10006 < {0,number,#.##} ";
    /**
     * 创建新故障的Sql
     */
    private static final String GET_NEW_ALARM_NEXT_OP_STRONG_SUFFIX = " where data_15.r8017_i10006>={10,number,#.##} and data_15.r8017_i10006 < 1.879048191E9";
    private static final String GET_NEW_ALARM_NEXT_OP_STRONG_BY_CLASS = " left join csv_op_threshold_by_class_output " +
            "as classThre on data_15.r8017_p1062=type and data_15.r8017_p1063=subtype";
    /**
     * A row raises an alarm when it reaches its class ontMax, or the global value {10} when no
     * class row matched; values at or above 1.879048191E9 are excluded in both cases.
     */
    private static final String GET_NEW_ALARM_NEXT_OP_STRONG_SUFFIX_BY_CLASS = " where  ((classThre.ontMax is not null " +
            "and data_15.r8017_i10006>=classThre.ontMax) or (classThre.ontMax is null and data_15.r8017_i10006>={10,number,#.##})) and data_15.r8017_i10006 < 1.879048191E9";
    /**
     * Placeholder map as filled by getNewAlarm: {0} produce value for the judge fallback, {1}
     * produce value plus {2}..{5} the four emergency levels for GetOntStrongOpEmergency, {6}..{9}
     * the four effect levels for GetImpactWithSelected4Ont; the case picks classThre.ontMax over
     * {0} whenever a class threshold exists.
     */
    String getNewAlarmNextOpStrongPrefixByclass = "select unix_timestamp() * 1000 as time_id," +
            "hash(concat_ws(''_'',data_15.res_ins_id,1005))  as res_ins_id, hash(concat_ws(''_'',unix_timestamp()," +
            "data_15.res_ins_id,1005))  as row_id,2 as r20025_p1002 , 8 as r20025_p1003,data_15.r8017_p1002 as r20025_p1004,data_15.r8017_p1002 as r20025_p1005,''reason_1005'' as r20025_p1006, " +
            "case when classThre.ontMax is null then FrvOpStrongJudge(data_15.r8017_i10006,cast({0,number,#.##} as double)) else  FrvOpStrongJudge(data_15.r8017_i10006,classThre.ontMax) end as " +
            "r20025_p1007, null as r20025_p1008, 2 as r20025_p1010, " +
            "3 as r20025_p1011, FrvBuildUserDataResinsidIp(10006,data_15.res_ins_id,900, 8017," +
            "data_15.res_ins_id,r8017_p1216)  as r20025_p1012, null as r20025_p1013," +
            "1005 as r20025_p1014 ,2 as r20025_p1015 ," +
            " concat_ws(''/'',r8017_p1216,data_15.r8017_p1060)  as r20025_p1016, concat_ws(''/'',r8017_p1216,data_15.r8017_p1060) as " +
            "r20025_p1017," +
            " 0 as r20025_i10001, data_15.time_id AS r20025_i10002,0 as r20025_i10003,data_15.res_ins_id as " +
            "r20025_p1019,data_15.r8017_p1011 as r20025_p1020, " +
            "" + "GetOntStrongOpEmergency(data_15.r8017_i10006,cast(classThre.ontMax as String)," +
            "cast({1,number,#.##} as double),cast({2,number,#.##} as double),cast({3,number,#.##} as double), cast" +
            "({4,number,#.##} as double),cast({5,number,#.##} as double)) as r20025_i10004," +
            "GetImpactWithSelected4Ont({6,number,#.##} ,{7,number,#.##},{8,number,#.##},{9,number,#.##}) as " +
            "r20025_i10005 from csv_data_res_8017_15_output as data_15 ";
    /**
     * Same output columns as the by-class template, but the judge always uses the global {0} and
     * GetOntStrongOpEmergency receives null instead of a class ontMax.
     */
    String getNewAlarmNextOpStrongPrefix = "select unix_timestamp() * 1000 as time_id," +
            "hash(concat_ws(''_'',data_15.res_ins_id,1005))  as res_ins_id, hash(concat_ws(''_'',unix_timestamp()," +
            "data_15.res_ins_id,1005))  as row_id,2 as r20025_p1002 , 8 as r20025_p1003,data_15.r8017_p1002 as r20025_p1004,data_15.r8017_p1002 as r20025_p1005,''reason_1005'' as r20025_p1006,  " +
            "" + "FrvOpStrongJudge(data_15.r8017_i10006,cast({0,number,#.##} as double)) " + " as r20025_p1007, " +
            "null as r20025_p1008,2 as r20025_p1010," +
            "3 as r20025_p1011, FrvBuildUserDataResinsidIp(10006,data_15.res_ins_id,900, 8017," +
            "data_15.res_ins_id,r8017_p1216)  as r20025_p1012, null as r20025_p1013," +
            "1005 as r20025_p1014 ,2 as r20025_p1015 ," +
            " concat_ws(''/'',r8017_p1216,data_15.r8017_p1060)  as r20025_p1016, concat_ws(''/'',r8017_p1216,data_15.r8017_p1060) as " +
            "r20025_p1017," +
            " 0 as r20025_i10001, data_15.time_id AS r20025_i10002,0 as r20025_i10003, data_15.res_ins_id as r20025_p1019,data_15.r8017_p1011 as r20025_p1020, " +
            "" + "GetOntStrongOpEmergency(data_15.r8017_i10006,null,cast({1,number,#.##} as double), cast" +
            "({2,number,#.##} as double),cast({3,number,#.##} as double),cast({4,number,#.##} as double), cast" +
            "({5,number,#.##} as double)) as r20025_i10004," +
            "GetImpactWithSelected4Ont({6,number,#.##} ,{7,number,#.##},{8,number,#.##},{9,number,#.##}) as " +
            "r20025_i10005 from csv_data_res_8017_15_output as data_15 ";
    /*
     * 功能描述:存放从配置项中读取的参数
     */
    private ThresholdModel strongOpModel = new ThresholdModel();

    /*
        创建未交叉数据集
     */
    private static final String UNCROSSING_DATASET_PREFIX = "select unix_timestamp() * 1000 as time_id," +
            "hash(concat_ws(''_'',data_15.res_ins_id,1005))" +
            " as res_ins_id from csv_data_res_8017_15_output as data_15 ";
    /**
     * 清除故障数统计表的SQL语句
     */
    private static final String CSV_CLEAR_ALARM_COUNT_OP_STRONG = "select * from csv_clear_alarm_count_15_output where r20025_p1014 = 1005";
    /**
     * 获取历史故障的SQL
     */
    public static final String CSV_NEW_ALARM_OP_STRONG = "select time_id,res_ins_id,row_id,r20025_p1002," +
            "r20025_p1003,r20025_p1004,r20025_p1005," + "r20025_p1006,r20025_p1007,r20025_p1008,r20025_p1010," +
            "r20025_p1011,r20025_p1012,r20025_p1013,r20025_p1014,r20025_p1015,r20025_p1016," +
            "r20025_p1017,r20025_i10001,r20025_i10002,r20025_i10003,r20025_p1019,r20025_p1020," +
            "r20025_i10004," +
            "r20025_i10005 from csv_new_alarm_15_output where r20025_p1014 = 1005";
    /**
     * init compares the configured produce value against this bound when the produce condition is
     * 1, and replaces the value with one of the two constants below.
     */
    private static final double PRODUCE_VALUE_THRESHOLD = 3;
    private static final double PRODUCE_VALUE_BP_CP_CPP = -8;
    private static final double PRODUCE_VALUE_N1_N2_E1_E2 = -9;

    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Unknown type codes fall through to null, so callers must handle a null dataset.
        switch (type) {
            case Constant.FaultType.NEW_FAULT:
                return getNewAlarm();
            case Constant.FaultType.CLEARED_FAULT:
                return getClearedAlarm();
            case Constant.FaultType.HIS_FAULT:
                return getHistoryAlarm();
            case Constant.FaultType.CLEARED_FAULT_COUNT:
                return getClearFaultCount();
            case Constant.FaultType.NEW_FAULT_COUNT:
                return getNewFaultCount();
            case Constant.FaultType.UN_CRS_SET:
                return getUnCrossDataSet();
            default:
                return null;
        }
    }


    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        // Reset before loading so that a repeated init call does not keep values from an earlier
        // model.
        strongOpModel = new ThresholdModel();
        String strongSql = "select  * from csv_threshold_settings_output where faultid = 1005";
        Dataset<Row> strongThreshold = SparkUtils.doSQL(strongSql);
        strongOpModel = thresholdSettings.getStrongOpSetting(strongThreshold);
        // With produce condition 1 both produce and recovered values are overwritten: a configured
        // 2.5 (not above 3) becomes -8, a configured 5 becomes -9; other conditions keep the
        // configured numbers.
        if (strongOpModel.getProduceConditionEnum() == 1 ){
            if (strongOpModel.getProduceValue() <= PRODUCE_VALUE_THRESHOLD ){
                strongOpModel.setProduceValue(PRODUCE_VALUE_BP_CP_CPP);
                strongOpModel.setRecoveredValue(PRODUCE_VALUE_BP_CP_CPP);
            }else {
                strongOpModel.setProduceValue(PRODUCE_VALUE_N1_N2_E1_E2);
                strongOpModel.setRecoveredValue(PRODUCE_VALUE_N1_N2_E1_E2);
            }
        }
        LOGGER.warn("get ont op strong config success.{}", strongOpModel.toString());
    }


    /**
     * 生成新故障，开关关闭时返回null
     *
     * @return 新故障的数据集
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // The on flag gates only new-alarm generation; a value of 0 yields null rather than an
        // empty dataset.
        if (strongOpModel.getOn() == 0) {
            return null;
        }
        Dataset<Row> newAlarmNext;
        // The produce condition alone selects the by-class templates here, while clearing and the
        // un-crossed set are chosen by the separate recovered condition.
        if (strongOpModel.getProduceConditionEnum() == 1) {
            // Eleven arguments fill indices 0 to 10: produce value twice, emergency very-high,
            // high, medium, low, effect very-high, high, medium, low, then produce value again for
            // the where clause's {10}.
            newAlarmNext = SparkUtils.doSQL(TqlUtil.format(
                    getNewAlarmNextOpStrongPrefixByclass + GET_NEW_ALARM_NEXT_OP_STRONG_BY_CLASS + GET_NEW_ALARM_NEXT_OP_STRONG_SUFFIX_BY_CLASS,
                    strongOpModel.getProduceValue()
                    , strongOpModel.getProduceValue(),
                    strongOpModel.getEmergencyVeryHigh(), strongOpModel.getEmergencyHigh(),
                    strongOpModel.getEmergencyMedium(), strongOpModel.getEmergencyLow(),
                    strongOpModel.getEffectVeryHigh(), strongOpModel.getEffectHigh(), strongOpModel.getEffectMedium(),
                    strongOpModel.getEffectLow(), strongOpModel.getProduceValue()));
        } else {
            // Passes the same eleven arguments as the by-class branch, so both templates keep the
            // same index layout.
            newAlarmNext = SparkUtils.doSQL(TqlUtil.format(
                    getNewAlarmNextOpStrongPrefix + GET_NEW_ALARM_NEXT_OP_STRONG_SUFFIX
                    , strongOpModel.getProduceValue(),
                    strongOpModel.getProduceValue(),
                    strongOpModel.getEmergencyVeryHigh(), strongOpModel.getEmergencyHigh(),
                    strongOpModel.getEmergencyMedium(), strongOpModel.getEmergencyLow(),
                    strongOpModel.getEffectVeryHigh(), strongOpModel.getEffectHigh(), strongOpModel.getEffectMedium(),
                    strongOpModel.getEffectLow(), strongOpModel.getProduceValue()));
        }
        return newAlarmNext;
    }

    /**
     * 之前有故障，现在又没有故障，需要清除
     *
     * @return 清除故障的数据集
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        Dataset<Row> singleClearAlarms;
        // Recovered condition 1 lets per-class ontMax decide clearing, with the recovered value
        // only as a fallback for unmatched types.
        if (strongOpModel.getRecoveredConditionEnum() == 1) {
            singleClearAlarms = SparkUtils.doSQL(TqlUtil.format(
                    CLEAR_ALARM_OP_STRONG_PREFIX + CLEAR_ALARM_OP_STRONG_BY_CLASS
                            + CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN_BY_CLASS + CLEAR_ALARM_OP_STRONG_SUFFIX_BY_CLASS_15MIN
                    , strongOpModel.getRecoveredValue())
            );
        } else {
            // Single threshold path: only placeholder {0} is present, so the one recovered value
            // argument is enough.
            singleClearAlarms = SparkUtils.doSQL(
                    TqlUtil.format(
                            CLEAR_ALARM_OP_STRONG_PREFIX
                                    + CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN
                            , strongOpModel.getRecoveredValue())
            );
        }
        return singleClearAlarms;
    }

    /**
     * 从现有的csv_new_alarm_15_output查询处所有历史故障
     *
     * @return 历史故障
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Reads back every stored 1005 alarm with the same column list the new-alarm query
        // produces, so the two datasets share one layout.
        return SparkUtils.doSQL(CSV_NEW_ALARM_OP_STRONG);
    }

    /**
     * 本次需要清除的数量
     *
     * @return 清除告警的数据集
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        return SparkUtils.doSQL(CSV_CLEAR_ALARM_COUNT_OP_STRONG);
    }

    /*
        获取新生成故障的统计值
     */
    public Dataset<Row> getNewFaultCount() {
        // Filters the new-fault count table to rows whose r20025_p1014 is 1005, the same code the
        // new-alarm query writes into that column.
        return SparkUtils.doSQL("select * from " + NEW_FAULT_COUNT_TBL + " where r20025_p1014 = 1005");
    }

    /**
     * Returns hashed keys of resources that currently satisfy the clearing condition, built
     * without the join to existing alarms, so resources that never had an alarm are included too.
     */
    public Dataset<Row> getUnCrossDataSet() {
        Dataset<Row> unCrossingDataset;
        // Chooses by-class or global filtering from the recovered condition and applies the same
        // where clauses as getClearedAlarm, so both sets agree on which readings count as
        // recovered.
        if (strongOpModel.getRecoveredConditionEnum() == 1) {
            unCrossingDataset = SparkUtils.doSQL(
                    TqlUtil.format(UNCROSSING_DATASET_PREFIX + CLEAR_ALARM_OP_STRONG_BY_CLASS
                                    + CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN_BY_CLASS
                                    + CLEAR_ALARM_OP_STRONG_SUFFIX_BY_CLASS_15MIN
                            , strongOpModel.getRecoveredValue()));
        } else {
            unCrossingDataset = SparkUtils.doSQL(
                    TqlUtil.format(UNCROSSING_DATASET_PREFIX
                                    + CLEAR_ALARM_OP_STRONG_SUFFIX_15MIN
                            , strongOpModel.getRecoveredValue()));
        }
        return unCrossingDataset;
    }

}
