/*
 * Lets a class receive the SparkSession passed down from its caller.
 */
package com.huawei.fastresolve.common.interfaces;

import org.apache.spark.sql.SparkSession;

/**
 * 有的类需要使用sparkSession，需要从上一级传入
 *
 */
public interface ISparkSession {
    void initSparkSession(SparkSession sparkSession);
}
