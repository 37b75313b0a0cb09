/*
 * Spark SQL function that joins indicator, resource instance id, period, type id, uuid and a combo
 * fault type into one "key=value" string, separated by ", ".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF6;

/**
 * 构造投诉上的字符串，“indicator=8715029900, res_ins_id=38869960, period=7, typeid=5, uuid=-4870496228849567312, type=1”<br>
 * 
 */
@TQLOperator(name = "buildUserDataForComboOpticalPower", type = OperatorType.SPARK)
public class BuildUserDataForComboOpticalPower implements UDF6<Integer, Long, Integer, Integer, Long, String, String> {
    private static final long serialVersionUID = -6108913563569044169L;

    @Override
    public String call(Integer indicator, Long resInsId, Integer period, Integer typeId, Long uuid,
                       String comboFaultType) {
        // The last key is written as "comboFaultType". A null argument appears as "null", and
        // values are not escaped.
        return "indicator=" + indicator + ", res_ins_id=" + resInsId + ", period=" + period + ", typeid=" + typeId
                + ", uuid=" + uuid + ", comboFaultType=" + comboFaultType;
    }
}
