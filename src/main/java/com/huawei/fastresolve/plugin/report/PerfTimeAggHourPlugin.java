/*
 * Runs an hourly performance roll-up as a Spark batch analytics stage. transform reads the batch
 * window from the execution context, initialises Spark from the wildcard input map, builds one
 * parameter map and then calls one aggregation method per resource type in a fixed sequence. Each
 * writing method creates a fresh executor, asks it for an hour-period Dataset and writes that
 * Dataset to a paired topic sink and file sink. The parameter map, which carries source table
 * names and the window bounds, is the only value passed from transform to the steps. The PON-usage
 * step writes nothing in this class.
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
 * 性能小时级别聚合插件
 *
 */
@Plugin(name = "PerfTimeAggHourPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH, stageType = StageType.ANALYTICS)
public class PerfTimeAggHourPlugin extends FaultModelSortDataFlow implements IReportAggPlugin {
  /**
   * transform logs its start, window bounds and end at warn level; only the PON-usage step logs at
   * info.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PerfTimeAggHourPlugin.class);
  /**
   * Explicit serialVersionUID, so the serialized form's id does not shift when fields or methods
   * of this class are edited.
   */
  private static final long serialVersionUID = -1L;

  /**
   * 8001-AccessNE(接入设备-Access NE)
   */
  private static final String PERF_RES_8001_15_TBL = "file_data_res_8001_15_output";

  /**
   * 8002-AccessCP-接入设备硬件部件(AccessCP-Access device hardware parts)
   */
  private static final String PERF_RES_8002_15_TBL = "file_data_res_8002_15_output";

  /**
   * 8003-AccessEthPort-接入设备ETH端口 (AccessEthPort)
   */
  private static final String PERF_RES_8003_5_TBL = "file_data_res_8003_5_output";

  /**
   * 8004-PonUNI-PON口UNI端口(PON port UNI port)
   */
  private static final String PERF_RES_8004_15_TBL = "file_data_res_8004_15_output";

  /**
   * 8006-vlan(VLAN)
   */
  private static final String PERF_RES_8006_15_TBL = "file_data_res_8006_15_output";

  /**
   * 8017-ONU-ONU 设备PON 口指标数据(ONU device PON port data)
   */
  private static final String PERF_RES_8017_15_TBL = "file_data_res_8017_15_output";

  /**
   * 11013-Interface(接口)
   */
  private static final String PERF_RES_11013_5_TBL = "file_data_res_11013_5_output";

  /**
   * 5019--locationPipe(基站管道)
   */
  private static final String PERF_RES_5019_15_TBL = "file_data_res_5019_15_output";

  /**
   * input dataset
   */
  @Port(name = "*", type = PortType.MAP)
  private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

  /**
   * 8001-AccessNE(接入设备-Access NE)
   */
  @Port(name = "topic_data_res_8001_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8001Sink;

  /**
   * 8002-AccessCP-接入设备硬件部件(AccessCP-Access device hardware parts)
   */
  @Port(name = "topic_data_res_8002_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8002Sink;

  /**
   * 8003-AccessEthPort-接入设备ETH端口 (AccessEthPort)
   */
  @Port(name = "topic_data_res_8003_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8003Sink;

  /**
   * 8004-PonUNI-PON口UNI端口(PON port UNI port)
   */
  @Port(name = "topic_data_res_8004_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8004Sink;

  /**
   * 8006-vlan(VLAN)
   */
  @Port(name = "topic_data_res_8006_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8006Sink;

  /**
   * 8017-ONU-ONU 设备PON 口指标数据(ONU device PON port data)
   */
  @Port(name = "topic_data_res_8017_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic8017Sink;

  /**
   * 11013-Interface(接口)
   */
  @Port(name = "topic_data_res_11013_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic11013Sink;

  /**
   * 5019--locationPipe(基站管道)
   */
  @Port(name = "topic_data_res_5019_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> topic5019Sink;

  /**
   * 8001-AccessNE(接入设备-Access NE)
   */
  @Port(name = "data_res_8001_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8001Sink;

  /**
   * 8002-AccessCP-接入设备硬件部件(AccessCP-Access device hardware parts)
   */
  @Port(name = "data_res_8002_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8002Sink;

  /**
   * 8003-AccessEthPort-接入设备ETH端口 (AccessEthPort)
   */
  @Port(name = "data_res_8003_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8003Sink;

  /**
   * 8004-PonUNI-PON口UNI端口(PON port UNI port)
   */
  @Port(name = "data_res_8004_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8004Sink;

  /**
   * 8006-vlan(VLAN)
   */
  @Port(name = "data_res_8006_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8006Sink;

  /**
   * 8017-ONU-ONU 设备PON 口指标数据(ONU device PON port data)
   */
  @Port(name = "data_res_8017_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file8017Sink;

  /**
   * 11013-Interface(接口)
   */
  @Port(name = "data_res_11013_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file11013Sink;

  /**
   * 5019--locationPipe(基站管道)
   */
  @Port(name = "data_res_5019_60_sink")
  private IDataOutput<JavaRDD<StructuredRecord>> file5019Sink;

  /**
   * Read only in transform, to fetch the batchStartTime and batchEndTime properties.
   */
  @PipelineExecutionContext
  private IPipelineExecutionContext pipelineExecutionContext;

  /**
   * Entry point of the stage; every other method here is reached only from this one, in the order
   * below.
   */
  public void transform() {
    LOGGER.warn("perf hour time agg start.");
    // The window bounds stay strings: nothing in this class parses or checks them, they are simply
    // copied into params for the executors.
    String batchStartTime = pipelineExecutionContext.getProperty("batchStartTime");
    String batchEndTime = pipelineExecutionContext.getProperty("batchEndTime");
    LOGGER.warn("perf hour time agg batchStartTime:{}", batchStartTime);
    LOGGER.warn("perf hour time agg batchEndTime:{}", batchEndTime);
    // Called before any executor runs or any write happens, and each write below passes the
    // inherited sparkUtil to PipeLineUtil.
    sparkInit(input);

    // Built once and the same map instance is handed to every step, so a step that changed it
    // would affect the steps after it.
    Map<String, String> params = getParams(batchStartTime, batchEndTime);
    // Steps run one after another on the driver; an exception in one stops the rest, since nothing
    // here catches it.
    accessNeReportAgg(params);
    accessCpReportAgg(params);
    accessEthPortReportAgg(params);
    onuReportAgg(params);
    ponUniReportAgg(params);
    vlanReportAgg(params);
    interfaceReportAgg(params);
    locationPipeReportAgg(params);
    // In the hourly run this step only logs, and no 8024 sink is declared in this class, so no
    // PON-usage rows are produced.
    ponUsageAnalysisReportAgg(params);
    LOGGER.warn("perf hour time agg end.");
  }

  /**
   * Pattern shared by the eight writing methods: a new executor per call, so no executor object is
   * reused between steps or runs, then the same Dataset reference is written twice.
   */
  @Override
  public void accessNeReportAgg(Map<String, String> params) {
    IReportPeriodAgg instance = new AccessNeReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    // Topic sink is written before the file sink; if the first write throws, the file sink gets
    // nothing for this resource.
    PipeLineUtil.outWriteNext(output, topic8001Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8001Sink, sparkUtil);
  }

  @Override
  public void accessCpReportAgg(Map<String, String> params) {
    // Same shape as the AccessNE step, with output routed to the 8002 pair of sinks.
    IReportPeriodAgg instance = new AccessCpReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic8002Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8002Sink, sparkUtil);
  }

  @Override
  public void accessEthPortReportAgg(Map<String, String> params) {
    // params lists this resource's source under perfTable8003_5, a _5 key like 11013, while the
    // other six use _15 keys; all executors receive the same full map.
    IReportPeriodAgg instance = new AccessEthPortReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic8003Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8003Sink, sparkUtil);
  }

  @Override
  public void ponUniReportAgg(Map<String, String> params) {
    // Called after the ONU step in transform, although it is declared before it here.
    IReportPeriodAgg instance = new PonUniReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic8004Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8004Sink, sparkUtil);
  }

  @Override
  public void vlanReportAgg(Map<String, String> params) {
    IReportPeriodAgg instance = new VlanReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic8006Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8006Sink, sparkUtil);
  }

  @Override
  public void onuReportAgg(Map<String, String> params) {
    // Hour run uses only doHourPeriodAgg here; unlike the monthly plugin, no ONT last-status
    // output is produced.
    IReportPeriodAgg instance = new OnuReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic8017Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file8017Sink, sparkUtil);
  }

  @Override
  public void interfaceReportAgg(Map<String, String> params) {
    // Output goes to the 11013 sinks; the matching source key in params is perfTable11013_5.
    IReportPeriodAgg instance = new InterfaceReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic11013Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file11013Sink, sparkUtil);
  }

  @Override
  public void locationPipeReportAgg(Map<String, String> params) {
    // Last writing step in the hourly sequence, routed to the 5019 sinks.
    IReportPeriodAgg instance = new LocationPipeReportAggExcutor();
    Dataset<Row> output = instance.doHourPeriodAgg(params);
    PipeLineUtil.outWriteNext(output, topic5019Sink, sparkUtil);
    PipeLineUtil.outWriteNext(output, file5019Sink, sparkUtil);
  }

  @Override
  public void ponUsageAnalysisReportAgg(Map<String, String> params) {
    // Logs at info rather than warn, so with warn-level filtering this step leaves no trace in the
    // log.
    LOGGER.info("ponUsageAnalysisReportAgg.");
  }

  /**
   * Returns a new HashMap on each call with ten entries: eight keys of the form
   * perfTable<code>_<n> naming source tables, plus the two window bounds. For example
   * params.get("perfTable8003_5") yields "file_data_res_8003_5_output".
   */
  private Map<String, String> getParams(String batchStartTime, String batchEndTime) {
    Map<String, String> params = new HashMap<>();
    params.put("perfTable8001_15", PERF_RES_8001_15_TBL);
    params.put("perfTable8002_15", PERF_RES_8002_15_TBL);
    params.put("perfTable8003_5", PERF_RES_8003_5_TBL);
    params.put("perfTable8004_15", PERF_RES_8004_15_TBL);
    params.put("perfTable8006_15", PERF_RES_8006_15_TBL);
    params.put("perfTable8017_15", PERF_RES_8017_15_TBL);
    params.put("perfTable11013_5", PERF_RES_11013_5_TBL);
    params.put("perfTable5019_15", PERF_RES_5019_15_TBL);
    // If the context returned null for a bound, HashMap stores the null as the value, so the key
    // is present and get returns null.
    params.put("batchStartTime", batchStartTime);
    params.put("batchEndTime", batchEndTime);
    return params;
  }
}
