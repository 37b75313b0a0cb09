/*
 * Spark SQL function that builds the detail text for a power and error-frame fault. The text is a
 * template name followed by five comma-separated values: up BIP, down BIP, up FEC, down FEC and
 * power. The two FEC switch counts choose the template through getValue(Long) and getDescTemplate.
 * Each value that is null or equal to POWER_INVALID is shown as "--".
 */
package com.huawei.fastresolve.common.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.Locale;

import org.apache.spark.sql.api.java.UDF9;

/**
 * 生成功率值异常故障的检测详情
 *
 */
@TQLOperator(name = "FrvErrorFrameJudge", type = OperatorType.SPARK)
public class FrvErrorFrameJudge
        implements UDF9<Double, Double, Double, Double, Double, Double, Double, Long, Long, String> {

    /**
     * 表示是无效功率
     */
    private static final double POWER_INVALID = -1.879048191E9;

    /**
     * Compared with the decimal string of a switch count, so only a count of exactly 1 counts as
     * on.
     */
    private static final String FEC_SWITCH_ON = "1";

    /**
     * Used when a switch count is null. It never equals FEC_SWITCH_ON, so a missing count is
     * treated as off.
     */
    private static final String DEFAULT_SWTICH = "-1";

    private static final String DETAIL_1001_POWER = "detail_1001_power";

    private static final String DETAIL_1001_POWER_ALL_BIP = "detail_1001_power_by_class";

    private static final String DETAIL_1001_POWER_UP_BIP = "detail_1001_power_up_bip";

    private static final String DETAIL_1001_POWER_DOWN_BIP = "detail_1001_power_down_bip";

    private static final long serialVersionUID = 5159257438305992422L;

    @Override
    public String call(Double power, Double upBip, Double extraIndicator1, Double extraIndicator2, Double downBip,
            Double upFec, Double downFec, Long upFecSwitchNum, Long downFecSwitchNum) {
        String descTemplate;

        // Each text starts as "--" and is replaced only when isValid passes. getValue would also
        // give "--" for invalid input, so the check is repeated.
        String upBipText = "--";
        if (isValid(upBip)) {
            upBipText = getValue(upBip);
        }
        String downBipText = "--";
        if (isValid(downBip)) {
            downBipText = getValue(downBip);
        }
        String upFecText = "--";
        if (isValid(upFec)) {
            upFecText = getValue(upFec);
        }
        String downFecText = "--";
        if (isValid(downFec)) {
            downFecText = getValue(downFec);
        }

        String powerText = "--";
        if (isValid(power)) {
            // Only power is rounded to two decimals. Locale.ROOT keeps '.' as the decimal point
            // whatever the default locale, so -25.456 gives "-25.46". The counters keep the
            // String.valueOf form, such as "3.0".
            powerText = String.format(Locale.ROOT, "%.2f", power);
        }
        // For example, 1L becomes "1", which matches FEC_SWITCH_ON. 2L becomes "2", which does
        // not.
        String upFecSwitch = getValue(upFecSwitchNum);
        String downFecSwitch = getValue(downFecSwitchNum);
        descTemplate = getDescTemplate(upFecSwitch, downFecSwitch);
        // For example, up switch 1, down switch 0, upBip 3.0, the other counters null and power
        // -20.0 give "detail_1001_power_down_bip,3.0,--,--,--,-20.00".
        return descTemplate + "," + upBipText + "," + downBipText + "," + upFecText + "," + downFecText + ","
                + powerText;
    }

    /**
     * 功率是否有效
     *
     * @param indicator 指标值
     * @return 是否有效
     */
    boolean isValid(Double indicator) {
        // The Double is unboxed and compared exactly with the sentinel, so only that exact value
        // counts as invalid.
        return indicator != null && indicator != POWER_INVALID;
    }

    /**
     * 返回检测详情上的字符串，指标无效时返回--
     *
     * @param frames 指标值
     * @return 表述
     */
    String getValue(Double frames) {
        if (isValid(frames)) {
            return String.valueOf(frames);
        } else {
            return "--";
        }
    }

    /**
     * Null maps to DEFAULT_SWTICH instead of "--", so the template choice always gets a string.
     */
    String getValue(Long frames) {
        if (frames != null) {
            return String.valueOf(frames);
        } else {
            return DEFAULT_SWTICH;
        }
    }

    /**
     * 根据上下fec使能开关，获取不同的detail模板--以适配前端显示
     * 
     * @param upFecSwitch 上行fec开关
     * @param downFecSwitch 下行fec开关
     * @return 表述
     */
    private String getDescTemplate(String upFecSwitch, String downFecSwitch) {
        String descTemplate;

        // Both switches on gives the by_class template. Only the up switch on gives the down_bip
        // template, and only the down switch on gives the up_bip template. Neither on gives the
        // plain power template.
        if (FEC_SWITCH_ON.equals(upFecSwitch) && FEC_SWITCH_ON.equals(downFecSwitch)) {
            descTemplate = DETAIL_1001_POWER_ALL_BIP;
        } else if (FEC_SWITCH_ON.equals(upFecSwitch)) {
            descTemplate = DETAIL_1001_POWER_DOWN_BIP;
        } else if (FEC_SWITCH_ON.equals(downFecSwitch)) {
            descTemplate = DETAIL_1001_POWER_UP_BIP;
        } else {
            descTemplate = DETAIL_1001_POWER;
        }
        return descTemplate;
    }
}
