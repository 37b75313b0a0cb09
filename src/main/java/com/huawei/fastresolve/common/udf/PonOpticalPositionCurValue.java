/*
 * Chooses a detail template id for a PON port from its status flag, a status-change flag and an
 * admin value, or returns an empty string when the module type is empty or equals
 * Constant.INVALID_MINUS_ONE. The module type decides which admin value is used, then three checks
 * that can never hold together are tried in order.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF5;

@TQLOperator(name = "ponOpticalPositionCurValue", type = OperatorType.SPARK)
public class PonOpticalPositionCurValue implements UDF5<Double, Double, Double, Double, String, String> {
    private static final long serialVersionUID = -7178140793499942702L;

    /**
     * Together with 0 and PON_DATA_INVALID, these are the admin values isPonAdmin accepts.
     */
    private static final int PON_ADMIN_VALUE = -40;

    private static final int PON_ADMIN_INVALID = -1;

    private static final int PON_STATUS = 1;

    private static final Double PON_DATA_INVALID = -1879048191D;

    @Override
    public String call(Double ponStatus, Double ponStatusChange, Double ponAdmin, Double ponAdmin10Gpon, String moduleType) {
        // isModuleTypeValid returns true for an unusable type, so true means return early; a
        // non-numeric type still reaches parseInt and throws NumberFormatException.
        if (isModuleTypeValid(moduleType)) {
            return StringUtils.EMPTY;
        }
        int modType = Integer.parseInt(moduleType);
        // Module types in Constant.TYPE_10_GPON_LIST are judged by the 10G PON admin value, all
        // others by the plain one.
        if (Constant.TYPE_10_GPON_LIST.contains(modType)) {
            return getOpticalPositionCurValue(ponStatus, ponStatusChange, ponAdmin10Gpon);
        }
        return getOpticalPositionCurValue(ponStatus, ponStatusChange, ponAdmin);
    }

    // 返回不同的模板id，如果只是突变cpu为1020_1,如果只是开关cpu为1020_2
    private String getOpticalPositionCurValue(Double ponStatus, Double ponStatusChange, Double txPower) {
        // Example: status 1, change 1 and admin -40 fail isChange and isAdmin and match isBoth,
        // giving "detail_1020_1_2"; with status 0 the same row gives "detail_1020_1".
        if (isChange(ponStatus, ponStatusChange, txPower)) {
            return "detail_1020_1";
        }
        if (isAdmin(ponStatus, ponStatusChange, txPower)) {
            return "detail_1020_2";
        }
        // 先突变然后又激活时
        if (isBoth(ponStatus, ponStatusChange, txPower)) {
            return "detail_1020_1_2";
        }
        return StringUtils.EMPTY;
    }

    // 突变时
    private boolean isChange(Double ponStatus, Double ponStatusChange, Double ponAdmin) {
        // A change flag of 1 is enough unless status is also 1 with an accepted admin value, a
        // case left to isBoth.
        return isPonStatusChangeValid(ponStatusChange)
                && (ponStatus == null || ponStatus != PON_STATUS || !isPonAdmin(ponAdmin));
    }

    private boolean isPonStatusChangeValid(Double ponStatusChange) {
        return ponStatusChange != null && ponStatusChange == PON_STATUS;
    }

    // PON口开关时
    private boolean isAdmin(Double ponStatus, Double ponStatusChange, Double ponAdmin) {
        // Requires a change flag other than 1, so it never overlaps isChange or isBoth.
        return (ponStatusChange == null || ponStatusChange != PON_STATUS) && isPonStatusValid(ponStatus, ponAdmin);
    }

    private boolean isPonStatusValid(Double ponStatus, Double ponAdmin) {
        return ponStatus != null && ponStatus == PON_STATUS && isPonAdmin(ponAdmin);
    }

    // 先突变又激活时
    private boolean isBoth(Double ponStatus, Double ponStatusChange, Double ponAdmin) {
        return isBothNotNull(ponStatus, ponStatusChange)
                && ponStatusChange == PON_STATUS && ponStatus == PON_STATUS && isPonAdmin(ponAdmin);
    }

    private boolean isBothNotNull(Double ponStatus, Double ponStatusChange) {
        return ponStatus != null && ponStatusChange != null;
    }

    // pon_admin_id为"0','-1','-40'时，视为IPMON无法感知到PON口开关
    private boolean isPonAdmin(Double ponAdmin) {
        // A null admin value counts as not accepted.
        if (ponAdmin == null) {
            return false;
        }
        return ponAdmin == 0 || ponAdmin == PON_ADMIN_INVALID || ponAdmin == PON_ADMIN_VALUE || PON_DATA_INVALID.equals(ponAdmin);
    }

    private boolean isModuleTypeValid(String moduleType) {
        return StringUtils.isEmpty(moduleType) || moduleType.equals(Constant.INVALID_MINUS_ONE);
    }
}
