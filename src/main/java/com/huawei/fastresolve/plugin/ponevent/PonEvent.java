/*
 * Holds one ONT- or PON-level status event and serializes it with fastjson under the snake_case
 * names given in @JSONField. The alarm constructor calls convertFromAlarmToEvent, which stamps the
 * import time from the system clock and lets setNameCauseStatus choose name, cause and status. PON
 * alarms are routed to setPonAlarm; the other handled ids go through the ONT switch. It then
 * derives location from the alarm's generated row key and copies the occur and clear times, IP,
 * subcsn and severity. A raised alarm sets status "2" (offline) with an alarm-specific cause code,
 * while a cleared alarm sets status "1" (online) with cause "-1". Alarm ids matched by neither
 * switch leave name, cause and status null.
 */
package com.huawei.fastresolve.plugin.ponevent;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PonEvent implements Serializable {
    /**
     * ONT在线标识
     */
    public static final String ONT_NAME = "ont_status";

    /**
     * Name of port-level events, set only by setPonAlarm.
     */
    public static final String PON_NAME = "pon_status";

    /**
     * Offline cause codes differ per alarm kind, but every online cause constant in this class is
     * "-1".
     */
    public static final String DGI_OFFLINE_CAUSE = "9999";

    public static final String DGI_ONLINE_CAUSE = "-1";

    public static final String LOS_OFFLINE_CAUSE = "1";

    public static final String LOS_ONLINE_CAUSE = "-1";

    public static final String LOSI_OFFLINE_CAUSE = "2";

    public static final String LOSI_ONLINE_CAUSE = "-1";

    public static final String LOFI_OFFLINE_CAUSE = "3";

    public static final String LOFI_ONLINE_CAUSE = "-1";

    public static final String SFI_ONLINE_CAUSE = "-1";

    public static final String SFI_OFFLINE_CAUSE = "4";

    /**
     * 在线
     */
    public static final String ONLINE_STATUS = "1";

    /**
     * 离线
     */
    public static final String OFFLINE_STATUS = "2";

    /**
     * LOS_STATUS and NORMAL_STATUS hold the same values as OFFLINE_STATUS and ONLINE_STATUS.
     */
    public static final String LOS_STATUS = "2";

    public static final String NORMAL_STATUS = "1";

    public static final String LOAMI_ONLINE_CAUSE = "-1";

    public static final String LOAMI_OFFLINE_CAUSE = "6";

    /**
     * Pon Alarm
     */
    public static final String ROGUE_ONTS_ONLINE_CAUSE = "-1";

    /**
     * Port-level cause codes are in the forties, which keeps them apart from the ONT-level codes
     * above.
     */
    public static final String ROGUE_ONTS_OFFLINE_CAUSE = "41";

    public static final String PON_OPTICAL_ABSENT_ONLINE_CAUSE = "-1";

    public static final String PON_OPTICAL_ABSENT_OFFLINE_CAUSE = "42";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(
            PonAlarm2EventProcessor.class);

    /**
     * 事件名称 {@link PonEvent#ONT_NAME} / {@link PonEvent#PON_NAME}
     */
    @JSONField(name = "name")
    private String name;

    /**
     * 事件状态 {@link PonEvent#ONLINE_STATUS} / {@link PonEvent#OFFLINE_STATUS}
     */
    @JSONField(name = "status")
    private String status;

    /**
     * Filled from AlarmModel.getIP() during conversion.
     */
    @JSONField(name = "ne_ip")
    private String neIP;

    /**
     * ont: OLT/frame/slot/port/onu
     * pon: OLT/frame/slot/port
     */
    @JSONField(name = "location")
    private String location;

    /**
     * 事件产生的时间
     */
    @JSONField(name = "event_time")
    private long eventTime;

    /**
     * 事件清除的时间
     */
    @JSONField(name = "cleared_time")
    private long clearedTime;

    /**
     * 影响原因{@link PonEvent#DGI_OFFLINE_CAUSE ...}
     */
    @JSONField(name = "cause")
    private String cause;

    /**
     * 原始数据
     */
    @JSONField(name = "cause_info")
    private String causeInfo;

    /**
     * 导入系统的时间
     */
    @JSONField(name = "importTime")
    private long time;

    /**
     * severity
     */
    @JSONField(name = "severity")
    private int severity;

    /**
     * 构造函数
     *
     * @param alarm alarm
     */
    public PonEvent(AlarmModel alarm) {
        // All fields come from the alarm; see convertFromAlarmToEvent.
        convertFromAlarmToEvent(alarm);
    }

    /**
     * Leaves every field at null or 0 and logs one info line on each call.
     */
    public PonEvent() {
        LOGGER.info("create ponEvent.");
    }

    public String getNeIP() {
        return neIP;
    }

    public void setNeIP(String neIp) {
        this.neIP = neIp;
    }

    /**
     * 基于alarm来初始化ponEvent
     *
     * @param alarm alarm
     */
    public void convertFromAlarmToEvent(AlarmModel alarm) {
        // 设置入库时间
        setTime(System.currentTimeMillis());
        // 设置事件的名字、状态和原因
        setNameCauseStatus(alarm);
        // 设置location
        alarm.genRowKey();
        // genRowKey is invoked just before this, so getRowKey returns a key built from this alarm.
        String rowkey = alarm.getRowKey();
        // Drops everything up to and including the first '/', so "a/b/c" becomes "b/c". With no
        // '/', indexOf gives -1, the start index becomes 0 and the whole key is kept.
        String loc = rowkey.substring(rowkey.indexOf('/') + 1);
        // An ONU id already on the alarm is appended here. For the numerous-ONTs alarm, the
        // processor appends a further id to this location afterwards.
        if (alarm.getOnuId() != null) {
            loc += "/" + alarm.getOnuId();
        }
        setLocation(loc);
        // 设置事件产生时间
        setEventTime(alarm.getOccurUtc());
        // 设置事件清除时间
        setClearedTime(alarm.getClearUtc());
        // 设置ne_ip
        setNeIP(alarm.getIP());
        // Keeps a reference to the source alarm's subcsn in the form "subcsn=<value>".
        setCauseInfo("subcsn=" + alarm.getSubCsn());
        setSeverity(alarm.getSeverity());
    }

    /**
     * 设置event的name、cause和status
     *
     * @param alarm alarm
     */
    private void setNameCauseStatus(
            AlarmModel alarm) {
        // NUMEROUS_ONTS_POWER_OFF is in PON_ALARMS but is excluded here, so it falls through to
        // the ONT switch and is treated like DGI.
        if (AlarmId.PON_ALARMS.contains(alarm.getAlarmId()) && !AlarmId.NUMEROUS_ONTS_POWER_OFF.equals(alarm.getAlarmId())) {
            setPonAlarm(alarm);
            return;
        }

        switch (alarm.getAlarmId()) {
            case AlarmId.DGI:
            // Shares DGI's causes: "9999" when raised and "-1" when cleared.
            case AlarmId.NUMEROUS_ONTS_POWER_OFF:
                if (alarm.isAlarm()) {
                    initOnlineStatue(ONT_NAME, DGI_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(ONT_NAME, DGI_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.LOSI:
                if (alarm.isAlarm()) {
                    initOnlineStatue(ONT_NAME, LOSI_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(ONT_NAME, LOSI_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.LOFI:
                /**
                 * LOFI告警导致的原因， 如果告警类型为离线，原因为LOFI，如果是在线，原因为-1
                 */
                if (alarm.isAlarm()) {
                    initOnlineStatue(ONT_NAME, LOFI_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(ONT_NAME, LOFI_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.SFI:
            // SFI and SF map to the same cause code "4".
            case AlarmId.SF:
                if (alarm.isAlarm()) {
                    initOnlineStatue(ONT_NAME, SFI_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(ONT_NAME, SFI_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.LOAMI:
                if (alarm.isAlarm()) {
                    initOnlineStatue(ONT_NAME, LOAMI_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(ONT_NAME, LOAMI_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            // Unhandled ids leave name, cause and status unset, and therefore null.
            default:
                break;
        }
    }

    /**
     * Sets the PON_NAME event name for the three port-level alarm ids. Any other id leaves the
     * fields unchanged.
     */
    private void setPonAlarm(AlarmModel alarm) {
        switch (alarm.getAlarmId()) {
            case AlarmId.ROGUE_ONTS_UNDER_THE_PORT:
                if (alarm.isAlarm()) {
                    initOnlineStatue(PON_NAME, ROGUE_ONTS_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(PON_NAME, ROGUE_ONTS_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.PON_PORT_OPTICAL_MODULE_ABSENT:
                if (alarm.isAlarm()) {
                    initOnlineStatue(PON_NAME, PON_OPTICAL_ABSENT_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(PON_NAME, PON_OPTICAL_ABSENT_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            case AlarmId.LOS:
                if (alarm.isAlarm()) {
                    initOnlineStatue(PON_NAME, LOS_OFFLINE_CAUSE, alarm.isAlarm());
                } else {
                    initOnlineStatue(PON_NAME, LOS_ONLINE_CAUSE, alarm.isAlarm());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The status comes from the same flag the caller used to pick the cause. For example, isAlarm
     * true gives status "2" with the offline cause.
     */
    private void initOnlineStatue(String initName, String initCause, boolean isAlarm) {
        setName(initName);
        setCause(initCause);
        setStatus(isAlarm ? OFFLINE_STATUS : ONLINE_STATUS);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * PonAlarm2EventProcessor calls this after construction to extend the location with an ONU id.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getClearedTime() {
        return clearedTime;
    }

    public void setClearedTime(long clearedTime) {
        this.clearedTime = clearedTime;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getCauseInfo() {
        return causeInfo;
    }

    public void setCauseInfo(String causeInfo) {
        this.causeInfo = causeInfo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
