/*
 * Runs a weekly Spark batch aggregation stage over daily performance tables. transform reads the
 * batch start and end times from the pipeline context and prepares Spark with the input map
 * through sparkInit. It then builds one shared params map of source table names plus the batch
 * window and runs nine report aggregations one after another. Each aggregation creates a fresh
 * executor, calls doWeekPeriodAgg(params), and writes the resulting Dataset to a topic_ port and
 * then a data_ port through PipeLineUtil.outWriteNext with the inherited sparkUtil. The ONU step
 * also writes a second dataset, the ONT last-status result, to its own port.
 */
package com.huawei.fastresolve.plugin.report;

import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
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
import com.huawei.fastresolve.plugin.report.impl.AccessCpReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.AccessEthPortReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.AccessNeReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.InterfaceReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.LocationPipeReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.OnuReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.PonUniReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.PonUsageAnalysisReportAggExcutor;
import com.huawei.fastresolve.plugin.report.impl.VlanReportAggExcutor;
import com.huawei.fastresolve.plugin.report.inf.IReportAggPlugin;
import com.huawei.fastresolve.plugin.report.inf.IReportPeriodAgg;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 周性能数聚合
 */
@Plugin(
    name = "PerfTimeAggWeekPlugin",
    version = "1.0.1",
    engineType = EngineType.SPARK_BATCH,
    stageType = StageType.ANALYTICS)
public class PerfTimeAggWeekPlugin extends FaultModelSortDataFlow implements IReportAggPlugin {
    private static final long serialVersionUID = -1L;

    /**
     * Every progress message in this class is logged at WARN level, so the start, batch bounds and
     * per-step end markers still show when INFO output is filtered out.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTimeAggWeekPlugin.class);

    /**
     * The source table names below reach the executors only through getParams, under keys such as
     * perfTable8001_1440; changing a value here changes which table name every executor receives.
     */
    private static final String PERF_RES_8001_1440_TBL = "file_data_res_8001_1440_output";

    private static final String PERF_RES_8002_1440_TBL = "file_data_res_8002_1440_output";

    private static final String PERF_RES_8003_1440_TBL = "file_data_res_8003_1440_output";

    private static final String PERF_RES_8004_1440_TBL = "file_data_res_8004_1440_output";

    private static final String PERF_RES_8006_1440_TBL = "file_data_res_8006_1440_output";

    private static final String PERF_RES_8017_1440_TBL = "file_data_res_8017_1440_output";

    private static final String PERF_RES_11013_1440_TBL = "file_data_res_11013_1440_output";

    private static final String PERF_RES_5019_1440_TBL = "file_data_res_5019_1440_output";

    /**
     * Passed to the executors under the key ontEventTable rather than a perfTable key.
     */
    private static final String DRUID_PON_EVENT_TBL = "druid_pon_event_source_output";

    /**
     * Passed under the key invTable8017; it is the only inventory table in the params map.
     */
    private static final String INV_RES_8017_TBL = "file_inventory_res_8017_output";

    /**
     * ONT最后状态数据
     */
    private static final String FILE_ONT_STATUS = "file_ont_last_status_output";

    /**
     * Wildcard map port that receives every input keyed by name; transform does not read entries
     * itself but hands the whole map to sparkInit.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * 接入设备
     */
    @Port(name = "topic_data_res_8001_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8001Sink;

    /**
     * 板卡
     */
    @Port(name = "topic_data_res_8002_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8002Sink;

    /**
     * 接入端口
     */
    @Port(name = "topic_data_res_8003_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8003Sink;

    /**
     * PON
     */
    @Port(name = "topic_data_res_8004_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8004Sink;

    /**
     * VLAN
     */
    @Port(name = "topic_data_res_8006_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8006Sink;

    /**
     * ONU
     */
    @Port(name = "topic_data_res_8017_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8017Sink;

    /**
     * ONU端口
     */
    @Port(name = "topic_data_res_11013_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic11013Sink;

    /**
     * 局向
     */
    @Port(name = "topic_data_res_5019_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic5019Sink;
    /**
     * PON口利用率分析
     */
    @Port(name = "topic_data_res_8024_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8024Sink;

    /**
     * 接入设备
     */
    @Port(name = "data_res_8001_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8001Sink;

    /**
     * 板卡
     */
    @Port(name = "data_res_8002_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8002Sink;

    /**
     * 接入端口
     */
    @Port(name = "data_res_8003_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8003Sink;

    /**
     * PON
     */
    @Port(name = "data_res_8004_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8004Sink;

    /**
     * VLAN
     */
    @Port(name = "data_res_8006_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8006Sink;

    /**
     * ONU
     */
    @Port(name = "data_res_8017_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8017Sink;

    /**
     * ONU端口
     */
    @Port(name = "data_res_11013_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file11013Sink;
    /**
     * 局向级
     */
    @Port(name = "data_res_5019_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file5019Sink;
    /**
     * PON口利用率分析
     */
    @Port(name = "data_res_8024_10080_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8024Sink;

    /**
     * ONT最后状态数据
     */
    @Port(name = "data_ont_last_status_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> ontStatusSink;

    /**
     * Injected context; transform reads only the batchStartTime and batchEndTime properties from
     * it and forwards them without parsing or checking them.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    /**
     * The nine steps run sequentially on the driver in the order written and share one params map;
     * nothing here catches exceptions, so a failure in one executor or write stops every later
     * step.
     */
    public void transform() {
        LOGGER.warn("perf week time agg start.");
        String batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
        String batchEndTime = pipelineExecutionContext.getProperty("batchEndTime");

        LOGGER.warn("perf week time agg batchStartTime:{}", batchStartTime);
        LOGGER.warn("perf week time agg batchEndTime:{}", batchEndTime);

        // Must run before any aggregation: the executors get only table names through params,
        // never the input map, so they depend on the Spark state set up here.
        sparkInit(input);
        // Built once and passed by reference to every executor; no method here copies it, so any
        // change an executor makes to the map is seen by the steps after it.
        Map<String, String> params = getParams(batchStartTime, batchEndTime);
        // 接入设备
        accessNeReportAgg(params);
        LOGGER.warn("end perf agg  week accessNeReportAgg");
        // 板卡
        accessCpReportAgg(params);
        LOGGER.warn("end perf agg  week accessCpReportAgg");
        // 接入端口
        accessEthPortReportAgg(params);
        LOGGER.warn("end perf agg  week accessEthPortReportAgg");
        // pon
        ponUniReportAgg(params);
        LOGGER.warn("end perf agg  week ponUniReportAgg");
        // vlan
        vlanReportAgg(params);
        LOGGER.warn("end perf agg  week vlanReportAgg");
        // onu
        onuReportAgg(params);
        LOGGER.warn("end perf agg  week onuReportAgg");
        // onu端口
        interfaceReportAgg(params);
        LOGGER.warn("end perf agg  week interfaceReportAgg");
        // 局向级性能
        locationPipeReportAgg(params);
        LOGGER.warn("end perf agg  week locationPipeReportAgg");
        // pon口利用率分析
        ponUsageAnalysisReportAgg(params);
        LOGGER.warn("perf week time agg end.");
    }

    /**
     * Same pattern as the other aggregation methods: a new executor per call, one doWeekPeriodAgg
     * call, and the same Dataset written first to the topic sink, then to the file sink. Spark
     * Datasets are lazy, so each write evaluates the plan unless the executor caches it.
     */
    @Override
    public void accessNeReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new AccessNeReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8001Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8001Sink, sparkUtil);
    }

    @Override
    public void accessCpReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new AccessCpReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8002Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8002Sink, sparkUtil);
    }

    @Override
    public void accessEthPortReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new AccessEthPortReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8003Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8003Sink, sparkUtil);
    }

    @Override
    public void ponUniReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new PonUniReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8004Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8004Sink, sparkUtil);
    }

    @Override
    public void vlanReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new VlanReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8006Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8006Sink, sparkUtil);
    }

    @Override
    public void onuReportAgg(Map<String, String> params) {
        // Declared as the concrete executor type, not IReportPeriodAgg, because this step also
        // calls getOntLastStatus, which the interface calls elsewhere in this class do not need.
        OnuReportAggExcutor instance = new OnuReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        // Computed from the same params before any write; this dataset goes only to ontStatusSink
        // and never to the 8017 ports.
        Dataset<Row> ontLastStatusOutput = instance.getOntLastStatus(params);
        PipeLineUtil.outWriteNext(output, topic8017Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8017Sink, sparkUtil);
        PipeLineUtil.outWriteNext(ontLastStatusOutput, ontStatusSink, sparkUtil);

    }

    @Override
    public void interfaceReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new InterfaceReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic11013Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file11013Sink, sparkUtil);
    }

    @Override
    public void locationPipeReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new LocationPipeReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic5019Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file5019Sink, sparkUtil);
    }

    @Override
    public void ponUsageAnalysisReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new PonUsageAnalysisReportAggExcutor();
        Dataset<Row> output = instance.doWeekPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8024Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8024Sink, sparkUtil);
    }

    /**
     * Package-private and static, so it needs no plugin instance. For example, getParams("s", "e")
     * returns 13 entries: eight perfTable keys, invTable8017, ontEventTable, ontLastStatus, and
     * the two batch bounds.
     */
    static Map<String, String> getParams(String batchStartTime, String batchEndTime) {
        Map<String, String> params = new HashMap<>();
        params.put("perfTable8001_1440", PERF_RES_8001_1440_TBL);
        params.put("perfTable8002_1440", PERF_RES_8002_1440_TBL);
        params.put("perfTable8003_1440", PERF_RES_8003_1440_TBL);
        params.put("perfTable8004_1440", PERF_RES_8004_1440_TBL);
        params.put("perfTable8006_1440", PERF_RES_8006_1440_TBL);
        params.put("perfTable8017_1440", PERF_RES_8017_1440_TBL);
        params.put("perfTable11013_1440", PERF_RES_11013_1440_TBL);
        params.put("perfTable5019_1440", PERF_RES_5019_1440_TBL);
        params.put("invTable8017", INV_RES_8017_TBL);
        params.put("ontEventTable", DRUID_PON_EVENT_TBL);
        params.put("ontLastStatus", FILE_ONT_STATUS);
        // The bounds are stored exactly as given; HashMap accepts null values, so a missing
        // context property reaches the executors as null instead of failing here.
        params.put("batchStartTime", batchStartTime);
        params.put("batchEndTime", batchEndTime);
        return params;

    }
}
