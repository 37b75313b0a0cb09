/*
 * Defines the contract for a serializable analysis step: it turns an input row dataset and a time
 * value into named result datasets.
 */
package com.huawei.fastresolve;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface ISparkAPP extends Serializable {
    Map<String, Dataset<Row>> action(Dataset<Row> data, long time) throws ServiceException;
}
