/*
 * Turns alarm records in a Spark RDD into PON events, where one alarm can yield zero, one or many
 * events. transform flat-maps every alarm through alarmToPonEventsList. That method drops alarms
 * that are not in AlarmId.ALL_ALARMS, non-PON alarms whose MOI has no ONUID=<digits> part, and
 * cleared alarms whose clear time is earlier than their occur time. A "numerous ONTs power off"
 * alarm is split into one event per ONU id that parseOntMask decodes from its hex "ONT MASK"
 * value. The two OLT-disconnect ids become OltDisconEvent, and every other accepted alarm becomes
 * a single PonEvent.
 */
package com.huawei.fastresolve.plugin.ponevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PonAlarm2EventProcessor {

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(
            PonAlarm2EventProcessor.class);

    /**
     * 16进制的进制大小
     */
    private static final int HEX_RADIX = 16;

    /**
     * OnuId的标志位
     */
    private static final char ONU_ID_FLAG = '1';

    /**
     * value位置
     */
    private static final int VALUE_INDEX = 1;

    /**
     * Only static helpers are exposed, so the class has no instances.
     */
    private PonAlarm2EventProcessor() {

    }

    /**
     * 将告警数据转换为PON事件
     *
     * @param alarmRdd 告警数据
     * @return PON事件
     */
    public static JavaRDD<PonEvent> transform(JavaRDD<AlarmModel> alarmRdd) {
        // The cast fixes the lambda's target type to Spark's FlatMapFunction, so a dropped alarm
        // contributes an empty iterator rather than a null element.
        return alarmRdd.flatMap((FlatMapFunction<AlarmModel, PonEvent>) alarm ->
                alarmToPonEventsList(alarm).iterator());
    }

    /**
     * 告警ONT MASK中,解析出来在线用户
     *
     * @param additionalInformation additionalInformation
     * @return List<String>
     */
    static List<String> parseOntMask(String additionalInformation
    ) {
        // StringUtils.split skips empty tokens, so ",," or a trailing comma adds no empty pairs.
        String[] paraPairs = StringUtils.split(additionalInformation, ',');
        String strMasks = "";
        // If several pairs start with "ONT MASK", the last one that has a value wins.
        for (String para : paraPairs) {
            if (para.startsWith("ONT MASK")) {
                String[] values = StringUtils.split(para, '=');
                // A bare "ONT MASK" with no '=' leaves strMasks empty, which splits to no groups
                // and yields an empty id list.
                if (values.length > VALUE_INDEX) {
                    strMasks = values[VALUE_INDEX].trim();
                }
            }
        }

        // 将16进制转换为2进制
        String[] masks = StringUtils.split(strMasks, '-');
        StringBuilder strBinary = new StringBuilder();
        for (String mask : masks) {
            // Each dash-separated group is parsed as hex and left-padded with zeros to
            // AlarmModel.INT_LENGTH bits. This keeps every group at a fixed width, so bit
            // positions stay aligned across groups.
            strBinary.append(StringUtils.leftPad(Long.toBinaryString(Long.parseLong(mask, HEX_RADIX)),
                    AlarmModel.INT_LENGTH, '0'));
        }

        // 解析2进制,获取在线的onu id
        List<String> onuIds = new ArrayList<>();
        char[] chars = strBinary.toString().toCharArray();
        // Bits are read from the right end, so id 0 is the lowest bit of the last group. For
        // example, a bit string ending in "0101" yields ids "0" and "2".
        for (int i = 0; i < chars.length; i++) {
            if (chars[chars.length - 1 - i] == ONU_ID_FLAG) {
                onuIds.add(String.valueOf(i));
            }
        }
        return onuIds;
    }

    /**
     * 将alarm转换为ponevent,这个地方可能将一个alarm分解为多个poneevent
     *
     * @param alarm AlarmModel
     * @return List<PonEvent>
     */
    static List<PonEvent> alarmToPonEventsList(AlarmModel alarm) {
        // An empty returned list means the alarm is discarded.
        List<PonEvent> events = new ArrayList<>();
        // 过滤其他类型的告警
        if (!AlarmId.ALL_ALARMS.contains(alarm.getAlarmId())) {
            LOGGER.info("Alarm not supported. alarm={}", alarm);
            return events;
        }
        // 不是PON告警，查询ONUID
        if (!AlarmId.PON_ALARMS.contains(alarm.getAlarmId())) {
            String moi = alarm.getMoi();
            // Only the presence of an ONUID=<digits> segment anywhere in the MOI is checked here.
            Pattern onuIdPattern = Pattern.compile("ONUID=([0-9]+)");
            Matcher matcher = onuIdPattern.matcher(moi);
            if (!matcher.find()) {
                return events;
            }
        }
        // 告警清除时间比告警产生时间早
        if (!alarm.isAlarm() && (alarm.getClearUtc() < alarm.getOccurUtc())) {
            return events;
        }

        if (Objects.equals(alarm.getAlarmId(), AlarmId.NUMEROUS_ONTS_POWER_OFF)) {
            List<String> onuIds = parseOntMask(alarm.getAdditionalInformation());
            for (String onuId : onuIds) {
                PonEvent ponevent = new PonEvent(alarm);
                // The location built by the PonEvent constructor gets "/<onuId>" appended. A mask
                // with no set bits produces no events.
                ponevent.setLocation(ponevent.getLocation() + '/' + onuId);
                events.add(ponevent);
            }
        } else if (Objects.equals(alarm.getAlarmId(), AlarmId.EMS_DISCONNECTED_FROM_OLT_ONE)
                || Objects.equals(alarm.getAlarmId(), AlarmId.EMS_DISCONNECTED_FROM_OLT_TWO)) {
            // OltDisconEvent is stored as a PonEvent, so it is a subtype and is emitted like any
            // other event.
            PonEvent ponevent = new OltDisconEvent(alarm);
            events.add(ponevent);
        } else {
            PonEvent ponevent = new PonEvent(alarm);
            events.add(ponevent);
        }
        return events;
    }
}
