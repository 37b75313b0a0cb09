/*
 * Runs one batch for two fault generators on Spark and passes their unioned new, cleared,
 * historical and cleared-count datasets to the inherited merge2Fault. RecoverFault fields this
 * flow does not compute are filled with empty datasets. Some are column-less emptyDataFrame
 * values, and others are zero-row queries that keep a table's schema. merge2Fault is called with
 * compare time 0 and flag 0, and three named results are then written to whichever of the three
 * output ports are set.
 */
package com.huawei.fastresolve.plugin.faultgenerate.common;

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
import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.model.RecoverFault;
import com.huawei.fastresolve.common.pipeline.FaultModelSortDataFlow;
import com.huawei.fastresolve.common.util.PipeLineUtil;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.trunk.TrunkFlowOverLimitFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.trunk.TrunkUnEvennessFactory;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(name = "TrunkFault5mPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS)
public class TrunkFault5mPlugin extends FaultModelSortDataFlow {
    private static final long serialVersionUID = -8561487998295653125L;
    private static final Logger LOGGER = LoggerFactory.getLogger(TrunkFault5mPlugin.class);
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;
    @Port(name = "topic_frv_data_20025_gauss")
    private IDataOutput<JavaRDD<StructuredRecord>> topicData20025Gauss;
    @Port(name = "csv_new_alarm_trunk_5_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFault;
    @Port(name = "csv_clear_alarm_count_trunk_5_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvClearFaultCount;

    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    /**
     * sparkInit runs before dataTransform, which uses the inherited sparkSession and sparkUtil.
     */
    public void transform() {
        LOGGER.warn("[EthAlarmMergePlugin]transform start.");
        this.sparkInit(input);
        dataTransform();
        LOGGER.warn("[EthAlarmMergePlugin]transform end.");
    }

    private void dataTransform() {
        // Both generators get the same context and must be initialised before getFaultUnion
        // queries them; list order fixes union order.
        List<FaultGenerateInterface> trunkFaultGenerateInterfaces = new ArrayList<>();

        TrunkFlowOverLimitFactory trunkFlowOverLimitFactory = new TrunkFlowOverLimitFactory();
        FaultGenerateInterface trunkFlowOverLimitUtil = trunkFlowOverLimitFactory.create();
        trunkFlowOverLimitUtil.init(pipelineExecutionContext);
        trunkFaultGenerateInterfaces.add(trunkFlowOverLimitUtil);

        TrunkUnEvennessFactory trunkUnEvennessFactory = new TrunkUnEvennessFactory();
        FaultGenerateInterface trunkUnEvennessUtil = trunkUnEvennessFactory.create();
        trunkUnEvennessUtil.init(pipelineExecutionContext);
        trunkFaultGenerateInterfaces.add(trunkUnEvennessUtil);

        Dataset<Row> newAlarm = getFaultUnion(trunkFaultGenerateInterfaces, Constant.FaultType.NEW_FAULT);
        Dataset<Row> clearedAlarm = getFaultUnion(trunkFaultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT);
        Dataset<Row> hisAlarm = getFaultUnion(trunkFaultGenerateInterfaces, Constant.FaultType.HIS_FAULT);
        Dataset<Row> clearedAlarmCount = getFaultUnion(trunkFaultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT_COUNT);
        // Recovery periods are read as stored for ids 1021 and 1022, with no aggregation, so a
        // fault id stored twice yields two rows.
        Dataset<Row> period = SparkUtils.doSQL("select faultId as faultid, period as recoveredPeriod from " +
                "csv_fault_recover_period_output where faultId in (1021,1022)");

        RecoverFault recoverFault = new RecoverFault();
        recoverFault.setNewFault(newAlarm);
        recoverFault.setHisNewFault(hisAlarm);
        recoverFault.setClearFault(clearedAlarm);
        recoverFault.setClearFaultCount(clearedAlarmCount);
        recoverFault.setPeriod(period);
        // These three are empty DataFrames with no columns at all.
        recoverFault.setManualRemoveInv(sparkSession.emptyDataFrame());
        recoverFault.setManualRecoveryInv(sparkSession.emptyDataFrame());
        recoverFault.setGaussUnclearedFault(sparkSession.emptyDataFrame());
        // where 1 = 0 returns no rows but keeps the source table's columns and types, unlike
        // emptyDataFrame.
        recoverFault.setHisClearedFault(SparkUtils.doSQL("select * from csv_new_alarm_output where 1 = 0"));
        // The cast gives the zero-row count column a bigint type.
        recoverFault.setNewFaultCount(SparkUtils.doSQL("select time_id, res_ins_id, r20025_p1014, r20025_i10002, "
                + "cast(0 as bigint) as count from csv_new_alarm_output where 1 = 0"));
        // An inline table gives each of the two ids a produce period of 1.
        recoverFault.setThresSettings(SparkUtils.doSQL("select faultid, 1 as producePeriod "
                + "from values (1021), (1022) as t(faultid)"));
        recoverFault.setUnCrossThresholdSet(SparkUtils.doSQL("select res_ins_id from csv_new_alarm_output where 1 = 0"));
        // Flag 0 with compare time 0, so no comparison is requested; each sink below is skipped
        // when its port is null.
        Map<String, Dataset<Row>> result = merge2Fault(recoverFault, pipelineExecutionContext, 0L, 0);

        if (null != csvNewFault) {
            PipeLineUtil.outWriteNext(result, "scrollNewFault", csvNewFault, sparkUtil);
        }
        if (null != csvClearFaultCount) {
            PipeLineUtil.outWriteNext(result, "clearFaultCount", csvClearFaultCount, sparkUtil);
        }
        if (null != topicData20025Gauss) {
            PipeLineUtil.outWriteNext(result, "faultGauss", topicData20025Gauss, sparkUtil);
        }
    }

    /**
     * Starts from the first generator, so an empty list throws IndexOutOfBoundsException. Null
     * results are skipped, and the first non-null one becomes the start. This version returns null
     * when every generator returns null and does not repartition. getAlarmWithType is called twice
     * for a generator whose rows are added, once to test and once to union, and union is
     * positional.
     */
    private Dataset<Row> getFaultUnion(List<FaultGenerateInterface> faultGenerateInterfaceList, int type) {
        Dataset<Row> res = faultGenerateInterfaceList.get(0).getAlarmWithType(type);
        for (int i = 1; i < faultGenerateInterfaceList.size(); i++) {
            if (res != null && faultGenerateInterfaceList.get(i).getAlarmWithType(type) != null) {
                res = res.union(faultGenerateInterfaceList.get(i).getAlarmWithType(type));
            } else if (res == null) {
                res = faultGenerateInterfaceList.get(i).getAlarmWithType(type);
            }
        }
        return res;
    }
}
