/*
 * Runs the threshold plug-in pipelines and reads the single record of each threshold_alarm port.
 * The example pipeline should give configured thresholds where they apply and default values
 * elsewhere. The error pipeline feeds conditions the plug-in cannot use, and each one must fall
 * back to a default.
 */
package com.huawei.fastresolve.plugin.report;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ThresholdValuePluginTest {
    /**
     * Both tests write into the same output directory, so files from the second run replace those
     * of the first.
     */
    private static Map<String, List<StructuredRecord>> run(String pipeline) throws Exception {
        return LocalPipelineRunner.run(Paths.get(pipeline), Paths.get("target/test-out/threshold"));
    }

    /**
     * Asserts exactly one row before returning it, so an empty or doubled port fails here rather
     * than in a later lookup.
     */
    private static StructuredRecord first(Map<String, List<StructuredRecord>> out, String port) {
        List<StructuredRecord> rows = out.get("ThresholdValuePlugin_" + port);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void exampleGivesLevel2ThresholdsOrDefaults() throws Exception {
        Map<String, List<StructuredRecord>> out = run("examples/threshold-value/pipeline.json");
        StructuredRecord r8001 = first(out, "threshold_alarm_8001");
        assertEquals(80.0, r8001.get("threshold_i10001"));
        assertEquals(60.0, r8001.get("threshold_i10003"));
        assertEquals(75.0, r8001.get("threshold_i10005"));
        StructuredRecord r8003 = first(out, "threshold_alarm_8003");
        // A negative threshold such as -27.5 is expected to come through unchanged as a double.
        assertEquals(-27.5, r8003.get("threshold_i11033"));
        assertEquals(999.0, r8003.get("threshold_i11034"));
        StructuredRecord r8004 = first(out, "threshold_alarm_8004");
        assertEquals(30.0, r8004.get("threshold_i10102"));
        assertEquals(999.0, r8004.get("threshold_i10107"));
    }

    @Test
    public void unusableConditionsGiveDefault() throws Exception {
        // Each port gets one broken condition. The expected fallback differs by indicator: 60.0
        // for i10001 and 999.0 for the other two.
        Map<String, List<StructuredRecord>> out = run("src/test/resources/threshold-errors/pipeline.json");
        // not a number
        assertEquals(60.0, first(out, "threshold_alarm_8001").get("threshold_i10001"));
        // empty thresholds list
        assertEquals(999.0, first(out, "threshold_alarm_8003").get("threshold_i11033"));
        // empty condition
        assertEquals(999.0, first(out, "threshold_alarm_8004").get("threshold_i10102"));
    }
}
