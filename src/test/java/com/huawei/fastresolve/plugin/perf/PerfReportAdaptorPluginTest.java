/*
 * Runs the performance report adaptor example and checks the NE and site KPIs in its output sinks.
 */
package com.huawei.fastresolve.plugin.perf;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PerfReportAdaptorPluginTest {
    private static StructuredRecord find(List<StructuredRecord> rows, long resInsId) {
        // Matches res_ins_id with equals against a boxed Long, so the field must hold a Long for a
        // row to match. A missing id makes get() throw.
        return rows.stream().filter(row -> row.get("res_ins_id").equals(resInsId)).findFirst().get();
    }

    @Test
    public void exampleGivesNeAndSiteKpisWithTheChainedThreshold() throws Exception {
        Map<String, List<StructuredRecord>> out = LocalPipelineRunner.run(
            Paths.get("examples/perf-report-adaptor/pipeline.json"), Paths.get("target/test-out/perf-adaptor"));
        List<StructuredRecord> ne = out.get("PerfReportAdaptorPlugin_topic_data_res_8001_15_sink");
        // the MXU NE is left out
        assertEquals(2, ne.size());
        // The plain NE sink must hold as many rows as the topic sink.
        assertEquals(ne.size(), out.get("PerfReportAdaptorPlugin_data_res_8001_15_sink").size());
        StructuredRecord olt1 = find(ne, 8001001L);
        // CPU of its two boards at period 900 of this batch: max 85, average 67.5, master 50
        assertEquals(85.0, olt1.get("r8001_i10005"));
        // 67.5 is the average (85 + 50) / 2 of the two boards, and the master board's 50 goes to
        // i11052.
        assertEquals(67.5, olt1.get("r8001_i10006"));
        assertEquals(50.0, olt1.get("r8001_i11052"));
        // memory average 62.5 reaches the default threshold 60 of ThresholdValuePlugin
        assertEquals(62.5, olt1.get("r8001_i10004"));
        assertEquals(100.0, olt1.get("r8001_i11055"));
        assertEquals(100.0, olt1.get("r8001_i11030"));
        assertEquals(0.0, find(ne, 8001002L).get("r8001_i11055"));
        StructuredRecord site = find(out.get("PerfReportAdaptorPlugin_topic_data_res_5019_15_sink"), 5019001L);
        assertEquals(15.0, site.get("r5019_i10008"));
        // 15 against 10 a day before
        assertEquals(50.0, site.get("r5019_i10011"));
        // (15 − 10) / 10 × 100 = 50 percent change.
        assertEquals(50.0, site.get("r5019_i10022"));
    }
}
