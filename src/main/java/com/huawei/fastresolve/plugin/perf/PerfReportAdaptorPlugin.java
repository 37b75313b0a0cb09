/*
 * Joins resource inventory tables with collected performance samples for a single batch time and
 * turns them into two enriched record sets, one for resource type 8001 and one for 5019, each
 * written to a topic sink and a file sink. transform first reads the batch start time from the
 * pipeline context into a field, then runs the 8001 step and the 5019 step, both of which read
 * that field. Each step runs several Spark SQL queries whose #{name} placeholders are filled from
 * a parameter map, registers the results as temporary views, and then left-joins those views onto
 * a base set of rows in a final query. Indicators that no aggregate supplies are filled with the
 * constant -1879048191.
 */
package com.huawei.fastresolve.plugin.perf;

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
import com.huawei.fastresolve.common.pipeline.FaultModelSortDataFlow;
import com.huawei.fastresolve.common.util.PipeLineUtil;
import com.huawei.fastresolve.common.util.TqlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 性能KPI数据转换插件。
 * 读入资源数据和采集指标数据，
 * 通过关联、汇聚计算转换为8001和5019资源的数据对象，
 * 然后将转换后的数据输出至Topic和文件。
 */
@Plugin(
        name = "PerfReportAdaptorPlugin",
        version = "1.0.1",
        engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS)
public class PerfReportAdaptorPlugin extends FaultModelSortDataFlow {
    private static final long serialVersionUID = -1L;
    /**
     * Input table names that the queries read, substituted through #{...} placeholders rather than
     * concatenated into the SQL. The 8002 and 8003 tables serve both steps, but with different
     * keys: the 8001 step joins 8002 on r8002_p1009 and 8003 on r8003_p1007, while the 5019 step
     * joins 8002 on r8002_p1019 and 8003 on r8003_p1043.
     */
    private static final String INV_RES_8001_TBL = "file_inventory_res_8001_source_output";
    private static final String INV_RES_8002_TBL = "file_inventory_res_8002_source_output";
    private static final String INV_RES_8003_TBL = "file_inventory_res_8003_source_output";
    private static final String INV_RES_5019_TBL = "file_inventory_res_5019_source_output";
    /**
     * Collected sample tables. 90002 rows are matched on period 300, and 90004 and 53026 rows on
     * period 900. Each is also filtered to a time_id equal to the batch start time, so samples
     * from other batches never enter an aggregate.
     */
    private static final String COLLECT_U2KPMS_90002_TBL = "collect_u2kpms_90002_source_output";
    private static final String COLLECT_U2KPMS_90004_TBL = "collect_u2kpms_90004_source_output";
    private static final String COLLECT_U2KPMS_53026_TBL = "collect_u2kpms_53026_source_output";

    /**
     * Previously stored 5019 output, read back only by the 5019/8003 query, at a time_id 86400000
     * below the batch start. The growth percentages are computed against it, and this class never
     * writes to it.
     */
    private static final String OLAP_DATA_RES_5019_TBL = "olap_data_res_5019_15_output";

    /**
     * Key of the property that transform looks up in the pipeline execution context at the start
     * of each run.
     */
    private static final String BATCH_START_TIME = "batchStartTime";
    /**
     * Batch start time shared by both steps. It is substituted as #{batchStartTime} both as the
     * time_id filter on every sample join and as the time_id column of every output row. It must
     * therefore be a value the SQL can compare with time_id and subtract 86400000 from.
     */
    private String batchTaskStartTime;

    /**
     * Wildcard map port holding the inputs connected to this stage; it is passed whole to
     * sparkInit before any query runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * Topic sink for the finished 8001 records; the same Dataset is also sent to file8001Sink.
     */
    @Port(name = "topic_data_res_8001_15_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8001Sink;

    /**
     * Topic sink for the finished 5019 records; the same Dataset is also sent to file5019Sink.
     */
    @Port(name = "topic_data_res_5019_15_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic5019Sink;

    /**
     * File sink that receives the same 8001 Dataset as topic8001Sink, written right after it.
     */
    @Port(name = "data_res_8001_15_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8001Sink;

    /**
     * File sink that receives the same 5019 Dataset as topic5019Sink, written right after it.
     */
    @Port(name = "data_res_5019_15_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file5019Sink;

    /**
     * Injected execution context, used here only to read the batch start time property.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    /**
     * 将8001和5019资源数据转换后输出至Topic和文件。
     */
    @Override
    public void transform() {
        // This has to run before either step, because both copy the field into their parameter
        // maps and their SQL uses it in filters and output columns.
        batchTaskStartTime = pipelineExecutionContext.getProperty(BATCH_START_TIME);
        // Called once per run on the full input port map, before the first SQL query is issued.
        sparkInit(input);
        // The two steps register differently named temporary views and neither reads the other's
        // views. Their order therefore only decides which pair of sinks is written first.
        transForm8001();
        // 5019资源类型数据的计算和转换
        transForm5019();
    }

    /**
     * 用于执行8001资源类型数据的相关计算和转换。
     */
    private void transForm8001() {
        // Parameters for the three 8001 queries, where each #{key} in the SQL names an entry here.
        // The 8001/8002 query uses the 8001, 8002 and 90004 tables. The property query uses only
        // the 8001 table. The 8001/8003 query uses the 8001, 8003 and 90002 tables.
        Map<String, String> params = new HashMap<>();
        params.put("invTable8001", INV_RES_8001_TBL);
        // 8002 rows are matched to 8001 resources through r8002_p1009, and their own r8002_p1004
        // is the key that the 90004 samples carry as res_ins_id.
        params.put("invTable8002", INV_RES_8002_TBL);
        // 8003 rows are matched to 8001 resources through r8003_p1007, and their r8003_p1004 is
        // the key that the 90002 samples carry as res_ins_id.
        params.put("invTable8003", INV_RES_8003_TBL);
        params.put("collectTable90002", COLLECT_U2KPMS_90002_TBL);
        params.put("collectTable90004", COLLECT_U2KPMS_90004_TBL);
        params.put("batchStartTime", batchTaskStartTime);

        // 关联8001、8002
        Dataset<Row> data80018002 = SparkUtils.doSQL(TqlUtil.praseTql(
                "select  " + "temp.res_ins_id,temp.r8001_i10001,temp.r8001_i10002,temp.r8001_i10003,"
                        + "temp.r8001_i10004,temp.r8001_i10005, " + "temp.r8001_i10006,temp.r8001_i10010,"
                        + "temp.r8001_i10011,temp.r8001_i11052,temp.r8001_i11053, "
                        + "temp.r8001_i11054,case when temp.r8001_i10006 >= 0 or temp.r8001_i10004 >= 0 then ("
                        + " case when temp.r8001_i10006 >= thread.threshold_i10005 or "
                        + "temp.r8001_i10004 >= thread.threshold_i10003  then cast(100 as double) else cast(0 as double) end)"
                        + " else cast(0 as double)  end as r8001_i11055 from (select  "
                        + " inventory_8001.r8001_p1004 as res_ins_id, "
                        + "max(u2kpms_90004.r90004_i103752) as r8001_i10001,   "
                        + "avg(case when u2kpms_90004.r90004_i103752 = -1.879048191E9  "
                        + "then null else u2kpms_90004.r90004_i103752 end) as r8001_i10002, "
                        + "max(u2kpms_90004.r90004_i100872) as r8001_i10003,   "
                        + "avg(case when u2kpms_90004.r90004_i100872 = -1.879048191E9  "
                        + "then null else u2kpms_90004.r90004_i100872 end) as r8001_i10004, "
                        + "max(u2kpms_90004.r90004_i100006) as r8001_i10005,   "
                        + "avg(case when u2kpms_90004.r90004_i100006 = -1.879048191E9  "
                        + "then null else u2kpms_90004.r90004_i100006 end) as r8001_i10006, "
                        + "max(u2kpms_90004.r90004_i100006) as r8001_i10010, "
                        + "max(u2kpms_90004.r90004_i100006) as r8001_i10011,   "

                        // 计算8001绑定的主控板该指标值
                        + " max(case when lower(inventory_8002.r8002_p1219) = 'master'  "
                        + "then u2kpms_90004.r90004_i100006 else -1.879048191E9 end ) as r8001_i11052, "

                        + "max(case when lower(inventory_8002.r8002_p1219) = 'master'  "
                        + "then u2kpms_90004.r90004_i100872 else -1.879048191E9 end ) as r8001_i11053, "
                        + "max(case when lower(inventory_8002.r8002_p1219) = 'master'  "
                        + "then u2kpms_90004.r90004_i103752 else -1.879048191E9 end ) as r8001_i11054  " + "from  "
                        + "#{invTable8001} as inventory_8001  "
                        + "inner join #{invTable8002} as inventory_8002 "
                        + "on inventory_8001.r8001_p1004 = inventory_8002.r8002_p1009   "
                        + " inner join #{collectTable90004} as u2kpms_90004 "
                        + "on u2kpms_90004.period = cast(900 as double)   "
                        + " and u2kpms_90004.time_id = #{batchStartTime}   "
                        + " and inventory_8002.r8002_p1004 = u2kpms_90004.res_ins_id   "
                        + " group by inventory_8001.r8001_p1004  ) as temp  "
                        + "cross join (select threshold_i10001,threshold_i10003,threshold_i10005  "
                        + "from ThresholdValuePlugin_threshold_alarm_8001 limit 1) as thread",
                params));

        // 8001资源本身的属性及默认指标值
        Dataset<Row> data8001 = SparkUtils.doSQL(TqlUtil.praseTql(
                "select "
                        + " inventory_8001.r8001_p1004 as res_ins_id,  "
                        + " NIUUID(unix_timestamp()) as row_id, "
                        + " inventory_8001.r8001_p1001,   "
                        + "inventory_8001.r8001_p1002,"
                        + "inventory_8001.r8001_p1003,"
                        + "inventory_8001.r8001_p1004,   "
                        + "inventory_8001.r8001_p1005, "
                        + "inventory_8001.r8001_p1006,"
                        + "inventory_8001.r8001_p1007,   "
                        + "inventory_8001.r8001_p1008,"
                        + "inventory_8001.r8001_p1009,"
                        + "inventory_8001.r8001_p1010,   "
                        + "inventory_8001.r8001_p1011,"
                        + "inventory_8001.r8001_p1012,"
                        + "inventory_8001.r8001_p1013,   "
                        + "inventory_8001.r8001_p1014,"
                        + "inventory_8001.r8001_p1015,"
                        + "inventory_8001.r8001_p1016,  "
                        + " inventory_8001.r8001_p1017,"
                        + "inventory_8001.r8001_p1018,"
                        + "inventory_8001.r8001_p1019,   "
                        + "inventory_8001.r8001_p1020,"
                        + "inventory_8001.r8001_p1021,"
                        + "inventory_8001.r8001_p1022,   "
                        + "inventory_8001.r8001_p1023,"
                        + "inventory_8001.r8001_p1024,"
                        + "inventory_8001.r8001_p1025,   "
                        + "inventory_8001.r8001_p1026,"
                        + "inventory_8001.r8001_p1027,"
                        + "inventory_8001.r8001_p1028,   "
                        + "inventory_8001.r8001_p1029,"
                        + "inventory_8001.r8001_p1030,"
                        + "inventory_8001.r8001_p1031,   "
                        + "inventory_8001.r8001_p1035,"
                        + "inventory_8001.r8001_p1036,"
                        + "inventory_8001.r8001_p1037,   "
                        + "inventory_8001.r8001_p1039,"
                        + "inventory_8001.r8001_p1040,"
                        + "inventory_8001.r8001_p1041,   "
                        + "inventory_8001.r8001_p1042,"
                        + "inventory_8001.r8001_p1043,"
                        + "inventory_8001.r8001_p1044,   "
                        + "inventory_8001.r8001_p1045,"
                        + "inventory_8001.r8001_p1046,"
                        + "inventory_8001.r8001_p1047,   "
                        + "inventory_8001.r8001_p1048,"
                        + "inventory_8001.r8001_p1049,"
                        + "inventory_8001.r8001_p1050,   "
                        + "inventory_8001.r8001_p1051,"
                        + "inventory_8001.r8001_p1052,"
                        + "inventory_8001.r8001_p1053,   "
                        + "inventory_8001.r8001_p1054,"
                        + "inventory_8001.r8001_p1055,"
                        + "inventory_8001.r8001_p1056,   "
                        + "inventory_8001.r8001_p1057,"
                        + "inventory_8001.r8001_p1058,"
                        + "inventory_8001.r8001_p1059,   "
                        + "inventory_8001.r8001_p1100,"
                        + "inventory_8001.r8001_p1101,"
                        + "inventory_8001.r8001_p1102,   "
                        + "inventory_8001.r8001_p1104,"
                        + "inventory_8001.r8001_p1105,"
                        + "inventory_8001.r8001_p1211,   "
                        + "inventory_8001.r8001_p1212,"
                        + "inventory_8001.r8001_p1213,"
                        + "inventory_8001.r8001_p1214,   "
                        + "inventory_8001.r8001_p1902,"
                        + "inventory_8001.r8001_p1216,   "
                        + "ifnull(inventory_8001.r8001_p1217,"
                        + "inventory_8001.r8001_p1002) as r8001_p1217,   "
                        + "inventory_8001.r8001_p1218 * 1000 as r8001_p1218, "
                        + "cast(-1879048191 as double) as r8001_i10012,   "
                        + "cast(-1879048191 as double) as r8001_i10013, "
                        + "cast(-1879048191 as double) as r8001_i10014,   "
                        + "cast(-1879048191 as double) as r8001_i10015, "
                        + "cast(-1879048191 as double) as r8001_i10016,   "
                        + "cast(-1879048191 as double) as r8001_i10017, "
                        + "cast(-1879048191 as double) as r8001_i10018,   "
                        + "cast(-1879048191 as double) as r8001_i10019, "
                        + "cast(-1879048191 as double) as r8001_i10020,   "
                        + "cast(-1879048191 as double) as r8001_i10021, "
                        + "cast(-1879048191 as double) as r8001_i10022,   "
                        + "cast(-1879048191 as double) as r8001_i10023, "
                        + "cast(-1879048191 as double) as r8001_i10024,   "
                        + "cast(-1879048191 as double) as r8001_i10025, "
                        + "cast(-1879048191 as double) as r8001_i10026,   "
                        + "cast(-1879048191 as double) as r8001_i10027, "
                        + "cast(-1879048191 as double) as r8001_i10028,   "
                        + "cast(-1879048191 as double) as r8001_i10029  "
                        + "from  #{invTable8001} as inventory_8001 ",
                params));

        // 关联8001和8003
        Dataset<Row> data80018003 = SparkUtils.doSQL(TqlUtil.praseTql("  select  "
                        + "inventory_8001.r8001_p1004 as res_ins_id, "
                        + "NISUM(NIIF(inventory_8003.r8003_p1036 == cast(1 as double),"
                        + "u2kpms_90002.r90002_i100458, "
                        + "cast(0 as double)) * inventory_8003.r8003_p1008) / NIMAX(inventory_8001.r8001_p1214) "
                        + "as r8001_i11030, "
                        + "NISUM(NIIF(inventory_8003.r8003_p1036 == cast(1 as double),"
                        + "u2kpms_90002.r90002_i100457, "
                        + "cast(0 as double)) * inventory_8003.r8003_p1008) / NIMAX(inventory_8001.r8001_p1214) "
                        + "as r8001_i11031 "
                        + "from #{invTable8001} as inventory_8001  "
                        + "inner join #{invTable8003} as inventory_8003 "
                        + "on inventory_8001.r8001_p1004 = inventory_8003.r8003_p1007 "
                        + "inner join #{collectTable90002} as u2kpms_90002 "
                        + "on u2kpms_90002.period = cast(300 as double) "
                        + "and u2kpms_90002.time_id = #{batchStartTime} "
                        + "and inventory_8003.r8003_p1004 = u2kpms_90002.res_ins_id  "
                        + "group by inventory_8001.r8001_p1004",
                params));

        // View of the 8001/8002 aggregation, with one row per r8001_p1004 built from its 8002 rows
        // and their 900-period 90004 samples. The averages turn the -1.879048191E9 marker into
        // null so that it is skipped, while the max columns keep it. Columns i11052 to i11054 take
        // the max over rows whose r8002_p1219 is 'master' (compared case-insensitively); all other
        // rows contribute the marker. Because the query cross-joins one threshold row, an empty
        // ThresholdValuePlugin_threshold_alarm_8001 table leaves this view empty.
        String tempView80018002 = "SQL_8001_8002_output";
        // View of every 8001 inventory row with its properties and a row_id from
        // NIUUID(unix_timestamp()). r8001_p1217 falls back to r8001_p1002 when null, and
        // r8001_p1218 is multiplied by 1000, so 5 becomes 5000. Indicators i10012 to i10029 are
        // all fixed at -1879048191. With no join involved, this is the only view that carries
        // every 8001 resource, and it is the base of the final select.
        String tempView8001 = "SQL_8001_output";
        // View of the 8001/8003 aggregation over 300-period 90002 samples. For each r8001_p1004 it
        // sums sample times r8003_p1008 over the 8003 rows whose r8003_p1036 equals 1 (other rows
        // add 0), then divides by the max r8001_p1214. Example: rows 10×2 and 5×4 with r8001_p1214
        // of 8 give r8001_i11030 = 40/8 = 5. A resource with no matching 8003 row or sample is
        // absent from this view.
        String tempView80018003 = "SQL_8001_8003_output";

        // r8001_i11055 is 100 when either average reaches its threshold, and 0 otherwise. For
        // example, an i10006 average of 85 against a threshold_i10005 of 80 gives 100. If both
        // averages are null, the outer condition is unknown and the result is 0; if both are
        // negative, the result is also 0.
        data80018002.createOrReplaceTempView(tempView80018002);
        // Temporary views are session-scoped and replaced by name, so each run overwrites the
        // views left by the previous run instead of failing.
        data8001.createOrReplaceTempView(tempView8001);
        // All three views must be registered before the final query, which reads them only through
        // the names placed in paramsNext.
        data80018003.createOrReplaceTempView(tempView80018003);

        // 各个汇聚结果更新至对应的字段中
        // 进而形成最终的8001输出集合
        Map<String, String> paramsNext = new HashMap<>();
        // A separate map for the final query, whose keys point at the temporary view names rather
        // than at input tables.
        paramsNext.put("output8001", tempView8001);
        paramsNext.put("output80018002", tempView80018002);
        paramsNext.put("output80018003", tempView80018003);
        // Needed again because the final select writes the batch time into each row as time_id.
        paramsNext.put("batchStartTime", batchTaskStartTime);

        // Builds the final 8001 set from the property view, left-joining both aggregation views on
        // res_ins_id. Each joined indicator goes through NIISNULL2 with -1879048191 as the
        // fallback, so a resource without board samples still appears, carrying that constant. The
        // where clause drops 'MXU' rows. Rows whose r8001_p1030 is null are dropped as well,
        // because a != comparison with null is not true in SQL.
        Dataset<Row> output = SparkUtils.doSQL(TqlUtil.praseTql(
                "select  #{batchStartTime} as time_id,  " + "output_8001.res_ins_id,   "
                        + "output_8001.row_id,  "
                        + "output_8001.r8001_p1001,  "
                        + "output_8001.r8001_p1002,   "
                        + "output_8001.r8001_p1003, "
                        + "output_8001.r8001_p1004,  "
                        + "output_8001.r8001_p1005,   "
                        + "output_8001.r8001_p1006, "
                        + "output_8001.r8001_p1007,  "
                        + "output_8001.r8001_p1008,   "
                        + "output_8001.r8001_p1009, "
                        + "output_8001.r8001_p1010,  "
                        + "output_8001.r8001_p1011,   "
                        + "output_8001.r8001_p1012, "
                        + "output_8001.r8001_p1013,  "
                        + "output_8001.r8001_p1014,   "
                        + "output_8001.r8001_p1015, "
                        + "output_8001.r8001_p1016,  "
                        + "output_8001.r8001_p1017,   "
                        + "output_8001.r8001_p1018, "
                        + "output_8001.r8001_p1019, "
                        + "output_8001.r8001_p1020,   "
                        + "output_8001.r8001_p1021, "
                        + "output_8001.r8001_p1022, "
                        + "output_8001.r8001_p1023,   "
                        + "output_8001.r8001_p1024, "
                        + "output_8001.r8001_p1025, "
                        + "output_8001.r8001_p1026,   "
                        + "output_8001.r8001_p1027, "
                        + "output_8001.r8001_p1028, "
                        + "output_8001.r8001_p1029,   "
                        + "output_8001.r8001_p1030, "
                        + "output_8001.r8001_p1031, "
                        + "output_8001.r8001_p1035,   "
                        + "output_8001.r8001_p1036, "
                        + "output_8001.r8001_p1037, "
                        + "output_8001.r8001_p1039,   "
                        + "output_8001.r8001_p1040, "
                        + "output_8001.r8001_p1041, "
                        + "output_8001.r8001_p1042,   "
                        + "output_8001.r8001_p1043, "
                        + "output_8001.r8001_p1044, "
                        + "output_8001.r8001_p1045,   "
                        + "output_8001.r8001_p1046, "
                        + "output_8001.r8001_p1047, "
                        + "output_8001.r8001_p1048,   "
                        + "output_8001.r8001_p1049, "
                        + "output_8001.r8001_p1050,"
                        + "output_8001.r8001_p1051,   "
                        + "output_8001.r8001_p1052, "
                        + "output_8001.r8001_p1053, "
                        + "output_8001.r8001_p1054,   "
                        + "output_8001.r8001_p1055, "
                        + "output_8001.r8001_p1056, "
                        + "output_8001.r8001_p1057,   "
                        + "output_8001.r8001_p1058, "
                        + "output_8001.r8001_p1059, "
                        + "output_8001.r8001_p1100,   "
                        + "output_8001.r8001_p1101, "
                        + "output_8001.r8001_p1102, "
                        + "output_8001.r8001_p1104,   "
                        + "output_8001.r8001_p1105, "
                        + "output_8001.r8001_p1211, "
                        + "output_8001.r8001_p1212,   "
                        + "output_8001.r8001_p1213, "
                        + "output_8001.r8001_p1214, "
                        + "output_8001.r8001_p1902,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10001,"
                        + "cast(-1879048191 as double)) as r8001_i10001,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10002,"
                        + "cast(-1879048191 as double)) as r8001_i10002,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10003,"
                        + "cast(-1879048191 as double)) as r8001_i10003,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10004,"
                        + "cast(-1879048191 as double)) as r8001_i10004,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10005,"
                        + "cast(-1879048191 as double)) as r8001_i10005,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10006,"
                        + "cast(-1879048191 as double)) as r8001_i10006,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10010,"
                        + "cast(-1879048191 as double)) as r8001_i10010,   "
                        + "NIISNULL2(output_8001_8002.r8001_i10011,"
                        + "cast(-1879048191 as double)) as r8001_i10011,   "
                        + "output_8001.r8001_i10012, "
                        + "output_8001.r8001_i10013,   "
                        + "output_8001.r8001_i10014,   "
                        + "output_8001.r8001_i10015, "
                        + "output_8001.r8001_i10016, "
                        + "output_8001.r8001_i10017,   "
                        + "output_8001.r8001_i10018, "
                        + "output_8001.r8001_i10019, "
                        + "output_8001.r8001_i10020,   "
                        + "output_8001.r8001_i10021, "
                        + "output_8001.r8001_i10022, "
                        + "output_8001.r8001_i10023,   "
                        + "output_8001.r8001_i10024, "
                        + "output_8001.r8001_i10025, "
                        + "output_8001.r8001_i10026,   "
                        + "output_8001.r8001_i10027, "
                        + "output_8001.r8001_i10028, "
                        + "output_8001.r8001_i10029,   "
                        + "NIISNULL2(output_8001_8003.r8001_i11030,"
                        + "cast(-1879048191 as double)) as r8001_i11030,   "
                        + "NIISNULL2(output_8001_8003.r8001_i11031,"
                        + "cast(-1879048191 as double)) as r8001_i11031,   "
                        + "output_8001.r8001_p1216,   "
                        + "output_8001.r8001_p1217,   "
                        + "NIISNULL2(output_8001_8002.r8001_i11052,"
                        + "cast(-1879048191 as double)) as r8001_i11052,   "
                        + "NIISNULL2(output_8001_8002.r8001_i11053,"
                        + "cast(-1879048191 as double)) as r8001_i11053,   "
                        + "NIISNULL2(output_8001_8002.r8001_i11054,"
                        + "cast(-1879048191 as double)) as r8001_i11054,   "
                        + "NIISNULL2(output_8001_8002.r8001_i11055,"
                        + "cast(-1879048191 as double)) as r8001_i11055,   "
                        + "output_8001.r8001_p1218  "
                        + "from   #{output8001} as output_8001   "
                        + "left join #{output80018002} as output_8001_8002 "
                        + "on output_8001.res_ins_id = output_8001_8002.res_ins_id   "
                        + "left join #{output80018003} as output_8001_8003 "
                        + "on output_8001.res_ins_id = output_8001_8003.res_ins_id   "
                        // 对于MXU类型的boards、滤掉即可
                        + "where output_8001.r8001_p1030 != 'MXU' ",
                paramsNext));

        // The same output Dataset goes to both sinks through PipeLineUtil.outWriteNext, together
        // with the sparkUtil inherited from the base class, first to the topic and then to the
        // file.
        PipeLineUtil.outWriteNext(output, topic8001Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8001Sink, sparkUtil);
    }

    /**
     * 用于执行5019资源类型数据的相关计算和转换。
     */
    private void transForm5019() {
        // 5019资源和其他资源之间的汇聚维度上存在着包含的关系，
        // 在需要与其他资源进行汇聚、计算的时候，需要通过其下的8002、8003资源建立起相互之间的关联。
        Map<String, String> params = new HashMap<>();
        // Parameters for the three 5019 queries. A 5019 resource reaches its boards through the
        // 8002 rows whose r8002_p1019 names it and through the 8003 rows whose r8003_p1043 names
        // it. None of the 8001 step's views are used here.
        params.put("invTable5019", INV_RES_5019_TBL);
        // 53026 samples at period 900 supply the resource's own indicators i10001 to i10003 and
        // i10007.
        params.put("collectTable53026", COLLECT_U2KPMS_53026_TBL);
        params.put("batchStartTime", batchTaskStartTime);
        params.put("invTable8002", INV_RES_8002_TBL);
        params.put("collectTable90004", COLLECT_U2KPMS_90004_TBL);
        params.put("invTable8003", INV_RES_8003_TBL);
        params.put("collectTable90002", COLLECT_U2KPMS_90002_TBL);
        // Needed only by the 8003 query, which reads the stored values from one batch offset
        // earlier to compute change percentages.
        params.put("olap5019Output", OLAP_DATA_RES_5019_TBL);

        // 5019的本身指标的计算
        Dataset<Row> data5019 = SparkUtils.doSQL(TqlUtil.praseTql("select  u2kpms_53026.time_id, "
                        + " inventory_5019.r5019_p1004 as res_ins_id, "
                        + "NIUUID(unix_timestamp()) as row_id,  "
                        + "inventory_5019.r5019_p1001 as r5019_p1001, "
                        + "inventory_5019.r5019_p1002 as r5019_p1002,  "
                        + "inventory_5019.r5019_p1003 as r5019_p1003,  "
                        + "inventory_5019.r5019_p1004 as r5019_p1004,  "
                        + "inventory_5019.r5019_p1005 as r5019_p1005, "
                        + "inventory_5019.r5019_p1006 as r5019_p1006,  "
                        + "inventory_5019.r5019_p1007 as r5019_p1007, "
                        + "inventory_5019.r5019_p1008 as r5019_p1008,  "
                        + "inventory_5019.r5019_p1009 as r5019_p1009,  "
                        + "inventory_5019.r5019_p1100 as r5019_p1100,  "
                        + "inventory_5019.r5019_p1101 as r5019_p1101,  "
                        + "inventory_5019.r5019_p1102 as r5019_p1102,  "
                        + "inventory_5019.r5019_p1105 as r5019_p1105,  "
                        + "inventory_5019.r5019_p1211 as r5019_p1211,  "
                        + "inventory_5019.r5019_p1212 as r5019_p1212,  "
                        + "inventory_5019.r5019_p1902 as r5019_p1902,  "
                        + "u2kpms_53026.r53026_i10001 as r5019_i10001,  "
                        + "u2kpms_53026.r53026_i10002 as r5019_i10002,  "
                        + "u2kpms_53026.r53026_i10003 as r5019_i10003,  "
                        + "cast(-1879048191 as double) as r5019_i10004,  "
                        + "cast(-1879048191 as double) as r5019_i10005, "
                        + "cast(-1879048191 as double) as r5019_i10006,  "
                        + "u2kpms_53026.r53026_i10007 as r5019_i10007,  "
                        + "cast(-1879048191 as double) as r5019_i10014,  "
                        + "cast(-1879048191 as double) as r5019_i10015, "
                        + "cast(-1879048191 as double) as r5019_i10016,  "
                        + "cast(-1879048191 as double) as r5019_i10017, "
                        + "cast(-1879048191 as double) as r5019_i10018,  "
                        + "cast(-1879048191 as double) as r5019_i10019  "
                        + "from  #{invTable5019} as inventory_5019  "
                        + "inner join #{collectTable53026} as u2kpms_53026 "
                        + "on u2kpms_53026.period = cast(900 as double)  "
                        + "and u2kpms_53026.time_id = #{batchStartTime}  "
                        + "and inventory_5019.r5019_p1004 = u2kpms_53026.res_ins_id",
                params));

        // 8002的相关指标计算
        Dataset<Row> data50198002 = SparkUtils.doSQL(TqlUtil.praseTql("select   output.r5019_p1004,"
                        + "  output.r5019_i10020,   "
                        + "output.r5019_i10021,  "
                        + "NIIF(output.r5019_i10021 = cast(-1879048191 as double),"
                        + "      cast(-1879048191 as double),"
                        + "       (output.r5019_i10021 / output.r5019_i10020) * cast(100 as double))"
                        + " as r5019_i10022, "
                        + "  output.r5019_i10023, "
                        + "NIIF(output.r5019_i10023 = cast(-1879048191 as double),"
                        + "       cast(-1879048191 as double),"
                        + "       (output.r5019_i10023 / output.r5019_i10020) * cast(100 as double) "
                        + ") as r5019_i10024,   "
                        + "output.r5019_i10025,"
                        + " NIIF(output.r5019_i10025 = cast(-1879048191 as double),"
                        + "       cast(-1879048191 as double),"
                        + "       (output.r5019_i10025 / output.r5019_i10020) * cast(100 as double)) "
                        + "as r5019_i10026         "
                        + "from  ( select inventory_5019.r5019_p1004 as r5019_p1004,  "
                        + "     NICOUNT(inventory_8002.r8002_p1004) as r5019_i10020, "
                        + "NISUM(NIIF("
                        + "     u2kpms_90004.r90004_i100006 >= inventory_8002.r8002_p1013, " + " cast(1 as double), "
                        + "    cast(0 as double) ) ) as r5019_i10021, "
                        + "NISUM(" + " NIIF("
                        + "     u2kpms_90004.r90004_i100872 >= inventory_8002.r8002_p1014,"
                        + "cast(1 as double), " + "    cast(0 as double) )) as r5019_i10023, "
                        + "NISUM( "
                        + " NIIF(" + "     u2kpms_90004.r90004_i103752 >= inventory_8002.r8002_p1015,"
                        + " cast(1 as double), " + "    cast(0 as double) ) ) as r5019_i10025 "
                        + " from       #{invTable5019} as inventory_5019 "
                        + "    inner join #{invTable8002} as inventory_8002 "
                        + "on inventory_5019.r5019_p1004 = inventory_8002.r8002_p1019  "
                        + "   inner join #{collectTable90004} as u2kpms_90004 "
                        + "on inventory_8002.r8002_p1004 = u2kpms_90004.res_ins_id  "
                        + "     and u2kpms_90004.period = cast(900 as double) "
                        + "and u2kpms_90004.time_id = #{batchStartTime}  "
                        + " group by inventory_5019.r5019_p1004) as output",
                params));

        // 8003相关的计算
        Dataset<Row> data50198003 = SparkUtils.doSQL(TqlUtil.praseTql("select   "
                        + "cur_output.r5019_p1004,   "
                        + "cur_output.r5019_i10008,   "
                        + "cur_output.r5019_i10009, "
                        + "cur_output.r5019_i10010, "
                        + "NIIF( "
                        + " olap_5019_his.r5019_i10008 is null"
                        + "   or olap_5019_his.r5019_i10008 = 0, cast(100 as double),"
                        + "(   cur_output.r5019_i10008 - olap_5019_his.r5019_i10008 " + "  ) * cast(100 as double)"
                        + " / olap_5019_his.r5019_i10008) as r5019_i10011, "
                        + "NIIF(" + "   olap_5019_his.r5019_i10009 is null"
                        + "   or olap_5019_his.r5019_i10009 = 0,  cast(100 as double),"
                        + "(   cur_output.r5019_i10009 - olap_5019_his.r5019_i10009 "
                        + "  ) * cast(100 as double) / olap_5019_his.r5019_i10009) as r5019_i10012, "
                        + "NIIF(" + "   olap_5019_his.r5019_i10010 is null"
                        + "   or olap_5019_his.r5019_i10010 = 0, cast(100 as double),"
                        + "(   " + "cur_output.r5019_i10010 - olap_5019_his.r5019_i10010 " + "  ) * cast(100 as"
                        + " double) / olap_5019_his.r5019_i10010 ) as r5019_i10013  "
                        + "from  (       "
                        + "select inventory_5019.r5019_p1004,       "
                        + "NISUM(u2kpms_90002.r90002_i104033) as r5019_i10008,       "
                        + "NISUM(u2kpms_90002.r90002_i104032) as r5019_i10009,  "
                        + "NISUM( " + "      u2kpms_90002.r90002_i104032 + u2kpms_90002.r90002_i104033)"
                        + " as r5019_i10010 " + "      from  #{invTable5019} as inventory_5019 "
                        + "    inner join #{invTable8003} as inventory_8003 "
                        + "on inventory_5019.r5019_p1004 = inventory_8003.r8003_p1043 "
                        + "    inner join #{collectTable90002} as u2kpms_90002 "
                        + "on inventory_8003.r8003_p1004 = u2kpms_90002.res_ins_id "
                        + "   " + "       and u2kpms_90002.period = cast(300 as double) "
                        + "          and u2kpms_90002.time_id = #{batchStartTime}  " + "group by          "
                        + " inventory_5019.r5019_p1004) as cur_output  "
                        + "left join ( select           olap_5019_output.r5019_p1004, "
                        + "olap_5019_output.r5019_i10008,          "
                        + " olap_5019_output.r5019_i10009, " + "olap_5019_output.r5019_i10010   "
                        + "from           #{olap5019Output} as olap_5019_output " + "where           "
                        + "olap_5019_output.time_id = #{batchStartTime} - 86400000  "
                        + " ) as olap_5019_his on cur_output.r5019_p1004 = olap_5019_his.r5019_p1004", params));

        // 上述计算的临时结果注册为临时视图
        String tempView5019 = "SQL_5019_output";
        // View of the 8002 board statistics per r5019_p1004 over 900-period 90004 samples.
        // r5019_i10020 counts the joined 8002/sample rows. i10021, i10023 and i10025 count the
        // rows whose sample reaches the board's own limit in r8002_p1013, p1014 or p1015. Each
        // count then becomes a percentage of i10020, so 1 out of 4 gives 25. The NIIF guards
        // compare each count with -1879048191 and return that constant rather than dividing.
        String tempView50198002 = "SQL_5019_8002_output";
        // View of the 8003 totals per r5019_p1004 over 300-period 90002 samples: i10008 and i10009
        // sum the two sample columns, and i10010 sums them together. i10011 to i10013 give the
        // percent change against the stored output row, so 150 now against 100 before gives 50.
        // When no earlier row matches, or its value is 0, the result is 100 instead of a division.
        String tempView50198003 = "SQL_5019_8003_output";

        // The 5019 base comes from an inner join with the 53026 samples. A 5019 resource with no
        // 900-period sample at this batch time therefore has no row at all in the final output,
        // unlike the 8001 step, which keeps every inventory row. If several samples match one
        // resource, the base holds one row per sample.
        data5019.createOrReplaceTempView(tempView5019);
        // Registered under names distinct from the 8001 step's views, so both steps can share one
        // Spark session without overwriting each other.
        data50198002.createOrReplaceTempView(tempView50198002);
        data50198003.createOrReplaceTempView(tempView50198003);

        // 各个汇聚结果更新至对应的字段中
        // 进而形成最终的5019数据输出集合
        Map<String, String> paramsNext = new HashMap<>();
        // These keys refer to the three 5019 views just registered, and they are read only by the
        // final query below.
        paramsNext.put("output5019", tempView5019);
        paramsNext.put("output50198002", tempView50198002);
        paramsNext.put("output50198003", tempView50198003);
        paramsNext.put("batchStartTime", batchTaskStartTime);

        // Builds the final 5019 set from the base view, left-joining the 8002 and 8003 views on
        // res_ins_id = r5019_p1004. The keys agree because the base took res_ins_id from
        // r5019_p1004. Every indicator, including the ones already fixed, is cast to double and
        // passed through NIISNULL2 with -1879048191. As a result, null sample values and missing
        // joins both come out as that constant. time_id comes from the batch parameter, not from
        // the base view's sample column.
        Dataset<Row> output = SparkUtils.doSQL(TqlUtil.praseTql(
                "select  #{batchStartTime} as time_id, " + "output_5019.res_ins_id,  "
                        + "output_5019.row_id, "
                        + "output_5019.r5019_p1001,  "
                        + "output_5019.r5019_p1002,  "
                        + "output_5019.r5019_p1003,  "
                        + "output_5019.r5019_p1004, "
                        + "output_5019.r5019_p1005,  "
                        + "output_5019.r5019_p1006,  "
                        + "output_5019.r5019_p1007, "
                        + "output_5019.r5019_p1008,  "
                        + "output_5019.r5019_p1009,  "
                        + "output_5019.r5019_p1100, "
                        + "output_5019.r5019_p1101,  "
                        + "output_5019.r5019_p1102,  "
                        + "output_5019.r5019_p1105, "
                        + "output_5019.r5019_p1211,  "
                        + "output_5019.r5019_p1212,  "
                        + "output_5019.r5019_p1902,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10001 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10001,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10002 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10002,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10003 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10003,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10004 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10004,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10005 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10005,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10006 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10006,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10007 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10007,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10008 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10008,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10009 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10009,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10010 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10010,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10011 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10011,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10012 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10012,  "
                        + "NIISNULL2(cast(output_5019_8003.r5019_i10013 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10013,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10014 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10014,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10015 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10015,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10016 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10016,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10017 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10017,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10018 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10018,  "
                        + "NIISNULL2(cast(output_5019.r5019_i10019 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10019,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10020 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10020,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10021 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10021,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10022 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10022,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10023 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10023,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10024 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10024,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10025 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10025,  "
                        + "NIISNULL2(cast(output_5019_8002.r5019_i10026 as double),"
                        + "cast(-1879048191 as double)) as r5019_i10026 "
                        + "        from  #{output5019} as output_5019 "
                        + " left join #{output50198002} as output_5019_8002 "
                        + "on output_5019.res_ins_id = output_5019_8002.r5019_p1004 "
                        + " left join #{output50198003} as output_5019_8003 "
                        + "on output_5019.res_ins_id = output_5019_8003.r5019_p1004",
                paramsNext));

        // As in the 8001 step, the same Dataset is sent first to the topic sink and then to the
        // file sink.
        PipeLineUtil.outWriteNext(output, topic5019Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file5019Sink, sparkUtil);
    }
}
