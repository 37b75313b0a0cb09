/*
 * Spark SQL function that computes downstream optical attenuation as transmit power minus ONT
 * receive power. It picks the GPON or 10G transmit power from an optical module type and two ONT
 * channel types, which it parses out of an '&'-separated string. Any missing or unusable input
 * yields the INVALID sentinel instead of a number.
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF5;

/**
 * 根据光模块类型，校验接收光时需要计算的光衰值<br>
 *
 * 
 */
@TQLOperator(name = "getDownOpticalAttenuation", type = OperatorType.SPARK)
public class GetDownOpticalAttenuation implements UDF5<String, Double, Double, Double, Double, Double> {
    private static final long serialVersionUID = 144736894699024319L;

    /**
     * The same sentinel marks invalid power inputs and is returned as the invalid result.
     */
    private static final double INVALID = -1.879048191E9;

    /**
     * 组合光模块集合
     */
    private static final List<Integer> COMBO_TYPE_LIST = Arrays.asList(Constant.OpticalModuleType.OPTICAL_TYPE_TEN,
            Constant.OpticalModuleType.OPTICAL_TYPE_ELEVEN);

    /**
     * 10光模块的GPON集合
     */
    private static final List<Integer> TYPE_TEN_GPON_LIST = Arrays.asList(Constant.OpticalModuleType.OPTICAL_TYPE_THREE,
            Constant.OpticalModuleType.OPTICAL_TYPE_FOUR);

    /**
     * gpon光路类型
     */
    private static final List<Long> CHANNEL_GPON_LIST = Arrays.asList(Constant.OntChannelType.CHANNEL_TYPE_ONE,
            Constant.OntChannelType.CHANNEL_TYPE_TWO);

    /**
     * 10gpon光路类型
     */
    private static final List<Long> CHANNEL_TEN_GPON_LIST = Arrays
            .asList(Constant.OntChannelType.CHANNEL_TYPE_THREE);

    @Override
    public Double call(String concatStr, Double txGponPower, Double tx10GponPower, Double ontRxPower,
            Double ontRxPowerBak) {
        // A null or empty descriptor gives INVALID at once.
        if (StringUtils.isEmpty(concatStr)) {
            return INVALID;
        }
        // The field positions come from Constant. A string with too few fields throws
        // ArrayIndexOutOfBoundsException.
        String[] strList = concatStr.split("&");
        String opticalType = strList[Constant.OPTICAL_TYPE_STR_LIST];
        // isOptTypeValid returns true when the type is empty or equals Constant.INVALID_MINUS_ONE,
        // and that case returns INVALID.
        if (isOptTypeValid(opticalType)) {
            return INVALID;
        }
        int optType = Integer.parseInt(opticalType);
        // Both channel types are parsed for every module type, so they must be numeric even when
        // only the module type decides. Otherwise NumberFormatException is thrown.
        Long ontActualType = Long.parseLong(strList[Constant.ONT_ACTUAL_TYPE_STR_LIST]);
        Long ontLastType = Long.parseLong(strList[Constant.ONT_LAST_TYPE_STR_LIST]);
        // For combo modules, a GPON match on either the actual or the last channel type wins over
        // a 10G match. A channel matching neither list gives INVALID.
        if (COMBO_TYPE_LIST.contains(optType)) {
            if (CHANNEL_GPON_LIST.contains(ontActualType) || CHANNEL_GPON_LIST.contains(ontLastType)) {
                return calcOpticalAttn(txGponPower, ontRxPower, ontRxPowerBak);
            } else if (CHANNEL_TEN_GPON_LIST.contains(ontActualType) || CHANNEL_TEN_GPON_LIST.contains(ontLastType)) {
                return calcOpticalAttn(tx10GponPower, ontRxPower, ontRxPowerBak);
            } else {
                return INVALID;
            }
        } else if (TYPE_TEN_GPON_LIST.contains(optType)) {
            return calcOpticalAttn(tx10GponPower, ontRxPower, ontRxPowerBak);
        } else {
            return calcOpticalAttn(txGponPower, ontRxPower, ontRxPowerBak);
        }
    }

    /**
     * 光模块类型是否无效
     *
     * @param opticalType 光模块的类型
     * @return 为空或为-1时返回true
     */
    private boolean isOptTypeValid(String opticalType) {
        // Despite its name, this returns true for an unusable type: empty, null or equal to
        // Constant.INVALID_MINUS_ONE.
        return StringUtils.isEmpty(opticalType) || opticalType.equals(Constant.INVALID_MINUS_ONE);
    }

    /**
     * 根据组合光/10光/gpon光模块计算光衰值
     *
     * @param txGponPower      用于计算光衰值的光功率
     * @param ontRxPower       计算光衰值的另一项
     * @param ontRxPowerBak    当ontRxPower不可用时，使用该指标计算
     * @return 光衰值
     */
    private Double calcOpticalAttn(Double txGponPower, Double ontRxPower, Double ontRxPowerBak) {
        // The primary receive reading is preferred, and the backup is used only when it is null or
        // invalid. For example, tx 3.0 and rx -20.0 give 23.0. Tx 3.0 with rx null and backup
        // -22.5 gives 25.5.
        if (txGponPower == null || txGponPower == INVALID) {
            return INVALID;
        }
        if (ontRxPower != null && ontRxPower != INVALID) {
            return txGponPower - ontRxPower;
        } else if (ontRxPowerBak != null && ontRxPowerBak != INVALID) {
            return txGponPower - ontRxPowerBak;
        } else {
            return INVALID;
        }
    }
}
