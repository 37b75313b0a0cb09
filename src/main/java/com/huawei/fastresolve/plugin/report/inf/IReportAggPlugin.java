/*
 * Declares nine aggregation operations that share one signature: each takes a string-to-string map
 * and returns nothing, so any result reaches callers only through side effects of the implementing
 * class.
 */
package com.huawei.fastresolve.plugin.report.inf;

import java.util.Map;

/**
 * Report aggregation entry points, one per report type.
 */
public interface IReportAggPlugin {

    /**
     * Every method here takes the same map type, so a caller can pass one map to each of them in
     * turn.
     */
    void accessNeReportAgg(Map<String, String> transDate);

    void accessCpReportAgg(Map<String, String> transDate);

    void accessEthPortReportAgg(Map<String, String> transDate);

    void ponUniReportAgg(Map<String, String> transDate);

    void vlanReportAgg(Map<String, String> transDate);

    void onuReportAgg(Map<String, String> transDate);

    void interfaceReportAgg(Map<String, String> transDate);

    void locationPipeReportAgg(Map<String, String> transDate);

    void ponUsageAnalysisReportAgg(Map<String, String> transDate);
}
