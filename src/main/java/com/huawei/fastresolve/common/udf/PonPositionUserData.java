/*
 * Builds a fixed-format user-data string for a PON position record from a resource uuid and an IP,
 * with constant indicator, type id and period values.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "ponPositionUserData", type = OperatorType.SPARK)
public class PonPositionUserData implements UDF2<String, String, String> {
    private static final String INDICATOR_KEY = "indicator";

    private static final String TYPEID_KEY = "typeid";

    private static final String RESINSID_KEY = "res_ins_id";

    private static final String UUID_KEY = "uuid";

    private static final String PERIOD_KEY = "period";

    private static final String INDICATOR_VALUE = "10085";

    private static final String TYPEID_VALUE = "8004";

    private static final String PERIOD_VALUE = "900";

    private static final String IP = "ip";

    private static final long serialVersionUID = -5866243284737705222L;

    @Override
    public String call(String uuid, String ip) {
        // A null IP becomes empty, but a null uuid is concatenated as the text "null" in both
        // res_ins_id and uuid.
        String converseIp = ip == null ? "" : ip;
        // Example: uuid "u1" with a null ip gives "indicator=10085, typeid=8004, res_ins_id=u1,
        // uuid=u1, period=900, ip=".
        return INDICATOR_KEY + '=' + INDICATOR_VALUE + ", " +
                TYPEID_KEY + '=' + TYPEID_VALUE + ", " +
                RESINSID_KEY + '=' + uuid + ", " +
                UUID_KEY + '=' + uuid + ", " +
                PERIOD_KEY + '=' + PERIOD_VALUE + ", " +
                IP + '=' + converseIp;
    }
}
