package com.huawei.fastresolve.plugin.faultgenerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One run of the 15-minute example (batch 00:30). PONs 8004001..8004004 of NE 10.0.0.1, ONT 8017001 with
 * strong light; 1045 (PON tx bandwidth) needs two periods, 1047 (packet loss) is switched off.
 */
public class CommonFault15mPluginTest {
    /**
     * These are the expected res_ins_id keys, compared as strings and named by resource and fault
     * code.
     */
    private static final String PON_1_1045 = "-5383293730087264374";

    private static final String PON_2_1045 = "-5383293730017920417";

    private static final String PON_3_1046 = "-5383293729948576459";

    private static final String PON_4_1045 = "-5383293729879232503";

    private static final String ONT_1_1005 = "1535183367";

    private static Map<String, List<StructuredRecord>> out;

    @BeforeClass
    public static void runExample() throws Exception {
        out = LocalPipelineRunner.run(Paths.get("examples/fault-15m/pipeline.json"),
            Paths.get("target/test-out/fault-15m"));
    }

    /**
     * Each key is res_ins_id/fault code/p1010 (2 raised, 1 cleared). The keys are sorted, so sink
     * row order does not matter.
     */
    private static List<String> keys(String port) {
        return out.get("CommonFault15mPlugin_" + port).stream().map(row -> row.get("res_ins_id") + "/"
            + row.get("r20025_p1014") + "/" + row.get("r20025_p1010")).sorted().collect(Collectors.toList());
    }

    private static List<String> sorted(String... keys) {
        return Arrays.stream(keys).sorted().collect(Collectors.toList());
    }

    /**
     * Takes the first row with that res_ins_id. get() throws when there is none, which fails the
     * test.
     */
    private static StructuredRecord fault(String port, String resInsId) {
        return out.get("CommonFault15mPlugin_" + port).stream().filter(row -> resInsId.equals(row.get("res_ins_id")))
            .findFirst().get();
    }

    @Test
    public void exampleSendsNewFaultsAndClears() {
        // The topic gets both raised faults and clears: PON 3 clears by threshold and PON 4 by
        // removal.
        assertEquals(sorted(ONT_1_1005 + "/1005/2", PON_1_1045 + "/1045/2", PON_3_1046 + "/1046/1",
            PON_4_1045 + "/1045/1"), keys("topic_frv_data_20025_gauss"));
        StructuredRecord ont = fault("topic_frv_data_20025_gauss", ONT_1_1005);
        assertEquals("detail_1005_t,-5.0", ont.get("r20025_p1007"));
        assertEquals("10.0.0.1/0/1/1/1", ont.get("r20025_p1016"));
        // PON 3 back under 70% receive usage: cleared at the batch, 30 minutes after it was raised
        StructuredRecord clear = fault("parquet_cleared_alarm_sink_15", PON_3_1046);
        // 1733790600000 is the 00:30 batch, 30 minutes after 1733788800000. 1800000 ms is the 30
        // minutes the fault lasted.
        assertEquals(1733790600000L, clear.get("r20025_i10003"));
        assertEquals(1800000L, clear.get("r20025_i10001"));
        // The new alarm sink holds only the raised faults, not the clears.
        assertEquals(sorted(ONT_1_1005 + "/1005/2", PON_1_1045 + "/1045/2"), keys("csv_new_alarm_sink_15"));
        assertEquals(1733790600000L, out.get("CommonFault15mPlugin_csv_last_execute_time_sink_15").get(0)
            .get("lastExecuteTime"));
    }

    @Test
    public void producePeriodHoldsANewFaultUntilItsCountIsReached() {
        // PON 1 crossed 80% in the period before too: sent with the time it was first seen
        assertEquals(1733789700000L, fault("csv_new_alarm_sink_15", PON_1_1045).get("r20025_i10002"));
        // PON 2 crosses it now for the first time: only counted
        List<StructuredRecord> counts = out.get("CommonFault15mPlugin_csv_new_fault_count_sink_15");
        // Only PON 2 is counted, at 1, since PON 1 has reached its count and been sent.
        assertEquals(1, counts.size());
        assertEquals(PON_2_1045, counts.get(0).get("res_ins_id"));
        assertEquals(1L, counts.get(0).get("count"));
    }

    @Test
    public void switchedOffFaultGivesNoneWhileTheUtilsAfterItStillCount() {
        // every PON has 30% packet loss, above the 1047 threshold, but 1047 is off
        assertTrue(out.get("CommonFault15mPlugin_topic_frv_data_20025_gauss").stream()
            .noneMatch(row -> "1047".equals(row.get("r20025_p1014"))));
        // 1046 is still judged although 1047 before it is off.
        assertTrue(keys("topic_frv_data_20025_gauss").contains(PON_3_1046 + "/1046/1"));
    }

    @Test
    public void manualRemovalRecoversTheFaultOfTheRemovedResource() {
        // PON 4 is between its thresholds; its resource 8004004 was removed by hand an hour ago
        StructuredRecord removed = fault("topic_frv_data_20025_gauss", PON_4_1045);
        assertEquals("1", removed.get("r20025_p1010"));
        assertEquals(1733790600000L, removed.get("time_id"));
        // The duration runs from 1733787900000 to the batch: 2700000 ms.
        assertEquals(1733790600000L - 1733787900000L, removed.get("r20025_i10001"));
    }
}
