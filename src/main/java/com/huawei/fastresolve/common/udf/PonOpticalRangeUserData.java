/*
 * Builds the user-data string for a PON optical range record. It starts with fixed indicator, type
 * id and period entries, then adds res_ins_id and uuid entries taken from the uuid, then a
 * fault_cause_key made of the IP address and port position; each added part is optional.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF3;

@TQLOperator(name = "PonOpticalRangeUserData", type = OperatorType.SPARK)
public class PonOpticalRangeUserData implements UDF3<String, String, String, String> {
    private static final String INDICATOR_KEY = "indicator";

    private static final String TYPEID_KEY = "typeid";

    private static final String RESINSID_KEY = "res_ins_id";

    private static final String UUID_KEY = "uuid";

    private static final String PERIOD_KEY = "period";

    private static final String INDICATOR_VALUE = "10005";

    private static final String TYPEID_VALUE = "8017";

    private static final String PERIOD_VALUE = "3600";

    private static final String FAULT_CAUSE_KEY = "fault_cause_key";

    private static final long serialVersionUID = 5275738740518415666L;

    @Override
    public String call(String ipAddress, String portName, String uuid) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(INDICATOR_KEY).append('=').append(INDICATOR_VALUE).append(", ")
            .append(TYPEID_KEY).append('=').append(TYPEID_VALUE).append(", ")
            .append(PERIOD_KEY).append('=').append(PERIOD_VALUE);
        // Added entries are joined with a bare ',' while the fixed ones use ", "; an empty uuid
        // leaves both uuid entries out.
        if (StringUtils.isNotEmpty(uuid)) {
            stringBuffer.append(',').append(RESINSID_KEY).append('=').append(uuid).append(", ")
                .append(UUID_KEY).append('=').append(uuid);
        }
        StringBuffer faultCauseKey = new StringBuffer();
        if (StringUtils.isNotEmpty(ipAddress)) {
            faultCauseKey.append(ipAddress);
            faultCauseKey.append('/');
        }
        // With no space, indexOf gives -1, so the whole name is kept; port name "PON 0/1/2" gives
        // "0/1/2", so the key reads ip/0/1/2.
        if (StringUtils.isNotEmpty(portName)) {
            // 取第一个空格之后的端口位置
            String portPos = portName.substring(portName.indexOf(' ') + 1);
            faultCauseKey.append(portPos);
        }
        // With an IP but no port the key ends in '/'; with neither, fault_cause_key is omitted.
        if (StringUtils.isNotEmpty(faultCauseKey)) {
            stringBuffer.append(',').append(FAULT_CAUSE_KEY).append('=').append(faultCauseKey);
        }
        return stringBuffer.toString();
    }
}
