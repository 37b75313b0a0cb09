/*
 * Holds alarm ID strings and two lookup sets built from them; ALL_ALARMS is the whitelist the
 * pipeline checks before an alarm may become an event.
 */
package com.huawei.fastresolve.plugin.ponevent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AlarmId {
    public static final String DGI="772907019";
    public static final String LOS="772907009";
    public static final String LOSI="772874247";
    public static final String SFI="772874244";
    public static final String SF="772905375";
    public static final String LOFI="772874246";
    public static final String LOAMI="772907020";
    public static final String PON_MODULE_HW_FAULT="772907010";
    public static final String NUMEROUS_ONTS_POWER_OFF="774975583";
    public static final String EMS_DISCONNECTED_FROM_OLT_ONE="100";
    public static final String EMS_DISCONNECTED_FROM_OLT_TWO="6181";
    public static final String ROGUE_ONTS_UNDER_THE_PORT="774979617";
    public static final String PON_PORT_OPTICAL_MODULE_ABSENT="774979616";
    
    /**
     * Contains all thirteen constants above; the pipeline drops any alarm whose ID is not in this
     * set.
     */
    static final Set<String> ALL_ALARMS = new HashSet<String>(Arrays.asList(LOS,LOSI,LOFI,PON_MODULE_HW_FAULT,DGI,NUMEROUS_ONTS_POWER_OFF,SF,SFI,LOAMI,EMS_DISCONNECTED_FROM_OLT_ONE,EMS_DISCONNECTED_FROM_OLT_TWO,ROGUE_ONTS_UNDER_THE_PORT,PON_PORT_OPTICAL_MODULE_ABSENT));

    /**
     * Six-member subset of ALL_ALARMS. Both sets are mutable static HashSets, so adding to one
     * changes what every reader sees.
     */
    static final Set<String> PON_ALARMS = new HashSet<String>(Arrays.asList(LOS, NUMEROUS_ONTS_POWER_OFF,
            EMS_DISCONNECTED_FROM_OLT_ONE,EMS_DISCONNECTED_FROM_OLT_TWO,ROGUE_ONTS_UNDER_THE_PORT,PON_PORT_OPTICAL_MODULE_ABSENT));
    
    private AlarmId() {
    }
}
