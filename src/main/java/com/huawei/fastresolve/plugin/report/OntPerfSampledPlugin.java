/*
 * A Spark batch analytics plugin that downsamples ONT performance rows to at most a thousand rows
 * per run. transform initialises Spark from the input port map and reads batchStartTime from the
 * pipeline context into a parameter map. It passes that map to sampleOntPerfData and writes the
 * result to the topic_data_res_sampled_ont_graph_info port. Sampling runs two SQL steps linked by
 * a temp view. The first filters no_protocol_8017_output and numbers the rows by time_id. After a
 * step is derived from the row count, the second keeps every step-th row with numeric casts.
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
import com.huawei.fastresolve.common.util.TqlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sparkInit and sparkUtil are not declared here and are inherited from FaultModelSortDataFlow's
 * class chain.
 */
@Plugin(name = "OntPerfSampledPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH, stageType = StageType.ANALYTICS)
public class OntPerfSampledPlugin extends FaultModelSortDataFlow {
    private static final Logger LOGGER = LoggerFactory.getLogger(OntPerfSampledPlugin.class);

    /**
     * Temp view name registered by the first query and read by the sampling query.
     */
    private static final String ONT_PERF_WITH_INDEX_TBL = "ont_perf_with_index_tbl";

    private static final String COL_INDEX = "index";

    /**
     * Serves both as the params key and as the #{step} placeholder name in
     * SAMPLE_SQL_CONDITION_PART.
     */
    private static final String STEP = "step";

    private static final String COL_TIME_ID = "time_id";

    private static final String VAR_BATCH_START_TIME = "batchStartTime";

    /**
     * Kept as a double so that count / ONE_THOUSAND is not integer division before Math.ceil.
     */
    private static final double ONE_THOUSAND = 1000.0;

    /**
     * 采样原始查询字段
     */
    private static final String SQL_SELECT_PART = "select "
            + "time_id, "
            + "res_ins_id, "
            + "row_id, "
            + "r8017_i10002, "
            + "r8017_i10005, "
            + "r8017_i10006";

    /**
     * 采样原始查询WHERE条件
     */
    private static final String SQL_CONDITION_PART = " from no_protocol_8017_output  where "
            + "r8017_i10005 is not null and r8017_i10005 != -1.879048191E9"
            + " and r8017_i10006 is not null and r8017_i10006 != -1.879048191E9"
            + " and r8017_i10002 is not null and r8017_i10002 != -1.879048191E9";

    /**
     * Casts fix the output column types to long and double. The index column is not selected, so
     * it does not reach the output.
     */
    private static final String SAMPLE_SQL_SELECT_PART =
            "select "
                    + "cast(time_id as long) as time_id, "
                    + "cast(res_ins_id as long) as res_ins_id,"
                    + "row_id, "
                    + "cast(r8017_i10002 as double) as r8017_i10002, "
                    + "cast(r8017_i10005 as double) as r8017_i10005, "
                    + "cast(r8017_i10006 as double) as r8017_i10006";

    /**
     * ont_perf_with_index_tbl
     */
    private static final String SAMPLE_SQL_CONDITION_PART =
            " from " + ONT_PERF_WITH_INDEX_TBL + " where " + COL_INDEX + " % #{" + STEP + "} = 0";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4715540115599118542L;

    /**
     * The "*" map port receives every input, and the whole map is handed to sparkInit.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * topic_data_res_sampled_ont_graph_info
     */
    @Port(name = "topic_data_res_sampled_ont_graph_info")
    private IDataOutput<JavaRDD<StructuredRecord>> topicSampledOntGraphInfo;

    /**
     * Injected context; transform reads the batchStartTime property from it.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    /**
     * 抽样核心逻辑
     */
    public void transform() {
        // Must run before any SQL so the inputs are available to SparkUtils.doSQL.
        sparkInit(input);
        String batchStartTime = pipelineExecutionContext.getProperty(VAR_BATCH_START_TIME);
        Map<String, String> params = getParams(batchStartTime);

        // 抽样stage
        Dataset<Row> topicSampled8017Dataset = sampleOntPerfData(params);

        // 将处理结果输出给下游
        PipeLineUtil.outWriteNext(topicSampled8017Dataset, topicSampledOntGraphInfo, sparkUtil);
    }

    /**
     * 抽样处理
     *
     * @param params 参数
     * @return 抽样后的数据集
     */
    private Dataset<Row> sampleOntPerfData(Map<String, String> params) {
        // 过滤原始数据
        String filterOntPerfTql = TqlUtil.praseTql(SQL_SELECT_PART + SQL_CONDITION_PART, params);
        Dataset<Row> ontDataset = SparkUtils.doSQL(filterOntPerfTql);

        // 给过滤后的数据添加索引列
        WindowSpec windowSpec = Window.partitionBy().orderBy(COL_TIME_ID);
        // partitionBy() with no columns makes one window over all rows, which Spark evaluates in a
        // single partition. row_number starts at 1 in time_id order, and rows with equal time_id
        // are numbered in no defined order.
        ontDataset = ontDataset.withColumn(COL_INDEX, functions.row_number().over(windowSpec));
        // The sampling query reads this view, so it must be registered before the step query runs.
        ontDataset.createOrReplaceTempView(ONT_PERF_WITH_INDEX_TBL);

        // 3）计算采样step
        double count = Double.parseDouble(String.valueOf(ontDataset.count()));
        // The count triggers a full evaluation of the filtered, indexed dataset.
        LOGGER.warn("[{}][sampleOntPerfData] sample total count: {}", OntPerfSampledPlugin.class.getSimpleName(), count);
        // For count 2500, step is ceil(2.5) = 3 and indexes 3, 6, …, 2499 are kept, giving 833
        // rows. Any count from 1 to 1000 gives step 1 and keeps every row.
        long step = ((long) Math.ceil(count / ONE_THOUSAND));
        LOGGER.warn("[{}][sampleOntPerfData] step is : {}", OntPerfSampledPlugin.class.getSimpleName(), step);
        // params now holds the step, which is passed to TqlUtil.praseTql for the #{step}
        // placeholder.
        params.put(STEP, String.valueOf(step));

        // 4）按照索引间隔查找
        String sampleTql = TqlUtil.praseTql(SAMPLE_SQL_SELECT_PART + SAMPLE_SQL_CONDITION_PART, params);
        return SparkUtils.doSQL(sampleTql);
    }

    /**
     * Returns a mutable HashMap because sampleOntPerfData later adds the step to it.
     */
    private Map<String, String> getParams(String batchStartTime) {
        Map<String, String> params = new HashMap<>();
        params.put(VAR_BATCH_START_TIME, batchStartTime);
        return params;
    }
}
