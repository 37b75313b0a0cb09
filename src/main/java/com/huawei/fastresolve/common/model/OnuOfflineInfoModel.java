package com.huawei.fastresolve.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.Valid;

/**
 * Jackson reads and writes the fields directly, not through the getters and setters, and skips
 * unknown JSON keys, so extra input properties do not fail parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class OnuOfflineInfoModel implements Serializable {
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 8419235248832714161L;

    @Valid
    @JsonProperty("location")
    private String location;

    /**
     * A primitive int, so a missing offlineCount stays 0. offlineTime is a Double and stays null
     * instead.
     */
    @Valid
    @JsonProperty("offlineCount")
    private int offlineCount;

    @Valid
    @JsonProperty("offlineTime")
    private Double offlineTime;

    /**
     * Gets the location.
     *
     * @return location
     */
    @JsonProperty("location")
    public String getLocation() {
        return location;
    }

    /**
     * Sets the location.
     *
     * @param location
     *            the new location
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets the offline count.
     *
     * @return offlineCount
     */
    @JsonProperty("offlineCount")
    public int getOfflineCount() {
        return offlineCount;
    }

    /**
     * Sets the offline count.
     *
     * @param offlineCount
     *            the new offline count
     */
    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    /**
     * Gets the offline time.
     *
     * @return offlineTime
     */
    @JsonProperty("offlineTime")
    public Double getOfflineTime() {
        return offlineTime;
    }

    /**
     * Sets the offline time.
     *
     * @param offlineTime
     *            the new offline time
     */
    public void setOfflineTime(Double offlineTime) {
        this.offlineTime = offlineTime;
    }

    public OnuOfflineInfoModel(String location, int offlineCount, Double offlineTime) {
        this.location = location;
        this.offlineCount = offlineCount;
        this.offlineTime = offlineTime;
    }
}
