/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.fastresolve.common.util.StructuredRecordRow;
import com.huawei.fastresolve.common.util.TqlUtil;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public final class SparkUtils {
    private SparkUtils() {
    }

    public static Dataset<Row> doSQL(String sql) {
        return SparkSession.active().sql(sql);
    }

    public static Dataset<Row> toDataset(JavaRDD<StructuredRecord> rdd, SchemaField[] schema) {
        JavaRDD<Row> rows = rdd.map(StructuredRecordRow::new);
        return SparkSession.active().createDataFrame(rows, TqlUtil.toStructType(schema));
    }
}
