/*
 * Turns upstream Spark inputs into per-period fault results. sparkInit registers each input as a
 * temporary view and stores a SparkSession built from the first input's context. Subclasses call
 * merge2Fault for each batch, and it works in order: it keeps only the latest new and clear fault
 * per res_ins_id and strips out historical faults that were manually removed or recovered. It then
 * counts, per res_ins_id, how many periods a clear or a new fault has been seen, checks those
 * counts against thresholds, and returns the faults to emit together with the updated count
 * tables. FaultDatasetInner carries intermediate datasets through one merge2Fault call, and the
 * repartition helpers rely on the sparkSession that sparkInit assigns.
 */
package com.huawei.fastresolve.common.pipeline;

import com.huawei.cloudsop.odae.plugin.container.DefaultDataContainer;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.fastresolve.common.model.RecoverFault;
import com.huawei.fastresolve.common.util.RepartitionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * 多周期故障产生与清除处理的数据流基类
 *
 */
public abstract class FaultModelSortDataFlow extends AbstractDataFlow {
    private final static long serialVersionUID = -5374488296714546773L;
    /**
     * Spark join-type names passed as the third argument of Dataset.join: leftanti keeps left rows
     * with no match, and leftsemi keeps left rows that have a match, without adding right-side
     * columns.
     */
    private static final String LEFTANTI = "leftanti";
    private static final String LEFTSEMI = "leftsemi";
    private static final Logger LOGGER = LoggerFactory.getLogger(FaultModelSortDataFlow.class);
    private static final String INNER = "inner";
    /**
     * Alias for the grouped res_ins_id in deduplication, so the join back to the source dataset
     * does not produce two columns named res_ins_id.
     */
    private static final String MAX_RES_INS_ID = "max_res_ins_id";
    /**
     * Initial capacity of the five-entry result map built in deduplicationAndRemoveRecoverFault.
     */
    private static final int CAPCITY = 5;
    /**
     * Initial capacity of the two-entry map returned by deduplication.
     */
    private static final int DEFAULT_LIST = 2;

    @Override
    public void sparkInit(Map<String, IDataInput<JavaRDD<StructuredRecord>>> input) {
        // Fails fast with a NullPointerException that names this flow when no input map is
        // supplied.
        Objects.requireNonNull(
                input,
                String.format(Locale.ROOT, "input of %s is null.", name));
        List<DefaultDataContainer<JavaRDD<StructuredRecord>>> tqlInputs = new ArrayList<>();
        // The cast assumes every input is a DefaultDataContainer, and any other IDataInput
        // implementation throws ClassCastException here.
        input.forEach((key, value) -> tqlInputs.add((DefaultDataContainer<JavaRDD<StructuredRecord>>) value));

        tqlInputs.forEach(inputData -> {
            JavaRDD<StructuredRecord> rdd = inputData.getData();
            SchemaField[] schema = inputData.getSchema();
            String stage = inputData.getStage();
            String port = inputData.getPort();
            Dataset<Row> data = SparkUtils.toDataset(rdd, schema);

            // Example: stage "src" with port "out" gives view "src_out", and a blank port gives
            // just "src". Two inputs that resolve to the same name leave only the later view,
            // because createOrReplaceTempView overwrites.
            String tableName = stage;
            if (StringUtils.isNotBlank(port)) {
                tableName += "_" + port;
            }
            data.createOrReplaceTempView(tableName);
        });

        // Takes the SparkContext of whichever input the map iterator returns first, and an empty
        // map throws NoSuchElementException here. getOrCreate reuses an existing session for that
        // context when there is one.
        sparkSession = SparkSession.builder().sparkContext(getSparkContext(input.values().iterator().next())).getOrCreate();
    }

    /**
     * 获取sparkContext
     *
     * @param input 上游输入
     * @return sparkContext
     */
    public static SparkContext getSparkContext(IDataInput<JavaRDD<StructuredRecord>> input) {
        // Returns the context of the RDD held by the input, so every input backed by the same
        // Spark application yields the same context.
        return input.getData().context();
    }

    /**
     * 处理清除故障
     */
    private Dataset<Row> countTotalClearFault(Dataset<Row> newFault, Dataset<Row> clearFault,
                                              Dataset<Row> clearFaultCount) {
        LOGGER.info("countTotalClearFault start");
        Dataset<Row> incrementClearCount = getIncrementClearCountRow(clearFaultCount, clearFault);
        Dataset<Row> newClearCount = getNewClearCountRow(clearFaultCount, clearFault);
        Dataset<Row> waitClearCount = getStayClearCountRow(clearFaultCount, clearFault);

        // union matches columns by position, which works because each of the three parts is
        // selected in the column order of clearFaultCount.
        Dataset<Row> totalClearCount = newClearCount.union(waitClearCount.union(incrementClearCount));
        // 去掉新设备的清除故障
        totalClearCount = columnRenamed(totalClearCount);
        Column clearNewFaultCon = totalClearCount.col("res_ins_id").equalTo(newFault.col("res_ins_id"));
        // Left anti join: a count row survives only when no new fault in newFault shares its
        // res_ins_id.
        return totalClearCount.join(newFault, clearNewFaultCon, LEFTANTI);
    }

    /**
     * 获取老的清除故障集合
     */
    private Dataset<Row> getStayClearCountRow(Dataset<Row> clearFaultCount, Dataset<Row> clearFault) {
        LOGGER.info("getStayClearCountRow start");
        // 获取老的清除故障集合
        Column countCon = clearFaultCount.col("res_ins_id").equalTo(clearFault.col("res_ins_id"));

        String[] cols = clearFaultCount.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            colSet[i] = clearFaultCount.col(cols[i]);
        }
        // The select projects back to the count table's own columns, so clearFault columns added
        // by the join do not leak into the union.
        return clearFaultCount.join(clearFault, countCon, "left")
                .filter(clearFault.col("time_id").isNull())
                .select(colSet);
    }

    /**
     * 获取新的清除故障集合
     */
    private Dataset<Row> getNewClearCountRow(Dataset<Row> clearFaultCount, Dataset<Row> clearFault) {
        LOGGER.info("getNewClearCountRow start");
        Column countCon = clearFaultCount.col("res_ins_id").equalTo(clearFault.col("res_ins_id"));
        String[] cols = clearFaultCount.columns();
        Column[] newColSet = new Column[cols.length];
        // withColumn replaces count if clearFault already has such a column, so a first-seen clear
        // always starts at 1.
        Dataset<Row> newClearCount = clearFault.join(clearFaultCount, countCon, LEFTANTI).
                withColumn("count", functions.lit(1));
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            newColSet[i] = newClearCount.col(colName);
        }
        return newClearCount.select(newColSet);
    }

    /**
     * 获取增量的清除故障集合
     */
    private Dataset<Row> getIncrementClearCountRow(Dataset<Row> clearFaultCount, Dataset<Row> clearFault) {
        LOGGER.info("getIncrementClearCountRow start");
        String[] cols = clearFaultCount.columns();
        Column[] plusColSet = new Column[cols.length];
        StructType clearFaultSchema = clearFault.schema();
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            if ("time_id".equalsIgnoreCase(colName)) {
                Option<Object> fieldIndex = clearFaultSchema.getFieldIndex("time_id");
                if (!fieldIndex.isDefined()) {
                    // An absent time_id in clearFault is reported with
                    // ArrayIndexOutOfBoundsException before any join is built.
                    throw new ArrayIndexOutOfBoundsException("column: time_id,is not exist in clearFault dataSet.");
                }
                plusColSet[i] = clearFault.col("time_id");
            } else if ("count".equalsIgnoreCase(colName)) {
                plusColSet[i] = clearFaultCount.col(cols[i]).plus(1).cast(DataTypes.LongType).as("count");
            } else {
                plusColSet[i] = clearFaultCount.col(cols[i]);
            }
        }
        Column countCon = clearFaultCount.col("res_ins_id").equalTo(clearFault.col("res_ins_id"));
        // The left join followed by the not-null filter on clearFault.time_id keeps only matched
        // rows, which is in effect an inner join. Several clear rows for one res_ins_id would
        // multiply the output row.
        return clearFaultCount.join(clearFault, countCon, "left")
                .filter(clearFault.col("time_id").isNotNull())
                .select(plusColSet);
    }

    /**
     * 清除故障
     */
    private Dataset<Row> sendClearFault(Dataset<Row> hisNewFault, Dataset<Row> clearFaultCount) {
        LOGGER.info("sendClearFault start");
        Column clearCon1 = hisNewFault.col("r20025_i10002").lt(clearFaultCount.col("r20025_i10003"));
        Column clearCon2 = hisNewFault.col("res_ins_id").equalTo(clearFaultCount.col("res_ins_id"));
        String[] cols = hisNewFault.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            if ("r20025_p1010".equalsIgnoreCase(colName)) {
                colSet[i] = functions.lit(1).as("r20025_p1010");
            } else if ("r20025_i10001".equalsIgnoreCase(colName)) {
                colSet[i] = clearFaultCount.col("r20025_i10003")
                        .minus(hisNewFault.col("r20025_i10002")).cast(DataTypes.LongType).as("r20025_i10001");
            } else if ("r20025_i10003".equalsIgnoreCase(colName)) {
                colSet[i] = clearFaultCount.col("r20025_i10003");
            } else if ("time_id".equalsIgnoreCase(colName)) {
                colSet[i] = clearFaultCount.col("time_id");
            } else {
                colSet[i] = hisNewFault.col(cols[i]);
            }
        }
        // Output keeps hisNewFault's column order, so it can be unioned with recoverHisNewFault
        // results and with new faults from the same layout.
        return hisNewFault.join(clearFaultCount, clearCon1.and(clearCon2), INNER).select(colSet);
    }

    /**
     * 恢复故障代替原来的清除故障
     */
    private Dataset<Row> recoverHisNewFault(Dataset<Row> hisNewFault, IPipelineExecutionContext pipelineExecutionContext) {
        LOGGER.info("recoverHisNewFault start");
        // A missing or non-numeric batchStartTime property makes Long.parseLong throw
        // NumberFormatException, which aborts the whole merge.
        long batchStartTime = Long.parseLong(pipelineExecutionContext.getProperty("batchStartTime"));
        String[] cols = hisNewFault.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            if ("r20025_p1010".equalsIgnoreCase(colName)) {
                colSet[i] = functions.lit(1).as("r20025_p1010");
            } else if ("r20025_i10001".equalsIgnoreCase(colName)) {
                colSet[i] = functions.lit(batchStartTime).minus(hisNewFault.col("r20025_i10002"))
                        .cast(DataTypes.LongType).as("r20025_i10001");
            } else if ("r20025_i10003".equalsIgnoreCase(colName)) {
                colSet[i] = functions.lit(batchStartTime).as("r20025_i10003");
            } else if ("time_id".equalsIgnoreCase(colName)) {
                colSet[i] = functions.lit(batchStartTime).as("time_id");
            } else {
                colSet[i] = hisNewFault.col(cols[i]);
            }
        }
        return hisNewFault.select(colSet);
    }

    /**
     * 剩余老故障告警
     */
    private Dataset<Row> leftHisNewFault(Dataset<Row> hisNewFault, Dataset<Row> clearFaultCount) {
        LOGGER.info("leftHisNewFault start");
        Column clearCon1 = hisNewFault.col("r20025_i10002").lt(clearFaultCount.col("r20025_i10003"));
        Column clearCon2 = hisNewFault.col("res_ins_id").equalTo(clearFaultCount.col("res_ins_id"));
        return hisNewFault.join(clearFaultCount, clearCon1.and(clearCon2), LEFTANTI);
    }

    /**
     * 新故障告警
     */
    private Dataset<Row> sendNewFault(Dataset<Row> newFault, Dataset<Row> leftHisNewFault) {
        LOGGER.info("sendNewFault start");
        StructType newFaultSchema = newFault.schema();
        String[] cols = leftHisNewFault.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            Option<Object> fieldOption = newFaultSchema.getFieldIndex(colName);
            if (!fieldOption.isDefined()) {
                // Every column of the historical layout must exist in newFault, otherwise this
                // throws before the join runs.
                throw new ArrayIndexOutOfBoundsException("column:" + colName + ",is not exist in newFault dataSet.");
            }
            colSet[i] = newFault.col(cols[i]);
        }
        Column newCon = newFault.col("res_ins_id").equalTo(leftHisNewFault.col("res_ins_id"));
        return newFault.join(leftHisNewFault, newCon, LEFTANTI).select(colSet);
    }

    /**
     * 得到某个dataset的列集合
     *
     * @param dataset 数据集
     * @return Column[]列集合
     */
    private Column[] getColumns(Dataset<Row> dataset) {
        LOGGER.info("getColumns start");
        String[] colums = dataset.columns();
        Column[] faultColumns = new Column[dataset.columns().length];
        for (int i = 0; i < colums.length; i++) {
            faultColumns[i] = dataset.col(colums[i]);
        }
        return faultColumns;
    }

    /**
     * 清除故障去重(相同设备只取最新的一条数据)并移除满足手动恢复和手动删除无效的条件的历史新故障。
     *
     * @param pipelineExecutionContext 上下文
     */
    private Map<String, Dataset<Row>> deduplicationAndRemoveRecoverFault(RecoverFault recoverFault,
                                                                        IPipelineExecutionContext pipelineExecutionContext) {
        Dataset<Row> newFault = recoverFault.getNewFault();
        Dataset<Row> clearFault = recoverFault.getClearFault();
        Dataset<Row> hisNewFault = recoverFault.getHisNewFault();
        Dataset<Row> clearFaultCount = recoverFault.getClearFaultCount();
        Dataset<Row> manualRemoveInv = recoverFault.getManualRemoveInv();
        Dataset<Row> manualRecoveryInv = recoverFault.getManualRecoveryInv();
        LOGGER.info("deduplicationAndRemoveRecoverFault start");
        // Deduplication of this period's new and clear faults does not depend on the manual lists
        // and runs first.
        Map<String, Dataset<Row>> deduplication = deduplication(newFault, clearFault);
        Dataset<Row> finalNewFault = deduplication.get("finalNew");
        Dataset<Row> finalClearFault = deduplication.get("finalClear");
        // 按故障设备关联手动删除信息
        Column recoverHisFaultByDevId = hisNewFault.col("r20025_p1020")
                .equalTo(manualRemoveInv.col("uuid"));
        Dataset<Row> recoverClearFaultByDevOutput = hisNewFault.join(manualRemoveInv, recoverHisFaultByDevId, LEFTSEMI);

        // 关联手动恢复信息
        Column recoveryFaultByObjectId = hisNewFault.col("r20025_p1016").equalTo(manualRecoveryInv.col("faultObjectId"));
        Column recoveryFaultByPointId = hisNewFault.col("r20025_p1017").equalTo(manualRecoveryInv.col("faultPointId"));
        Column recoveryFaultByFaultId = hisNewFault.col("r20025_p1014").equalTo(manualRecoveryInv.col("faultId"));
        Column recoveryFaultByEventTime = hisNewFault.col("r20025_i10002").equalTo(manualRecoveryInv.col("eventTime"));
        Dataset<Row> manulaRecoveryFaultOutput = hisNewFault.join(manualRecoveryInv,
                recoveryFaultByObjectId.and(recoveryFaultByPointId).and(recoveryFaultByFaultId).and(recoveryFaultByEventTime), LEFTSEMI);

        // 关联上了就需要去掉，没关联上就要保留
        Column recoverHisFaultByUuId = hisNewFault.col("r20025_p1019").equalTo(manualRemoveInv.col("uuid"));
        Dataset<Row> recoverClearFaultByUuIdOutput = hisNewFault.join(manualRemoveInv, recoverHisFaultByUuId, LEFTSEMI);

        // 将三个结果取并集
        Dataset<Row> finalRecoverHisNewFault = recoverClearFaultByDevOutput.union(recoverClearFaultByUuIdOutput)
                .union(manulaRecoveryFaultOutput).distinct();
        Dataset<Row> recoverHisNewFault = recoverHisNewFault(finalRecoverHisNewFault, pipelineExecutionContext);
        // except is a set difference with DISTINCT semantics, so duplicate identical rows in
        // hisNewFault also collapse to one.
        Dataset<Row> finalLeftHisNewFault = hisNewFault.except(finalRecoverHisNewFault);
        Column removeClearFaultCountFilter =
                clearFaultCount.col("res_ins_id").equalTo(finalRecoverHisNewFault.col("res_ins_id"));
        // Removes clear-count rows for every res_ins_id recovered above, using an anti join on
        // res_ins_id.
        Dataset<Row> leftClearFaultCount = clearFaultCount.join(finalRecoverHisNewFault, removeClearFaultCountFilter,
                LEFTANTI);
        Map<String, Dataset<Row>> result = new HashMap<>(CAPCITY);
        result.put("finalNew", finalNewFault);
        result.put("finalClear", finalClearFault);
        result.put("scrollNewFault", finalLeftHisNewFault);
        result.put("clearFaultCount", leftClearFaultCount);
        result.put("finalHisClear", recoverHisNewFault);
        return result;
    }

    /**
     * 相同设备只取最新的一条新告警与清除告警
     *
     * @param newFault   newFault
     * @param clearFault clearFault
     * @return 新故障，清除故障组成的Map
     */
    private Map<String, Dataset<Row>> deduplication(Dataset<Row> newFault, Dataset<Row> clearFault) {
        LOGGER.info("deduplication start");
        // 新告警
        Dataset<Row> latestNewFaultKey = newFault.groupBy(functions.col("res_ins_id").as(MAX_RES_INS_ID))
                .agg(functions.max("r20025_i10002").as("max_event_time"));
        Column resEqual = newFault.col("res_ins_id").equalTo(latestNewFaultKey.col(MAX_RES_INS_ID));
        Column timeEqual = newFault.col("r20025_i10002").equalTo(latestNewFaultKey.col("max_event_time"));
        // Inner join on both id and max time picks the latest rows, and the select strips the
        // aggregate columns.
        Dataset<Row> latestNewFault = newFault.join(latestNewFaultKey, resEqual.and(timeEqual), INNER)
                .select(getColumns(newFault));
        // 清除故障
        Dataset<Row> latestClearFaultKey = clearFault.groupBy(functions.col("res_ins_id").as(MAX_RES_INS_ID))
                .agg(functions.max("r20025_i10003").as("max_clear_time"));
        Column resEqualClear = clearFault.col("res_ins_id").equalTo(latestClearFaultKey.col(MAX_RES_INS_ID));
        Column timeEqualClear = clearFault.col("r20025_i10003").equalTo(latestClearFaultKey.col("max_clear_time"));
        Dataset<Row> latestClearFault = clearFault.join(latestClearFaultKey, resEqualClear.and(timeEqualClear),
                INNER).select(getColumns(clearFault));
        // 找到时间戳更新的那边
        Column resEqualNewLeft = latestNewFault.col("res_ins_id").equalTo(latestClearFault.col("res_ins_id"));
        Column timeNewLeft = latestNewFault.col("r20025_i10002").lt(latestClearFault.col("r20025_i10003"));
        // Built against the deduplicated clears, not the raw clears, so only the latest clear per
        // id can cancel a new fault.
        Dataset<Row> finalNewFault = latestNewFault.join(latestClearFault, resEqualNewLeft.and(timeNewLeft),
                LEFTANTI);
        Column timeClearLeft = latestNewFault.col("r20025_i10002").gt(latestClearFault.col("r20025_i10003"));
        Dataset<Row> finalClearFault = latestClearFault.join(latestNewFault, resEqualNewLeft.and(timeClearLeft),
                LEFTANTI);
        Map<String, Dataset<Row>> result = new HashMap<>(DEFAULT_LIST);
        result.put("finalNew", finalNewFault);
        result.put("finalClear", finalClearFault);
        return result;
    }

    /**
     * columns rename
     *
     * @param input dataset
     * @return dataset
     */
    private Dataset<Row> columnRenamed(Dataset<Row> input) {
        Dataset<Row> operator = input;
        String[] columns = operator.columns();
        for (String col : columns) {
            operator = operator.withColumnRenamed(col, col);
        }
        return operator;
    }

    /**
     * 多周期故障结果汇总
     *
     */
    protected Map<String, Dataset<Row>> merge2Fault(RecoverFault recoverFault,
                                                    IPipelineExecutionContext pipelineExecutionContext, long compareTime, int flag) {
        FaultDatasetInner faultDatasetInner = new FaultDatasetInner(recoverFault.getNewFault(),
                recoverFault.getHisNewFault(), recoverFault.getClearFault(), recoverFault.getManualRemoveInv(),
                recoverFault.getManualRecoveryInv());
        faultDatasetInner.setGaussUnclearedFault(recoverFault.getGaussUnclearedFault());
        faultDatasetInner.setClearFaultCount(recoverFault.getClearFaultCount());
        // Fills the final* fields and, when manual lists exist, recoverHisNewFault. Everything
        // below reads those fields, so this call must come first.
        setDeduplicationForFaultDataset(recoverFault, pipelineExecutionContext, faultDatasetInner);
        // 1.清除故障处理
        Dataset<Row> totalClearFaultCount =
                countTotalClearFault(faultDatasetInner.getFinalNew(), faultDatasetInner.getFinalClear(),
                        faultDatasetInner.getFinalClearFaultCount());
        // Persisted because it feeds both getDropClearCountDataset and the except at the end,
        // which would otherwise recompute the union of joins.
        totalClearFaultCount = totalClearFaultCount.persist(StorageLevel.MEMORY_AND_DISK());
        Dataset<Row> dropClearCount = getDropClearCountDataset(recoverFault, totalClearFaultCount);
        // Persisted because it is read three times: for the clearances, for the leftover
        // historical faults and for the remaining counts.
        dropClearCount = dropClearCount.persist(StorageLevel.MEMORY_AND_DISK());
        Dataset<Row> sendClearFault = getSendClearFault(faultDatasetInner, dropClearCount);

        // 2. 获取新的hisClearedFault
        Dataset<Row> hisClearedFault = getHisClearedFault(recoverFault, compareTime, sendClearFault);

        // 3. 新故障处理
        Dataset<Row> leftHisNewFault = leftHisNewFault(faultDatasetInner.getFinalHisNewFault(), dropClearCount);
        Dataset<Row> sendNewFault = sendNewFault(faultDatasetInner.getFinalNew(), leftHisNewFault);
        Map<String, Dataset<Row>> multiPeriodFaultProcessMap = multiPeriodFaultProcess(sendNewFault,
                recoverFault.getNewFaultCount(), recoverFault.getThresSettings(),
                recoverFault.getUnCrossThresholdSet());
        // 本周期达到阈值或产生周期要求的告警
        Dataset<Row> sendNewFaultCurrentPeriod = multiPeriodFaultProcessMap.get("finalNewFault");
        // 未清除的历史新故障与当前新告警结合
        Dataset<Row> scrollNewFault = leftHisNewFault.union(sendNewFaultCurrentPeriod);
        // Persisted because both the union below and the gauss reconciliation joins read it.
        scrollNewFault = scrollNewFault.persist(StorageLevel.MEMORY_AND_DISK());
        Dataset<Row> scrollNextPeriod;
        // Any flag other than 1 skips reconciliation, and the HDFS scroll set carries over
        // unchanged.
        if (flag == 1) {
            // 4. gaussdb中的新故障
            // 4.1 相同的新故障
            Dataset<Row> sameUnclearedFault = getSameUnclearFault(faultDatasetInner.getGaussUnclearedFault(),
                    scrollNewFault);
            // 4.2 hdfs中多余的故障
            Dataset<Row> faultInHdfsNotInGauss = getDiffUnclearFaultOfHdfS(faultDatasetInner.getGaussUnclearedFault(),
                    scrollNewFault);
            // Keeps only HDFS-only faults whose event time is at or after compareTime. Example:
            // compareTime 1000 keeps 1000 and drops 999.
            faultInHdfsNotInGauss = faultInHdfsNotInGauss.filter(functions.col("r20025_i10002").geq(compareTime));

            // 4.3 gauss中多余的故障
            // 4.3.1 在历史清除故障集合中发现未清除操作，则改为恢复
            Dataset<Row> gaussLeft = faultDatasetInner.getGaussUnclearedFault().except(sameUnclearedFault);
            // Gauss leftovers with no same-id cleared history at or after their event time stay
            // uncleared and roll forward. The rest are turned into recoveries at the batch start.
            Dataset<Row> gaussLeftNotInHisClearedFault = getGaussLeftNotInHisClearedFault(gaussLeft, hisClearedFault);
            Dataset<Row> gaussLeftInHisClearedFault = gaussLeft.except(gaussLeftNotInHisClearedFault);
            Dataset<Row> gaussRecovered = recoverHisNewFault(gaussLeftInHisClearedFault, pipelineExecutionContext);
            // 4.3.2 递归到下一周期的故障集
            scrollNextPeriod = sameUnclearedFault.union(gaussLeftNotInHisClearedFault).union(faultInHdfsNotInGauss)
                    .distinct();
            // distinct keeps a recovery from being sent twice when it already appears in
            // sendClearFault.
            sendClearFault = sendClearFault.union(gaussRecovered).distinct();
        } else {
            scrollNextPeriod = scrollNewFault;
        }
        // 5. 需要发送给kafka算法流的故障信息
        Dataset<Row> sendKafkaFault = sendNewFaultCurrentPeriod.union(sendClearFault);
        // 6. 剩余的未清除故障计数
        Dataset<Row> leftClearFaultCount = totalClearFaultCount.except(dropClearCount);
        return fillResult(hisClearedFault, scrollNextPeriod, sendKafkaFault, leftClearFaultCount,
                multiPeriodFaultProcessMap);
    }

    /**
     * Assembles the output map. Only finalNewFaultCount is repartitioned here, while
     * hisClearedFault is repartitioned in getHisClearedFault.
     */
    private Map<String, Dataset<Row>> fillResult(Dataset<Row> hisClearedFault, Dataset<Row> scrollNextPeriod,
                                                 Dataset<Row> sendKafkaFault, Dataset<Row> leftClearFaultCount,
                                                 Map<String, Dataset<Row>> multiPeriodFaultProcessMap) {
        Map<String, Dataset<Row>> result = new HashMap<>();
        fillResultForFault(hisClearedFault, scrollNextPeriod, sendKafkaFault, result,
                leftClearFaultCount);

        Dataset<Row> finalNewFaultCount = multiPeriodFaultProcessMap.get("finalNewFaultCount");
        // Uses the sparkSession field, which is set in sparkInit.
        finalNewFaultCount = RepartitionUtil.autoRepartition(finalNewFaultCount, sparkSession);
        result.put("finalNewFaultCount", finalNewFaultCount);
        return result;
    }

    /**
     * Appends this period's clearances to the stored history, repartitions, then keeps rows whose
     * clear time r20025_i10003 is at or after compareTime. Example: compareTime 1000 keeps a clear
     * at 1000 and drops one at 999.
     */
    private Dataset<Row> getHisClearedFault(RecoverFault recoverFault, long compareTime, Dataset<Row> sendClearFault) {
        Dataset<Row> hisClearedFault = recoverFault.getHisClearedFault();
        hisClearedFault = RepartitionUtil.autoRepartition(hisClearedFault.union(sendClearFault), sparkSession);
        hisClearedFault = hisClearedFault.filter(functions.col("r20025_i10003").geq(compareTime));
        return hisClearedFault;
    }

    /**
     * Combines clearances from counts that reached their recovery period with manual recoveries.
     * recoverHisNewFault is null when both manual lists were empty, which is why it is checked.
     * The result is persisted because it feeds the history, the gauss branch and the Kafka output.
     */
    private Dataset<Row> getSendClearFault(FaultDatasetInner faultDatasetInner, Dataset<Row> dropClearCount) {
        Dataset<Row> sendClearFault = sendClearFault(faultDatasetInner.getFinalHisNewFault(), dropClearCount);
        if (faultDatasetInner.getRecoverHisNewFault() != null) {
            sendClearFault = sendClearFault.union(faultDatasetInner.getRecoverHisNewFault());
        }
        sendClearFault = sendClearFault.persist(StorageLevel.MEMORY_AND_DISK());
        return sendClearFault;
    }

    /**
     * rdd().isEmpty() runs a Spark job for each list. When both manual lists are empty, only
     * deduplication runs, history and counts pass through as they are, and recoverHisNewFault
     * stays null. Otherwise the full removal path supplies every final field.
     */
    private void setDeduplicationForFaultDataset(RecoverFault recoverFault, IPipelineExecutionContext pipelineExecutionContext,
                                                 FaultDatasetInner faultDatasetInner) {
        if (faultDatasetInner.getManualRemoveInv().rdd().isEmpty()
                && faultDatasetInner.getManualRecoveryInv().rdd().isEmpty()) {
            Map<String, Dataset<Row>> deduplication = deduplication(faultDatasetInner.getNewFault(),
                    faultDatasetInner.getClearFault());
            faultDatasetInner.setFinalNew(deduplication.get("finalNew"));
            faultDatasetInner.setFinalClear(deduplication.get("finalClear"));
            faultDatasetInner.setFinalHisNewFault(faultDatasetInner.getHisNewFault());
            faultDatasetInner.setFinalClearFaultCount(faultDatasetInner.getClearFaultCount());
        } else {
            Map<String, Dataset<Row>> deduplication =
                    deduplicationAndRemoveRecoverFault(recoverFault, pipelineExecutionContext);
            faultDatasetInner.setFinalNew(deduplication.get("finalNew"));
            faultDatasetInner.setFinalClear(deduplication.get("finalClear"));
            faultDatasetInner.setFinalHisNewFault(deduplication.get("scrollNewFault"));
            faultDatasetInner.setFinalClearFaultCount(deduplication.get("clearFaultCount"));
            faultDatasetInner.setRecoverHisNewFault(deduplication.get("finalHisClear"));
        }
        // Persisted because sendClearFault and leftHisNewFault both join against it.
        faultDatasetInner.setFinalHisNewFault(faultDatasetInner.getFinalHisNewFault()
                .persist(StorageLevel.MEMORY_AND_DISK()));
    }

    /**
     * Stores the four fault outputs under fixed keys that callers read back. A later put with the
     * same key would replace an entry.
     */
    private void fillResultForFault(Dataset<Row> hisClearedFault, Dataset<Row> scrollNextPeriod,
                                    Dataset<Row> sendKafkaFault, Map<String, Dataset<Row>> result,
                                    Dataset<Row> leftClearFaultCount) {
        LOGGER.info("[fillResultForFault] start");
        result.put("faultGauss", sendKafkaFault);
        result.put("scrollNewFault", scrollNextPeriod);
        result.put("clearFaultCount", leftClearFaultCount);
        result.put("hisClearedFault", hisClearedFault);
    }

    /**
     * Count rows whose fault id r20025_p1014 matches a period row and whose count is at least
     * recoveredPeriod. Example: recoveredPeriod 3 means count 2 stays counted, while count 3 is
     * dropped and triggers a clearance. No join type is given, so this is an inner join, and a
     * fault id with several period rows repeats the count row.
     */
    private Dataset<Row> getDropClearCountDataset(RecoverFault recoverFault,
                                                  Dataset<Row> totalClearFaultCount) {
        LOGGER.info("[getDropClearCountDataset] start");
        Dataset<Row> period = recoverFault.getPeriod();
        Column filter = totalClearFaultCount.col("r20025_p1014").equalTo(period.col("faultid"));
        Column filter2 = totalClearFaultCount.col("count").geq(period.col("recoveredPeriod"));
        String[] cols = totalClearFaultCount.columns();
        Column[] colSet = getColumnsSet(totalClearFaultCount, cols);
        return totalClearFaultCount.join(period, filter.and(filter2)).select(colSet);
    }

    /**
     * 处理多周期的故障
     *
     * @param sendNewFault        sendNewFault
     * @param newFaultCount       newFaultCount
     * @param thresSettings       thresSettings
     * @param unCrossThresholdSet unCrossThresholdSet
     * @return Map<String, Dataset < Row>>
     */
    private Map<String, Dataset<Row>> multiPeriodFaultProcess(Dataset<Row> sendNewFault,
                                                              Dataset<Row> newFaultCount, Dataset<Row> thresSettings, Dataset<Row> unCrossThresholdSet) {
        LOGGER.info("[multiPeriodFaultProcess] start");
        Dataset<Row> totalNewFaultCount = countTotalNewFault(sendNewFault, newFaultCount);
        // 将未到达阈值产生时间或次数要求的直接过滤点清除
        totalNewFaultCount = filterDisContinuousNewFault(totalNewFaultCount, unCrossThresholdSet);
        // Persisted because the qualified-count join and the except below both read it.
        totalNewFaultCount = totalNewFaultCount.persist(StorageLevel.MEMORY_AND_DISK());
        Dataset<Row> dropNewFaultCount = getQualifiedNewFaultCount(thresSettings, totalNewFaultCount);
        dropNewFaultCount = dropNewFaultCount.persist(StorageLevel.MEMORY_AND_DISK());

        Dataset<Row> finalNewFaultCount = totalNewFaultCount.except(dropNewFaultCount);
        Map<String, Dataset<Row>> resMap = new HashMap<>();
        resMap.put("finalNewFaultCount", finalNewFaultCount);
        // Built from the persisted qualified rows, so the emitted faults and the rows removed from
        // the count table are the same set of ids.
        Dataset<Row> finalNewFault = filterNewFaultFromCount(sendNewFault, dropNewFaultCount);
        resMap.put("finalNewFault", finalNewFault);
        return resMap;
    }

    /**
     * 获取达到条件的新故障总数
     *
     * @param thresSettings  thresSettings
     * @param totalNewFaultCount totalNewFaultCount
     * @return Dataset
     */
    private Dataset<Row> getQualifiedNewFaultCount(Dataset<Row> thresSettings, Dataset<Row> totalNewFaultCount) {
        LOGGER.info("[getQualifiedNewFaultCount] start");
        Column filter = totalNewFaultCount.col("r20025_p1014").equalTo(thresSettings.col("faultid"));
        Column filter2 = totalNewFaultCount.col("count").geq(thresSettings.col("producePeriod"));
        String[] cols = totalNewFaultCount.columns();
        Column[] colSet = getColumnsSet(totalNewFaultCount, cols);
        return totalNewFaultCount.join(thresSettings, filter.and(filter2)).select(colSet);
    }

    /**
     * 过滤非连续性的新故障
     *
     * @param totalNewFaultCount  totalNewFaultCount
     * @param unCrossThresholdSet unCrossThresholdSet
     * @return Dataset
     */
    private Dataset<Row> filterDisContinuousNewFault(Dataset<Row> totalNewFaultCount, Dataset<Row> unCrossThresholdSet) {
        LOGGER.info("[filterDisContinuousNewFault] start");
        Column filterCon = totalNewFaultCount.col("res_ins_id").equalTo(unCrossThresholdSet.col("res_ins_id"));
        String[] cols = totalNewFaultCount.columns();
        Column[] colSet = getColumnsSet(totalNewFaultCount, cols);
        return totalNewFaultCount.join(unCrossThresholdSet, filterCon, LEFTANTI).select(colSet);
    }

    /**
     * Same idea as getColumns, but for a given list of names, which must all exist in the dataset.
     */
    private Column[] getColumnsSet(Dataset<Row> dataSetParsed, String[] cols) {
        LOGGER.info("[getColumnsSet] start");
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            colSet[i] = dataSetParsed.col(colName);
        }
        return colSet;
    }

    /**
     * 从新故障集合过滤出达到产生周期要求的故障告警
     *
     * @param sendNewFault       sendNewFault
     * @param dropNewFaultCount  dropNewFaultCount
     * @return Dataset
     */
    private Dataset<Row> filterNewFaultFromCount(Dataset<Row> sendNewFault, Dataset<Row> dropNewFaultCount) {
        LOGGER.info("[filterNewFaultFromCount] start");
        Column filterCon1 = sendNewFault.col("res_ins_id").equalTo(dropNewFaultCount.col("res_ins_id"));
        String[] cols = sendNewFault.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            if ("r20025_i10002".equalsIgnoreCase(colName)) {
                colSet[i] = dropNewFaultCount.col("r20025_i10002");
            } else {
                colSet[i] = sendNewFault.col(cols[i]);
            }
        }
        return sendNewFault.join(dropNewFaultCount, filterCon1).select(colSet);
    }

    /**
     * 统计新故障总数变化
     *
     * @param sendNewFault  sendNewFault
     * @param newFaultCount newFaultCount
     * @return Dataset
     */
    private Dataset<Row> countTotalNewFault(Dataset<Row> sendNewFault, Dataset<Row> newFaultCount) {
        LOGGER.info("[countTotalNewFault] start");
        Dataset<Row> unCountedNewFaultCount = getUnCountedNewFaultCount(sendNewFault, newFaultCount);
        Dataset<Row> incrementNewFaultCount = getIncrementNewFaultCount(sendNewFault, newFaultCount);
        Dataset<Row> unchangedNewFaultCount = getUnchangedNewFaultCount(sendNewFault, newFaultCount);
        // 最新的count库
        Dataset<Row> totalNewFaultCount = unchangedNewFaultCount.union(unCountedNewFaultCount.union(incrementNewFaultCount));
        return columnRenamed(totalNewFaultCount);
    }

    /**
     * 获取本周期未变化的新故障计数集合
     *
     * @param sendNewFault  sendNewFault
     * @param newFaultCount newFaultCount
     * @return Dataset
     */
    private Dataset<Row> getUnchangedNewFaultCount(Dataset<Row> sendNewFault, Dataset<Row> newFaultCount) {
        LOGGER.info("[getUnchangedNewFaultCount] start");
        Column filterCon1 = newFaultCount.col("res_ins_id").equalTo(sendNewFault.col("res_ins_id"));
        String[] cols = newFaultCount.columns();
        Column[] colSet = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            colSet[i] = newFaultCount.col(cols[i]);
        }
        return newFaultCount.join(sendNewFault, filterCon1, LEFTANTI).select(colSet);
    }

    /**
     * 获取本周期计数加一的新故障计数
     *
     * @param sendNewFault  sendNewFault
     * @param newFaultCount newFaultCount
     * @return Dataset
     */
    private Dataset<Row> getIncrementNewFaultCount(Dataset<Row> sendNewFault, Dataset<Row> newFaultCount) {
        LOGGER.info("[getIncrementNewFaultCount] start");
        String[] cols = newFaultCount.columns();
        Column[] plusColSet = new Column[cols.length];
        StructType newFaultSchema = sendNewFault.schema();
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            if ("time_id".equalsIgnoreCase(colName)) {
                Option<Object> fieldIndex = newFaultSchema.getFieldIndex("time_id");
                if (!fieldIndex.isDefined()) {
                    // The message names newFaultCount, but the check is on sendNewFault's schema.
                    throw new ArrayIndexOutOfBoundsException("column: time_id,is not exist in newFaultCount dataSet.");
                }
                plusColSet[i] = sendNewFault.col("time_id");
            } else if ("count".equalsIgnoreCase(colName)) {
                plusColSet[i] = newFaultCount.col(cols[i]).plus(1).cast(DataTypes.LongType).as("count");
            } else {
                plusColSet[i] = newFaultCount.col(cols[i]);
            }
        }
        Column countCon = newFaultCount.col("res_ins_id").equalTo(sendNewFault.col("res_ins_id"));
        // The left join followed by the not-null filter acts as an inner join on res_ins_id,
        // assuming sendNewFault.time_id is non-null.
        return newFaultCount.join(sendNewFault, countCon, "left")
                .filter(sendNewFault.col("time_id").isNotNull())
                .select(plusColSet);
    }

    /**
     * 获取计数表中尚未包含的本周期新故障
     *
     * @param sendNewFault  sendNewFault
     * @param newFaultCount newFaultCount
     * @return Dataset
     */
    private Dataset<Row> getUnCountedNewFaultCount(Dataset<Row> sendNewFault, Dataset<Row> newFaultCount) {
        LOGGER.info("[getUnCountedNewFaultCount] start");
        Column countCon1 = newFaultCount.col("res_ins_id").equalTo(sendNewFault.col("res_ins_id"));
        String[] cols = newFaultCount.columns();
        Column[] newColSet = new Column[cols.length];
        Dataset<Row> unCountedNewFaultCount = sendNewFault.join(newFaultCount, countCon1, LEFTANTI)
                .withColumn("count", functions.lit(1));
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i];
            newColSet[i] = unCountedNewFaultCount.col(colName);
        }
        return unCountedNewFaultCount.select(newColSet);
    }

    /**
     * 获取gaussdb新故障与HDFS新故障的交集
     *
     * @param gaussUnclearedFault gaussUnclearedFault
     * @param scrollNewFault      scrollNewFault
     * @return Dataset
     */
    private Dataset<Row> getSameUnclearFault(Dataset<Row> gaussUnclearedFault, Dataset<Row> scrollNewFault) {
        Column resInsIdFilter = gaussUnclearedFault.col("res_ins_id").equalTo(scrollNewFault.col("res_ins_id"));
        return gaussUnclearedFault.join(scrollNewFault, resInsIdFilter, INNER).select(getColumns(gaussUnclearedFault));
    }

    /**
     * 获取scrollNewFault与gaussUnclearedFault差集后的故障(差集条件多一条:事件时间小于等于)
     *
     * @param gaussUnclearedFault gaussUnclearedFault
     * @param scrollNewFault      scrollNewFault
     * @return Dataset
     */
    private Dataset<Row> getDiffUnclearFaultOfHdfS(Dataset<Row> gaussUnclearedFault, Dataset<Row> scrollNewFault) {
        Column resInsIdFilter = scrollNewFault.col("res_ins_id").equalTo(gaussUnclearedFault.col("res_ins_id"));
        Column eventTimeFilter = scrollNewFault.col("r20025_i10002").leq(gaussUnclearedFault.col("r20025_i10002"));
        return scrollNewFault.join(gaussUnclearedFault, resInsIdFilter.and(eventTimeFilter), LEFTANTI)
                .select(getColumns(scrollNewFault));
    }

    /**
     * 获取gaussUnclearedFault与hisClearedFault差集后的故障(差集条件多一条:事件时间大于等于前者)
     *
     * @param gaussLeft       gaussLeft
     * @param hisClearedFault hisClearedFault
     * @return Dataset
     */
    private Dataset<Row> getGaussLeftNotInHisClearedFault(Dataset<Row> gaussLeft, Dataset<Row> hisClearedFault) {
        Column resInsIdFilter = gaussLeft.col("res_ins_id").equalTo(hisClearedFault.col("res_ins_id"));
        Column eventTimeFilter = hisClearedFault.col("r20025_i10002").geq(gaussLeft.col("r20025_i10002"));
        return gaussLeft.join(hisClearedFault, resInsIdFilter.and(eventTimeFilter), LEFTANTI)
                .select(getColumns(gaussLeft));
    }

    /**
     * FaultDatasetInner
     */
    public static class FaultDatasetInner {
        // 新故障
        Dataset<Row> newFault;
        // 历史新故障
        Dataset<Row> hisNewFault;
        // 清除故障
        Dataset<Row> clearFault;
        // 手动删除
        Dataset<Row> manualRemoveInv;
        // 手动恢复
        Dataset<Row> manualRecoveryInv;
        // gauss中未清除故障
        Dataset<Row> gaussUnclearedFault;
        // 新故障去重后的最新数
        Dataset<Row> finalNew;
        // 清除故障去重后的最新数
        Dataset<Row> finalClear;
        // 剔除手动恢复和手动删除后的历史新故障
        Dataset<Row> finalHisNewFault;
        // 剔除恢复故障后的清除故障计数
        Dataset<Row> finalClearFaultCount;
        // 改为恢复的历史新故障
        Dataset<Row> recoverHisNewFault;
        // 历史清除故障计数仓库
        Dataset<Row> clearFaultCount;

        /**
         * Gauss uncleared faults, the clear-count table and every final* field start null and are
         * set afterwards by merge2Fault and setDeduplicationForFaultDataset.
         */
        public FaultDatasetInner(Dataset<Row> newFault, Dataset<Row> hisNewFault,
                                 Dataset<Row> clearFault, Dataset<Row> manualRemoveInv, Dataset<Row> manualRecoveryInv) {
            this.newFault = newFault;
            this.hisNewFault = hisNewFault;
            this.clearFault = clearFault;
            this.manualRemoveInv = manualRemoveInv;
            this.manualRecoveryInv = manualRecoveryInv;
        }

        public Dataset<Row> getNewFault() {
            return newFault;
        }

        public void setNewFault(Dataset<Row> newFault) {
            this.newFault = newFault;
        }

        public Dataset<Row> getHisNewFault() {
            return hisNewFault;
        }

        public void setHisNewFault(Dataset<Row> hisNewFault) {
            this.hisNewFault = hisNewFault;
        }

        public Dataset<Row> getClearFault() {
            return clearFault;
        }

        public void setClearFault(Dataset<Row> clearFault) {
            this.clearFault = clearFault;
        }

        public Dataset<Row> getManualRemoveInv() {
            return manualRemoveInv;
        }

        public void setManualRemoveInv(Dataset<Row> manualRemoveInv) {
            this.manualRemoveInv = manualRemoveInv;
        }

        public Dataset<Row> getManualRecoveryInv() {
            return manualRecoveryInv;
        }

        public void setManualRecoveryInv(Dataset<Row> manualRecoveryInv) {
            this.manualRecoveryInv = manualRecoveryInv;
        }

        public Dataset<Row> getGaussUnclearedFault() {
            return gaussUnclearedFault;
        }

        public void setGaussUnclearedFault(Dataset<Row> gaussUnclearedFault) {
            this.gaussUnclearedFault = gaussUnclearedFault;
        }

        public Dataset<Row> getFinalNew() {
            return finalNew;
        }

        public void setFinalNew(Dataset<Row> finalNew) {
            this.finalNew = finalNew;
        }

        public Dataset<Row> getFinalClear() {
            return finalClear;
        }

        public void setFinalClear(Dataset<Row> finalClear) {
            this.finalClear = finalClear;
        }

        public Dataset<Row> getFinalHisNewFault() {
            return finalHisNewFault;
        }

        public void setFinalHisNewFault(Dataset<Row> finalHisNewFault) {
            this.finalHisNewFault = finalHisNewFault;
        }

        public Dataset<Row> getFinalClearFaultCount() {
            return finalClearFaultCount;
        }

        public void setFinalClearFaultCount(Dataset<Row> finalClearFaultCount) {
            this.finalClearFaultCount = finalClearFaultCount;
        }

        /**
         * Can return null. getSendClearFault checks for this before its union.
         */
        public Dataset<Row> getRecoverHisNewFault() {
            return recoverHisNewFault;
        }

        public void setRecoverHisNewFault(Dataset<Row> recoverHisNewFault) {
            this.recoverHisNewFault = recoverHisNewFault;
        }

        public Dataset<Row> getClearFaultCount() {
            return clearFaultCount;
        }

        public void setClearFaultCount(Dataset<Row> clearFaultCount) {
            this.clearFaultCount = clearFaultCount;
        }
    }
}
