/*
 * Spark SQL function that joins indicator, resource instance id, period, type id and uuid into one
 * "key=value" string, separated by ", ".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF5;

/**
 * 构造投诉上的字符串，“indicator=8715029900, res_ins_id=38869960, period=7, typeid=5, uuid=-4870496228849567312”<br>
 * 
 */
@TQLOperator(name = "buildUserDataForBandWith", type = OperatorType.SPARK)
public class BuildUserDataForBandWith implements UDF5<Integer, Long, Integer, Integer, Long, String> {
    private static final long serialVersionUID = 1896418652867998836L;

    @Override
    public String call(Integer indicator, Long resInsId, Integer period, Integer typeId, Long uuid) {
        // String concatenation prints a null argument as "null". Values are not escaped, so a
        // comma inside one cannot be told apart from a separator.
        return "indicator=" + indicator + ", res_ins_id=" + resInsId + ", period=" + period + ", typeid=" + typeId
                + ", uuid=" + uuid;
    }
}
