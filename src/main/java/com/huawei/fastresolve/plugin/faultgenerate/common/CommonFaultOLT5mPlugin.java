/*
 * Runs one batch of fault generation on Spark. Five fault generators are built and initialised
 * from the pipeline context, and their datasets are unioned per fault type: new, cleared,
 * historical, uncrossed-threshold and counts. Those unions go into a RecoverFault together with
 * threshold settings, manual inventory removals and, only during a compare run, uncleared faults
 * from the Gauss uncleared-alarm table. The RecoverFault is then passed to the inherited
 * merge2Fault. A compare flag and window read from key-value settings decide whether that
 * comparison happens, and the named result datasets are written to whichever output ports are set.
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
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthRxOpticalPowerFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth.EthTxOpticalPowerFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt.OltUpperFlickerFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt.OltUpperPeakRxBandWithUsageFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt.OltUpperPeakTxBandWithUsageFactory;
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

@Plugin(name = "CommonFaultOLT5mPlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS)
public class CommonFaultOLT5mPlugin extends FaultModelSortDataFlow {
    private static final long serialVersionUID = -2514854298235622356L;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonFaultOLT5mPlugin.class);
    /**
     * Five minutes in milliseconds; every time window in this class is a whole multiple of it.
     */
    private static final long PERIOD_5 = 300000L;
    private static final int SHOWN_STRING_ROWS = 20;
    /**
     * Six periods, 1,800,000 ms, the cut-off between delayed and rolling manual removals in
     * getManualRemoveInv.
     */
    private static final long PERIODS_5 = 6L;
    /**
     * Three periods, 900,000 ms, the compare window used when no comparison is active or the
     * configured interval is empty.
     */
    private static final long PERIODS = 3L;

    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;
    /**
     * Output ports; outWriteNext writes to each only when it is not null, so any of them may be
     * left unset.
     */
    @Port(name = "topic_frv_data_20025_gauss")
    private IDataOutput<JavaRDD<StructuredRecord>> topicData20025Gauss;
    @Port(name = "csv_new_alarm_olt_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFault;
    @Port(name = "csv_clear_alarm_count_olt_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvClearFaultCount;
    @Port(name = "parquet_manual_remove_inventory_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> removeInventorySink;
    @Port(name = "parquet_cleared_alarm_sink_olt")
    private IDataOutput<JavaRDD<StructuredRecord>> hisClearedFaultOlt;
    @Port(name = "csv_last_execute_time_sink_olt")
    private IDataOutput<JavaRDD<StructuredRecord>> csvLastExcuteTimeOlt;
    @Port(name = "csv_new_fault_count_olt_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFaultCount;

    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    /**
     * sparkInit runs first; the later steps use the inherited sparkSession and sparkUtil fields.
     */
    public void transform() {
        LOGGER.warn("[CommonFaultOLT5mPlugin]transform start.");
        this.sparkInit(input);
        dataTransform(this.pipelineExecutionContext);
        LOGGER.warn("[CommonFaultOLT5mPlugin]transform end.");
    }

    private void dataTransform(IPipelineExecutionContext pipelineExecutionCon) {
        List<FaultGenerateInterface> faultGenerateInterfaces = new ArrayList<>();

        // Generators must be initialised before any getAlarmWithType call, and their order in this
        // list fixes the row order in each union.
        initPipelineExecution(pipelineExecutionCon, faultGenerateInterfaces);
        FaultSettings fs = new FaultSettings();

        String tableNameFlag = "csv_last_execute_time_olt_output";
        long lastTime = fs.getValueFromFlagCsv(tableNameFlag, 0L);

        String tableName = "csv_pro_key_value_olt_output";
        // Comparison is requested when attrValue parses to 1; startTime and endTime bound the
        // interval, each with 0 as its fallback.
        int flag = Integer.parseInt(fs.getValueFromPro("isCompared", "attrValue", tableName, "0"));
        long startTime = fs.getValueFromPro("isCompared", "startTime", tableName, 0L);
        long endTime = fs.getValueFromPro("isCompared", "endTime", tableName, 0L);
        Dataset<Row> flagDataset;
        // A start time not after the last recorded run takes the no-compare branch: the flag is
        // forced to 0 and the existing last-execute-time rows are written back unchanged.
        // Otherwise startTime is written as the new last execute time, so a later batch that reads
        // it back takes this branch for the same interval. With every default at 0, 0 <= 0 and no
        // comparison runs.
        if (startTime <= lastTime) {
            flag = 0;
            flagDataset = SparkUtils.doSQL("select * from " + tableNameFlag);
        } else {
            flagDataset = SparkUtils.doSQL("select " + startTime + " as lastExecuteTime ");
        }

        // batchStartTime must be a numeric property; a missing or non-numeric value makes
        // parseLong throw and the batch stops.
        long batchStartTime = Long.parseLong(pipelineExecutionCon.getProperty("batchStartTime"));
        long compareTime = getCompareTime(flag, startTime, batchStartTime, endTime);
        LOGGER.warn("compare flag:{}--- batch start time:{} -- compare time:{}",
                flag, batchStartTime, compareTime);
        // Gauss uncleared faults are loaded only in a compare run; otherwise that RecoverFault
        // field is never set.
        Dataset<Row> gaussUnclearedFault = null;
        if (flag == 1) {
            gaussUnclearedFault = getUnclearedFaultFromGauss();
        }

        Dataset<Row> newAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT);
        // Persisting caches each union after its first computation, so later Spark actions over it
        // reuse the rows instead of recomputing the generators' queries.
        newAlarm = newAlarm.persist();
        Dataset<Row> clearedAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT);
        clearedAlarm = clearedAlarm.persist();
        Dataset<Row> unCrossDataSet = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.UN_CRS_SET);
        unCrossDataSet = unCrossDataSet.persist();
        Dataset<Row> hisAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.HIS_FAULT);
        hisAlarm = hisAlarm.persist();
        Dataset<Row> clearedAlarmCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT_COUNT);
        clearedAlarmCount = clearedAlarmCount.persist();

        // scrollRemoveInv goes straight to the removal sink, while delayRemoveInv and
        // manualRecoveryInv go into the RecoverFault.
        Map<String, Dataset<Row>> manualRemoveInvMap = getManualRemoveInv(pipelineExecutionCon);

        RecoverFault recoverFault = new RecoverFault();
        recoverFault.setUnCrossThresholdSet(unCrossDataSet);

        setForRecoverFault(newAlarm, clearedAlarm, hisAlarm, clearedAlarmCount, recoverFault);
        recoverFault.setManualRemoveInv(manualRemoveInvMap.get("delayRemoveInv"));
        recoverFault.setManualRecoveryInv(manualRemoveInvMap.get("manualRecoveryInv"));
        if (null != gaussUnclearedFault) {
            recoverFault.setGaussUnclearedFault(gaussUnclearedFault);
        }

        fillRecoverFault(faultGenerateInterfaces, recoverFault);

        // outWriteNext reads these result keys: scrollNewFault, clearFaultCount, faultGauss,
        // hisClearedFault and finalNewFaultCount.
        Map<String, Dataset<Row>> result = merge2Fault(recoverFault, pipelineExecutionCon, compareTime, flag);
        outWriteNext(manualRemoveInvMap.get("scrollRemoveInv"), flagDataset, result);
    }

    private void fillRecoverFault(List<FaultGenerateInterface> faultGenerateInterfaces, RecoverFault recoverFault) {
        recoverFault.setHisClearedFault(SparkUtils.doSQL("select * from parquet_his_cleared_alarm_olt_output"));
        // Largest produce_period per fault id, for the same six ids used for recovery periods in
        // setForRecoverFault.
        recoverFault.setThresSettings(SparkUtils.doSQL("select faultid, max(produce_period) as " +
                "producePeriod from csv_threshold_settings_output where faultid in (1013,1020,1034,1048,1041,1042)" +
                "group by faultid"));
        Dataset<Row> newFaultCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT_COUNT);
        recoverFault.setNewFaultCount(newFaultCount);
    }

    private void setForRecoverFault(Dataset<Row> newAlarm, Dataset<Row> clearedAlarm, Dataset<Row> hisAlarm,
                                    Dataset<Row> clearedAlarmCount, RecoverFault recoverFault) {
        recoverFault.setNewFault(newAlarm);
        recoverFault.setHisNewFault(hisAlarm);
        recoverFault.setClearFault(clearedAlarm);
        recoverFault.setClearFaultCount(clearedAlarmCount);
        // One row per listed fault id, holding its largest recovered_period; ids outside the six
        // get no row.
        recoverFault.setPeriod(SparkUtils.doSQL("select faultid, max(recovered_period) as recoveredPeriod from " +
                "csv_threshold_settings_output where faultid in (1013,1020,1034,1048,1041,1042) group by faultid"));
    }

    private void initPipelineExecution(IPipelineExecutionContext pipelineExecutionCon,
                                       List<FaultGenerateInterface> faultGenerateInterfaces) {
        // Each generator is created by its factory and initialised with the same context before
        // being added; every generator added here takes part in every fault-type union.
        OltUpperPeakTxBandWithUsageFactory oltUpperPeakTxBandWithUsageFactory =
                new OltUpperPeakTxBandWithUsageFactory();
        FaultGenerateInterface oltUpperPeakTxBandWithUsageUtil = oltUpperPeakTxBandWithUsageFactory.create();
        oltUpperPeakTxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(oltUpperPeakTxBandWithUsageUtil);

        OltUpperPeakRxBandWithUsageFactory oltUpperPeakRxBandWithUsageFactory =
                new OltUpperPeakRxBandWithUsageFactory();
        FaultGenerateInterface oltUpperPeakRxBandWithUsageUtil = oltUpperPeakRxBandWithUsageFactory.create();
        oltUpperPeakRxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(oltUpperPeakRxBandWithUsageUtil);

        OltUpperFlickerFactory oltUpperFlickerFactory = new OltUpperFlickerFactory();
        FaultGenerateInterface oltUpperFlickerUtil = oltUpperFlickerFactory.create();
        oltUpperFlickerUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(oltUpperFlickerUtil);

        EthTxOpticalPowerFactory ethTxOpticalPowerFactory = new EthTxOpticalPowerFactory();
        FaultGenerateInterface ethTxOpticalPowerUtil = ethTxOpticalPowerFactory.create();
        ethTxOpticalPowerUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethTxOpticalPowerUtil);

        EthRxOpticalPowerFactory ethRxOpticalPowerFactory = new EthRxOpticalPowerFactory();
        FaultGenerateInterface ethRxOpticalPowerUtil = ethRxOpticalPowerFactory.create();
        ethRxOpticalPowerUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ethRxOpticalPowerUtil);
    }

    private void outWriteNext(Dataset<Row> scrollManualRemoveInv, Dataset<Row> flagDataset,
                              Map<String, Dataset<Row>> result) {
        if (null != csvNewFault) {
            PipeLineUtil.outWriteNext(result, "scrollNewFault", csvNewFault, sparkUtil);
        }
        if (null != csvClearFaultCount) {
            PipeLineUtil.outWriteNext(result, "clearFaultCount", csvClearFaultCount, sparkUtil);
        }
        if (null != topicData20025Gauss) {
            PipeLineUtil.outWriteNext(result, "faultGauss", topicData20025Gauss, sparkUtil);
        }
        if (null != removeInventorySink) {
            // Removal rows come from getManualRemoveInv, not from the merge result.
            PipeLineUtil.outWriteNext(scrollManualRemoveInv, removeInventorySink, sparkUtil);
        }
        if (null != hisClearedFaultOlt) {
            PipeLineUtil.outWriteNext(result, "hisClearedFault", hisClearedFaultOlt, sparkUtil);
        }
        if (null != csvLastExcuteTimeOlt) {
            // showString(20, 0, false) renders up to 20 rows without truncation and runs a Spark
            // job only for this log line.
            LOGGER.warn("last time :{}", flagDataset.showString(SHOWN_STRING_ROWS, 0, false));
            PipeLineUtil.outWriteNext(flagDataset, csvLastExcuteTimeOlt, sparkUtil);
        }
        if (null != csvNewFaultCount) {
            PipeLineUtil.outWriteNext(result, "finalNewFaultCount", csvNewFaultCount, sparkUtil);
        }
    }

    /**
     * Unions one fault type's datasets across generators and skips any generator that returns
     * null. Dataset.union matches columns by position, so all generators must emit the same column
     * order for a type. Example: results [A, null, B] give A union B, while all null gives an
     * empty DataFrame with no columns. A non-empty result is repartitioned by RepartitionUtil.
     */
    private Dataset<Row> getFaultUnion(List<FaultGenerateInterface> faultGenerateInterfaceList, int type) {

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

        return result == null ?
                sparkSession.emptyDataFrame() : RepartitionUtil.autoRepartition(result, sparkSession);
    }

    private static Map<String, Dataset<Row>> getManualRemoveInv(IPipelineExecutionContext pipelineExecutionContext) {
        long batchStartTime = Long.parseLong(pipelineExecutionContext.getProperty("batchStartTime"));
        // Example: a batchStartTime of 10,000,000 gives 10,000,000 - 6 * 300,000 = 8,200,000.
        long accessStartTime = batchStartTime - PERIODS_5 * PERIOD_5;

        // History rows at or before the cut-off are the delayed removals; newer ones fall into the
        // rolling set below, so the two split the history without overlap.
        String delayRemoveInvSql = "select time_id,uuid from parquet_manual_remove_inventory_history_output where " +
                "time_id <= " + accessStartTime;
        String manualRecoverySql = "select faultObjectId,faultPointId,faultId,eventTime from " +
                "parquet_manual_remove_inventory_output";

        // Rolling set: recent history plus current manual removals stamped with batchStartTime,
        // reduced to one row per uuid with its earliest time. Example: a uuid in history at
        // 9,000,000 and also in the current table gets time_id 9,000,000, not the batch start.
        String scrollRemoveInvSql = "select min(time_id) as time_id,output.uuid as uuid " +
                "from " +
                "( select time_id, uuid from parquet_manual_remove_inventory_history_output " +
                "where time_id > " + accessStartTime +
                " union " +
                "select " + batchStartTime + " as time_id, uuid from parquet_manual_remove_inventory_output " +
                ") as output group by output.uuid";

        Dataset<Row> scrollRemoveInv = SparkUtils.doSQL(scrollRemoveInvSql);
        Dataset<Row> delayRemoveInv = SparkUtils.doSQL(delayRemoveInvSql);
        Dataset<Row> manualRecoveryInv = SparkUtils.doSQL(manualRecoverySql);
        Map<String, Dataset<Row>> manualRemoveInvMap = new HashMap<>();
        manualRemoveInvMap.put("scrollRemoveInv", scrollRemoveInv);
        manualRemoveInvMap.put("delayRemoveInv", delayRemoveInv);
        manualRemoveInvMap.put("manualRecoveryInv", manualRecoveryInv);
        return manualRemoveInvMap;
    }

    // The compare window spans the configured interval rounded up to whole 5-minute periods,
    // or three periods when no comparison is active.
    private long getCompareTime(int flag, long startTime, long batchStartTime, long endTime) {
        long compareTime = 0L;
        if (flag == 1) {
            long newPeriod;
            // Equal start and end would give zero periods, so the default three are used instead.
            if (startTime == endTime) {
                newPeriod = PERIODS;
            } else {
                // Ceiling division by the period. Example: 700,000 ms is 2 periods with 100,000
                // left over, so 3 periods, while exactly 600,000 ms gives 2 periods.
                newPeriod = (endTime - startTime) % PERIOD_5 == 0L ?
                        (endTime - startTime) / PERIOD_5 : (endTime - startTime) / PERIOD_5 + 1L;
            }
            // The window reaches back whole periods from the batch start; for example, 10,000,000
            // minus 3 * 300,000 gives 9,100,000.
            compareTime = batchStartTime - newPeriod * PERIOD_5;
        } else {
            compareTime = batchStartTime - PERIODS * PERIOD_5;
        }

        return compareTime;
    }

    /**
     * Rows for fault 1013 are re-selected with res_ins_id replaced by its hash, and all other
     * fault ids pass as stored. A row whose r20025_p1014 is null matches neither filter and is
     * left out.
     */
    private Dataset<Row> getUnclearedFaultFromGauss() {
        Dataset<Row> gaussExcept1013 = SparkUtils.doSQL("select * from csv_gauss_uncleared_alarm_olt_output " +
                "where r20025_p1014 != 1013");
        // Union is positional, so this explicit column list must keep the same order as the
        // table's columns returned by select *.
        String upflicker = "select time_id,hash(res_ins_id) as res_ins_id,row_id,r20025_p1002,r20025_p1003," +
                "r20025_p1004,r20025_p1005,r20025_p1006,r20025_p1007,r20025_p1008,r20025_p1010," +
                "r20025_p1011,r20025_p1012,r20025_p1013,r20025_p1014,r20025_p1015,r20025_p1016," +
                "r20025_p1017,r20025_i10001,r20025_i10002,r20025_i10003,r20025_p1019,r20025_p1020," +
                "r20025_i10004,r20025_i10005 from csv_gauss_uncleared_alarm_olt_output where r20025_p1014 = 1013 ";
        Dataset<Row> gaussUpflicker = SparkUtils.doSQL(upflicker);
        return gaussExcept1013.union(gaussUpflicker);
    }
}
