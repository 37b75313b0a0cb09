/*
 * Maps slice lengths in milliseconds, taken from TimeCycleTool, to four fixed constants:
 * getPeriodEnum turns an exact length back into its constant, getPeriod returns it, and toString
 * gives a short label such as "1H" for HOUR.
 */
package com.huawei.fastresolve.common.parquet;

/**
 * file distribute policy
 */
public enum ESlicePeriod {
    NONE(0L),
    MIN_OF_5(TimeCycleTool.MINUTE_OF_5),
    HOUR(TimeCycleTool.HOUR),
    DAY(TimeCycleTool.DAY);

    long period;

    /**
     * Matches only exact values; for example 3600000 gives HOUR, while 7200000 throws
     * IllegalArgumentException.
     */
    public static ESlicePeriod getPeriodEnum(long period) {
        if (period == 0L) {
            return NONE;
        }
        if (period == TimeCycleTool.MINUTE_OF_5) {
            return MIN_OF_5;
        }
        if (period == TimeCycleTool.HOUR) {
            return HOUR;
        }
        if (period == TimeCycleTool.DAY) {
            return DAY;
        }
        throw new IllegalArgumentException("unsuport period " + period);
    }

    @Override
    public String toString() {
        if (period == TimeCycleTool.MINUTE_OF_5) {
            return "5m";
        }
        if (period == TimeCycleTool.HOUR) {
            return "1H";
        }
        if (period == TimeCycleTool.DAY) {
            return "1d";
        }
        // NONE, with its zero period, falls through to the empty label.
        return "";
    }

    ESlicePeriod(long period) {
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }
}
