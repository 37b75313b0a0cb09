/*
 * Declares constants for PPPoE user analysis: period lengths, status codes, column names for daily
 * and weekly counters, a join type, and fields of a main status table. It holds only values and
 * cannot be instantiated.
 */
package com.huawei.fastresolve.common.constant;

public final class PppoeConstant {
    private PppoeConstant() {}
    
    /**
     * Period lengths in days: a day is 1 and a week is 7.
     */
    public static final int PERIOD_DAY = 1;
    public static final int PERIOD_WEEK = 7;
    
    public static final int USER_STATUS_ABNORMAL_OFFLINE = 2;
    public static final int USER_STATUS_DIAL_FAILED = 3;
    
    /**
     * PON status codes: LOS is 1 and LOSI is 2, while DGI uses 9999 and is not part of that small
     * sequence.
     */
    public static final int PON_STATUS_LOSI = 2;
    public static final int PON_STATUS_DGI = 9999;
    public static final int PON_STATUS_LOS = 1;
    
    
    /**
     * Same column name as FaultModelConstant.FaultDetail.TIME_ID.
     */
    public static final String DATA_TIME = "time_id";
    public static final String ACCOUNT = "account";
    public static final String MAC = "mac";
    public static final String LAST_ONLINEFAIL_REASON = "lastOnlineFailReason";
    public static final String LAST_OFFLINE_REASON = "lastOfflineReason";
    
    /**
     * The day counters and the week counters below share one naming pattern and differ only in
     * their Day or Week prefix.
     */
    public static final String LAST_DAY_ONLINEFAIL_TIMES = "lastDayOnlineFailTimes";
    public static final String LAST_DAY_OFFLINE_TIMES = "lastDayOfflineTimes";
    public static final String LAST_DAY_ONLINE_LESS10M= "lastDayOnlineLess10m";
    public static final String LAST_DAY_LOSI_TIMES = "lastDayLosiTimes";
    public static final String LAST_DAY_DGI_TIMES = "lastDayDgiTimes";
    public static final String LAST_DAY_LOS_TIMES = "lastDayLosTimes";
    
    public static final String LAST_WEEK_ONLINEFAIL_TIMES = "lastWeekOnlineFailTimes";
    public static final String LAST_WEEK_OFFLINE_TIMES = "lastWeekOfflineTimes";
    public static final String LAST_WEEK_ONLINE_LESS10M= "lastWeekOnlineLess10m";
    public static final String LAST_WEEK_LOSI_TIMES = "lastWeekLosiTimes";
    public static final String LAST_WEEK_DGI_TIMES = "lastWeekDgiTimes";
    public static final String LAST_WEEK_LOS_TIMES = "lastWeekLosTimes";
    
    
    /**
     * Written in Spark's join-type spelling, so it can be passed as the join type argument of
     * Dataset.join.
     */
    public static final String JOIN_TYPE_LEFT_OUTER = "left_outer";
    public static final String ONLINE_TIME = "online_time";

    //主表status字段
    public static final String NE_IP = "ne_ip";
    public static final String LOCATION = "location";
    public static final String PPPOE_CAUSE = "cause";
    public static final String USER_NAME = "user_name";
    public static final String USER_MAC = "user_mac";
    public static final String PPPOE_STATUS = "status";
    public static final String LOGOUT_TIME = "logout_time";



}
