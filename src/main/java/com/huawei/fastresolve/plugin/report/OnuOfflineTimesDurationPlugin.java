/*
 * Works out, for each ONU performance row in a batch, how often the ONU went offline and for how
 * long, then writes the full performance record with those two metrics filled in. transform reads
 * the batch start and end times and calls getOfflineData, which left-joins performance rows to
 * grouped ont_status events by location. It also collects a location-to-PON-type map to the driver
 * and passes both to OnuInfoUDF, which returns a count and a time per row. mergeResult publishes
 * that result as a temp view and joins it back onto the performance table. If Spark analysis
 * fails, the same columns go out with 0.000 in both metric columns.
 */
package com.huawei.fastresolve.plugin.report;

import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.EngineType;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.PortType;
import com.huawei.cloudsop.odaehelper.plugin.stage.StageType;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.PipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Plugin;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Port;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.fastresolve.common.model.PonType;
import com.huawei.fastresolve.common.pipeline.FaultModelSortDataFlow;
import com.huawei.fastresolve.common.util.PipeLineUtil;

import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * ONU离线次数&离线时长业务
 *
 */
@Plugin(name = "OnuOfflineTimesDurationPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH,
    stageType = StageType.ANALYTICS)
public class OnuOfflineTimesDurationPlugin extends FaultModelSortDataFlow {
    /**
     * 数据schema
     */
    public static final StructType OFFLINE_ROW_SCHEMA = DataTypes.createStructType(new StructField[] {
        DataTypes.createStructField("offlineCount", DataTypes.IntegerType, true),
        DataTypes.createStructField("offlineTime", DataTypes.DoubleType, true)});

    /**
     * Padded with spaces on both sides so the name can be concatenated straight into the SQL text.
     */
    private static final String PARQUET_PON_EVENT_TBL = " pon_event_sql_output ";

    /**
     * Performance table name, read by the perf query and as the base table ds of both result
     * queries; padded like the event table name.
     */
    private static final String NO_PROTOCOL_8017 = " ont_incident_count_sql_output ";
    
    /**
     * Kept unpadded because it is also the temp-view name registered in mergeResult; RESULT_SQL
     * supplies the spaces around it itself.
     */
    private static final String ONU_OFFLINE_RES = "onuOfflineInfoResult";
    
    private static final String PON_TYPE_MAP_INPUT = " pon_type_map_output ";
    
    /**
     * Yields one row per performance record, with time_id, res_ins_id and online state packed into
     * a perfData struct for the UDF. A null r8017_i10070 becomes -1.0, so the UDF always gets a
     * number. r8017_p1220 is exposed as realLocation, the join key used here and again in
     * RESULT_SQL.
     */
    private static final String ONT_PERF_DATA_SQL = "SELECT STRUCT(time_id, res_ins_id, onlineState) AS perfData, "
        + "r8017_p1220 as realLocation FROM ( SELECT time_id,res_ins_id,case when r8017_i10070 is null then -1.0 else r8017_i10070 end as onlineState, " 
        + "r8017_p1220 from " + NO_PROTOCOL_8017 + ")";
    
    /**
     * Keeps only ont_status events and groups them by ne_ip and location, so each pair yields one
     * row whose alarmRowList holds all its events. The key is built as ne_ip + '/' + location,
     * e.g. ne_ip "A" and location "0/1/2" give "A/0/1/2". It joins only if r8017_p1220 uses the
     * same format.
     */
    private static final String ONT_EVENT_INFO_SQL  = "SELECT COLLECT_LIST(" 
        + "STRUCT(name, status, ne_ip, location, event_time,cleared_time,cause, cause_info )) AS alarmRowList, " 
        + "CONCAT(ne_ip, '/', location) AS location FROM " + PARQUET_PON_EVENT_TBL + " WHERE name='ont_status' GROUP BY ne_ip, location";

    /**
     * Columns are aliased to location and gponType because Encoders.bean in getPonTypeMap binds
     * columns to PonType properties by name.
     */
    private static final String PON_TYPE_INFO_SQL = "SELECT r8004_p1238 as location, r8004_p1045 as gponType FROM " + PON_TYPE_MAP_INPUT;
    
    /**
     * Copies every performance column unchanged except r8017_i10050 and r8017_i10051, which come
     * from offlineCount and offlineTime in the offline view; r8017_p1001 also appears as row_id.
     * The left join keeps every performance row, and rows with no match get null metrics. Each row
     * is paired with every offline row sharing its realLocation.
     */
    private static final String RESULT_SQL = " select ds.time_id as time_id, ds.res_ins_id as res_ins_id, ds.r8017_p1001 as row_id, ds.r8017_p1001 as r8017_p1001, ds.r8017_p1002 as r8017_p1002, ds.r8017_p1003 as r8017_p1003, ds.r8017_p1004 as r8017_p1004, ds.r8017_p1005 as r8017_p1005, ds.r8017_p1006 as r8017_p1006, ds.r8017_p1007 as r8017_p1007, ds.r8017_p1008 as r8017_p1008, ds.r8017_p1009 as r8017_p1009, ds.r8017_p1010 as r8017_p1010, ds.r8017_p1011 as r8017_p1011, ds.r8017_p1012 as r8017_p1012, ds.r8017_p1013 as r8017_p1013, ds.r8017_p1014 as r8017_p1014, ds.r8017_p1015 as r8017_p1015, ds.r8017_p1016 as r8017_p1016, ds.r8017_p1017 as r8017_p1017, ds.r8017_p1018 as r8017_p1018, ds.r8017_p1019 as r8017_p1019, ds.r8017_p1020 as r8017_p1020, ds.r8017_p1021 as r8017_p1021, ds.r8017_p1022 as r8017_p1022, ds.r8017_p1023 as r8017_p1023, ds.r8017_p1024 as r8017_p1024, ds.r8017_p1025 as r8017_p1025, ds.r8017_p1026 as r8017_p1026, ds.r8017_p1027 as r8017_p1027, ds.r8017_p1028 as r8017_p1028, ds.r8017_p1029 as r8017_p1029, ds.r8017_p1030 as r8017_p1030, ds.r8017_p1031 as r8017_p1031, ds.r8017_p1032 as r8017_p1032, ds.r8017_p1033 as r8017_p1033, ds.r8017_p1034 as r8017_p1034, ds.r8017_p1035 as r8017_p1035, ds.r8017_p1036 as r8017_p1036, ds.r8017_p1037 as r8017_p1037, ds.r8017_p1038 as r8017_p1038, ds.r8017_p1039 as r8017_p1039, ds.r8017_p1040 as r8017_p1040, ds.r8017_p1041 as r8017_p1041, ds.r8017_p1042 as r8017_p1042, ds.r8017_p1043 as r8017_p1043, ds.r8017_p1044 as r8017_p1044, ds.r8017_p1059 as r8017_p1059, ds.r8017_p1060 as r8017_p1060, ds.r8017_p1061 as r8017_p1061, ds.r8017_p1062 as r8017_p1062, ds.r8017_p1063 as r8017_p1063, ds.r8017_p1064 as r8017_p1064, ds.r8017_p1065 as r8017_p1065, ds.r8017_p1100 as r8017_p1100, ds.r8017_p1101 as r8017_p1101, ds.r8017_p1102 as r8017_p1102, ds.r8017_p1104 as r8017_p1104, ds.r8017_p1105 as r8017_p1105, ds.r8017_p1211 as r8017_p1211, ds.r8017_p1212 as r8017_p1212, ds.r8017_p1213 as r8017_p1213, ds.r8017_p1214 as r8017_p1214, ds.r8017_p1902 as r8017_p1902, ds.r8017_i10001 as r8017_i10001, ds.r8017_i10002 as r8017_i10002, ds.r8017_i10003 as r8017_i10003, ds.r8017_i10004 as r8017_i10004, ds.r8017_i10005 as r8017_i10005, ds.r8017_i10006 as r8017_i10006, ds.r8017_i10007 as r8017_i10007, ds.r8017_i10008 as r8017_i10008, ds.r8017_i10009 as r8017_i10009, ds.r8017_i10010 as r8017_i10010, ds.r8017_i10011 as r8017_i10011, ds.r8017_i10012 as r8017_i10012, ds.r8017_i10013 as r8017_i10013, ds.r8017_i10014 as r8017_i10014, ds.r8017_i10015 as r8017_i10015, ds.r8017_i10016 as r8017_i10016, ds.r8017_i10017 as r8017_i10017, ds.r8017_i10018 as r8017_i10018, ds.r8017_i10019 as r8017_i10019, ds.r8017_i10020 as r8017_i10020, ds.r8017_i10021 as r8017_i10021, ds.r8017_i10022 as r8017_i10022, ds.r8017_i10023 as r8017_i10023, ds.r8017_i10024 as r8017_i10024, ds.r8017_i10025 as r8017_i10025, ds.r8017_i10026 as r8017_i10026, ds.r8017_i10027 as r8017_i10027, ds.r8017_i10028 as r8017_i10028, ds.r8017_i10029 as r8017_i10029, ds.r8017_i10030 as r8017_i10030, ds.r8017_i10031 as r8017_i10031, ds.r8017_i10032 as r8017_i10032, ds.r8017_i10033 as r8017_i10033, ds.r8017_i10034 as r8017_i10034, ds.r8017_i10035 as r8017_i10035, ds.r8017_i10036 as r8017_i10036, ds.r8017_i10037 as r8017_i10037, ds.r8017_i10038 as r8017_i10038, ds.r8017_i10039 as r8017_i10039, ds.r8017_i10040 as r8017_i10040, ds.r8017_i10041 as r8017_i10041, ds.r8017_i10042 as r8017_i10042, ds.r8017_i10043 as r8017_i10043, ds.r8017_i10044 as r8017_i10044, ds.r8017_i10045 as r8017_i10045, ol.offlineCount as r8017_i10050, ol.offlineTime as r8017_i10051, ds.r8017_i10060 as r8017_i10060, ds.r8017_i10061 as r8017_i10061, ds.r8017_i10062 as r8017_i10062, ds.r8017_i10063 as r8017_i10063, ds.r8017_i10064 as r8017_i10064, ds.r8017_i10065 as r8017_i10065, ds.r8017_i10066 as r8017_i10066, ds.r8017_i10067 as r8017_i10067, ds.r8017_i10068 as r8017_i10068, ds.r8017_i10069 as r8017_i10069, ds.r8017_i10070 as r8017_i10070, ds.r8017_i10071 as r8017_i10071, ds.r8017_i10072 as r8017_i10072, ds.r8017_i10073 as r8017_i10073, ds.r8017_p1216 as r8017_p1216, ds.r8017_p1225 as r8017_p1225, ds.r8017_p1227 as r8017_p1227, ds.r8017_p1228 as r8017_p1228, ds.r8017_p1229 as r8017_p1229, ds.r8017_p1230 as r8017_p1230, ds.r8017_p1231 as r8017_p1231, ds.r8017_p1221 as r8017_p1221, ds.r8017_p1236 as r8017_p1236, ds.r8017_p1222 as r8017_p1222, ds.r8017_p1238 as r8017_p1238, ds.r8017_p1241 as r8017_p1241, ds.r8017_p1242 as r8017_p1242, ds.r8017_i10075 as r8017_i10075, ds.r8017_i10076 as r8017_i10076, ds.r8017_i10077 as r8017_i10077, ds.r8017_p1220 as r8017_p1220  from " + NO_PROTOCOL_8017 + " as ds left join " + ONU_OFFLINE_RES + " as ol on ds.r8017_p1220 = ol.realLocation";
    
    /**
     * Same output columns as RESULT_SQL but with no join and constant 0.000 for both metrics, so
     * the sink receives the same column names when the offline calculation cannot be analysed.
     */
    private static final String RESULT_SQL_WHEN_ERROR = " select ds.time_id as time_id, ds.res_ins_id as res_ins_id, ds.r8017_p1001 as row_id, ds.r8017_p1001 as r8017_p1001, ds.r8017_p1002 as r8017_p1002, ds.r8017_p1003 as r8017_p1003, ds.r8017_p1004 as r8017_p1004, ds.r8017_p1005 as r8017_p1005, ds.r8017_p1006 as r8017_p1006, ds.r8017_p1007 as r8017_p1007, ds.r8017_p1008 as r8017_p1008, ds.r8017_p1009 as r8017_p1009, ds.r8017_p1010 as r8017_p1010, ds.r8017_p1011 as r8017_p1011, ds.r8017_p1012 as r8017_p1012, ds.r8017_p1013 as r8017_p1013, ds.r8017_p1014 as r8017_p1014, ds.r8017_p1015 as r8017_p1015, ds.r8017_p1016 as r8017_p1016, ds.r8017_p1017 as r8017_p1017, ds.r8017_p1018 as r8017_p1018, ds.r8017_p1019 as r8017_p1019, ds.r8017_p1020 as r8017_p1020, ds.r8017_p1021 as r8017_p1021, ds.r8017_p1022 as r8017_p1022, ds.r8017_p1023 as r8017_p1023, ds.r8017_p1024 as r8017_p1024, ds.r8017_p1025 as r8017_p1025, ds.r8017_p1026 as r8017_p1026, ds.r8017_p1027 as r8017_p1027, ds.r8017_p1028 as r8017_p1028, ds.r8017_p1029 as r8017_p1029, ds.r8017_p1030 as r8017_p1030, ds.r8017_p1031 as r8017_p1031, ds.r8017_p1032 as r8017_p1032, ds.r8017_p1033 as r8017_p1033, ds.r8017_p1034 as r8017_p1034, ds.r8017_p1035 as r8017_p1035, ds.r8017_p1036 as r8017_p1036, ds.r8017_p1037 as r8017_p1037, ds.r8017_p1038 as r8017_p1038, ds.r8017_p1039 as r8017_p1039, ds.r8017_p1040 as r8017_p1040, ds.r8017_p1041 as r8017_p1041, ds.r8017_p1042 as r8017_p1042, ds.r8017_p1043 as r8017_p1043, ds.r8017_p1044 as r8017_p1044, ds.r8017_p1059 as r8017_p1059, ds.r8017_p1060 as r8017_p1060, ds.r8017_p1061 as r8017_p1061, ds.r8017_p1062 as r8017_p1062, ds.r8017_p1063 as r8017_p1063, ds.r8017_p1064 as r8017_p1064, ds.r8017_p1065 as r8017_p1065, ds.r8017_p1100 as r8017_p1100, ds.r8017_p1101 as r8017_p1101, ds.r8017_p1102 as r8017_p1102, ds.r8017_p1104 as r8017_p1104, ds.r8017_p1105 as r8017_p1105, ds.r8017_p1211 as r8017_p1211, ds.r8017_p1212 as r8017_p1212, ds.r8017_p1213 as r8017_p1213, ds.r8017_p1214 as r8017_p1214, ds.r8017_p1902 as r8017_p1902, ds.r8017_i10001 as r8017_i10001, ds.r8017_i10002 as r8017_i10002, ds.r8017_i10003 as r8017_i10003, ds.r8017_i10004 as r8017_i10004, ds.r8017_i10005 as r8017_i10005, ds.r8017_i10006 as r8017_i10006, ds.r8017_i10007 as r8017_i10007, ds.r8017_i10008 as r8017_i10008, ds.r8017_i10009 as r8017_i10009, ds.r8017_i10010 as r8017_i10010, ds.r8017_i10011 as r8017_i10011, ds.r8017_i10012 as r8017_i10012, ds.r8017_i10013 as r8017_i10013, ds.r8017_i10014 as r8017_i10014, ds.r8017_i10015 as r8017_i10015, ds.r8017_i10016 as r8017_i10016, ds.r8017_i10017 as r8017_i10017, ds.r8017_i10018 as r8017_i10018, ds.r8017_i10019 as r8017_i10019, ds.r8017_i10020 as r8017_i10020, ds.r8017_i10021 as r8017_i10021, ds.r8017_i10022 as r8017_i10022, ds.r8017_i10023 as r8017_i10023, ds.r8017_i10024 as r8017_i10024, ds.r8017_i10025 as r8017_i10025, ds.r8017_i10026 as r8017_i10026, ds.r8017_i10027 as r8017_i10027, ds.r8017_i10028 as r8017_i10028, ds.r8017_i10029 as r8017_i10029, ds.r8017_i10030 as r8017_i10030, ds.r8017_i10031 as r8017_i10031, ds.r8017_i10032 as r8017_i10032, ds.r8017_i10033 as r8017_i10033, ds.r8017_i10034 as r8017_i10034, ds.r8017_i10035 as r8017_i10035, ds.r8017_i10036 as r8017_i10036, ds.r8017_i10037 as r8017_i10037, ds.r8017_i10038 as r8017_i10038, ds.r8017_i10039 as r8017_i10039, ds.r8017_i10040 as r8017_i10040, ds.r8017_i10041 as r8017_i10041, ds.r8017_i10042 as r8017_i10042, ds.r8017_i10043 as r8017_i10043, ds.r8017_i10044 as r8017_i10044, ds.r8017_i10045 as r8017_i10045, 0.000 as r8017_i10050, 0.000 as r8017_i10051, ds.r8017_i10060 as r8017_i10060, ds.r8017_i10061 as r8017_i10061, ds.r8017_i10062 as r8017_i10062, ds.r8017_i10063 as r8017_i10063, ds.r8017_i10064 as r8017_i10064, ds.r8017_i10065 as r8017_i10065, ds.r8017_i10066 as r8017_i10066, ds.r8017_i10067 as r8017_i10067, ds.r8017_i10068 as r8017_i10068, ds.r8017_i10069 as r8017_i10069, ds.r8017_i10070 as r8017_i10070, ds.r8017_i10071 as r8017_i10071, ds.r8017_i10072 as r8017_i10072, ds.r8017_i10073 as r8017_i10073, ds.r8017_p1216 as r8017_p1216, ds.r8017_p1225 as r8017_p1225, ds.r8017_p1227 as r8017_p1227, ds.r8017_p1228 as r8017_p1228, ds.r8017_p1229 as r8017_p1229, ds.r8017_p1230 as r8017_p1230, ds.r8017_p1231 as r8017_p1231, ds.r8017_p1221 as r8017_p1221, ds.r8017_p1236 as r8017_p1236, ds.r8017_p1222 as r8017_p1222, ds.r8017_p1238 as r8017_p1238, ds.r8017_p1241 as r8017_p1241, ds.r8017_p1242 as r8017_p1242, ds.r8017_i10075 as r8017_i10075, ds.r8017_i10076 as r8017_i10076, ds.r8017_i10077 as r8017_i10077, ds.r8017_p1220 as r8017_p1220  from " + NO_PROTOCOL_8017 + " as ds";

    private static final Logger LOGGER = LoggerFactory.getLogger(ThresholdValuePlugin.class);

    private static final long serialVersionUID = 2451334705965206442L;

    /**
     * Receives every upstream input, keyed by name. The whole map is handed to sparkInit before
     * any SQL runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * Sink that receives the merged dataset, or the fallback dataset when analysis fails.
     */
    @Port(name = "onuOfflineInfoSink")
    private IDataOutput<JavaRDD<StructuredRecord>> onuOfflineInfoSink;

    /**
     * Injected context; the only properties read from it are batchStartTime and batchEndTime.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    @Override
    public void transform() {
        // Must run first: sparkSession and sparkUtil are not declared in this class, and the SQL
        // below relies on the session this call prepares.
        sparkInit(input);
        // Both bounds stay strings here and reach the UDF unparsed.
        String batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
        String batchEndTime = pipelineExecutionContext.getProperty("batchEndTime");
        LOGGER.error("[OnuOfflineTimesDurationPlugin] batchStartTime : {}, batchEndTime : {} ", batchStartTime, batchEndTime);
        
        // 获取ONU离线次数及离线时长
        Dataset<Row> onuOfflineInfoDataset = null;
        // Only AnalysisException is caught, and getOnuOfflineInfoDataset is declared to throw it.
        // Any other exception leaves transform without writing to the sink.
        try {
            onuOfflineInfoDataset = getOnuOfflineInfoDataset(batchStartTime, batchEndTime);
        } catch (AnalysisException e) {
            LOGGER.error("get onu Offline times and duration time failed : ", e);
            // Fallback: rebuilds the output from the performance table alone, with zeroed offline
            // metrics.
            onuOfflineInfoDataset = SparkUtils.doSQL(RESULT_SQL_WHEN_ERROR);
        }
        // Reached on both the normal and the fallback path, so each batch writes exactly one
        // dataset to the sink unless an uncaught exception occurs.
        PipeLineUtil.outWriteNext(onuOfflineInfoDataset, onuOfflineInfoSink, sparkUtil);
    }
    
    /**
     * Two steps in a fixed order: compute the per-location metrics, then join them onto the full
     * performance rows. mergeResult needs the dataset returned by getOfflineData to register its
     * view.
     */
    Dataset<Row> getOnuOfflineInfoDataset(String batchStartTime, String batchEndTime) throws AnalysisException {
        // 获取ONU离线次数及离线时长数据集
        Dataset<Row> offlineData = getOfflineData(batchStartTime, batchEndTime);
        
        // 合并ONU离线统计信息
        return mergeResult(offlineData);
    }

    /**
     * Builds one output row per performance row, with realLocation, offlineTime and offlineCount.
     * Performance rows with no ont_status events still appear, with alarmRowList null, because the
     * performance side is the left side of the join. The UDF decides what a null list means.
     */
    Dataset<Row> getOfflineData(String batchStartTime, String batchEndTime) {
        // 获取ONU状态事件数据集
        Dataset<Row> alarmEvents = SparkUtils.doSQL(ONT_EVENT_INFO_SQL);
        
        // 获取ONU性能数据集
        Dataset<Row> onuPerfDataset = SparkUtils.doSQL(ONT_PERF_DATA_SQL);
        
        // 将ONU性能数据和ONU事件数据进行left join，left join的主表是ONU性能数据，结果中包含perfData和alarmRowList两列
        Dataset<Row> perfJoinAlarm = onuPerfDataset.join(
            alarmEvents, onuPerfDataset.col("realLocation").equalTo(alarmEvents.col("location")), "left");
        // Caches the joined rows for later actions on the derived dataset. Nothing in this class
        // unpersists it, so it stays cached after the batch.
        perfJoinAlarm.persist();
        
        // 获取PON type信息
        Map<String, String> ponTypeMap = getPonTypeMap().coalesce(1).collectAsMap();
        
        // 注册OnuInfoUDF，传入ponTypeMap及批次起止时间
        sparkSession.udf().register("OnuInfoUDF", new OnuInfoUDF(ponTypeMap, batchStartTime, batchEndTime), OFFLINE_ROW_SCHEMA);
        
        // 生成ONU离线次数及时长信息
        Dataset<Row> offlineData = perfJoinAlarm.withColumn("offlineRow",
            functions.callUDF("OnuInfoUDF",
                functions.col("realLocation"), functions.col("perfData"), functions.col("alarmRowList")));
        
        // 将生成的offlineTime和offlineCount作为offlineRow的内嵌字段提取出来
        offlineData = offlineData.select(functions.expr("realLocation"), functions.expr("offlineRow.offlineTime AS offlineTime"),
            functions.expr("offlineRow.offlineCount AS offlineCount"));
        // Cached because the view built from it in mergeResult is read again by RESULT_SQL.
        offlineData.persist();
        return offlineData;
    }
    
    /**
     * The view must be registered before RESULT_SQL runs, because the query reads it by the name
     * in ONU_OFFLINE_RES. createOrReplaceTempView overwrites a view of that name left by an
     * earlier batch.
     */
    private Dataset<Row> mergeResult(Dataset<Row> offlineData) {
        offlineData.createOrReplaceTempView(ONU_OFFLINE_RES);
        return SparkUtils.doSQL(RESULT_SQL);        
    }

    /**
     * Runs the PON-type query and turns each row into a PonType bean, then into a (location,
     * gponType) pair for collection on the driver.
     */
    private JavaPairRDD<String, String> getPonTypeMap() {
        Dataset<Row> ponTypeSet = SparkUtils.doSQL(PON_TYPE_INFO_SQL);
        // The schema is taken before the rows become a JavaRDD, so createDataFrame can rebuild a
        // frame with the same column names for the bean encoder.
        StructType ponTypeSchema = ponTypeSet.schema();
        // Caches the query result before it is converted; nothing in this class releases it.
        ponTypeSet.persist();
        return sparkSession.createDataFrame(ponTypeSet.toJavaRDD(), ponTypeSchema).
            as(Encoders.bean(PonType.class)).javaRDD().mapToPair(new PonType2StringPonTypeFunction());
    }

    /**
     * 将PonType转换为(location, gponType)键值对
     */
    static class PonType2StringPonTypeFunction implements PairFunction<PonType, String, String> {
        /**
         * Serial version for this function, which Spark serializes when it ships mapToPair work to
         * executors.
         */
        private static final long serialVersionUID = -6932178395805308532L;

        @Override
        public Tuple2<String, String> call(PonType ponType) throws Exception {
            // Copies the bean's location as key and gponType as value; null fields are passed into
            // the pair unchanged.
            return new Tuple2<String, String>(ponType.getLocation(), ponType.getGponType());
        }
    }
}
