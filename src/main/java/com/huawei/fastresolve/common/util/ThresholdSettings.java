/*
 * Builds a ThresholdModel for one fault type from a Spark threshold Dataset, or from built-in
 * defaults when the Dataset has no rows. Each public getter reads at most the first row; if it
 * gets one, setModel copies every column into the model, and otherwise the getter sets defaults
 * itself or through the private helpers. Among the helpers, findThreshold fills the shared effect
 * bands, switches the model on and stamps the current clock, and the fault-specific helpers call
 * it last. The class keeps no mutable state: each call builds and returns a new model.
 */
package com.huawei.fastresolve.common.util;

import com.huawei.fastresolve.common.constant.Constant;
import com.huawei.fastresolve.common.model.ThresholdModel;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 阈值配置
 */

public class ThresholdSettings
{
    /**
     * Defaults for getStrongOpSetting: fault 1005, produce and recover both at -8, emergency bands
     * 1, 2, 3 and 4. The remaining fields come from findStrongOpThresholdModel.
     */
    private static final int STRONG_OP_FAULT_ID = 1005;
    private static final int STRONG_OP_PRODUCE_VALUE = -8;
    private static final int STRONG_OP_RECOVERED_VALUE = -8;
    private static final int STRONG_OP_EMERGENCY_LOW = 1;
    private static final int STRONG_OP_EMERGENCY_MEDIUM = 2;
    private static final int STRONG_OP_EMERGENCY_HIGH = 3;
    private static final int STRONG_OP_EMERGENCY_VERY_HIGH = 4;

    /**
     * Defaults for getOltUpFlickerSetting: fault 1013, produce at 3, recover at 2, emergency bands
     * 2/10/20/50. INDICATOR_ENUM (1) is also passed to findThreshold as the effect enum.
     */
    private static final int OLT_UP_FLICKER_FAULT_ID = 1013;
    private static final int OLT_UP_FLICKER_INDICATOR_ENUM = 1;
    private static final int OLT_UP_FLICKER_PRODUCE_VALUE = 3;
    private static final int OLT_UP_FLICKER_RECOVERED_VALUE = 2;
    private static final int OLT_UP_FLICKER_EMERGENCY_LOW = 2;
    private static final int OLT_UP_FLICKER_EMERGENCY_MEDIUM = 10;
    private static final int OLT_UP_FLICKER_EMERGENCY_HIGH = 20;
    private static final int OLT_UP_FLICKER_EMERGENCY_VERY_HIGH = 50;

    /**
     * Only the fault id differs between the two op-exception defaults;
     * findOpExceptionThresholdModel supplies every other field.
     */
    private static final int RX_OP_EXCEPTION_FAULT_ID = 1041;

    private static final int TX_OP_EXCEPTION_FAULT_ID = 1042;


    /**
     * Defaults for getInterfacePklSetting. The produce value and the low emergency band are
     * fractional (0.1), which the double-typed model setters accept; the int constants here widen
     * to double.
     */
    private static final int INTERFACE_PKL_FAULT_ID = 1047;
    private static final int INTERFACE_PKL_INDICATOR_ENUM = 1;
    private static final double INTERFACE_PKL_PRODUCE_VALUE = 0.1;
    private static final int INTERFACE_PKL_RECOVERED_VALUE = 0;
    private static final double INTERFACE_PKL_EMERGENCY_LOW = 0.1;
    private static final int INTERFACE_PKL_EMERGENCY_MEDIUM = 2;
    private static final int INTERFACE_PKL_EMERGENCY_HIGH = 10;
    private static final int INTERFACE_PKL_EMERGENCY_VERY_HIGH = 20;

    /**
     * Defaults for getPonPositionSetting: only the low emergency band is non-zero (4), and the
     * effect bands 100/400/800/1600 are set inline rather than through findThreshold.
     */
    private static final int PON_POSITION_FAULT_ID = 1020;
    private static final int PON_POSITION_INDICATOR_ENUM = 1;
    private static final int PON_POSITION_PRODUCE_VALUE = 0;
    private static final int PON_POSITION_RECOVERED_VALUE = 0;
    private static final int PON_POSITION_EMERGENCY_LOW = 4;
    private static final int PON_POSITION_EMERGENCY_MEDIUM = 0;
    private static final int PON_POSITION_EMERGENCY_HIGH = 0;
    private static final int PON_POSITION_EMERGENCY_VERY_HIGH = 0;
    private static final int PON_POSITION_EFFECT_LOW = 100;
    private static final int PON_POSITION_EFFECT_MEDIUM = 400;
    private static final int PON_POSITION_EFFECT_HIGH = 800;
    private static final int PON_POSITION_EFFECT_VERY_HIGH = 1600;

    /**
     * Shared defaults. RX/TX_BW_USAGE ids go to findThresholdModel, EFFECT_* bands to
     * findThreshold, and EMERGENCY_LOW (4) is the op-exception low emergency band and the
     * strong-op and error-frame low effect band. PRODUCE_VALUE, RECOVERED_VALUE and THRESHOLD_*
     * (70, 70, 70/80/90/95) are findThresholdModel's values, and FAULT_ID (1001) is
     * findErrorFrameThresholdModel's.
     */
    private static final int RX_BW_USAGE_FAULT_ID = 1046;
    private static final int TX_BW_USAGE_FAULT_ID = 1045;
    private static final int EFFECT_LOW = 100;
    private static final int EFFECT_MEDIUM = 400;
    private static final int EFFECT_HIGH = 800;
    private static final int EFFECT_VERY_HIGH = 1600;
    private static final int EMERGENCY_LOW = 4;
    private static final int FAULT_ID = 1001;
    private static final int PRODUCE_VALUE = 70;
    private static final int RECOVERED_VALUE = 70;
    private static final int THRESHOLD_EMERGENCY_LOW = 70;
    private static final int THRESHOLD_EMERGENCY_MEDIUM = 80;
    private static final int THRESHOLD_EMERGENCY_HIGH = 90;
    private static final int THRESHOLD_EMERGENCY_VERY_HIGH = 95;

    /**
     * Defaults for both peak bandwidth getters. OLT_FAULT_VALUE (1) is reused for the indicator,
     * emergency enum, effect enum and on flag; OLT_FAULT_FIX_VALUE (0) for both condition enums;
     * produce at 90, recover at 70.
     */
    private static final int OLT_FAULT_VALUE = 1;
    private static final int OLT_FAULT_FIX_VALUE = 0;
    private static final int OLT_RX_FAULT_ID = 1034;
    private static final int OLT_TX_FAULT_ID = 1048;
    private static final int OLT_FAULT_PRODUCE_VALUE = 90;
    private static final int OLT_FAULT_RECOVERED_VALUE = 70;
    private static final int OLT_FAULT_EMERGENCY_LOW = 90;
    private static final int OLT_FAULT_EMERGENCY_MEDIUM = 94;
    private static final int OLT_FAULT_EMERGENCY_HIGH = 96;
    private static final int OLT_FAULT_EMERGENCY_VERY_HIGH = 98;
    private static final int OLT_FAULT_EFFECT_LOW = 100;
    private static final int OLT_FAULT_EFFECT_MEDIUM = 400;
    private static final int OLT_FAULT_EFFECT_HIGH = 800;
    private static final int OLT_FAULT_EFFECT_VERY_HIGH = 1600;

    /**
     * Returns the first stored row's threshold if there is one, else the strong-op defaults (fault
     * 1005). The default path never sets the low produce/recovered values, so they stay as a new
     * ThresholdModel holds them.
     */
    public ThresholdModel getStrongOpSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        // take(1) brings at most one row to the driver, so when the Dataset holds several rows
        // only the first is used.
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            model.setFaultId(STRONG_OP_FAULT_ID);
            model.setProduceValue(STRONG_OP_PRODUCE_VALUE);
            model.setRecoveredValue(STRONG_OP_RECOVERED_VALUE);
            model.setEmergencyLow(STRONG_OP_EMERGENCY_LOW);
            model.setEmergencyMedium(STRONG_OP_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(STRONG_OP_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(STRONG_OP_EMERGENCY_VERY_HIGH);
            // Fills the enums, effect bands, on flag and update time; it touches none of the
            // fields set just above, so their relative order does not matter.
            findStrongOpThresholdModel(model);
        }
        else
        {
            // A stored row replaces every field, including the update time, which then keeps the
            // stored value instead of the current clock.
            setModel(model, valueRows);
        }
        return model;
    }

    public ThresholdModel getOltUpFlickerSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            model.setFaultId(OLT_UP_FLICKER_FAULT_ID);
            model.setIndicatorEnum(OLT_UP_FLICKER_INDICATOR_ENUM);
            model.setProduceConditionEnum(0);
            model.setProduceValue(OLT_UP_FLICKER_PRODUCE_VALUE);
            model.setRecoveredConditionEnum(0);
            model.setRecoveredValue(OLT_UP_FLICKER_RECOVERED_VALUE);
            model.setEmergencyEnum(1);
            model.setEmergencyLow(OLT_UP_FLICKER_EMERGENCY_LOW);
            model.setEmergencyMedium(OLT_UP_FLICKER_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(OLT_UP_FLICKER_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(OLT_UP_FLICKER_EMERGENCY_VERY_HIGH);
            // The indicator constant (1) doubles as the effect enum here, giving effect enum 1
            // with bands 100/400/800/1600.
            findThreshold(model, OLT_UP_FLICKER_INDICATOR_ENUM);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    /**
     * Same read-or-default pattern as the other getters; the empty case yields the op-exception
     * defaults for fault 1041.
     */
    public ThresholdModel getRxOpExceptionSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            findOpExceptionThresholdModel(model, RX_OP_EXCEPTION_FAULT_ID);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    /**
     * Identical to getRxOpExceptionSetting except that the default fault id is 1042.
     */
    public ThresholdModel getTxOpExceptionSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            findOpExceptionThresholdModel(model, TX_OP_EXCEPTION_FAULT_ID);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    public ThresholdModel getInterfacePklSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            model.setFaultId(INTERFACE_PKL_FAULT_ID);
            model.setIndicatorEnum(INTERFACE_PKL_INDICATOR_ENUM);
            model.setProduceConditionEnum(0);
            model.setProduceValue(INTERFACE_PKL_PRODUCE_VALUE);
            model.setRecoveredConditionEnum(0);
            model.setRecoveredValue(INTERFACE_PKL_RECOVERED_VALUE);
            model.setEmergencyEnum(1);
            model.setEmergencyLow(INTERFACE_PKL_EMERGENCY_LOW);
            model.setEmergencyMedium(INTERFACE_PKL_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(INTERFACE_PKL_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(INTERFACE_PKL_EMERGENCY_VERY_HIGH);
            // Adds effect enum 1, the shared effect bands, on = 1 and the current time to the
            // defaults above.
            findThreshold(model, INTERFACE_PKL_INDICATOR_ENUM);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }


    public ThresholdModel getPonPositionSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            model.setFaultId(PON_POSITION_FAULT_ID);
            model.setIndicatorEnum(PON_POSITION_INDICATOR_ENUM);
            // Unlike most defaults, both condition enums are 1 here, and emergency enum is 0 with
            // only the low band set.
            model.setProduceConditionEnum(1);
            model.setProduceValue(PON_POSITION_PRODUCE_VALUE);
            model.setRecoveredConditionEnum(1);
            model.setRecoveredValue(PON_POSITION_RECOVERED_VALUE);
            model.setEmergencyEnum(0);
            model.setEmergencyLow(PON_POSITION_EMERGENCY_LOW);
            model.setEmergencyMedium(PON_POSITION_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(PON_POSITION_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(PON_POSITION_EMERGENCY_VERY_HIGH);
            model.setEffectEnum(1);
            model.setEffectLow(PON_POSITION_EFFECT_LOW);
            model.setEffectMedium(PON_POSITION_EFFECT_MEDIUM);
            model.setEffectHigh(PON_POSITION_EFFECT_HIGH);
            model.setEffectVeryHigh(PON_POSITION_EFFECT_VERY_HIGH);
            model.setOn(1);
            // Default models are stamped with the current epoch milliseconds, so two calls on an
            // empty Dataset give different update times.
            model.setUpdateTime(System.currentTimeMillis());
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }




    public ThresholdModel getRxBwUsageSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            // Bandwidth-usage default for fault 1046: produce and recover at 70, emergency bands
            // 70/80/90/95, effect enum 1.
            findThresholdModel(model, RX_BW_USAGE_FAULT_ID);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    public ThresholdModel getTxBwUsageSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            // Same as getRxBwUsageSetting, with fault id 1045.
            findThresholdModel(model, TX_BW_USAGE_FAULT_ID);
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    /**
     * Final step of most default paths: sets the given effect enum with the fixed 100/400/800/1600
     * bands, turns the model on and stamps the current time. It overwrites only these fields, so
     * callers set everything else beforehand.
     */
    private void findThreshold(ThresholdModel model, int effectEnum)
    {
        model.setEffectEnum(effectEnum);
        model.setEffectLow(EFFECT_LOW);
        model.setEffectMedium(EFFECT_MEDIUM);
        model.setEffectHigh(EFFECT_HIGH);
        model.setEffectVeryHigh(EFFECT_VERY_HIGH);
        model.setOn(1);
        model.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * Op-exception defaults: every value is 0 except indicator enum 1 and low emergency band 4. It
     * is the only shown default path that also zeroes the low produce/recovered values. Effect
     * enum becomes 0 through findThreshold, yet the effect bands are still 100/400/800/1600.
     */
    private void findOpExceptionThresholdModel(ThresholdModel model, int faultId)
    {
        model.setFaultId(faultId);
        model.setIndicatorEnum(1);
        model.setProduceConditionEnum(0);
        model.setProduceValue(0);
        model.setRecoveredConditionEnum(0);
        model.setRecoveredValue(0);
        model.setEmergencyEnum(0);
        model.setEmergencyLow(EMERGENCY_LOW);
        model.setEmergencyMedium(0);
        model.setEmergencyHigh(0);
        model.setEmergencyVeryHigh(0);
        model.setLowProduceValue(0);
        model.setLowRecoveredValue(0);
        findThreshold(model, 0);
    }

    /**
     * Sets fault 1001 with condition enums 0, emergency enum 1, effect enum 0, low effect band 4
     * and the other effect bands 0, on = 1 and the current time. It sets no produce, recovered or
     * emergency band values.
     */
    private void findErrorFrameThresholdModel(ThresholdModel model)
    {
        model.setFaultId(FAULT_ID);
        model.setRecoveredConditionEnum(0);
        model.setProduceConditionEnum(0);
        model.setEmergencyEnum(1);
        model.setEffectEnum(0);
        model.setEffectLow(EMERGENCY_LOW);
        model.setEffectMedium(0);
        model.setEffectHigh(0);
        model.setEffectVeryHigh(0);
        model.setOn(1);
        model.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * Completes the strong-op defaults: both condition enums are 1, emergency enum is 1, and the
     * effect side is enum 0 with only the low band (4) non-zero.
     */
    private void findStrongOpThresholdModel(ThresholdModel model)
    {
        model.setIndicatorEnum(1);
        model.setProduceConditionEnum(1);
        model.setRecoveredConditionEnum(1);
        model.setEmergencyEnum(1);
        model.setEffectEnum(0);
        model.setEffectLow(EMERGENCY_LOW);
        model.setEffectMedium(0);
        model.setEffectHigh(0);
        model.setEffectVeryHigh(0);
        model.setOn(1);
        model.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * Generic usage-style defaults: produce and recover both at 70, emergency bands rising
     * 70/80/90/95, then findThreshold with effect enum 1.
     */
    private void findThresholdModel(ThresholdModel model, int faultId)
    {
        model.setFaultId(faultId);
        model.setIndicatorEnum(1);
        model.setProduceConditionEnum(0);
        model.setProduceValue(PRODUCE_VALUE);
        model.setRecoveredConditionEnum(0);
        model.setRecoveredValue(RECOVERED_VALUE);
        model.setEmergencyEnum(1);
        model.setEmergencyLow(THRESHOLD_EMERGENCY_LOW);
        model.setEmergencyMedium(THRESHOLD_EMERGENCY_MEDIUM);
        model.setEmergencyHigh(THRESHOLD_EMERGENCY_HIGH);
        model.setEmergencyVeryHigh(THRESHOLD_EMERGENCY_VERY_HIGH);
        findThreshold(model, 1);
    }

    /**
     * Copies the first row column by column, using the positions in Constant.ThresholdEnum. Row's
     * typed getters need each stored value to be of the read type (long for fault id and update
     * time, int for the enums, effect bands and on flag, double for the rest) and non-null. The
     * threshold table's schema must therefore match these positions and types.
     */
    private void setModel(ThresholdModel model, Row[] valueRows)
    {
        model.setFaultId(valueRows[0].getLong(Constant.ThresholdEnum.FAULTID));
        model.setIndicatorEnum(valueRows[0].getInt(Constant.ThresholdEnum.INDICATOENUM));
        model.setProduceConditionEnum(valueRows[0].getInt(Constant.ThresholdEnum.PRODUCECONDITIONENUM));
        model.setProduceValue(valueRows[0].getDouble(Constant.ThresholdEnum.PRODUCEVALUE));
        model.setRecoveredConditionEnum(valueRows[0].getInt(Constant.ThresholdEnum.RECOVEREDCONDITITIONENUM));
        model.setRecoveredValue(valueRows[0].getDouble(Constant.ThresholdEnum.RECOVEREDVALUE));
        model.setEmergencyEnum(valueRows[0].getInt(Constant.ThresholdEnum.EMERGENCYENUM));
        model.setEmergencyLow(valueRows[0].getDouble(Constant.ThresholdEnum.EMERGENCYLOW));
        model.setEmergencyMedium(valueRows[0].getDouble(Constant.ThresholdEnum.EMERGENCYMEDIUM));
        model.setEmergencyHigh(valueRows[0].getDouble(Constant.ThresholdEnum.EMERGENCYHIGH));
        model.setEmergencyVeryHigh(valueRows[0].getDouble(Constant.ThresholdEnum.EMERGENCYVERYHIGH));
        model.setEffectEnum(valueRows[0].getInt(Constant.ThresholdEnum.EFFECTENUM));
        model.setEffectLow(valueRows[0].getInt(Constant.ThresholdEnum.EFFECTLOW));
        model.setEffectMedium(valueRows[0].getInt(Constant.ThresholdEnum.EFFECTMEDIUM));
        model.setEffectHigh(valueRows[0].getInt(Constant.ThresholdEnum.EFFECTHIGH));
        model.setEffectVeryHigh(valueRows[0].getInt(Constant.ThresholdEnum.EFFECTVERYHIGH));
        model.setOn(valueRows[0].getInt(Constant.ThresholdEnum.ISON));
        model.setUpdateTime(valueRows[0].getLong(Constant.ThresholdEnum.UPDATETIME));
        model.setLowProduceValue(valueRows[0].getDouble(Constant.ThresholdEnum.LOWPRODUCEVALUE));
        model.setLowRecoveredValue(valueRows[0].getDouble(Constant.ThresholdEnum.LOWRECOVEREDVALUE));
    }

    /**
     * Peak receive-bandwidth threshold, with default fault 1034: produce at 90, recover at 70,
     * emergency bands 90/94/96/98, effect bands 100/400/800/1600. Its enums and on flag are all 1
     * apart from the two condition enums at 0.
     */
    public ThresholdModel getPeakRxBwUsageSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            model.setFaultId(OLT_RX_FAULT_ID);
            model.setIndicatorEnum(OLT_FAULT_VALUE);
            model.setProduceConditionEnum(OLT_FAULT_FIX_VALUE);
            model.setProduceValue(OLT_FAULT_PRODUCE_VALUE);
            model.setRecoveredConditionEnum(OLT_FAULT_FIX_VALUE);
            model.setRecoveredValue(OLT_FAULT_RECOVERED_VALUE);
            model.setEmergencyEnum(OLT_FAULT_VALUE);
            model.setEmergencyLow(OLT_FAULT_EMERGENCY_LOW);
            model.setEmergencyMedium(OLT_FAULT_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(OLT_FAULT_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(OLT_FAULT_EMERGENCY_VERY_HIGH);
            model.setEffectEnum(OLT_FAULT_VALUE);
            model.setEffectLow(OLT_FAULT_EFFECT_LOW);
            model.setEffectMedium(OLT_FAULT_EFFECT_MEDIUM);
            model.setEffectHigh(OLT_FAULT_EFFECT_HIGH);
            model.setEffectVeryHigh(OLT_FAULT_EFFECT_VERY_HIGH);
            model.setOn(OLT_FAULT_VALUE);
            model.setUpdateTime(System.currentTimeMillis());
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }

    public ThresholdModel getPeakTxBwUsageSetting(Dataset<Row> threshold)
    {
        ThresholdModel model = new ThresholdModel();
        Row[] valueRows = (Row[]) threshold.take(1);
        if (0 == valueRows.length)
        {
            // Same defaults as getPeakRxBwUsageSetting except for fault id 1048.
            model.setFaultId(OLT_TX_FAULT_ID);
            model.setIndicatorEnum(OLT_FAULT_VALUE);
            model.setProduceConditionEnum(OLT_FAULT_FIX_VALUE);
            model.setProduceValue(OLT_FAULT_PRODUCE_VALUE);
            model.setRecoveredConditionEnum(OLT_FAULT_FIX_VALUE);
            model.setRecoveredValue(OLT_FAULT_RECOVERED_VALUE);
            model.setEmergencyEnum(OLT_FAULT_VALUE);
            model.setEmergencyLow(OLT_FAULT_EMERGENCY_LOW);
            model.setEmergencyMedium(OLT_FAULT_EMERGENCY_MEDIUM);
            model.setEmergencyHigh(OLT_FAULT_EMERGENCY_HIGH);
            model.setEmergencyVeryHigh(OLT_FAULT_EMERGENCY_VERY_HIGH);
            model.setEffectEnum(OLT_FAULT_VALUE);
            model.setEffectLow(OLT_FAULT_EFFECT_LOW);
            model.setEffectMedium(OLT_FAULT_EFFECT_MEDIUM);
            model.setEffectHigh(OLT_FAULT_EFFECT_HIGH);
            model.setEffectVeryHigh(OLT_FAULT_EFFECT_VERY_HIGH);
            model.setOn(OLT_FAULT_VALUE);
            model.setUpdateTime(System.currentTimeMillis());
        }
        else
        {
            setModel(model, valueRows);
        }
        return model;
    }
}
