/*
 * Holds shared constants: string fragments, sentinel values, small integer codes, fixed lists of
 * optical module types, and field positions and fault categories grouped in nested types. It has
 * no behaviour of its own and cannot be instantiated.
 */
package com.huawei.fastresolve.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constant {
    private Constant() {
        // use by nobody
    }
    
    /**
     * Every type suffix below ends in a comma, so each one carries its own trailing delimiter.
     */
    public static final String TXPOWER_DETAIL = "detail_pon_";
    public static final String TXPOWER_TYPE_ONE = "_1,";
    public static final String TXPOWER_TYPE_TWO = "_2,";
    public static final String TXPOWER_TYPE_THREE = "_3,";
    public static final String TXPOWER_TYPE_FOUR = "_4,";
    public static final String TXPOWER_TYPE_FIVE = "_5,";
    public static final String TXPOWER_TYPE_SIX = "_6,";
    public static final String TXPOWER_TYPE_SEVEN = "_7,";
    public static final String TXPOWER_TYPE_EIGHT = "_8,";
    public static final String TXPOWER_TYPE_NINE = "_9,";

    public static final String CURVAL_SEPARATOR = "<>";

    /**
     * Holds the same text as INVALID_MINUS, so matching either one finds the same "-1" value.
     */
    public static final String INVALID_MINUS_ONE = "-1";
    
    /**
     * Declared as a double from an int literal, so it compares directly with double-typed values.
     */
    public static final double DATA_INVALID = - 1879048191;
    
    public static final String SEVERTITY_PROCESS = "2";
    public static final String SEVERTITY_CLEAR = "5";

    /**
     * Spark SQL expression text: unix_timestamp() yields seconds, so multiplying by 1000 gives
     * epoch milliseconds.
     */
    public static final String UNIX_TIMESTAMP = "unix_timestamp() * 1000";
    public static final String INVALID_MINUS = "-1";
    /**
     * Selector indices 0, 1 and 2 are distinct and contiguous.
     */
    public static final int OPTICAL_TYPE_STR_LIST = 0;
    public static final int ONT_ACTUAL_TYPE_STR_LIST = 1;
    public static final int ONT_LAST_TYPE_STR_LIST = 2;

    /**
     * Codes run from 1 to 4, with the value rising as the name goes from very high to low.
     */
    public static final int VERY_HIGH_VALUE = 1;
    public static final int HIGH_VALUE = 2;
    public static final int MEDIUM_VALUE = 3;
    public static final int LOW_VALUE = 4;

    /**
     * Unmodifiable list of boxed Integers, so contains() matches by equals on module type values
     * 10 and 11.
     */
    public static final List<Integer> COMBO_TYPE_LIST = Collections
            .unmodifiableList(Arrays.asList(OpticalModuleType.OPTICAL_TYPE_TEN, OpticalModuleType.OPTICAL_TYPE_ELEVEN));

    /**
     * Holds module types 3, 4 and 9; like COMBO_TYPE_LIST, it throws on any attempt to modify it.
     */
    public static final List<Integer> TYPE_10_GPON_LIST = Collections.unmodifiableList(Arrays
            .asList(OpticalModuleType.OPTICAL_TYPE_THREE, OpticalModuleType.OPTICAL_TYPE_FOUR, OpticalModuleType.OPTICAL_TYPE_NINE));

    /**
     * Boxed Long constants, so compare them with equals rather than ==.
     */
    public static class OntChannelType {
        public static final Long CHANNEL_TYPE_ONE = 1L;
        public static final Long CHANNEL_TYPE_TWO = 2L;
        public static final Long CHANNEL_TYPE_THREE = 3L;
    }

    public static class OpticalModuleType {
        public static final Integer OPTICAL_TYPE_THREE = 3;
        public static final Integer OPTICAL_TYPE_FOUR = 4;
        public static final Integer OPTICAL_TYPE_NINE = 9;
        public static final Integer OPTICAL_TYPE_TEN = 10;
        public static final Integer OPTICAL_TYPE_ELEVEN = 11;

    }

    /**
     *thresholddetail表和檔案threshold文件中字段的位置
     *
     */
    public interface ThresholdEnum {
        int FAULTID = 0;
        int INDICATOENUM = 1;
        int PRODUCECONDITIONENUM = 2;
        int PRODUCEVALUE = 3;
        int RECOVEREDCONDITITIONENUM = 4;
        int RECOVEREDVALUE = 5;
        int EMERGENCYENUM = 6;
        int EMERGENCYLOW = 7;
        int EMERGENCYMEDIUM = 8;
        int EMERGENCYHIGH = 9;
        int EMERGENCYVERYHIGH = 10;
        int EFFECTENUM  = 11;
        int EFFECTLOW = 12;
        int EFFECTMEDIUM = 13;
        int EFFECTHIGH = 14;
        int EFFECTVERYHIGH = 15 ;
        int ISON = 16 ;
        int UPDATETIME = 17 ;
        int PRODUCE_PERIOD = 18 ;
        int RECOVERED_PERIOD = 19 ;
        int HISPRODUCEVALUE = 20 ;
        int LOWPRODUCEVALUE = 21 ;
        int LOWRECOVEREDVALUE = 22 ;
    }

    /**
     * 故障分类 3:已恢复的故障次数,4:新上报的故障次数
     *
     */
    public interface FaultType {
        int NEW_FAULT = 0;
        int CLEARED_FAULT = 1;
        int HIS_FAULT = 2;
        int CLEARED_FAULT_COUNT = 3;
        int NEW_FAULT_COUNT = 4;
        int UN_CRS_SET = 5;
    }
}
