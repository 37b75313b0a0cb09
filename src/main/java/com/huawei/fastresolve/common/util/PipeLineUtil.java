/*
 * Turns a Spark Dataset of rows into a JavaRDD of StructuredRecord and hands it to a stage output.
 * Both outWriteNext overloads follow the same path; the second first looks up the dataset by key
 * in a map. A missing dataset gives the output an empty RDD. A non-empty output schema maps each
 * row to a record through rowToStructedRecord. An empty schema logs a warning and leaves the
 * output without data set.
 */
package com.huawei.fastresolve.common.util;

import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.fastresolve.SparkUtil;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管道通用类
 *
 */
public class PipeLineUtil implements Serializable {
    private static final long serialVersionUID = -2539368868949261199L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PipeLineUtil.class);

    private SparkUtil sparkUtil;

    /**
     * Output a dataset to next stage
     *
     * @param resultDataset  result dataset
     * @param output         output of the stage
     * @param sparkUtil      spark util
     */
    public static void outWriteNext(Dataset<Row> resultDataset, IDataOutput<JavaRDD<StructuredRecord>> output,
            SparkUtil sparkUtil) {
        if (resultDataset == null) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("dataset not exist!");
            }
            // Setting an empty RDD rather than skipping setData means the output holds data on
            // this path even when no dataset exists.
            JavaRDD<StructuredRecord> rdd = sparkUtil.getJsc().emptyRDD();
            output.setData(rdd);
        } else {
            SchemaField[] outputSchema = output.getSchema();
            if (outputSchema.length > 0) {
                LOGGER.info("outputSchema is {} ", outputSchema.length);
                // map is lazy, so conversion errors from rowToStructedRecord surface only when the
                // RDD is evaluated downstream, not during this call.
                JavaRDD<StructuredRecord> rdd = resultDataset.javaRDD()
                    .map(row -> rowToStructedRecord(row, outputSchema));
                output.setData(rdd);
            } else {
                LOGGER.warn(" schema is empty ");
            }
        }
    }

    /**
     * Multi output datasets to next stage
     *
     * @param result agg result datasets
     * @param resultDatasetKey agg result datasets key
     * @param output   output of the stage
     * @param sparkUtil    spark util
     */
    public static void outWriteNext(Map<String, Dataset<Row>> result, String resultDatasetKey,
            IDataOutput<JavaRDD<StructuredRecord>> output, SparkUtil sparkUtil) {
        // A key absent from the map and a key mapped to null are handled the same way, through the
        // empty-RDD branch.
        Dataset<Row> resultDataset = result.get(resultDatasetKey);
        if (resultDataset == null) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("dataset {} not exist!", resultDatasetKey);
            }
            JavaRDD<StructuredRecord> rdd = sparkUtil.getJsc().emptyRDD();
            output.setData(rdd);
        } else {
            SchemaField[] outputSchema = output.getSchema();
            if (outputSchema.length > 0) {
                LOGGER.info("outputSchema is {} ", outputSchema.length);
                JavaRDD<StructuredRecord> rdd = resultDataset.javaRDD()
                    .map(row -> rowToStructedRecord(row, outputSchema));
                output.setData(rdd);
            } else {
                LOGGER.warn(" schema is empty ");
            }
        }
    }

    /**
     * Row values are passed by position, so the dataset's column order must match outputSchema.
     * Only GenericRow instances are converted; any other Row implementation throws
     * UnsupportedOperationException when the mapped RDD is computed.
     */
    private static StructuredRecord rowToStructedRecord(Row row, SchemaField[] outputSchema) {
        if (row instanceof GenericRow) {
            Object[] rowData = ((GenericRow) row).values();
            return StructuredRecord.create(outputSchema,rowData);
        }
        throw new UnsupportedOperationException();
    }

    public PipeLineUtil(SparkUtil sparkUtil) {
        this.sparkUtil = sparkUtil;
    }
}
