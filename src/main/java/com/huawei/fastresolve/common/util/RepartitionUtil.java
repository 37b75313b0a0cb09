/*
 * Chooses a partition count from the Spark session configuration and either applies it to a
 * dataset or returns it for RDD use. The base count is executor instances times executor cores,
 * each defaulting to 1 when unset. Unless that product is 1, spark.default.parallelism replaces it
 * when configured.
 */
package com.huawei.fastresolve.common.util;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Rdd Repartition Util
 *
 */
public final class RepartitionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepartitionUtil.class);

    private static final int ONLY_ONE = 1;

    private RepartitionUtil() {

    }

    private static int getExecutors(SparkSession spark) {
        return getConfOption("spark.executor.instances", 1, spark);
    }

    private static int getExecutorCores(SparkSession spark) {
        return getConfOption("spark.executor.cores", 1, spark);
    }

    private static int getDefaultPartitionsConf(int partitions, SparkSession spark) {

        return getConfOption("spark.default.parallelism", partitions, spark);
    }

    private static int getConfOption(String key, int defaultValue, SparkSession spark) {
        Option<String> option = spark.conf().getOption(key);
        // A key that is set but not numeric makes Integer.parseInt throw NumberFormatException.
        return option.isDefined() ? Integer.parseInt(option.get()) : defaultValue;
    }

    /**
     * 按执行器资源重新分区数据集
     *
     * @param dataSet 数据集
     * @param spark   spark
     * @return 重新分区数据集
     */
    public static Dataset<Row> autoRepartition(Dataset<Row> dataSet, SparkSession spark) {
        // Example: 4 executors with 2 cores give 8, and with no spark.default.parallelism set the
        // dataset is coalesced to 8. coalesce avoids a shuffle but cannot raise the partition
        // count, while the single-partition case uses repartition(1).
        int partitions = getExecutors(spark) * getExecutorCores(spark);
        if (partitions != ONLY_ONE) {
            partitions = getDefaultPartitionsConf(partitions, spark);
            LOGGER.info("partitions:{}", partitions);
            return dataSet.coalesce(partitions);
        }

        LOGGER.info("Dataset will be repartition to {}", partitions);
        return dataSet.repartition(partitions);
    }

    /**
     * Computes the same count as autoRepartition without touching any dataset.
     */
    public static int getRepartitionNumForRdd(SparkSession spark) {
        int partitions = getExecutors(spark) * getExecutorCores(spark);
        if (partitions != ONLY_ONE) {
            partitions = getDefaultPartitionsConf(partitions, spark);
            LOGGER.info("partitions:{}", partitions);
            return partitions;
        }
        LOGGER.info("Dataset will be repartition to {}", partitions);
        return partitions;
    }
}
