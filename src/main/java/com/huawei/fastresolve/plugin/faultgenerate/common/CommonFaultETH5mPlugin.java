/*
 * Runs a Spark batch analytics stage that builds Ethernet fault data from four fault generators,
 * each made by its own factory. transform hands the input ports to sparkInit, then dataTransform
 * initialises every generator with the pipeline context and unions their datasets per fault type.
 * Those unions, threshold-setting queries, historic cleared faults and manual-removal inventory
 * all go into one RecoverFault, which the inherited merge2Fault turns into a map of named
 * datasets. outWriteNext sends those datasets to whichever output ports are bound. A stored
 * last-execute time and the isCompared properties decide whether the previous run's uncleared
 * faults are loaded and how far back the compare time reaches.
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
import com.huawei.fastresolve.common.util.FaultSettings;
import com.huawei.fastresolve.common.util.PipeLineUtil;
import com.huawei.fastresolve.common.util.RepartitionUtil;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthIfQueuePacketLossFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthInterfacePacketLossFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthRxBandWithUsageFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthTxBandWithUsageFactory;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin deals with eth elements alarm logic
 *
 * @version 1.0.1
 */
@Plugin(name = "CommonFaultETH5mPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH, stageType = StageType.ANALYTICS)
public class CommonFaultETH5mPlugin extends FaultModelSortDataFlow {


    private static final long serialVersionUID = 3025835701717084891L;

    /**
     * Length of one period in milliseconds (300000 ms is five minutes); getCompareTime always
     * counts back from the batch start in whole multiples of it.
     */
    private static final long PERIOD_5 = 300000L;

    private static final long PERIODS_5 = 6L;

    /**
     * Default number of periods to reach back: 3 × 300000 = 900000 ms before batchStartTime when
     * comparison is off or the compared window has zero length.
     */
    private static final long PERIODS = 3L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonFaultETH5mPlugin.class);

    /**
     * Wildcard map port holding every upstream input; transform passes it to sparkInit before any
     * of the SQL in dataTransform runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * Each output port may be unbound; outWriteNext checks every port for null and writes only to
     * the bound ones.
     */
    @Port(name = "topic_frv_data_20025_gauss")
    private IDataOutput<JavaRDD<StructuredRecord>> topicData20025Gauss;

    @Port(name = "csv_new_alarm_eth_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFault;

    @Port(name = "csv_clear_alarm_count_eth_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvClearFaultCount;

    /**
     * Fed from the scrollRemoveInv dataset built in getManualRemoveInv, not from the merge2Fault
     * result.
     */
    @Port(name = "parquet_manual_remove_inventory_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> removeInventorySink;

    @Port(name = "parquet_cleared_alarm_sink_eth")
    private IDataOutput<JavaRDD<StructuredRecord>> hisClearedFaultEth;

    /**
     * Fed from flagDataset, a lastExecuteTime row, rather than from the merge2Fault result.
     */
    @Port(name = "csv_last_execute_time_sink_eth")
    private IDataOutput<JavaRDD<StructuredRecord>> csvLastExcuteTimeEth;

    @Port(name = "csv_new_fault_count_eth_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFaultCountEth;

    /**
     * Injected context whose batchStartTime property is parsed with Long.parseLong in two methods,
     * so a non-numeric value throws NumberFormatException.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    @Override
    public void transform() {
        LOGGER.warn("[CommonFaultETH5mPlugin]transform start.");
        // sparkInit runs before dataTransform, whose queries and use of the inherited sparkSession
        // and sparkUtil fields come after it.
        sparkInit(this.input);
        dataTransform(this.pipelineExecutionContext);
        LOGGER.warn("[CommonFaultETH5mPlugin]transform end.");
    }

    /**
     * Order matters here: generators are initialised first, the compare flag and time are settled
     * next, then every RecoverFault setter runs before merge2Fault, and only then are outputs
     * written.
     */
    private void dataTransform(IPipelineExecutionContext pipelineExecutionCon) {
        List<FaultGenerateInterface> faultGenerateInterfaces = new ArrayList<FaultGenerateInterface>();
        initPipelineExecution(pipelineExecutionCon, faultGenerateInterfaces);

        FaultSettings faultSettings = new FaultSettings();
        String tableNameFlag = "csv_last_execute_time_eth_output";
        long lastTime = faultSettings.getValueFromFlagCsv(tableNameFlag, 0L);
        String tableName = "csv_pro_key_value_eth_output";
        // The isCompared attrValue is parsed as an int; in this class only 1 loads uncleared
        // faults and widens the compare window, and a non-numeric value throws
        // NumberFormatException.
        int flag = Integer.parseInt(faultSettings.getValueFromPro("isCompared", "attrValue", tableName, "0"));
        long startTime = faultSettings.getValueFromPro("isCompared", "startTime", tableName, 0L);
        long endTime = faultSettings.getValueFromPro("isCompared", "endTime", tableName, 0L);

        Dataset<Row> flagDataset;
        // If the compare window starts at or before the last recorded execution, comparison is
        // switched off and the stored last-execute row is passed on unchanged; otherwise startTime
        // becomes the new lastExecuteTime. Example: lastTime 1000 and startTime 900 force flag 0.
        if (startTime <= lastTime) {
            flag = 0;
            flagDataset = SparkUtils.doSQL("select * from " + tableNameFlag);
        } else {
            // A one-row dataset with a single lastExecuteTime column holding startTime.
            flagDataset = SparkUtils.doSQL("select " + startTime + " as lastExecuteTime ");
        }

        long batchStartTime = Long.parseLong(pipelineExecutionCon.getProperty("batchStartTime"));
        long compareTime = getCompareTime(flag, startTime, batchStartTime, endTime);
        LOGGER.warn("compare flag:{}--- batch start time:{} -- compare time:{}", flag, batchStartTime, compareTime);

        // Stays null unless flag is 1, and then RecoverFault is never given a Gauss uncleared set.
        Dataset<Row> gaussUnclearedFault = null;
        if (flag == 1) {//有未清除，则取未清除的数据
            gaussUnclearedFault = SparkUtils.doSQL("select * from csv_gauss_uncleared_alarm_eth_output");
        }

        // Each fault type is the union of all generators' datasets for that type; persist keeps
        // each union cached so later actions reuse it instead of recomputing the generators'
        // plans.
        Dataset<Row> newAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT);
        newAlarm = newAlarm.persist();
        Dataset<Row> clearedAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT);
        clearedAlarm = clearedAlarm.persist();
        Dataset<Row> hisAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.HIS_FAULT);
        hisAlarm = hisAlarm.persist();
        Dataset<Row> clearedAlarmCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT_COUNT);
        clearedAlarmCount = clearedAlarmCount.persist();
        Dataset<Row> unCrossDataSet = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.UN_CRS_SET);
        unCrossDataSet = unCrossDataSet.persist();
        // recoverFault gathers every input that merge2Fault reads, so all setters below must run
        // before that call.
        RecoverFault recoverFault = new RecoverFault();
        recoverFault.setUnCrossThresholdSet(unCrossDataSet);
        setForRecoverFault(newAlarm, clearedAlarm, hisAlarm, clearedAlarmCount, recoverFault);

        // delayRemoveInv and manualRecoveryInv go into recoverFault, while scrollRemoveInv
        // bypasses the merge and goes straight to removeInventorySink.
        Map<String, Dataset<Row>> manualRemoveInvMap = getManualRemoveInv(pipelineExecutionCon);
        recoverFault.setManualRemoveInv(manualRemoveInvMap.get("delayRemoveInv"));
        recoverFault.setManualRecoveryInv(manualRemoveInvMap.get("manualRecoveryInv"));

        if (gaussUnclearedFault != null) {// 未清除的告警
            recoverFault.setGaussUnclearedFault(gaussUnclearedFault);
        }
        fillRecoverFault(faultGenerateInterfaces, recoverFault);
        // outWriteNext looks up the keys scrollNewFault, clearFaultCount, faultGauss,
        // hisClearedFault and finalNewFaultCount in this map.
        Map<String, Dataset<Row>> result = merge2Fault(recoverFault, pipelineExecutionCon, compareTime, flag);
        outWriteNext(manualRemoveInvMap.get("scrollRemoveInv"), flagDataset, result);
    }

    /**
     * Adds the historic cleared faults, the largest produce_period for each of the four listed
     * fault ids, and the union of every generator's NEW_FAULT_COUNT dataset.
     */
    private void fillRecoverFault(List<FaultGenerateInterface> faultGenerateInterfaces, RecoverFault recoverFault) {
        recoverFault.setHisClearedFault(SparkUtils.doSQL("select * from parquet_his_cleared_alarm_eth_output"));
        recoverFault.setThresSettings(SparkUtils.doSQL("select faultid, max(produce_period) as producePeriod " +
                "from csv_threshold_settings_output where faultid in (1043,1045,1046,1047)" +
                "group by faultid"));

        Dataset<Row> newFaultCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT_COUNT);
        recoverFault.setNewFaultCount(newFaultCount);

    }

    /**
     * Stores the four persisted unions and, as the period table, the largest recovered_period for
     * each of the same four fault ids that fillRecoverFault queries.
     */
    private void setForRecoverFault(Dataset<Row> newAlarm, Dataset<Row> clearedAlarm, Dataset<Row> hisAlarm,
                                    Dataset<Row> clearedAlarmCount, RecoverFault recoverFault) {
        recoverFault.setNewFault(newAlarm);
        recoverFault.setHisNewFault(hisAlarm);
        recoverFault.setClearFault(clearedAlarm);
        recoverFault.setClearFaultCount(clearedAlarmCount);
        recoverFault.setPeriod(SparkUtils.doSQL("select faultid, max(recovered_period) as recoveredPeriod from " +
                "csv_threshold_settings_output where faultid in (1043,1045,1046,1047) group by faultid"));
    }

    /**
     * Creates one generator per factory, calls init with the pipeline context before adding it,
     * and appends it; list order sets the union order in getFaultUnion.
     */
    private void initPipelineExecution(IPipelineExecutionContext pipelineExecutionCon,
                                       List<FaultGenerateInterface> faultGenerateInterfaces) {

        EthTxBandWithUsageFactory ethTxBandWithUsageFactory = new EthTxBandWithUsageFactory();
        FaultGenerateInterface ethTxBandWithUsageUtil = ethTxBandWithUsageFactory.create();
        ethTxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethTxBandWithUsageUtil);

        EthRxBandWithUsageFactory ethRxBandWithUsageFactory = new EthRxBandWithUsageFactory();
        FaultGenerateInterface ethRxBandWithUsageUtil = ethRxBandWithUsageFactory.create();
        ethRxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethRxBandWithUsageUtil);

        EthInterfacePacketLossFactory ethInterfacePacketLossFactory = new EthInterfacePacketLossFactory();
        FaultGenerateInterface ethInterfacePacketLossUtil = ethInterfacePacketLossFactory.create();
        ethInterfacePacketLossUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethInterfacePacketLossUtil);

        EthIfQueuePacketLossFactory ethIfQueuePacketLossFactory = new EthIfQueuePacketLossFactory();
        FaultGenerateInterface ethIfQueuePacketLossUtil = ethIfQueuePacketLossFactory.create();
        ethIfQueuePacketLossUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethIfQueuePacketLossUtil);

    }

    /**
     * Two ports take datasets passed in directly (removal inventory and last-execute time); the
     * other five take entries looked up by key in result.
     */
    private void outWriteNext(Dataset<Row> scrollManualRemoveInv, Dataset<Row> flagDataset, Map<String, Dataset<Row>> result) {

        if (csvNewFault != null) {//新的CSV告警
            PipeLineUtil.outWriteNext(result, "scrollNewFault", csvNewFault, this.sparkUtil);
        }
        if (csvClearFaultCount != null) {
            PipeLineUtil.outWriteNext(result, "clearFaultCount", csvClearFaultCount, this.sparkUtil);
        }

        if (topicData20025Gauss != null) {
            PipeLineUtil.outWriteNext(result, "faultGauss", topicData20025Gauss, this.sparkUtil);
        }

        if (removeInventorySink != null) {
            PipeLineUtil.outWriteNext(scrollManualRemoveInv, removeInventorySink, this.sparkUtil);
        }

        if (hisClearedFaultEth != null) {
            PipeLineUtil.outWriteNext(result, "hisClearedFault", hisClearedFaultEth, this.sparkUtil);
        }

        if (csvLastExcuteTimeEth != null) {
            PipeLineUtil.outWriteNext(flagDataset, csvLastExcuteTimeEth, this.sparkUtil);
        }

        if (csvNewFaultCountEth != null) {
            PipeLineUtil.outWriteNext(result, "finalNewFaultCount", csvNewFaultCountEth, this.sparkUtil);
        }

    }

    /**
     * Unions each generator's dataset for the type in list order, skipping null ones: outputs
     * [null, A, B] give A union B. If every output is null the result is an empty DataFrame with
     * no columns; otherwise it goes through RepartitionUtil.autoRepartition. Spark union matches
     * columns by position, so all generators must return the same column order for a type.
     */
    private Dataset<Row> getFaultUnion(List<FaultGenerateInterface> faultGenerateInterfaceList, int type) {

        // 存放生成告警
        Dataset<Row> result = null;
        for (FaultGenerateInterface faultGenerateInterface : faultGenerateInterfaceList) {
            Dataset<Row> res = faultGenerateInterface.getAlarmWithType(type);
            if (result != null && res != null) {
                result = result.union(res);
            } else if (result == null) {
                result = res;
            } else {
                continue;
            }
        }

        return result == null ? this.sparkSession.emptyDataFrame() : RepartitionUtil.autoRepartition(result, this.sparkSession);
    }

    private static Map<String, Dataset<Row>> getManualRemoveInv(IPipelineExecutionContext pipelineExecutionContext) {

        long batchStartTime = Long.parseLong(pipelineExecutionContext.getProperty("batchStartTime"));
        // 1800000 ms is thirty minutes; history rows at or before accessStartTime count as delayed
        // removals, and later rows stay in the rolling set. Example: batchStartTime 3600000 gives
        // accessStartTime 1800000.
        long accessStartTime = batchStartTime - 1800000L;

        // 取半小时前自动恢复的时间ID和inv
        String delayRemoveInvSql =
                "select time_id,uuid from parquet_manual_remove_inventory_history_output where time_id <= " + accessStartTime;
        // 取当前有效的用户清除的inv
        String manualRecoverySql =
                "select faultObjectId,faultPointId,faultId,eventTime from parquet_manual_remove_inventory_output";
        // 半小时内用户清除的inv与本批次用户清除的inv
        String scrollRemoveInvSql =
                "select min(time_id) as time_id,output.uuid as uuid from " +
                        "( " +
                        "select time_id, uuid from parquet_manual_remove_inventory_history_output where time_id > " +
                        accessStartTime +
                        " union select " +
                        batchStartTime +
                        " as time_id, uuid from parquet_manual_remove_inventory_output" +
                        " ) as output group by output.uuid";

        // Merges history rows newer than accessStartTime with every current removal stamped
        // batchStartTime and keeps the smallest time_id per uuid, so a uuid already in recent
        // history keeps its older time.
        Dataset<Row> scrollRemoveInv = SparkUtils.doSQL(scrollRemoveInvSql);
        Dataset<Row> delayRemoveInv = SparkUtils.doSQL(delayRemoveInvSql);
        Dataset<Row> manualRecoveryInv = SparkUtils.doSQL(manualRecoverySql);
        Map<String, Dataset<Row>> manualRemoveInvMap = new HashMap<String, Dataset<Row>>();
        manualRemoveInvMap.put("scrollRemoveInv", scrollRemoveInv);
        manualRemoveInvMap.put("delayRemoveInv", delayRemoveInv);
        manualRemoveInvMap.put("manualRecoveryInv", manualRecoveryInv);
        return manualRemoveInvMap;
    }

    /**
     * With flag 1 the window length is rounded up to whole periods: end minus start of 700000
     * gives 700000 / 300000 = 2, remainder 100000, so 3 periods and batchStartTime − 900000;
     * 600000 gives exactly 2 and batchStartTime − 600000. Equal start and end would give 0
     * periods, so that case falls back to PERIODS. Any other flag always gives batchStartTime −
     * 900000.
     */
    private long getCompareTime(int flag, long startTime, long batchStartTime, long endTime) {
        long compareTime = 0;
        if (flag == 1) {//上次增量同步有未清除,需要比较告警最新更新的时间
            long newPeriod;
            if (startTime == endTime) {//同一时段
                newPeriod = PERIODS;
            } else {
                newPeriod = (endTime - startTime) % PERIOD_5 == 0 ? (endTime - startTime) / PERIOD_5
                        : (endTime - startTime) / PERIOD_5 + 1;
            }
            compareTime = batchStartTime - (PERIOD_5 * newPeriod);
        } else {//不存在未清除情况
            compareTime = batchStartTime - (PERIOD_5 * PERIODS);
        }
        return compareTime;
    }

}
