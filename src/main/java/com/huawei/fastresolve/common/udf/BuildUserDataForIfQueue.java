/*
 * Spark SQL function that joins resource instance id, period, type id, uuid and a network element
 * IP into one "key=value" string, separated by ", ".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF5;

/**
 * 构造投诉上的字符串，“res_ins_id=38869960, period=7, typeid=5, uuid=-4870496228849567312, neIp=1212”<br>
 * 
 */
@TQLOperator(name = "buildUserDataForIfQueue", type = OperatorType.SPARK)
public class BuildUserDataForIfQueue implements UDF5<Long, Integer, Integer, Long, String, String> {
    private static final long serialVersionUID = 4404075608030227975L;

    @Override
    public String call(Long resInsId, Integer period, Integer typeId, Long uuid, String neIp) {
        // A null argument is printed as "null", and values are inserted unescaped.
        return "res_ins_id=" + resInsId + ", period=" + period + ", typeid=" + typeId + ", uuid=" + uuid + ", neIp="
                + neIp;
    }
}
