/*
 * Owns one Spark session and the handles derived from it, and loads Parquet files for a table and
 * time window. Call init first: it builds or reuses the session and fills the Java context, the
 * SQL context and the Hadoop configuration that loadParquetData uses to list files.
 * loadParquetData builds a dataset root path from the table, partition policy and slice period. It
 * asks ParquetUtil for the matching files and reads them all into one dataset. close releases the
 * context and the session.
 */
package com.huawei.fastresolve;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.fastresolve.common.parquet.ESlicePeriod;
import com.huawei.fastresolve.common.parquet.ParquetUtil;
import com.huawei.fastresolve.common.parquet.QueryCriteriaParquet;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class SparkUtil implements Closeable, Serializable {
    private static final long serialVersionUID = -2521130079129780511L;

    private static final Logger LOG = LoggerFactory.getLogger(SparkUtil.class);

    private static Map<String, String> legalChars;

    private SparkSession sparkSession;

    /**
     * Transient, so it is null after deserialization until init runs again on that copy.
     */
    private transient JavaSparkContext jsc;

    private SQLContext sqlContext;

    /**
     * Transient like jsc; loadParquetData passes it to ParquetUtil.getFileList, so a deserialized
     * copy needs init before loading.
     */
    private transient Configuration configuration;

    static {
        legalChars = new HashMap<String, String>();
        legalChars.put(":", ":");
        legalChars.put("/", "/");
        legalChars.put("\\", "\\");
        legalChars.put("_", "_");
        legalChars.put("-", "-");
        legalChars.put(".", ".");
    }

    public JavaSparkContext getJsc() {
        return jsc;
    }

    /**
     * getOrCreate returns any session already active in the JVM, so the config options here may
     * not take effect for a reused session; debug mode runs in-process with a fixed parallelism of
     * 8.
     */
    public void init(String appName, boolean isDebug) throws ServiceException {
        SparkSession.Builder sparkBuilder = SparkSession.builder().appName(appName)
            .config("spark.some.config.option", "some-value")
            .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
            .config("spark.kryoserializer.buffer.mb", "256")
            .config("spark.kryoserializer.buffer.max", "512");
        if (isDebug) {
            sparkSession = sparkBuilder.master("local").config("spark.sql.shuffle.partitions", "8")
                .config("spark.default.parallelism", "8").getOrCreate();
        } else {
            sparkSession = sparkBuilder.getOrCreate();
        }
        // Wraps the session's own SparkContext rather than creating a second one, so both handles
        // share one context.
        jsc = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
        sqlContext = sparkSession.sqlContext();
        this.configuration = new Configuration();
        if (LOG.isInfoEnabled()) {
            LOG.info("Spark initinalize successfully...");
        }
    }

    /**
     * Each handle is null-checked, so calling close before init or twice does not throw on a
     * missing reference.
     */
    @Override
    public void close() {
        if (null != jsc) {
            jsc.close();
        }
        if (null != sqlContext) {
            sqlContext = null;
        }
        if (null != sparkSession) {
            sparkSession.close();
        }
    }

    /**
     * The result is the union of all listed files, read through one parquet call; the time window
     * only selects files and adds no row filter.
     */
    public Dataset<Row> loadParquetData(QueryCriteriaParquet queryCriteriaParquet, Boolean isDebugMode)
        throws IOException {
        String tableName = queryCriteriaParquet.getTableName();
        Long startTime = queryCriteriaParquet.getStartTime();
        Long endTime = queryCriteriaParquet.getEndTime();
        LOG.warn("Start to load data from table {} with start-time = {}, end-time = {}",
            tableName, startTime, endTime);
        String datasetRootPath = this.getDatasetRoot(tableName, queryCriteriaParquet.getPartPolicyName(),
            queryCriteriaParquet.getSlicePeriod(), isDebugMode);
        List<String> filePaths = ParquetUtil
            .getFileList(configuration, datasetRootPath, queryCriteriaParquet.getSlicePeriod(), startTime, endTime);
        // Spark's parquet reader takes a Scala Seq of paths here, so the Java list is wrapped
        // before the call.
        Seq<String> filePathsSeq = JavaConversions.asScalaBuffer(filePaths);
        Dataset<Row> parquetData = sparkSession.read().parquet(filePathsSeq);
        if (LOG.isInfoEnabled()) {
            LOG.info("Load parqurt data with criteria successfully...");
        }
        return parquetData;
    }

    /**
     * Example: for table "t", policy "p" and a non-NONE slice S, the path is root + "t/p/" + S's
     * string form + "/"; for NONE it is root + "t/_DEFAULT/" and the policy is ignored.
     */
    private String getDatasetRoot(String datasetName, String partPolicyName, ESlicePeriod slice,
        boolean isDebugMode) {
        if (slice == ESlicePeriod.NONE) {
            return ParquetUtil.getDatasetRoot(isDebugMode) + datasetName + "/" + "_DEFAULT/";
        } else {
            return ParquetUtil.getDatasetRoot(isDebugMode) + datasetName + "/" + partPolicyName + "/" + slice
                + "/";
        }
    }

    public SparkSession getSparkSession() {
        return sparkSession;
    }

    public SQLContext getSqlContext() {
        return sqlContext;
    }
}
