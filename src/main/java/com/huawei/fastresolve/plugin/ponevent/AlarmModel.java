package com.huawei.fastresolve.plugin.ponevent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality, hashing and ordering use the same five fields: alarmId, clearUtc, occurUtc, onuId and
 * rowKey. Alarms that differ only in moi, subCsn, severity or other fields count as equal.
 */
public class AlarmModel implements Serializable, Cloneable, Comparable<AlarmModel> {
    /**
     * Parsing pattern of AdditionalInformation of LOS
     * OLTIP=10.25.4.6 ConnFlag=1 AlarmNum=28 RingFlag=2 UpAlarmNum=14
     */
    public final static Pattern LOS_ADDITIONAL_IFNO_PATTERN = Pattern.compile("OLTIP=(.*?) .*?=.*? (.*?)=(.*?) .*?=.*? (.*?)=(.*)");
    /**
     * Frame number index in the 1st group get from <code>NONE_LOCATION_PATTERN</code> or <code>LOCATION_PATTERN</code>
     */
    public static final int FRAME_INDEX = 2;
    /**
     * Slot number index in the 1st group get from <code>NONE_LOCATION_PATTERN</code> or <code>LOCATION_PATTERN</code>
     */
    public static final int SLOT_INDEX = 4;
    /**
     * Port number index in the 1st group get from <code>NONE_LOCATION_PATTERN</code> or <code>LOCATION_PATTERN</code>
     */
    public static final int PORT_INDEX = 8;
    public static final int INT_LENGTH = 32;
    static final String SEPARATOR = "/";
    private static final long serialVersionUID = 1L;
    /**
     * Returned by compareTo when this alarm has no onuId and the other one does.
     */
    private static final int ROW = -1;
    private static final Pattern LOCATION_PATTERN = Pattern
            .compile("location=(.*?)=(.*?),(.*?)=(.*?),(.*?)=(.*?),(.*?)=(.*)");
    private static final Pattern NONE_LOCATION_PATTERN = Pattern
            .compile("(.*?)=(.*?),(.*?)=(.*?),(.*?)=(.*?),(.*?)=(.*)");
    private static final Pattern ONUID_PATTERN = Pattern.compile("ONUID=([0-9]+)");
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmModel.class);
    /**
     * Alarm occur time in UTC format
     */
    private long occurUtc;
    /**
     * Alarm clear time in UTC format. If it is an alarm, clearUTC will be 0
     */
    private long clearUtc;

    /**
     * Alarm ID
     */
    private String alarmId;

    /**
     * Alarm sub-CSN
     */
    private long subCsn;
    /**
     * Managed object instance
     */
    private String moi;
    /**
     * Additional information
     */
    private String additionalInformation;

    /**
     * Location information of the NE
     */
    private String nativeMeDn;

    /**
     * IP address of the NE
     */
    private String address;
    /**
     * rowKey generated from NE IP address, frame/slot/port
     */
    private String rowKey;
    /**
     * The ONT ID that this alarm impacts
     */
    private String onuId;
    private long importTime;
    /**
     * severity of the alarm
     */
    private int severity;

    public AlarmModel() {
        // Only this constructor stamps importTime. The four-argument one leaves it at 0.
        importTime = System.currentTimeMillis();
    }

    public AlarmModel(String onuId, String alarmId, long occurUtc, long clearUtc) {
        this.onuId = onuId;
        this.alarmId = alarmId;
        this.occurUtc = occurUtc;
        this.clearUtc = clearUtc;
    }

    public AlarmModel copy() {
        try {
            // Cloneable is implemented, so clone() succeeds and gives a shallow field copy.
            return (AlarmModel) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alarmId == null) ? 0 : alarmId.hashCode());
        result = prime * result + (int) (clearUtc ^ (clearUtc >>> 32));
        result = prime * result + (int) (occurUtc ^ (occurUtc >>> 32));
        result = prime * result + ((onuId == null) ? 0 : onuId.hashCode());
        result = prime * result + ((rowKey == null) ? 0 : rowKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AlarmModel other = (AlarmModel) obj;
        return Objects.equals(this.alarmId, other.alarmId) && this.clearUtc == other.clearUtc
                && this.occurUtc == other.occurUtc &&
                Objects.equals(this.onuId, other.onuId) &&
                Objects.equals(this.rowKey, other.rowKey);
    }

    /**
     * @return true if it is an alarm, false if it is a clear
     */
    public boolean isAlarm() {
        return clearUtc == 0;
    }

    @Override
    public int compareTo(AlarmModel model) {
        // rowKey and alarmId must be non-null here, or compareTo throws NullPointerException. Sort
        // order is rowKey, then onuId (null first), then alarmId, then occurUtc, then clearUtc.
        int row = this.rowKey.compareTo(model.rowKey);
        if (row == 0) {
            if (this.onuId != null && model.onuId != null) {
                row = this.onuId.compareTo(model.onuId);
            } else if (this.onuId == null && model.onuId == null) {
                row = 0;
            } else if (this.onuId == null) {
                row = ROW;
            } else {
                row = 1;
            }
            if (row == 0) {
                row = this.alarmId.compareTo(model.alarmId);
                if (row == 0) {
                    // same occur time: order by clear time
                    row = this.occurUtc == model.occurUtc
                            ? Long.compare(this.clearUtc, model.clearUtc)
                            : Long.compare(this.occurUtc, model.occurUtc);
                }
            }
        }
        return row;
    }

    /**
     * if there is IP address, get it from IP address field; else get it from nativeMeDn
     * 
     * @return IP address of the NE
     */
    public String getIP() {
        // An empty address falls back to nativeMeDn in the same way as a null one.
        return address != null && !address.isEmpty() ? address : nativeMeDn;
    }

    /**
     * Needs moi to be non-null. onuId is only overwritten when moi contains "ONUID=" followed by
     * digits. rowKey becomes null when neither location pattern matches.
     */
    public void genRowKey() {
        // generate rowKey
        String moi = getMoi();
        Matcher matcher = ONUID_PATTERN.matcher(moi);
        if (matcher.find()) {
            setOnuId(matcher.group(1));
        }
        String rowKey = genRowKey(getIP(), moi);
        setRowKey(rowKey);
    }

    /**
     * Generate rowKey consisting of device IP address, frame/slot/port
     * 
     * @param ip device IP address
     * @param moi managed object instance
     * @return rowKey or null if matcher fails
     */
    static String genRowKey(String ip, String moi) {
        // The "location=" form is tried first. The bare pattern uses find(), so it can match
        // anywhere in moi.
        Matcher matcher = LOCATION_PATTERN.matcher(moi);
        boolean found = true;
        if (!(found = matcher.find())) {
            matcher = NONE_LOCATION_PATTERN.matcher(moi);
            found = matcher.find();
        }
        // Uses the values of the 1st, 2nd and 4th pairs; the 3rd is skipped. For
        // "location=a=0,b=1,c=9,d=3,e=7" the key is ip + "/0/1/3". Group 8 takes the rest of the
        // string, so it is cut at the first comma.
        return found ? ip + SEPARATOR + matcher.group(2) + SEPARATOR + matcher.group(4) + SEPARATOR
                + matcher.group(8).split(",")[0] : null;
    }

    /**
     * Parse additional information of LOS to get NumAffectedONT
     * 
     * @param affected affected ONTs number will be set
     * @param powerOff power-off ONTs number will be set
     * 
     * @return true if succeed
     */
    public boolean parseLosAdditionalInfo(AtomicInteger affected, AtomicInteger powerOff) {
        // Only LOS alarms are parsed. affected and powerOff stay unchanged whenever false is
        // returned.
        if (additionalInformation != null && AlarmId.LOS.equals(alarmId)) {
            Matcher matcher = LOS_ADDITIONAL_IFNO_PATTERN.matcher(additionalInformation);
            if (matcher.find()) {
                try {
                    String affectedStr = matcher.group(3);
                    // affected is set before powerOff is parsed. If only the second number fails,
                    // affected is already updated even though the method returns false.
                    affected.set(Integer.parseInt(affectedStr));
                    String powerOffStr = matcher.group(5);
                    powerOff.set(Integer.parseInt(powerOffStr));
                    return true;
                } catch (NumberFormatException e) {
                    if (LOGGER.isErrorEnabled()) {
						LOGGER.error("Not able to parse integer:{}", additionalInformation, e);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public long getOccurUtc() {
        return occurUtc;
    }

    public long getClearUtc() {
        return clearUtc;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public long getSubCsn() {
        return subCsn;
    }

    public String getMoi() {
        return moi;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public String getNativeMeDn() {
        return nativeMeDn;
    }

    public String getAddress() {
        return address;
    }

    public String getRowKey() {
        return rowKey;
    }

    public String getOnuId() {
        return onuId;
    }

    public long getImportTime() {
        return importTime;
    }

    public int getSeverity() {
        return severity;
    }

    public void setOccurUtc(long occurUtc) {
        this.occurUtc = occurUtc;
    }

    public void setClearUtc(long clearUtc) {
        this.clearUtc = clearUtc;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setSubCsn(long subCsn) {
        this.subCsn = subCsn;
    }

    public void setMoi(String moi) {
        this.moi = moi;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public void setNativeMeDn(String nativeMeDn) {
        this.nativeMeDn = nativeMeDn;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public void setOnuId(String onuId) {
        this.onuId = onuId;
    }

    public void setImportTime(long importTime) {
        this.importTime = importTime;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

}
