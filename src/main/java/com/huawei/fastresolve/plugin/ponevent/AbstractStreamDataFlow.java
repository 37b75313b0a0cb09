/*
 * Base for Spark streaming analytics stages. It builds a SparkSession and a JavaSparkContext from
 * the SparkContext behind an input DStream, and records the stage name from its configuration. It
 * also hands result streams to an output port and converts Spark SQL rows into StructuredRecords.
 * Subclasses must call one of the setSparkSession overloads before using sparkSession, jsc or
 * transform(Dataset, SchemaField[]), because those fields stay null until then.
 */
package com.huawei.fastresolve.plugin.ponevent;

import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.stage.IStageConfiguration;
import com.huawei.cloudsop.odaehelper.plugin.stage.analytics.ISparkStreamAnalytics;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;

import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.GenericRow;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStreamDataFlow implements ISparkStreamAnalytics {
    private static final long serialVersionUID = 579274513640374267L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStreamDataFlow.class);

    /**
     * sparkSession for this plug-in. Assigned after {@link #setSparkSession(IDataInput)} is called.
     */
    protected transient SparkSession sparkSession;

    /**
     * Transient, like sparkSession, so Java serialization of the plug-in leaves the driver-side
     * context out.
     */
    protected transient JavaSparkContext jsc;

    private String name;

    @Override
    public void setSparkSession(IDataInput<JavaDStream<StructuredRecord>> input) {
        // getOrCreate returns an already active session for this SparkContext instead of building
        // another, so repeated calls are cheap.
        initSparkSession(SparkSession.builder().sparkContext(input.getData().context().sparkContext()).getOrCreate());
    }

    @Override
    public void setSparkSession(Map<String, IDataInput<JavaDStream<StructuredRecord>>> input) {
        // Only the first entry's stream is used, and which entry that is depends on the map's
        // iteration order; an empty map makes next() throw NoSuchElementException.
        IDataInput<JavaDStream<StructuredRecord>> disInputAdapter = input.entrySet().iterator().next().getValue();
        setSparkSession(disInputAdapter);
    }

    private void initSparkSession(SparkSession inputSparkSession) {
        this.sparkSession = inputSparkSession;
        this.jsc = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    }

    @Override
    public void close() {
        this.sparkSession = null;
    }

    @Override
    public void initializePlugin(IStageConfiguration pluginConfiguration) {
        name = pluginConfiguration.getPluginName();
        Map<String, String> properties = pluginConfiguration.getProperties();
        // The properties are only logged; the plugin name is the one configuration value kept.
        properties.forEach((key, value) -> LOGGER.info("{}:{}", key, value));
    }

    /**
     * Send data to next stage/operator.
     */
    protected void notifyNext(IDataOutput<JavaDStream<StructuredRecord>> out,
            JavaDStream<StructuredRecord> dsStream) {
        if (out != null) {
            out.setData(dsStream);
        } else {
            // A null output port fails at once rather than leaving the stage's result unconnected.
            throw new IllegalArgumentException("NULL");
        }
    }

    public SparkSession getSparkSession() {
        return sparkSession;
    }

    public JavaSparkContext getJsc() {
        return jsc;
    }

    public JavaRDD<StructuredRecord> transform(Dataset<Row> resultDataset, SchemaField[] outputSchema) {
        // A null dataset or an empty schema yields an empty RDD instead of mapping any rows.
        if (resultDataset != null && outputSchema.length > 0) {
            return resultDataset.javaRDD()
                    .map(row -> rowToStructedRecord(row, outputSchema));
        } else {
            return getJsc().emptyRDD();
        }
    }

    private static StructuredRecord rowToStructedRecord(Row row, SchemaField[] outputSchema) {
        // Only GenericRow exposes values(); its array is passed with the schema to
        // StructuredRecord.create, and any other Row implementation throws
        // UnsupportedOperationException.
        if (row instanceof GenericRow) {
            GenericRow rowAdapter = (GenericRow) row;
            Object[] rowData = rowAdapter.values();
            return StructuredRecord.create(outputSchema, rowData);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public String getName() {
        return name;
    }

}
