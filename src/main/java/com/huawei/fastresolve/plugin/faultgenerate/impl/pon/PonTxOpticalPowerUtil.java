/*
 * Generates and reads fault 1042 records with Spark SQL over the transmit optical power readings
 * r8004_i10005 and r8004_i10119 in csv_data_res_8004_15_output. init loads a ThresholdModel into
 * txOpModel, and the generating queries read that field, so init has to run before them if
 * configured limits are to apply. Each generating method picks a template by
 * getProduceConditionEnum(). Value 1 takes limits per row from
 * csv_olt_op_threshold_by_class_output, joined on type and subtype. Any other value formats
 * txOpModel's produce and low-produce values into the SQL. New-fault rows store a combo fault type
 * in r20025_p1012, which the clear queries read back from csv_new_alarm_15_output.
 */
package com.huawei.fastresolve.plugin.faultgenerate.impl.pon;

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
 * PonTxOpticalPowerUtil，pon口发送光功率故障工具类。
 */
public class PonTxOpticalPowerUtil implements FaultGenerateInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(PonTxOpticalPowerUtil.class);

    /**
     * Table names are padded with spaces so that concatenation such as FROM + HIS_NEW_FAULT_TBL +
     * " where " still yields separated SQL tokens.
     */
    private static final String HIS_NEW_FAULT_TBL = " csv_new_alarm_15_output ";

    private static final String CLEAR_FAULT_COUNT_TBL = " csv_clear_alarm_count_15_output ";

    private static final String DATA_RES_8004_TBL = " csv_data_res_8004_15_output ";

    private static final String FROM = " from ";

    /**
     * Unlike the padded table names this one has no spaces; the spaces inside FROM and " where "
     * keep the SQL built by getNewFaultCount valid.
     */
    private static final String NEW_FAULT_COUNT_TBL = "csv_new_fault_count_15_output";

    private static final String THEN_I10005_NOT_NULL = " then ( r8004_i10005 is not null and r8004_i10005 != ";

    private static final String AND_I10005_LARGE_MINTX = " and r8004_i10005 > cast(classThre.oltMinTx as double) ";

    private static final String I10005_NOT_NULL = " (r8004_i10005 is not null and r8004_i10005 != ";

    private static final String THEN_I10119_NOT_NULL = " then ( r8004_i10119 is not null and r8004_i10119 != ";

    private static final String AND_I10119_NOT_NULL = " and r8004_i10119 is not null and r8004_i10119 != ";

    private static final String AND_I10119_LARGE_MIN10TX = " and r8004_i10119 > cast(classThre.oltMin10Tx as double) ";

    private static final String I10119_NOT_NULL = " (r8004_i10119 is not null and r8004_i10119 != ";

    private static final String ELSE = " else ";

    private static final String OR = " or ";

    private static final String LEFT_BRACKET = "  (  ";

    private static final String RIGHT_BRACKET = "  ) ";

    private static final String END = " end ";

    private static final String SELECT = "select ";

    /**
     * Per-class new-fault query, used when getProduceConditionEnum() is 1. It goes through
     * TqlUtil.format, so its literal quotes are doubled (''_'') and only {0}-{3}, the emergency
     * values, are placeholders. A row raises the fault when r8004_i10005 or r8004_i10119 is
     * non-null, is not -1.879048191E9, and sits at or beyond its class limits, which must be
     * non-null and unequal. Rows with r8004_p1045 '-1' are excluded, and rows without a class
     * match get null limits from the left join and drop out. r20025_p1014 is set to 1042, the
     * value the history and count selects filter on.
     */
    private static final String NEW_FAULT_BY_CALSS =
        "select unix_timestamp() * 1000 as time_id,"
            + "generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1042)) as res_ins_id,"
            + "hash(concat_ws(''_'',unix_timestamp(),r8004_p1020,r8004_p1004,1042)) as row_id,"
            + "2 as r20025_p1002,10 as r20025_p1003, r8004_p1033 as r20025_p1004,"
            + "ponPositionPointId(r8004_p1002) as r20025_p1005,"
            + "''reason_1042'' as r20025_p1006,"
            + "BuildDetailForComboOpticalPower(r8004_i10005,cast(classThre.oltMaxTx as string),cast(classThre.oltMinTx "
            + "as string),r8004_i10119,cast(classThre.oltMax10Tx as string),cast(classThre.oltMin10Tx as string),"
            + "1042) as r20025_p1007,null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011,"
            + "buildUserDataForComboOpticalPower(10005,res_ins_id,900,8004,res_ins_id,getPonComboFaultType"
            + "(r8004_i10005,r8004_i10119,cast(classThre.oltMaxTx as string),cast(classThre.oltMinTx as string),"
            + "cast(classThre.oltMax10Tx as string),cast(classThre.oltMin10Tx as string))) as r20025_p1012,"
            + "null as r20025_p1013,1042 as r20025_p1014,1 as r20025_p1015,r8004_p1213 as r20025_p1016,"
            + "ponPositionPointId(r8004_p1002) as r20025_p1017,"
            + "0 AS r20025_i10001,time_id AS r20025_i10002,0 AS r20025_i10003,"
            + "r8004_p1004 as r20025_p1019,r8004_p1020 as r20025_p1020"
            + ", GetEmergencyWithSelected"
            + "(cast({0,number,#.##} as int), cast({1,number,#.##} as int),cast({2,number,#.##} as int),cast({3,number,"
            + "#.##} as int)) as r20025_i10004, 0 as r20025_i10005 "
            + FROM + DATA_RES_8004_TBL + " left join csv_olt_op_threshold_by_class_output as classThre  on "
            + "csv_data_res_8004_15_output.r8004_p1045 = classThre.type   and csv_data_res_8004_15_output.r8004_p1034"
            + " = classThre.subtype where "
            + "   (   r8004_i10005 is not null "
            + "  and r8004_i10005 != -1.879048191E9 and r8004_p1045 != '-1' and  classThre.oltMinTx is not null "
            + "and classThre.oltMaxTx is not null  " + "and classThre.oltMinTx != classThre.oltMaxTx  "
            + "and ((r8004_i10005 >= cast(classThre.oltMaxTx as double)) " + " or (r8004_i10005 <= cast("
            + "classThre.oltMinTx as double))) ) or ( r8004_i10119 is not null "
            + "  and r8004_i10119 != -1.879048191E9 and r8004_p1045 != '-1' and classThre.oltMin10Tx is not null "
            + "and classThre.oltMax10Tx is not null  and classThre.oltMin10Tx != classThre.oltMax10Tx and ((r8004_i10119 >= cast"
            + "(classThre.oltMax10Tx as double)) "
            + " or (r8004_i10119 <= cast(classThre.oltMin10Tx  as double)))  ) ";

    /**
     * Global-limit variant of the new-fault query with sixteen placeholders. {0}-{3} and {4}-{7}
     * feed the detail and combo-type builders as produce, low, produce, low; {8}-{11} are the
     * emergency values; {12}-{15} bound the where clause. Because both readings get the same
     * produce/low pair, one range applies to r8004_i10005 and r8004_i10119 alike. Example with
     * produce 5 and low 1: a reading of 5 or 0.5 raises the fault and 3 does not, since the test
     * is >= upper or <= lower.
     */
    private static final String NEW_FAULT_PREFIX = "select unix_timestamp() * 1000 as time_id,"
        + "generateUuidForKey(concat_ws(''_'',r8004_p1020,r8004_p1004,1042)) as res_ins_id,"
        + "hash(concat_ws(''_'',unix_timestamp(),r8004_p1020,r8004_p1004,1042)) as row_id,"

        + "2 as r20025_p1002,"
        + "10 as r20025_p1003, r8004_p1033 as "
        + "r20025_p1004,"

        + "ponPositionPointId(r8004_p1002) as r20025_p1005,"
        + "''reason_1042'' as r20025_p1006,"
        + "BuildDetailForComboOpticalPower(r8004_i10005,cast({0,number,#.##} as string),cast({1,number,#.##} as string),"
        + "r8004_i10119,cast({2,number,#.##} as string),cast({3,number,#.##} as string),"
        + "1042)"
        + " as r20025_p1007,null as r20025_p1008,2 as r20025_p1010,3 as r20025_p1011,"
        + "buildUserDataForComboOpticalPower(10005,res_ins_id,900,8004,res_ins_id,"
        + "getPonComboFaultType(r8004_i10005,r8004_i10119,cast({4,number,#.##} as string),cast({5,number,#.##} as string),"
        + "cast({6,number,#.##} as string),cast({7,number,#.##} as string))) as r20025_p1012,"
        + "null as r20025_p1013,1042 as r20025_p1014,"
        + "1 as r20025_p1015,r8004_p1213 as "
        + "r20025_p1016,"
        + "ponPositionPointId(r8004_p1002) as r20025_p1017,"
        + "0 AS r20025_i10001"
        + ",time_id AS r20025_i10002,0 AS r20025_i10003"
        + ",r8004_p1004 as r20025_p1019,"
        + "r8004_p1020 as r20025_p1020, GetEmergencyWithSelected"
        + "(cast({8,number,#.##} as int), cast({9,number,#.##} as int),cast({10,number,#.##} as int),cast({11,"
        + "number,#.##} as int)) as "
        + "r20025_i10004, 0 as r20025_i10005 "
        + FROM + DATA_RES_8004_TBL
        + " where    (   r8004_i10005 is not null "
        + "  and r8004_i10005 != -1.879048191E9 and ((r8004_i10005 >= cast({12,number,#.##} as double)) "
        + " or (r8004_i10005 <= cast({13,number,#.##} as double))) ) or ( r8004_i10119 is not null "
        + "  and r8004_i10119 != -1.879048191E9 and ((r8004_i10119 >= cast({14,number,#.##} as double)) "
        + " or (r8004_i10119 <= cast({15,number,#.##} as double)))  ) ";

    /**
     * Per-class clear query, run without formatting, which is why its quotes are single ('_')
     * while the formatted templates double them. It pairs each current data row with the stored
     * alarm that has the same generated key and reads comboFaultType from that alarm's
     * r20025_p1012 with a regular expression. It clears only when the reading named by that type
     * is strictly inside the class limits: type 1 checks r8004_i10005, type 2 checks r8004_i10119,
     * type 3 needs both, and any other value accepts either.
     */
    private static final String CLEAR_FAULT_BY_CALSS =
        "select unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,r20025_p1004,r20025_p1005,"
            + "r20025_p1014,perf.time_id as r20025_i10003  from  csv_data_res_8004_15_output  perf, "
            + "csv_new_alarm_15_output  hisAlarm left join csv_olt_op_threshold_by_class_output as classThre  on "
            + "perf.r8004_p1045 = classThre.type and perf.r8004_p1034 = classThre.subtype where "
            + "  generateUuidForKey(concat_ws('_',r8004_p1020,r8004_p1004,1042)) = hisAlarm.res_ins_id "
            + " and  case when regexp_extract(hisAlarm.r20025_p1012,'comboFaultType=([0-9]+)',1) = 1  "
            + "then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and  classThre.oltMinTx is not null and classThre.oltMaxTx is not null "
            + "        and classThre.oltMinTx != classThre.oltMaxTx "
            + "        and r8004_i10005 < cast(classThre.oltMaxTx as double) "
            + "and r8004_i10005 > cast(classThre.oltMinTx as double)   ) "
            + " when regexp_extract(hisAlarm.r20025_p1012,'comboFaultType=([0-9]+)',1) = 2  then "
            + "( r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null "
            + "         and classThre.oltMin10Tx != classThre.oltMax10Tx "
            + "         and r8004_i10119 < cast(classThre.oltMax10Tx as double) "
            + "and r8004_i10119 > cast(classThre.oltMin10Tx as double)   ) "
            + " when regexp_extract(hisAlarm.r20025_p1012,'comboFaultType=([0-9]+)',1) = 3 "
            + " then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and   classThre.oltMinTx is not null and classThre.oltMaxTx is not null        "
            + " and classThre.oltMinTx != classThre.oltMaxTx "
            + " and r8004_i10005 < cast(classThre.oltMaxTx as double) "
            + " and r8004_i10005 > cast(classThre.oltMinTx as double) "
            + " and r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null        "
            + " and classThre.oltMin10Tx != classThre.oltMax10Tx "
            + " and r8004_i10119 < cast(classThre.oltMax10Tx as double) "
            + " and r8004_i10119 > cast(classThre.oltMin10Tx as double)   ) "
            + " else  "
            + " (  (r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and classThre.oltMinTx is not null and classThre.oltMaxTx is not null      "
            + " and classThre.oltMinTx != classThre.oltMaxTx  "
            + " and r8004_i10005 < cast(classThre.oltMaxTx as double) "
            + " and r8004_i10005 > cast(classThre.oltMinTx as double)   ) "
            + " or  (r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and   classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null         "
            + " and classThre.oltMin10Tx != classThre.oltMax10Tx "
            + " and r8004_i10119 < cast(classThre.oltMax10Tx as double) "
            + "and r8004_i10119 > cast(classThre.oltMin10Tx as double)   )   )  end ";

    /**
     * Global-limit clear query, where parsePonComboFaultType takes the place of the per-class
     * query's regular expression. Each placeholder pair is upper then lower, matching the produce,
     * low argument order in getClearedAlarm. The strict < and > here complement the >= and <= of
     * the new-fault test, so a boundary value keeps the fault open: with produce 5 and low 1, a
     * reading of 5 is not cleared, while 4.99 is.
     */
    private static final String CLEAR_FAULT_PREFIX =
        "select unix_timestamp() * 1000 as time_id,hisAlarm.res_ins_id as res_ins_id,"
            + "r20025_p1004,r20025_p1005,r20025_p1014,perf.time_id as r20025_i10003  from  "
            + "csv_data_res_8004_15_output  perf, csv_new_alarm_15_output  hisAlarm where  generateUuidForKey"
            + "(concat_ws(''_'',r8004_p1020,r8004_p1004,1042)) = hisAlarm.res_ins_id  and  case when "
            + "parsePonComboFaultType(hisAlarm.r20025_p1012) = 1  "
            + "then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9  "
            + "      and r8004_i10005 < cast({0,number,#.##} as double) and r8004_i10005 > cast({1,number,#.##} as double)   ) "
            + " when parsePonComboFaultType(hisAlarm.r20025_p1012) = 2  then "
            + "( r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "         and r8004_i10119 < cast({2,number,#.##} as double) and r8004_i10119 > cast({3,number,#.##} as double) "
            + "  ) " + " when parsePonComboFaultType(hisAlarm.r20025_p1012) = 3 "
            + " then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and r8004_i10005 < cast({4,number,#.##} as double) "
            + " and r8004_i10005 > cast({5,number,#.##} as double) "
            + " and r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and r8004_i10119 < cast({6,number,#.##} as double) "
            + " and r8004_i10119 > cast({7,number,#.##} as double)   ) "
            + " else  "
            + " (  (r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + " and r8004_i10005 < cast({8,number,#.##} as double) "
            + " and r8004_i10005 > cast({9,number,#.##} as double)   ) "
            + " or  (r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and r8004_i10119 < cast({10,number,#.##} as double) "
            + "and r8004_i10119 > cast({11,number,#.##} as double)   )   )  end ";

    /**
     * Per-class selection of rows whose readings sit strictly inside their limits, returning only
     * time_id and the generated res_ins_id. Which reading is tested depends on r8004_p1045: '1' or
     * '7' checks r8004_i10005, '3', '4' or '9' checks r8004_i10119, '10' or '11' needs both
     * inside, and any other value accepts either. Like the per-class clear query, it runs
     * unformatted and uses single quotes.
     */
    private static final String UNCROSS_FAULT_BY_CALSS =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws('_',r8004_p1020,"
            + "r8004_p1004,1042)) as res_ins_id from  csv_data_res_8004_15_output  "
            + "left join csv_olt_op_threshold_by_class_output as classThre  on "
            + "csv_data_res_8004_15_output.r8004_p1045=type  and "
            + "csv_data_res_8004_15_output.r8004_p1034=subtype where  case when "
            + "csv_data_res_8004_15_output.r8004_p1045 = '1' "
            + "or  csv_data_res_8004_15_output.r8004_p1045 = '7' "
            + "then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and   classThre.oltMinTx is not null and classThre.oltMaxTx is not null        "
            + " and classThre.oltMinTx != classThre.oltMaxTx        "
            + " and r8004_i10005 < cast(classThre.oltMaxTx as double) and "
            + "r8004_i10005 > cast(classThre.oltMinTx as double)   )  "
            + "when csv_data_res_8004_15_output.r8004_p1045 = '3' "
            + "or csv_data_res_8004_15_output.r8004_p1045 = '4'  "
            + " or csv_data_res_8004_15_output.r8004_p1045 = '9' "
            + " then ( r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and   classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null         "
            + " and classThre.oltMin10Tx != classThre.oltMax10Tx         "
            + " and r8004_i10119 < cast(classThre.oltMax10Tx as double) and "
            + "r8004_i10119 > cast(classThre.oltMin10Tx as double)   )  "
            + "when csv_data_res_8004_15_output.r8004_p1045 = '10' or "
            + "csv_data_res_8004_15_output.r8004_p1045 = '11' "
            + "then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 and    "
            + " classThre.oltMinTx is not null and classThre.oltMaxTx is not null        "
            + " and  classThre.oltMinTx != classThre.oltMaxTx  and r8004_i10005 < cast"
            + "(classThre.oltMaxTx as double) "
            + " and r8004_i10005 > cast(classThre.oltMinTx as double) "
            + " and r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and  classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null        "
            + " and  classThre.oltMin10Tx != classThre.oltMax10Tx "
            + " and r8004_i10119 < cast(classThre.oltMax10Tx as double) "
            + " and r8004_i10119 > cast(classThre.oltMin10Tx as double)  "
            + " )  else   (   (r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and  classThre.oltMinTx is not null and classThre.oltMaxTx is not null      "
            + " and  classThre.oltMinTx != classThre.oltMaxTx  "
            + " and r8004_i10005 < cast(classThre.oltMaxTx as double) "
            + " and r8004_i10005 > cast(classThre.oltMinTx as double)  "
            + " )  or  (r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 and  "
            + "classThre.oltMin10Tx is not null and classThre.oltMax10Tx is not null         "
            + " and  classThre.oltMin10Tx != classThre.oltMax10Tx "
            + " and r8004_i10119 < cast(classThre.oltMax10Tx as double) and "
            + "r8004_i10119 > cast(classThre.oltMin10Tx as double)   )   )  end ";

    /**
     * Global-limit form of the inside-limits selection, with the same r8004_p1045 branches; each
     * placeholder pair is produce then low, used as the strict upper and lower bound.
     */
    private static final String UNCROSS_FAULT_PREFIX =
        "select unix_timestamp() * 1000 as time_id, generateUuidForKey(concat_ws(''_'',r8004_p1020,"
            + "r8004_p1004,1042)) as res_ins_id from  csv_data_res_8004_15_output "
            + " where  case when csv_data_res_8004_15_output.r8004_p1045 = '1' "
            + "or csv_data_res_8004_15_output.r8004_p1045 = '7'"
            + " then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "       and r8004_i10005 < cast({0,number,#.##} as double) "
            + "and r8004_i10005 > cast({1,number,#.##} as double)   )  "
            + "when csv_data_res_8004_15_output.r8004_p1045 = '3' or "
            + "csv_data_res_8004_15_output.r8004_p1045 = '4'  "
            + " or csv_data_res_8004_15_output.r8004_p1045 = '9' "
            + " then ( r8004_i10119 is not null and r8004_i10119 != -1.879048191E9  "
            + "        and r8004_i10119 < cast({2,number,#.##} as double) and "
            + "r8004_i10119 > cast({3,number,#.##} as double)   )  when "
            + "csv_data_res_8004_15_output.r8004_p1045 = '10' or "
            + "csv_data_res_8004_15_output.r8004_p1045 = '11' "
            + " then ( r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + "and r8004_i10005 < cast({4,number,#.##} as double) "
            + "and r8004_i10005 > cast({5,number,#.##} as double) "
            + "and r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and r8004_i10119 < cast({6,number,#.##} as double) "
            + "and r8004_i10119 > cast({7,number,#.##} as double)   ) "
            + " else   (   (r8004_i10005 is not null and r8004_i10005 != -1.879048191E9 "
            + " and r8004_i10005 < cast({8,number,#.##} as double)  "
            + "and r8004_i10005 > cast({9,number,#.##} as double)   )  or  "
            + "(r8004_i10119 is not null and r8004_i10119 != -1.879048191E9 "
            + "and r8004_i10119 < cast({10,number,#.##} as double) "
            + "and r8004_i10119 > cast({11,number,#.##} as double)   )   )  end ";

    /**
     * Initialised here so the field is non-null before init runs; init replaces it with the
     * configured thresholds.
     */
    private ThresholdModel txOpModel = new ThresholdModel();

    /**
     * 根据类型生成Dataset<Row>
     *
     * @param type 生成类型
     * @return Dataset<Row> 数据集
     */
    @Override
    public Dataset<Row> getAlarmWithType(int type) {
        // Case labels must be compile-time constants, so each Constant.FaultType value maps to
        // exactly one query method.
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
            // Unknown types yield null, the same value getNewAlarm returns when the fault is
            // switched off, so callers have to handle null.
            default:
                return null;
        }
    }

    /**
     * pon口发送光功率故障初始化，获取配置信息。
     *
     * @param pipelineExecutionContext 执行上下文
     */
    @Override
    public void init(IPipelineExecutionContext pipelineExecutionContext) {
        ThresholdSettings thresholdSettings = new ThresholdSettings();
        // A fresh model is assigned first and then replaced by whatever getTxOpExceptionSetting
        // returns.
        txOpModel = new ThresholdModel();
        // Only settings rows for fault 1042 with indicatorEnum 1 are read; how they map to limits
        // is decided by ThresholdSettings.getTxOpExceptionSetting.
        final String txSql = "select  * from csv_threshold_settings_output"
            + " where faultid = 1042 and "
            + "indicatorEnum = 1";
        Dataset<Row> txThreshold = SparkUtils.doSQL(txSql);
        txOpModel = thresholdSettings.getTxOpExceptionSetting(txThreshold);
        // Logs the model's toString so the loaded limits and flags appear in the log.
        LOGGER.warn("get tx op config success.{}", txOpModel.toString());
    }

    /**
     * 获取新产生故障。
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getNewAlarm() {
        // When the on flag is 0, no query runs and null is returned instead of an empty dataset.
        if (this.txOpModel.getOn() == 0) {
            return null;
        }
        // Produce condition 1 takes limits from the per-class table, so only the four emergency
        // values are formatted in.
        if (this.txOpModel.getProduceConditionEnum() == 1) {
            return SparkUtils.doSQL(
                TqlUtil.format(NEW_FAULT_BY_CALSS, txOpModel.getEmergencyVeryHigh(),
                    txOpModel.getEmergencyHigh(), txOpModel.getEmergencyMedium(),
                    txOpModel.getEmergencyLow()));
        }
        // Argument order must match the placeholder indices of NEW_FAULT_PREFIX: eight alternating
        // produce/low values, the four emergency values, then four more alternating values for the
        // where clause. The #.## pattern writes at most two decimals and no grouping, so 3.456
        // becomes 3.46 before cast(... as double).
        return SparkUtils.doSQL(TqlUtil.format(NEW_FAULT_PREFIX, txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(),
            txOpModel.getEmergencyVeryHigh(), txOpModel.getEmergencyHigh(),
            txOpModel.getEmergencyMedium(), txOpModel.getEmergencyLow(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue()));
    }

    /**
     * 恢复故障。
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearedAlarm() {
        // Same produce-condition switch as getNewAlarm; the per-class query needs no formatting,
        // and no on-flag check is made here.
        if (this.txOpModel.getProduceConditionEnum() == 1) {
            return SparkUtils.doSQL(CLEAR_FAULT_BY_CALSS);
        }
        // Twelve arguments fill twelve placeholders, each pair produce then low, matching the
        // upper-then-lower order of every branch in CLEAR_FAULT_PREFIX.
        return SparkUtils.doSQL(TqlUtil.format(CLEAR_FAULT_PREFIX, txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue()));
    }

    /**
     * 获取历史故障。
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getHistoryAlarm() {
        // Builds "select * from  csv_new_alarm_15_output  where r20025_p1014 = 1042", returning
        // the stored alarms that the new-fault queries tagged with 1042.
        return SparkUtils.doSQL(SELECT + "*" + FROM + HIS_NEW_FAULT_TBL + " where "
            + "r20025_p1014" + " = " + "1042");

    }

    /**
     * 获取清除故障数量
     *
     * @return dataset
     */
    @Override
    public Dataset<Row> getClearFaultCount() {
        // Same 1042 filter applied to the clear-count table.
        return SparkUtils.doSQL(
            SELECT + "*" + FROM + CLEAR_FAULT_COUNT_TBL + " where "
                + "r20025_p1014" + " = " + "1042");
    }

    /**
     * 获取现有故障数量
     *
     * @return dataset
     */
    public Dataset<Row> getNewFaultCount() {
        // Same 1042 filter on the new-fault-count table; getAlarmWithType reaches this method for
        // NEW_FAULT_COUNT.
        return SparkUtils.doSQL(SELECT + "*" + FROM + NEW_FAULT_COUNT_TBL + " where "
            + "r20025_p1014" + " = " + "1042");
    }

    /**
     * 获取当前采集周期内未越过门限的数据。
     *
     * @return dataset
     */
    public Dataset<Row> getUnCrossDataSet() {
        // Uses the same produce condition as the new and cleared queries, so for one configuration
        // all three test the same kind of limits.
        if (this.txOpModel.getProduceConditionEnum() == 1) {
            return SparkUtils.doSQL(UNCROSS_FAULT_BY_CALSS);
        }
        // Argument order mirrors getClearedAlarm: each pair is produce then low, used for the
        // strict upper and lower bounds of one branch.
        return SparkUtils.doSQL(TqlUtil.format(UNCROSS_FAULT_PREFIX, txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(), txOpModel.getProduceValue(),
            txOpModel.getLowProduceValue(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue(),
            txOpModel.getProduceValue(), txOpModel.getLowProduceValue()));
    }
}
