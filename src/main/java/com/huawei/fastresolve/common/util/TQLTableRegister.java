package com.huawei.fastresolve.common.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.odae.plugin.container.DefaultDataContainer;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.io.Serializable;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

/**
 * Registers each data container as a Spark SQL temp view, so later SQL can query its data by name.
 */
public class TQLTableRegister implements Consumer<DefaultDataContainer<JavaRDD<StructuredRecord>>>, Serializable {

    private static final OssLog LOGGER = OssLogFactory.getLogger(TQLTableRegister.class);

    private static final long serialVersionUID = -7421923874357468564L;

    private SparkSession sparkSession;

    /**
     * A container with the same stage and port replaces the view registered earlier in this
     * SparkSession.
     */
    @Override
    public void accept(DefaultDataContainer<JavaRDD<StructuredRecord>> dataContainer) {

        // Create Dataset based on data from DataContainer
        Dataset<Row> dataset = createDataset(dataContainer);

        // Get register table name from DataContainer
        String tableName = dataContainer.getStage();
        // The stage name is suffixed with "_" and the port when a port is set, e.g. stage "agg"
        // and port "out" give "agg_out".
        String portName = dataContainer.getPort();
        if (StringUtils.isNotBlank(portName)) {
            tableName += "_" + portName;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Begin to register table: " + tableName);
        }
        // Register table
        dataset.createOrReplaceTempView(tableName);

    }

    /**
     * Create Dataset from DataContainer
     *
     * @param dataContainer Input data container.
     * @return Dataset created.
     */
    public Dataset<Row> createDataset(DefaultDataContainer<JavaRDD<StructuredRecord>> dataContainer) {

        // Get data from input data container
        JavaRDD<StructuredRecord> inputRdd = dataContainer.getData();

        // Convert data structure from StructuredRecord to Row
        JavaRDD<Row> rowRdd = inputRdd.map(StructuredRecordRow::new);

        // Get input schema
        SchemaField[] inputSchema = dataContainer.getSchema();

        // Convert schema structure from SchemaField[] to StructType
        StructType structType = TqlUtil.toStructType(inputSchema);

        // Rows and schema are combined without a check, so a mismatch in field count or type
        // surfaces only when the view is queried.
        return sparkSession.createDataFrame(rowRdd, structType);
    }

    public TQLTableRegister(SparkSession sparkSession) {
        this.sparkSession = sparkSession;
    }
}
