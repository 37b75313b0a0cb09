/*
 * Runs a daily Spark batch that rolls performance data up into day-period report datasets.
 * transform reads the batch window from the execution context, initializes Spark over every input
 * port, resolves a percentile ratio from a key-value table and builds one parameter map that names
 * the source views. It then calls nine aggregation methods in a fixed order. Each one builds an
 * executor, asks it for a day-period Dataset and writes that Dataset to a paired topic sink and
 * file sink. The map is shared and changed on the way: ponUniReportAgg adds its own output view to
 * it, so only the calls made after it can see that entry.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: 性能数据时间聚合日任务
 * </p>
 */
@Plugin(
        name = "PerfTimeAggDayPlugin",
        version = "1.0.1",
        engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS
)
public class PerfTimeAggDayPlugin extends FaultModelSortDataFlow implements IReportAggPlugin {
    private static final long serialVersionUID = -1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTimeAggDayPlugin.class);

    /**
     * Names of the views the executors read from; they reach the executors only through the keys
     * set in getParams, never directly.
     */
    private static final String PERF_RES_8001_60_TBL = "file_data_res_8001_60_output";
    private static final String PERF_RES_8002_60_TBL = "file_data_res_8002_60_output";
    private static final String PERF_RES_8003_60_TBL = "file_data_res_8003_60_output";
    private static final String PERF_RES_8003_5_TBL = "file_data_res_8003_5_output";
    private static final String PERF_RES_8004_60_TBL = "file_data_res_8004_60_output";
    private static final String PERF_RES_8004_15_TBL = "file_data_res_8004_15_output";
    private static final String PERF_RES_8006_60_TBL = "file_data_res_8006_60_output";
    private static final String PERF_RES_8017_15_TBL = "file_data_res_8017_15_output";
    private static final String PERF_RES_8017_60_TBL = "file_data_res_8017_60_output";
    private static final String PERF_RES_11013_60_TBL = "file_data_res_11013_60_output";
    private static final String PERF_RES_5019_60_TBL = "file_data_res_5019_60_output";
    private static final String PERF_RES_5019_1440_TBL = "file_data_res_5019_1440_output";
    private static final String DRUID_PON_EVENT_TBL = "druid_pon_event_source_output";
    private static final String INV_RES_8017_TBL = "file_inventory_res_8017_output";
    private static final String FILE_ONT_STATUS = "file_ont_last_status_output";

    /**
     * Returns every matching attrValue, but queryPercentileValue reads only the first row that
     * take(1) yields, so with duplicate entries the one it uses is not fixed.
     */
    private static final String TQL_PERCENTILE_VALUE =
        "select attrValue from file_video_key_value_output where attrName = 'percentileValue'";
    // 默认比例值为0.42
    private static final String DEFAULT_PERCENTILE_VALUE = "0.42";
    /**
     * Divisor that turns the stored percentage into a fraction, e.g. a stored 42 becomes 0.42, the
     * same as the default.
     */
    private static final double HUNDRED = 100.0;

    /**
     * Wildcard map port that collects all input streams keyed by port name; transform hands the
     * whole map to sparkInit before any query runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * Topic sinks, one per report; each aggregation writes the same Dataset here and to the
     * matching data_res file sink below.
     */
    @Port(name = "topic_data_res_8001_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8001Sink;
    @Port(name = "topic_data_res_8002_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8002Sink;
    @Port(name = "topic_data_res_8003_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8003Sink;
    @Port(name = "topic_data_res_8004_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8004Sink;
    @Port(name = "topic_data_res_8006_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8006Sink;
    @Port(name = "topic_data_res_8017_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8017Sink;
    @Port(name = "topic_data_res_11013_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic11013Sink;
    @Port(name = "topic_data_res_5019_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic5019Sink;
    @Port(name = "topic_data_res_8024_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> topic8024Sink;

    @Port(name = "data_res_8001_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8001Sink;
    @Port(name = "data_res_8002_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8002Sink;
    @Port(name = "data_res_8003_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8003Sink;
    @Port(name = "data_res_8004_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8004Sink;
    @Port(name = "data_res_8006_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8006Sink;
    @Port(name = "data_res_8017_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8017Sink;
    @Port(name = "data_res_11013_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file11013Sink;
    @Port(name = "data_res_5019_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file5019Sink;
    @Port(name = "data_res_8024_1440_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> file8024Sink;
    /**
     * Receives the ONT last-status Dataset, which only onuReportAgg writes.
     */
    @Port(name = "data_ont_last_status_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> ontStatusSink;

    /**
     * Supplies batchStartTime and batchEndTime; a missing property comes back from getProperty and
     * is passed on unchanged into params.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    public void transform() {
        LOGGER.warn("perf day time agg start.");
        // The window is only logged and forwarded; this class never parses or checks it, so any
        // format rules belong to the executors.
        String batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
        String batchEndTime = pipelineExecutionContext.getProperty("batchEndTime");
        LOGGER.warn("perf day time agg batchStartTime:{}", batchStartTime);
        LOGGER.warn("perf day time agg batchEndTime:{}", batchEndTime);
        // Must come before queryPercentileValue, whose SQL needs file_video_key_value_output to be
        // queryable.
        sparkInit(input);

        String percentileValue = queryPercentileValue();
        LOGGER.warn("perf day time agg percentileValue:{}", percentileValue);

        // One mutable map is shared by all nine calls, so an entry added by one call is visible to
        // every call that follows it.
        Map<String, String> params = getParams(batchStartTime, batchEndTime, percentileValue);

        accessNeReportAgg(params);
        LOGGER.warn("end perf agg  month accessNeReportAgg");
        accessCpReportAgg(params);
        LOGGER.warn("end perf agg  month accessCpReportAgg");
        accessEthPortReportAgg(params);
        LOGGER.warn("end perf agg  month accessEthPortReportAgg");
        onuReportAgg(params);
        LOGGER.warn("end perf agg  month onuReportAgg");
        // Runs after the access and ONU reports but before vlan, interface, locationPipe and
        // ponUsageAnalysis; only those later executors can find perfTable8004_1440 in params, so
        // moving this call changes what they receive.
        ponUniReportAgg(params);
        LOGGER.warn("end perf agg  month ponUniReportAgg");
        vlanReportAgg(params);
        LOGGER.warn("end perf agg  month vlanReportAgg");
        interfaceReportAgg(params);
        LOGGER.warn("end perf agg  month interfaceReportAgg");
        locationPipeReportAgg(params);
        LOGGER.warn("end perf agg  month locationPipeReportAgg");
        ponUsageAnalysisReportAgg(params);
        LOGGER.warn("perf day time agg end.");
    }

    @Override
    public void accessNeReportAgg(Map<String, String> params) {
        // A new executor per run; its doDayPeriodAgg result depends only on params.
        IReportPeriodAgg instance = new AccessNeReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        // The same Dataset goes to the topic sink first and then to the file sink.
        PipeLineUtil.outWriteNext(output, topic8001Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8001Sink, sparkUtil);
    }

    @Override
    public void accessCpReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new AccessCpReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8002Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8002Sink, sparkUtil);
    }

    @Override
    public void accessEthPortReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new AccessEthPortReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8003Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8003Sink, sparkUtil);
    }

    @Override
    public void ponUniReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new PonUniReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);

        // Registered as a temp view so later SQL can query this day result by name;
        // createOrReplaceTempView replaces any existing view with this name.
        String outputStr = "file_data_res_8004_1440_output";
        output.createOrReplaceTempView(outputStr);
        // Writes into the caller's map, not a copy, which is how the later aggregations in
        // transform receive the view name.
        params.put("perfTable8004_1440", outputStr);

        PipeLineUtil.outWriteNext(output, topic8004Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8004Sink, sparkUtil);
    }

    @Override
    public void vlanReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new VlanReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8006Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8006Sink, sparkUtil);
    }

    @Override
    public void onuReportAgg(Map<String, String> params) {
        // Held as the concrete executor type because getOntLastStatus is called on it in addition
        // to doDayPeriodAgg.
        OnuReportAggExcutor instance = new OnuReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        // Both Datasets are built before any write; the status result goes only to ontStatusSink,
        // not to a topic sink.
        Dataset<Row> ontLastStatusOutput = instance.getOntLastStatus(params);
        PipeLineUtil.outWriteNext(output, topic8017Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8017Sink, sparkUtil);
        PipeLineUtil.outWriteNext(ontLastStatusOutput, ontStatusSink, sparkUtil);
    }

    @Override
    public void interfaceReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new InterfaceReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic11013Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file11013Sink, sparkUtil);
    }

    @Override
    public void locationPipeReportAgg(Map<String, String> params) {
        IReportPeriodAgg instance = new LocationPipeReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic5019Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file5019Sink, sparkUtil);
    }

    @Override
    public void ponUsageAnalysisReportAgg(Map<String, String> params) {
        // The last call in transform, so params here already holds perfTable8004_1440 from
        // ponUniReportAgg.
        IReportPeriodAgg instance = new PonUsageAnalysisReportAggExcutor();
        Dataset<Row> output = instance.doDayPeriodAgg(params);
        PipeLineUtil.outWriteNext(output, topic8024Sink, sparkUtil);
        PipeLineUtil.outWriteNext(output, file8024Sink, sparkUtil);
    }

    /**
     * Builds the map every executor reads: fixed view names under perfTable, invTable and other
     * keys, plus the batch window and the percentile ratio.
     */
    private Map<String, String> getParams(String batchStartTime, String batchEndTime, String percentileValue) {
        // A HashMap is used because ponUniReportAgg adds to it later; it also keeps null batch
        // times as null values instead of rejecting them.
        Map<String, String> params = new HashMap<String, String>();

        params.put("perfTable8001_60", PERF_RES_8001_60_TBL);
        params.put("perfTable8002_60", PERF_RES_8002_60_TBL);
        params.put("perfTable8003_60", PERF_RES_8003_60_TBL);
        params.put("perfTable8003_5", PERF_RES_8003_5_TBL);
        params.put("perfTable8004_60", PERF_RES_8004_60_TBL);
        params.put("perfTable8004_15", PERF_RES_8004_15_TBL);
        params.put("perfTable8006_60", PERF_RES_8006_60_TBL);
        params.put("perfTable8017_15", PERF_RES_8017_15_TBL);
        params.put("perfTable8017_60", PERF_RES_8017_60_TBL);
        params.put("perfTable11013_60", PERF_RES_11013_60_TBL);
        params.put("perfTable5019_60", PERF_RES_5019_60_TBL);
        params.put("perfTable5019_1440", PERF_RES_5019_1440_TBL);
        params.put("invTable8017", INV_RES_8017_TBL);
        params.put("ontEventTable", DRUID_PON_EVENT_TBL);
        params.put("ontLastStatus", FILE_ONT_STATUS);

        // Stored exactly as read from the context, with no trimming or validation.
        params.put("batchStartTime", batchStartTime);
        params.put("batchEndTime", batchEndTime);
        params.put("percentileValue", percentileValue);
        return params;
    }

    /**
     * Returns the percentile as a fraction string, falling back to 0.42 when the row is missing,
     * null, empty or not numeric.
     */
    private String queryPercentileValue() {
        Dataset<Row> value = SparkUtils.doSQL(TQL_PERCENTILE_VALUE);
        // take(1) pulls at most one row to the driver, so valueRows has length 0 or 1.
        Row[] valueRows = (Row[]) value.take(1);
        // An empty view or an absent row gives the default without reading any column.
        if (valueRows.length == 0 || valueRows[0] == null) { // 该行记录不存在，或者值为空
            LOGGER.warn("[queryPercentileValue]valueRows is empty ," + "return default value {}",
                DEFAULT_PERCENTILE_VALUE);
            return DEFAULT_PERCENTILE_VALUE;
        } else if ("[null]".equals(valueRows[0].toString()) || StringUtils.isEmpty(valueRows[0].toString())) {
            LOGGER.warn("value json: equals [null],return defaultValue");
            return DEFAULT_PERCENTILE_VALUE;
        } else {
            // Column 0 is attrValue, the only column the query selects.
            String attrValue = valueRows[0].getString(0);
            try {
                double percentileValue = Double.parseDouble(attrValue);
                LOGGER.warn("[queryPercentileValue]percentileValue = {}", percentileValue);
                // The stored value is a percentage: "42" parses to 42.0 and returns "0.42", and
                // "95" returns "0.95"; the default is already a fraction and is never divided.
                return String.valueOf(percentileValue / HUNDRED);
            } catch (NumberFormatException e) {
                LOGGER.warn("[queryPercentileValue]NumberFormatException, value is : {}," +
                    " return default value 0.42", attrValue);
                return DEFAULT_PERCENTILE_VALUE;
            }
        }
    }
}
