/*
 * Adapts a StructuredRecord to a Spark Row by handing the record's values array to GenericRow, so
 * column order follows that array.
 */
package com.huawei.fastresolve.common.util;

import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import org.apache.spark.sql.catalyst.expressions.GenericRow;

/**
 * 由StructuredRecord构造的Spark Row, 字段顺序与记录的schema一致
 */
public class StructuredRecordRow extends GenericRow {
    private static final long serialVersionUID = -3061502946233376574L;

    public StructuredRecordRow(StructuredRecord record) {
        super(record.getValues());
    }
}
