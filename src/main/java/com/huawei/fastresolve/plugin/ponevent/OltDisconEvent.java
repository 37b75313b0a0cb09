/*
 * Builds an OLT status event from one alarm. A raised alarm (clearUtc 0) becomes OFFLINE_STATUS
 * with OLT_DISCON_ONE_OFFLINE_CAUSE; a clear becomes ONLINE_STATUS with
 * OLT_DISCON_ONE_ONLINE_CAUSE. The other fields are copied from the alarm.
 */
package com.huawei.fastresolve.plugin.ponevent;

public final class OltDisconEvent extends PonEvent {
    public static final String OLT_NAME = "olt_status";
    public static final String OLT_DISCON_ONE_ONLINE_CAUSE = "-1";
    public static final String OLT_DISCON_ONE_OFFLINE_CAUSE = "7";
    private static final long serialVersionUID = 1L;

    public OltDisconEvent(AlarmModel alarm) {
        convertFromAlarmToEvent(alarm);
    }

    @Override
    public void convertFromAlarmToEvent(AlarmModel alarm) {
        // time is the wall clock at conversion, while eventTime and clearedTime come from the
        // alarm's own timestamps.
        setTime(System.currentTimeMillis());
        setNameCauseStatus(alarm);
        // Location and neIP both take getIP(), which is address if non-empty, else nativeMeDn.
        setLocation(alarm.getIP());
        setEventTime(alarm.getOccurUtc());
        setClearedTime(alarm.getClearUtc());
        setNeIP(alarm.getIP());
        // For example, subCsn 42 gives "subcsn=42".
        setCauseInfo("subcsn=" + alarm.getSubCsn());
        setSeverity(alarm.getSeverity());
    }

    private void setNameCauseStatus(AlarmModel alarm) {
        if (alarm.isAlarm()) {
            initOnlineStatue(OltDisconEvent.OLT_DISCON_ONE_OFFLINE_CAUSE, alarm.isAlarm());
        } else {
            initOnlineStatue(OltDisconEvent.OLT_DISCON_ONE_ONLINE_CAUSE, alarm.isAlarm());
        }
    }

    private void initOnlineStatue(String initCause, boolean isAlarm) {
        setName(OltDisconEvent.OLT_NAME);
        setCause(initCause);
        setStatus(isAlarm ? OFFLINE_STATUS : ONLINE_STATUS);
    }
}
