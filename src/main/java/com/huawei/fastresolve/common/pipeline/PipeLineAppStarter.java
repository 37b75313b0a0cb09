/*
 * Runs one ISparkAPP over a dataset and returns its named result datasets.
 */
package com.huawei.fastresolve.common.pipeline;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.fastresolve.ISparkAPP;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pipe line of algorithms.
 */
public abstract class PipeLineAppStarter implements Serializable {
    private static final long serialVersionUID = -2047763630264804864L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PipeLineAppStarter.class);

    /**
     * processing is passed to action unchanged.
     */
    public static Map<String, Dataset<Row>> start(ISparkAPP app, Dataset<Row> dataset, long processing) {
        Map<String, Dataset<Row>> result;
        try {
            // A ServiceException from the app is logged and turned into an empty map, so callers
            // get no datasets rather than an exception; other exceptions still propagate.
            result = app.action(dataset, processing);
        } catch (ServiceException e) {
            LOGGER.error("app action failed");
            result = new HashMap<>();
        }
        return result;
    }
}
