/*
 * Holds time lengths in milliseconds used as slice periods; the private constructor blocks
 * instances.
 */
package com.huawei.fastresolve.common.parquet;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * time cycle tool
 */
public final class TimeCycleTool implements Serializable {
    public static final long SECOND = 1000L;
    public static final long MINUTE = SECOND * 60;
    /**
     * Five minutes written out: 5 × 60000 = 300000, so it equals 5 * MINUTE.
     */
    public static final long MINUTE_OF_5 = 300000L;
    public static final long HOUR = MINUTE * 60;
    /**
     * 24 × 3600000 = 86400000.
     */
    public static final long DAY = HOUR * 24;

    private static final Logger LOG = LoggerFactory.getLogger(TimeCycleTool.class);

    private static final long serialVersionUID = 2694771247149645235L;

    private TimeCycleTool() {
        LOG.info("[TimeCycleTool] constructor ");
    }
}
