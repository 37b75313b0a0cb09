/*
 * Spark batch analytics stage that builds 15-minute fault results from six fault generators,
 * created for ONT optical power and for PON packet loss, bandwidth usage, transmit optical power
 * and optical position. transform calls sparkInit with every input, then dataTransform.
 * dataTransform initialises the generators with the pipeline context and unions their datasets by
 * fault type into one RecoverFault. It also adds threshold periods, historic and Gauss uncleared
 * faults, and manual inventory removals. The inherited merge2Fault turns that object into named
 * datasets, and outWriteNext sends each one to its sink port. A stored last-execution timestamp,
 * compared with the current batch's startTime, decides whether the new-fault comparison runs and
 * which timestamp is written back for the next run.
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
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.ont.OntOpticalPowerStrongFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon.PonInterfacePackageLossFacotory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon.PonOpticalPositionFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon.PonRxBandWithUsageFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon.PonTxBandWithUsageFactory;
import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon.PonTxOpticalPowerFactory;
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
 * 公共故障15min
 *
 */
@Plugin(name = "CommonFault15mPlugin", version = "1.0.1",
        engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS
)
public class CommonFault15mPlugin extends FaultModelSortDataFlow {

    private static final long serialVersionUID = 961820134708559801L;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonFault15mPlugin.class);

    /**
     * One period in milliseconds (15 × 60 × 1000); with PERIODS it steps back from the batch
     * start, e.g. 3 × 900000 = 2,700,000 ms.
     */
    private static final long PERIOD_15 = 900000L;//15min转毫秒时间戳
    /**
     * Default number of periods in the comparison window, and the age limit that splits
     * manual-removal history into delayed and rolling sets.
     */
    private static final long PERIODS = 3L;//连续触发次数

    /**
     * Wildcard map port collecting every upstream input; the whole map is handed to sparkInit
     * before any query in dataTransform runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;

    /**
     * Receives the "faultGauss" entry of the merge result; like every output port here it may be
     * null, in which case nothing is written to it.
     */
    @Port(name = "topic_frv_data_20025_gauss")
    private IDataOutput<JavaRDD<StructuredRecord>> topicData20025Gauss;

    /**
     * Receives the "scrollNewFault" entry of the merge result.
     */
    @Port(name = "csv_new_alarm_sink_15")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFault;

    /**
     * Receives the "clearFaultCount" entry of the merge result.
     */
    @Port(name = "csv_clear_alarm_count_sink_15")
    private IDataOutput<JavaRDD<StructuredRecord>> csvClearFaultCount;

    /**
     * Receives the rolling manual-removal inventory straight from getManualRemoveInv, not from the
     * merge result.
     */
    @Port(name = "parquet_manual_remove_inventory_sink")
    private IDataOutput<JavaRDD<StructuredRecord>> removeInventorySink;

    @Port(name = "parquet_cleared_alarm_sink_15")
    private IDataOutput<JavaRDD<StructuredRecord>> hisClearedFault15;

    /**
     * Receives flagDataset, the lastExecuteTime that the next run reads back from
     * csv_last_execute_time_15_output.
     */
    @Port(name = "csv_last_execute_time_sink_15")
    private IDataOutput<JavaRDD<StructuredRecord>> csvLastExcuteTime15;

    @Port(name = "csv_new_fault_count_sink_15")
    private IDataOutput<JavaRDD<StructuredRecord>> csvNewFaultCount;

    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    @Override
    public void transform() {
        LOGGER.warn("[15MAlarmMergePlugin]transform start.");
        // sparkInit must come first, since dataTransform runs SQL and uses the inherited
        // sparkSession and sparkUtil.
        sparkInit(input);
        // 做数据转换工程
        dataTransform(pipelineExecutionContext);
        LOGGER.warn("[15MAlarmMergePlugin]transform end.");
    }

    /**
     * The order matters: the generators must be initialised before getFaultUnion asks them for
     * datasets, and the RecoverFault must be complete before merge2Fault reads it.
     */
    private void dataTransform(IPipelineExecutionContext pipelineExecutionCon) {
        List<FaultGenerateInterface> faultGenerateInterfaces = new ArrayList<>();
        // 初始化业务对象
        initPipelineExecution(pipelineExecutionCon, faultGenerateInterfaces);
        FaultSettings faultSettings = new FaultSettings();

        //获取上次算法任务执行时间戳
        String tableNameFlag = "csv_last_execute_time_15_output";
        long lastTime = faultSettings.getValueFromFlagCsv(tableNameFlag, 0L);

        //获取ont光强STRONG——15当前执行的时间戳
        String tableName = "csv_pro_key_value_15_output";
        // flag 1 enables the new-fault comparison and the Gauss uncleared read; Integer.parseInt
        // throws if attrValue is not numeric.
        int flag = Integer.parseInt(faultSettings.getValueFromPro("isCompared", "attrValue", tableName, "0"));
        // 获取ont光强STRONG——15当前批次时间戳
        long startTime = faultSettings.getValueFromPro("isCompared", "startTime", tableName, 0L);
        LOGGER.warn("get ont_15 current time :{}", startTime);
        // 获取ont光强STRONG——15新增比较结束时间戳
        long endTime = faultSettings.getValueFromPro("isCompared", "endTime", tableName, 0L);

        Dataset<Row> flagDataset;
        //当前时间戳不晚于上次执行时间戳时，不做新增比较，沿用上次执行时间
        if (startTime <= lastTime) {
            flag = 0;
            String sql = "select * from " + tableNameFlag;
            flagDataset = SparkUtils.doSQL(sql);
        } else {
            //否则记录startTime为最新执行时间
            String selectSql = "select " + startTime + " as lastExecuteTime ";
            flagDataset =  SparkUtils.doSQL(selectSql);
        }

        // 获取批次时间戳
        long batchStartTime = Long.parseLong(pipelineExecutionCon.getProperty("batchStartTime"));

        /*ont光强STRONG——15数据比较时间戳*/
        long compareTime = getCompareTime(flag, startTime, batchStartTime, endTime);

        LOGGER.warn("compare flag:{}--- batch start time:{} -- compare time:{}", flag, batchStartTime, compareTime);

        //新增告警
        Dataset<Row> newAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT);
        //清除告警数
        Dataset<Row> clearedAlarmCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT_COUNT);
        // 构建RecoverFault对象
        RecoverFault recoverFault = new RecoverFault();
        recoverFault.setNewFault(newAlarm);

        //历史新增告警
        Dataset<Row> hisAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.HIS_FAULT);
        recoverFault.setHisNewFault(hisAlarm);

        //清除告警
        Dataset<Row> clearedAlarm = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.CLEARED_FAULT);
        //recoverFault对象填值
        setForRecoverFault(clearedAlarmCount, recoverFault, clearedAlarm);

        Dataset<Row> unCrossDataSet = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.UN_CRS_SET);
        recoverFault.setUnCrossThresholdSet(unCrossDataSet);

        // 处理csv_gauss_uncleared_alarm_15
        Dataset<Row> gaussUnclearedFault = null;
        // The Gauss read only happens when the comparison is enabled; otherwise the dataset stays
        // null and the setter at the check below is skipped.
        if (flag == 1) {
            gaussUnclearedFault = getUnclearedFaultFromGauss();
        }
        //获取延迟移除、滚动移除和手动恢复的库存数据
        Map<String, Dataset<Row>> manualRemoveInvMap = getManualRemoveInv(pipelineExecutionCon);

        //手动告警解除数据
        recoverFault.setManualRemoveInv(manualRemoveInvMap.get("delayRemoveInv"));

        //手动恢复数据
        recoverFault.setManualRecoveryInv(manualRemoveInvMap.get("manualRecoveryInv"));

        if (gaussUnclearedFault != null) {
            recoverFault.setGaussUnclearedFault(gaussUnclearedFault);
        }

        //填充补充数据
        fillRecoverFaultObject(faultGenerateInterfaces, recoverFault);

        //合并生成故障结果
        Map<String, Dataset<Row>> result = merge2Fault(recoverFault, pipelineExecutionCon, compareTime, flag);
        //输出结果
        outWriteNext(manualRemoveInvMap.get("scrollRemoveInv"), flagDataset, result);
    }

    /**
     * Adds the data that needs no per-generator selection apart from the new-fault counts. For
     * each of the eight listed fault ids it takes the largest produce_period in the threshold
     * settings.
     */
    private void fillRecoverFaultObject(List<FaultGenerateInterface> faultGenerateInterfaces, RecoverFault recoverFault) {
        //历史清除告警数据
        recoverFault.setHisClearedFault(SparkUtils.doSQL("select * from parquet_his_cleared_alarm_15_output"));
        //阈值配置信息
        recoverFault.setThresSettings(SparkUtils.doSQL("select faultid, max(produce_period) as producePeriod from csv_threshold_settings_output where faultid in (1001,1005,1006,1020,1042,1045,1046,1047)group by faultid"));
        //新增告警数信息
        Dataset<Row> newFaultCount = getFaultUnion(faultGenerateInterfaces, Constant.FaultType.NEW_FAULT_COUNT);
        recoverFault.setNewFaultCount(newFaultCount);
    }

    /**
     * Stores the cleared faults and their counts, plus the largest recovered_period for each of
     * the same eight fault ids as the recovery period.
     */
    private void setForRecoverFault(Dataset<Row> clearedAlarmCount, RecoverFault recoverFault, Dataset<Row> clearedAlarm) {
        recoverFault.setClearFault(clearedAlarm);
        recoverFault.setClearFaultCount(clearedAlarmCount);
        String mysqlSql = "select faultid, max(recovered_period) as recoveredPeriod from csv_threshold_settings_output where faultid in (1001,1005,1006,1020,1042,1045,1046,1047) group by faultid";
        recoverFault.setPeriod(SparkUtils.doSQL(mysqlSql));
    }

    /**
     * Each factory's create15 gives the 15-minute generator, which is initialised with the context
     * before being added. The list order sets the row order of every later union.
     */
    private void initPipelineExecution(IPipelineExecutionContext pipelineExecutionCon, List<FaultGenerateInterface> faultGenerateInterfaces) {
        OntOpticalPowerStrongFactory ontOpticalPowerStrongFactory = new OntOpticalPowerStrongFactory();
        FaultGenerateInterface ontOpticalPowerStrongUtil = ontOpticalPowerStrongFactory.create15();
        ontOpticalPowerStrongUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ontOpticalPowerStrongUtil);

        PonInterfacePackageLossFacotory ponInterfacePackageLossFacotory = new PonInterfacePackageLossFacotory();
        FaultGenerateInterface ponInterfacePackageLossUtil = ponInterfacePackageLossFacotory.create15();
        ponInterfacePackageLossUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ponInterfacePackageLossUtil);

        PonRxBandWithUsageFactory ponRxBandWithUsageFactory = new PonRxBandWithUsageFactory();
        FaultGenerateInterface ponRxBandWithUsageUtil = ponRxBandWithUsageFactory.create15();
        ponRxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ponRxBandWithUsageUtil);

        PonTxBandWithUsageFactory ponTxBandWithUsageFactory = new PonTxBandWithUsageFactory();
        FaultGenerateInterface ponTxBandWithUsageUtil = ponTxBandWithUsageFactory.create15();
        ponTxBandWithUsageUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ponTxBandWithUsageUtil);

        PonTxOpticalPowerFactory ponTxOpticalPowerFactory = new PonTxOpticalPowerFactory();
        FaultGenerateInterface ponTxOpticalPowerUtil = ponTxOpticalPowerFactory.create15();
        ponTxOpticalPowerUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ponTxOpticalPowerUtil);

        PonOpticalPositionFactory ponOpticalPositionFactory = new PonOpticalPositionFactory();
        FaultGenerateInterface ponOpticalPositionUtil = ponOpticalPositionFactory.create15();
        ponOpticalPositionUtil.init(pipelineExecutionCon);
        faultGenerateInterfaces.add(ponOpticalPositionUtil);
    }

    /**
     * Each write is guarded by a null check, so an unconnected port is simply skipped.
     */
    private void outWriteNext(Dataset<Row> scrollManualRemoveInv, Dataset<Row> flagDataset,
        Map<String, Dataset<Row>> result) {
        if (csvNewFault != null) {
            // 写出新增告警
            PipeLineUtil.outWriteNext(result, "scrollNewFault", csvNewFault, sparkUtil);
        }

        if (csvClearFaultCount != null) {
            // 写出清除告警数
            PipeLineUtil.outWriteNext(result, "clearFaultCount", csvClearFaultCount, sparkUtil);
        }
        if (topicData20025Gauss != null) {
            // 写出高斯故障数据
            PipeLineUtil.outWriteNext(result, "faultGauss", topicData20025Gauss, sparkUtil);
        }

        if (removeInventorySink != null) {
            // 写出滚动移除库存数据
            PipeLineUtil.outWriteNext(scrollManualRemoveInv, removeInventorySink, sparkUtil);
        }

        // 写出历史清除告警
        if (hisClearedFault15 != null) {
            PipeLineUtil.outWriteNext(result, "hisClearedFault", hisClearedFault15, sparkUtil);
        }
        if (csvLastExcuteTime15 != null) {
            //写出最新的执行时间戳
            PipeLineUtil.outWriteNext(flagDataset, csvLastExcuteTime15, sparkUtil);
        }
        if (csvNewFaultCount != null) {
            // 写出新增告警数
            PipeLineUtil.outWriteNext(result, "finalNewFaultCount", csvNewFaultCount, sparkUtil);
        }
    }

    /**
     * 合并各故障生成对象中指定类型的告警数据
     * @param faultGenerateInterfaceList faultGenerateInterfaceList
     * @param type type
     * @return Dataset
     */
    private Dataset<Row> getFaultUnion(List<FaultGenerateInterface> faultGenerateInterfaceList, int type) {
        Dataset<Row> result = null;
        for (FaultGenerateInterface faultGenerateInterface : faultGenerateInterfaceList) {
            Dataset<Row> res = faultGenerateInterface.getAlarmWithType(type);

            if (result != null && res != null) {
                result = result.union(res);
            } else if (result != null) {
                continue;
            } else {
                result = res;
            }
        }
        return result == null ? sparkSession.emptyDataFrame() : RepartitionUtil.autoRepartition(result, sparkSession);
    }

    /**
     * 读取手动移除库存数据
     * 1、delayRemoveInv：时间戳不晚于批次时间减三个周期的历史移除库存
     * 2、scrollRemoveInv：每个uuid在三个周期内最早出现的时间戳，需要输出
     * 3、manualRecoveryInv：手动恢复的故障信息
     *
     * @param pipelineExecutionContext pipelineExecutionContext
     * @return Map集合
     */
    private static Map<String, Dataset<Row>> getManualRemoveInv(IPipelineExecutionContext pipelineExecutionContext) {
        // accessStartTime is the boundary three periods back. Example: batchStartTime 10,000,000
        // gives 10,000,000 − 2,700,000 = 7,300,000.
        long batchStartTime = Long.parseLong(pipelineExecutionContext.getProperty("batchStartTime"));
        long accessStartTime = batchStartTime - PERIODS * PERIOD_15;

        // 1、获取已超过三个周期的历史移除库存和手动恢复信息
        String delayRemoveInvSql = "select time_id,uuid from parquet_manual_remove_inventory_history_output"
            + " where time_id <= " + accessStartTime;

        // Reads the current batch's manual removals in full, with no time filter.
        String manualRecoverySql = "select faultObjectId,faultPointId,faultId,eventTime from parquet_manual_remove_inventory_output";

        // 2、合并三个周期内的历史数据和新增数据，取每个uuid最早的时间戳
        String scrollRemoveInvSql = "select min(time_id) as time_id,output.uuid as uuid from ( "
            + "select time_id, uuid from parquet_manual_remove_inventory_history_output" +" where time_id > "
            + accessStartTime + " union select " + batchStartTime + " as time_id, uuid from parquet_manual_remove_inventory_output"
            + " ) as output group by output.uuid";

        // 3、将三个dataset作为结果返回上一级
        Dataset<Row> scrollRemoveInv = SparkUtils.doSQL(scrollRemoveInvSql);
        Dataset<Row> delayRemoveInv = SparkUtils.doSQL(delayRemoveInvSql);
        Dataset<Row> manualRecoveryInv = SparkUtils.doSQL(manualRecoverySql);

        Map<String, Dataset<Row>> manualRemoveInvMap = new HashMap<>();
        manualRemoveInvMap.put("scrollRemoveInv", scrollRemoveInv);
        manualRemoveInvMap.put("delayRemoveInv", delayRemoveInv);
        manualRemoveInvMap.put("manualRecoveryInv", manualRecoveryInv);
        return manualRemoveInvMap;
    }

    /**
     * With flag 1, equal start and end times use the default 3 periods. Otherwise the span is
     * rounded up to whole periods. Example: start 0, end 1,000,000 gives 1 period with a remainder
     * of 100,000, so 2 periods, and compareTime is batchStartTime − 1,800,000. With flag 0,
     * compareTime is always batchStartTime − 2,700,000.
     */
    private long getCompareTime(int flag, long startTime, long batchStartTime, long endTime) {
        long newPeriod = 0L;
        long compareTime = 0L;
        if (flag == 1) {
           /*
           startTime等于endTime时按默认连续周期数比较，否则按起止时间跨越的15min周期数（向上取整）比较
           */
            if (startTime == endTime) {
                newPeriod = PERIODS;
            } else {
                newPeriod = (endTime - startTime) % PERIOD_15 == 0 ? (endTime - startTime) / PERIOD_15 :
                        (endTime - startTime) / PERIOD_15 + 1;
            }
            compareTime = batchStartTime - newPeriod * PERIOD_15;
        } else {
            compareTime = batchStartTime - PERIODS * PERIOD_15;
        }
        return compareTime;
    }

    /**
     * 从高斯数据源中过滤掉ONT光强告警
     *
     * @return Dataset<Row>
     */
    private Dataset<Row> getUnclearedFaultFromGauss() {
        // Rows with fault ids 1001, 1005 and 1006 are removed, and then only the 1005 rows are
        // added back, so 1001 and 1006 are dropped entirely. Rows with a NULL r20025_p1014 fail
        // both NOT IN and = and are dropped as well.
        String gaussSql = "select * from csv_gauss_uncleared_alarm_15_output"
                + " where r20025_p1014 not in (1001,1005,1006)";
        Dataset<Row> gaussExceptOnt = SparkUtils.doSQL(gaussSql);

        //选出ONT光功率强光数据
        String ontStrong = "select time_id,hash(res_ins_id) as res_ins_id,row_id,"
                + "r20025_p1002,r20025_p1003,r20025_p1004,r20025_p1005,r20025_p1006,"
                + "r20025_p1007,r20025_p1008,r20025_p1010,r20025_p1011,"
                + "r20025_p1012,r20025_p1013,r20025_p1014,r20025_p1015,"
                + "r20025_p1016,r20025_p1017,r20025_i10001,r20025_i10002,"
                + "r20025_i10003,r20025_p1019,r20025_p1020,r20025_i10004,"
                + "r20025_i10005 from csv_gauss_uncleared_alarm_15_output"
                + " where r20025_p1014 = 1005 ";

        Dataset<Row> gaussOntStrong = SparkUtils.doSQL(ontStrong);
        // The union is positional, so this column list must line up in order and count with the
        // table's own columns returned by select *.
        return gaussExceptOnt.union(gaussOntStrong);
    }
}
