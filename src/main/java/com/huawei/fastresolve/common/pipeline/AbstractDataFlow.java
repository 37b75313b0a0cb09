/*
 * Base class for Spark analytics stages in a plugin pipeline. The expected order is
 * initializePlugin, which stores the stage name and properties, then sparkInit. sparkInit starts
 * Spark under that name through the SparkUtil created in the constructor and registers every input
 * container as a table with TQLTableRegister. Subclasses then read sparkSession and hand results
 * on with notifyNext, and close shuts down the SparkUtil.
 */
package com.huawei.fastresolve.common.pipeline;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.odae.plugin.container.DefaultDataContainer;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.stage.IStageConfiguration;
import com.huawei.cloudsop.odaehelper.plugin.stage.analytics.ISparkBatchAnalytics;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.fastresolve.SparkUtil;
import com.huawei.fastresolve.common.interfaces.ISparkSession;
import com.huawei.fastresolve.common.util.TQLTableRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * analytics algorithm parent class
 */
public abstract class AbstractDataFlow implements ISparkBatchAnalytics, ISparkSession {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataFlow.class);

    private static final long serialVersionUID = 3222233986564134908L;

    protected SparkSession sparkSession;

    protected SparkUtil sparkUtil;

    protected String name;

    private Map<String, String> properties;

    public AbstractDataFlow() {
        sparkUtil = new SparkUtil();
    }

    @Override
    public void initSparkSession(SparkSession sparkSes) {
        this.sparkSession = sparkSes;
    }

    /**
     * close analytics process
     */
    public void close() {
        LOGGER.warn("program will close.");
        sparkUtil.close();
    }

    /**
     * initialize mining processing node
     *
     * @param pluginConfiguration plugin configuration
     */
    public void initializePlugin(IStageConfiguration pluginConfiguration) {
        // The name is used later by sparkInit, both in its null-input message and when starting
        // Spark.
        this.name = pluginConfiguration.getPluginName();
        this.properties = pluginConfiguration.getProperties();
        LOGGER.info("plugin name: {} and properties. ", name);
        // Every property is logged as key:value at info level.
        properties.forEach((key, value) -> LOGGER.info("{}:{}", key, value));
    }

    /**
     * spark initialize
     *
     * @param input input data of this node
     */
    public void sparkInit(Map<String, IDataInput<JavaRDD<StructuredRecord>>> input) {
        Objects.requireNonNull(input, String.format(Locale.ROOT, "input of %s is null.", name));
        try {
            // A ServiceException from Spark start-up is logged and rethrown unchecked as
            // IllegalStateException, so the stage fails instead of running without a session.
            sparkUtil.init(name, false);
        } catch (ServiceException e) {
            LOGGER.error("spark init failed", e);
            throw new IllegalStateException("spark init failed", e);
        }

        sparkSession = sparkUtil.getSparkSession();
        // Going through initSparkSession lets a subclass that overrides it see the new session.
        initSparkSession(sparkSession);
        List<DefaultDataContainer<JavaRDD<StructuredRecord>>> tqlInputs = new ArrayList<>();
        // Each input value is cast to DefaultDataContainer; any other IDataInput type would fail
        // here with ClassCastException.
        input.forEach((key, value) -> tqlInputs.add((DefaultDataContainer<JavaRDD<StructuredRecord>>) value));
        // TQLTableRegister is applied to each container in turn as the forEach action.
        tqlInputs.forEach(new TQLTableRegister(sparkSession));
    }

    /**
     * send data to next process node
     *
     * @param out output data info
     */
    protected void notifyNext(IDataOutput<JavaRDD<StructuredRecord>> out) {
        // A null output is ignored, leaving nothing to send.
        if (out == null) {
            return;
        }

        List<StructuredRecord> outData = new ArrayList<>();
        // The output carries one record built from out's schema with the fixed values "1" and "2",
        // parallelised through SparkUtil's context.
        StructuredRecord recored = StructuredRecord.create(out.getSchema(), new String[]{"1", "2"});
        outData.add(recored);
        JavaRDD<StructuredRecord> rdd = sparkUtil.getJsc().parallelize(outData);
        out.setData(rdd);
    }

    /**
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * @return properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
