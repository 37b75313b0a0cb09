/*
 * Runs each report example pipeline through LocalPipelineRunner and checks its sink tables, which
 * are keyed stage_port, against the sample data described below. The hour, day, week and month
 * tests each pick one resource per table and check how its three in-window rows are combined: a
 * largest or last value, an average, a sum, or the attribute text of the row with k = 2. The PPPoE
 * test finds its rows by account instead. The 999 row would push up any sum, average or maximum it
 * leaked into, so every expected value also shows that the row was left out.
 */
package com.huawei.fastresolve.plugin.report;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The report examples: per table two resources (1 and 2) with three rows inside the batch window, indicators
 * 10 * res + 5 * k (k = 0, 1, 2), attributes "n{res}t{k}", and a row of 2024-11-01 with 999 that no window holds.
 */
public class PerfTimeAggPluginsTest {
    /**
     * Each example gets its own output directory, so the CSV files of one test do not overwrite
     * another's.
     */
    private static Map<String, List<StructuredRecord>> run(String example) throws Exception {
        return LocalPipelineRunner.run(Paths.get("examples/" + example + "/pipeline.json"),
            Paths.get("target/test-out/" + example));
    }

    /**
     * Rows are matched with equals, so the id must have the stored type: 1L finds a Long
     * res_ins_id, but the Integer 1 would not. Optional.get throws NoSuchElementException when no
     * row matches, which fails the test.
     */
    private static StructuredRecord resource(List<StructuredRecord> rows, Object resInsId) {
        return rows.stream().filter(row -> resInsId.equals(row.get("res_ins_id"))).findFirst().get();
    }

    @Test
    public void hourAggregatesTheQuarterHoursOfTheHour() throws Exception {
        Map<String, List<StructuredRecord>> out = run("perf-agg-hour");
        // There are 16 sink tables, each holding exactly one row for each of the two resources.
        assertEquals(16, out.size());
        out.forEach((port, rows) -> assertEquals(port, 2, rows.size()));
        StructuredRecord ne = resource(out.get("PerfTimeAggHourPlugin_topic_data_res_8001_60_sink"), 1L);
        assertEquals(1733792400000L, ne.get("time_id"));
        // For resource 1 the rows hold 10, 15 and 20. The value 20 is both their maximum and the
        // last one, 15 is their average, and the attribute n1t2 comes from the row with k = 2.
        assertEquals(20.0, ne.get("r8001_i10001"));
        assertEquals(15.0, ne.get("r8001_i10002"));
        assertEquals("n1t2", ne.get("r8001_p1001"));
        // a site indicator that is summed: 20 + 25 + 30
        assertEquals(75.0, resource(out.get("PerfTimeAggHourPlugin_data_res_5019_60_sink"), 2L).get("r5019_i10001"));
        // summed as in the day, week and month: 10 + 15 + 20
        assertEquals(45.0, resource(out.get("PerfTimeAggHourPlugin_data_res_8002_60_sink"), 1L).get("r8002_i10008"));
    }

    @Test
    public void dayJoinsInventoryEventsAndLastStatus() throws Exception {
        Map<String, List<StructuredRecord>> out = run("perf-agg-day");
        assertEquals(19, out.size());
        List<StructuredRecord> status = out.get("PerfTimeAggDayPlugin_data_ont_last_status_sink");
        // ONT 1 came back online in the day; ONT 2 keeps its last known status
        assertEquals("1", resource(status, 1L).get("status"));
        assertEquals("2", resource(status, 2L).get("status"));
        // For ONT 2 the rows hold 20, 25 and 30, so i10050 is their sum (75) and i10001 their
        // average (25). The busy-hour value 17.5 further down equals the mean of 15 and 20, the
        // top two values of resource 1.
        StructuredRecord ont = resource(out.get("PerfTimeAggDayPlugin_topic_data_res_8017_1440_sink"), 2L);
        assertEquals(75.0, ont.get("r8017_i10050"));
        assertEquals(25.0, ont.get("r8017_i10001"));
        // the busy-hour average of the 5-minute rows at or above the configured percentile
        assertEquals(17.5, resource(out.get("PerfTimeAggDayPlugin_data_res_8003_1440_sink"), 1L).get("r8003_i10060"));
    }

    @Test
    public void weekAggregatesItsDays() throws Exception {
        Map<String, List<StructuredRecord>> out = run("perf-agg-week");
        // For resource 2 (20, 25, 30), the value 30 is the maximum and also the last, and 25 is
        // the average.
        StructuredRecord ne = resource(out.get("PerfTimeAggWeekPlugin_data_res_8001_10080_sink"), 2L);
        assertEquals(1733702400000L, ne.get("time_id"));
        assertEquals(30.0, ne.get("r8001_i10001"));
        assertEquals(25.0, ne.get("r8001_i10002"));
        // This table is expected to hold four rows rather than one per resource.
        assertEquals(4, out.get("PerfTimeAggWeekPlugin_data_res_8024_10080_sink").size());
    }

    @Test
    public void monthAggregatesItsDays() throws Exception {
        Map<String, List<StructuredRecord>> out = run("perf-agg-month");
        StructuredRecord vlan = resource(out.get("PerfTimeAggMonthPlugin_topic_data_res_8006_43200_sink"), 1L);
        assertEquals(1733011200000L, vlan.get("time_id"));
        // average of 10, 15 and 20
        assertEquals(15.0, vlan.get("r8006_i10001"));
        // The attribute again comes from the row with k = 2 of resource 1.
        assertEquals("n1t2", vlan.get("r8006_p1001"));
    }

    @Test
    public void pppoeDayCountsStatusesAndKeepsTheLastReasons() throws Exception {
        // The converged table is keyed by account, so rows are found by filtering on it. Both
        // alice and bob must be present, or get() throws.
        List<StructuredRecord> users = run("pppoe-day").get("PerTimeAggDayPppoePlugin_topic_pppoe_pon_event_converge");
        StructuredRecord alice = users.stream().filter(row -> "alice".equals(row.get("account"))).findFirst().get();
        assertEquals(2L, alice.get("lastDayOnlineFailTimes"));
        assertEquals(1L, alice.get("lastDayOfflineTimes"));
        assertEquals(1L, alice.get("lastDayOnlineLess10m"));
        assertEquals("no response", alice.get("lastOnlineFailReason"));
        assertEquals("lcp timeout", alice.get("lastOfflineReason"));
        assertEquals(2L, alice.get("lastWeekLosiTimes"));
        assertEquals("North", alice.get("area1"));
        StructuredRecord bob = users.stream().filter(row -> "bob".equals(row.get("account"))).findFirst().get();
        // no online failure today: the reason of an earlier day
        assertEquals("bob earlier fail", bob.get("lastOnlineFailReason"));
        assertEquals(1L, bob.get("lastWeekOnlineFailTimes"));
        assertEquals(1L, bob.get("lastDayLosTimes"));
    }
}
