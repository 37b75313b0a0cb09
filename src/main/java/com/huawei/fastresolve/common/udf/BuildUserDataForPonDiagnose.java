/*
 * Spark SQL function that builds comma-separated "key=value" user data for a PON diagnosis from
 * the device, port and ONU fields. Where the ONU list goes depends on the fault id. For ids in
 * PON_FAULT it gets its own broken_onu field. For any other id it is folded into fault_cause_key.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.sql.api.java.UDF9;

/**
 * 构造投诉上的字符串，以逗号分隔<br>
 * 
 */
@TQLOperator(name = "buildUserDataForPonDiagnose", type = OperatorType.SPARK)
public class BuildUserDataForPonDiagnose
        implements UDF9<String, String, String, String, String, Integer, Float, Long, String, String> {
    private static final long serialVersionUID = 1014419282027742542L;

    /**
     * PON口断纤lof的faultid
     */
    private static final List<Integer> PON_FAULT = Collections.unmodifiableList(Arrays.asList(5002, 5004, 5006, 5008,
            5010));

    @Override
    public String call(String csn, String updateList, String ipAddress, String portName, String onuList,
                       Integer faultId, Float avgOfflineTimes, Long updateTime, String appendInfo) {
        // The cause key is "ip/port". For example, ipAddress "a" and portName "p" give "a/p".
        String faultCauseKey = ipAddress + '/' + portName;
        StringBuilder userData = new StringBuilder();

        // A null faultId is not in PON_FAULT, so it takes the else branch.
        if (PON_FAULT.contains(faultId)) {
            userData.append("csn=" + csn).append(",update_list=" + updateList).append(",ip=" + ipAddress)
                    .append(",broken_onu=" + onuList).append(",fault_cause_key=" + faultCauseKey)
                    .append(",avgOfflineTimes=" + avgOfflineTimes).append(",appendInfo=" + appendInfo);
        } else {
            // Here fault_cause_key becomes "ip/port/onuList" and no broken_onu field is written.
            // The other fields and their order stay the same.
            userData.append("csn=" + csn).append(",update_list=" + updateList).append(",ip=" + ipAddress)
                    .append(",fault_cause_key=" + faultCauseKey + '/' + onuList)
                    .append(",avgOfflineTimes=" + avgOfflineTimes).append(",appendInfo=" + appendInfo);

        }

        // substring(0) returns the whole builder content as a String.
        return userData.substring(0);
    }
}
