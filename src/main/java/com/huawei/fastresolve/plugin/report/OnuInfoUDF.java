/*
 * A Spark SQL UDF that takes an ONU location, its performance row and an array of event rows, and
 * returns a two-field row (offline count, offline minutes) with
 * OnuOfflineTimesDurationPlugin.OFFLINE_ROW_SCHEMA. call keeps events whose clear time falls in
 * the batch window shifted back 15 minutes, or events never cleared (clear time 0) whose event
 * time falls there. It sorts the kept events by that time and passes them to countPonEventInfo.
 * With events, generateOnuOfflineInfoInPrePeriod replays them; without events, the result depends
 * only on the row's onlineState. ponTypeMap maps a PON location prefix to a type code, and LOFI
 * events on EPON, XGPON or XGSPON ports are ignored.
 */
package com.huawei.fastresolve.plugin.report;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF3;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;

import scala.collection.JavaConversions;
import scala.collection.mutable.WrappedArray;

public class OnuInfoUDF implements UDF3<String, Row, WrappedArray<Row>, Row> {
    /**
     * 15分钟对应的分钟数
     */
    private static final Double OFFLINE_TIME_15MIN = 15.0;

    /**
     * 1分钟对应的毫秒数
     */
    private static final Double MS_IN_ONE_MIN = 60000.0;

    /**
     * 15分钟对应的毫秒数
     */
    private static final Long MS_IN_15_MIN = 15 * 60 * 1000L;
    /**
     * Compared with equals against a boxed Double, so onlineState counts as online only when it
     * holds the double value 1.0.
     */
    private static final double ONT_ONLINE_STATE_ONLINE = 1.0;
    /**
     * Offline minutes are rounded half up to three decimals.
     */
    private static final int OFFLINE_LENGTH_SCALE = 3;
    /**
     * find returns the text from the start up to and including the first run of four
     * slash-separated numbers.
     */
    private static final String ONT_TO_PON_PARTTERN = ".*?\\d+\\/\\d+\\/\\d+\\/\\d+";

    /**
     * 在线离线标识，1-在线，2-离线；
     */
    private static final String EVENT_OCCUR = "2";

    /**
     * The same value as PonEvent.LOFI_OFFLINE_CAUSE.
     */
    private static final String LOFI_ALARM = "3";

    /**
     * The codes 3, 4 and 9 are compared against the values in ponTypeMap.
     */
    private static final String EPON = "3";

    private static final String XGPON = "4";

    private static final String XGSPON = "9";

    private static final long serialVersionUID = 2936293705856713873L;

    /**
     * Column names match PonEvent's event_time and cleared_time JSON names.
     */
    private static final String EVENT_TIME = "event_time";

    private static final String CLEARED_TIME = "cleared_time";

    /**
     * Epoch-millisecond strings, parsed with Long.parseLong on every call.
     */
    private final String batchStartTime;

    private final String batchEndTime;

    private final Map<String, String> ponTypeMap;


    public OnuInfoUDF(Map<String, String> ponTypeMap, String batchStartTime, String batchEndTime) {
        this.batchStartTime = batchStartTime;
        this.batchEndTime = batchEndTime;
        this.ponTypeMap = ponTypeMap;
    }

    /**
     * A null array becomes an empty list. The rows are copied into an ArrayList so the list can be
     * sorted in place.
     */
    @Override
    public Row call(String location, Row perfData, WrappedArray<Row> alarmRowList) throws Exception {
        // 将wrapped array转为list
        List<Row> ontEvents = new ArrayList<>(
                alarmRowList == null
                        ? Collections.emptyList()
                        : JavaConversions.seqAsJavaList(alarmRowList)
        );
        // The window is half-open, [start, end), and lies 15 minutes before the batch. For a batch
        // of 1,800,000–2,700,000 ms, the window is 900,000–1,800,000 ms.
        long start = Long.parseLong(batchStartTime) - MS_IN_15_MIN;
        long end = Long.parseLong(batchEndTime) - MS_IN_15_MIN;
        List<Row> filteredOntEvents = ontEvents.stream()
                .filter(item -> {
                    long clearTime = item.getAs(CLEARED_TIME);
                    long eventTime = item.getAs(EVENT_TIME);
                    // A cleared event is kept by its clear time only, so a raise inside the window
                    // that is cleared after it is not counted.
                    boolean clearFlag = clearTime >= start && clearTime < end;
                    boolean eventFlag = clearTime == 0 && eventTime >= start && eventTime < end;
                    return clearFlag || eventFlag;
                })
                .collect(Collectors.toList());
        // Sorting by clear time, or by event time when uncleared, gives the chronological order
        // the replay depends on.
        filteredOntEvents.sort(new CompareAlarm());
        return countPonEventInfo(location, filteredOntEvents, perfData);
    }

    private Row countPonEventInfo(
            String location,
            List<Row> ontEvents, Row tempPerfModel) {
        if (CollectionUtils.isNotEmpty(ontEvents)) {
            return generateOnuOfflineInfoInPrePeriod(ontEvents, location);
        } else {
            if (tempPerfModel.getAs("onlineState").equals(ONT_ONLINE_STATE_ONLINE)) {
                // With no events, an online ONU reports 0 minutes and an offline one reports the
                // full 15. The offline count is 0 in both cases.
                return new GenericRowWithSchema(new Object[]{0, 0.0}, OnuOfflineTimesDurationPlugin.OFFLINE_ROW_SCHEMA);
            } else {
                return new GenericRowWithSchema(new Object[]{0, OFFLINE_TIME_15MIN}, OnuOfflineTimesDurationPlugin.OFFLINE_ROW_SCHEMA);
            }
        }
    }

    /**
     * 统计本周期内ONU的离线次数和离线时长(分钟)
     *
     * @param ponEventOfThisPeriod 本周期内按时间排序的事件
     * @param location ONU位置
     * @return 离线次数和离线时长
     */
    private Row generateOnuOfflineInfoInPrePeriod(List<Row> ponEventOfThisPeriod, String location) {
        // The replay starts with start at the window start. An occur sets start to its event time
        // and increments the count; a clear adds clearTime - start. For window [0, 900000), an
        // occur at 120000 cleared at 420000 gives 5.0 minutes and count 1. If it is never cleared,
        // the result is 900000 - 120000 = 13.0 minutes. A clear with no earlier occur counts from
        // the window start.
        int offLineCount = 0;
        long offLineTime = 0;
        long start = Long.parseLong(batchStartTime) - MS_IN_15_MIN;
        long end = Long.parseLong(batchEndTime) - MS_IN_15_MIN;
        boolean isCleared = true;
        for (Row ponEvent : ponEventOfThisPeriod) {
            String cause = ponEvent.getAs("cause");
            // Skipped LOFI events leave both start and isCleared unchanged.
            if (cause.equals(LOFI_ALARM) && checkIfXGpon(location)) {
                continue;
            }
            String status = ponEvent.getAs("status");
            if (Objects.equals(status, EVENT_OCCUR)) {
                start = ponEvent.getAs(EVENT_TIME);
                offLineCount++;
                isCleared = false;
            } else {
                Long clearTime = ponEvent.getAs(CLEARED_TIME);
                offLineTime += (clearTime - start);
                isCleared = true;
            }
        }
        // 开始时间存在，结束时间不存在，按照开始时间到批次结束时间来算
        offLineTime += isCleared ? 0 : (end - start);
        // The long is divided by a Double, giving a double. For example, 100000 ms gives 1.666…
        // minutes, which rounds to 1.667.
        double offLineTimeMin = new BigDecimal(offLineTime / MS_IN_ONE_MIN)
                .setScale(OFFLINE_LENGTH_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
        // The result is capped at 15 minutes, the window length.
        if (offLineTimeMin > OFFLINE_TIME_15MIN) {
            offLineTimeMin = OFFLINE_TIME_15MIN;
        }
        return new GenericRowWithSchema(new Object[]{offLineCount, offLineTimeMin},
                OnuOfflineTimesDurationPlugin.OFFLINE_ROW_SCHEMA);
    }

    /**
     * 判断该onu所在PON口的类型是否为EPON、XGPON或XGSPON
     *
     * @param ontLocation ONU位置
     * @return 是否是EPON、XGPON或XGSPON
     */
    private boolean checkIfXGpon(String ontLocation) {
        String ponLocation = ontPonMatcher(ontLocation);
        // A location with no entry, including the "no" result from ontPonMatcher, maps to "" and
        // is not treated as one of the three types.
        String ponType = ponTypeMap.getOrDefault(ponLocation, "");
        return EPON.equals(ponType) || XGPON.equals(ponType) || XGSPON.equals(ponType);
    }

    private String ontPonMatcher(String ontKey) {
        Pattern pattern = Pattern.compile(ONT_TO_PON_PARTTERN);
        Matcher matcher = pattern.matcher(ontKey);
        if (matcher.find()) {
            return matcher.group(0);
        } else {
            return "no";
        }
    }

    //Used when writing the instance
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The three final fields are written and read with default Java serialization.
        out.defaultWriteObject();
    }

    //Used when reading the instance
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Orders rows by clear time ascending, falling back to event time when the clear time is 0.
     */
    private static class CompareAlarm implements Comparator<Row>, Serializable {
        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 3256140036735451140L;

        /**
         * CompareAlarm
         */
        @Override
        public int compare(Row o1, Row o2) {
            long eventOneSortTime1 = getCompareTime(o1);
            long eventOneSortTime2 = getCompareTime(o2);
            return (int) (eventOneSortTime1 - eventOneSortTime2);
        }

        private long getCompareTime(Row row) {
            Long eventTime = row.getAs(EVENT_TIME);
            Long clearedTime = row.getAs(CLEARED_TIME);
            return clearedTime == 0 ? eventTime : clearedTime;
        }
    }
}
