/*
 * Runs the trunk fault pipeline twice, once on the example input and once on a variant where a
 * clear is still held. It then checks which faults reach the sent topic, the new-alarm sink and
 * the clear-count sink. Rows are reduced to res_ins_id/p1014/p1010 keys and sorted, so the checks
 * do not depend on output order. Both runs write to the same output folder.
 */
package com.huawei.fastresolve.plugin.faultgenerate;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Trunk 1: flow over limit now (a new 1022); trunk 2: its 1022 fault is back under the limit (a clear); trunk 3:
 * nothing; trunk 4: its 1021 fault is still uneven while the flow is fine (stays, neither sent nor cleared).
 */
public class TrunkFault5mPluginTest {
    /**
     * res_ins_id of each trunk's fault as the pipeline emits it, pinned as a string.
     */
    private static final String FAULT_1 = "-2503173793342158545";

    private static final String FAULT_2 = "-5066846901803250235";

    private static final String FAULT_4 = "8252550954984118000";

    private static Map<String, List<StructuredRecord>> run(String pipeline) throws Exception {
        return LocalPipelineRunner.run(Paths.get(pipeline), Paths.get("target/test-out/fault-trunk"));
    }

    private static List<String> keys(List<StructuredRecord> rows) {
        return rows.stream().map(row -> row.get("res_ins_id") + "/" + row.get("r20025_p1014") + "/"
            + row.get("r20025_p1010")).sorted().collect(Collectors.toList());
    }

    private static List<String> sorted(String... keys) {
        return Arrays.stream(keys).sorted().collect(Collectors.toList());
    }

    @Test
    public void exampleSendsTheNewFaultAndTheClear() throws Exception {
        Map<String, List<StructuredRecord>> out = run("examples/fault-trunk-5m/pipeline.json");
        List<StructuredRecord> sent = out.get("TrunkFault5mPlugin_topic_frv_data_20025_gauss");
        // p1010: 2 raised, 1 cleared
        assertEquals(sorted(FAULT_1 + "/1022/2", FAULT_2 + "/1022/1"), keys(sent));
        // The raised row's p1007 carries the measured 95.5 and the limit 80.0. Its p1012 carries
        // the fields of the trunk's resource.
        StructuredRecord fault = sent.stream().filter(row -> "2".equals(row.get("r20025_p1010"))).findFirst().get();
        assertEquals("detail_1022,95.5,80.0", fault.get("r20025_p1007"));
        assertEquals("indicator=10005, res_ins_id=119001, period=300, typeid=11999, uuid=119001,ip=10.0.0.1",
            fault.get("r20025_p1012"));
        // The new fault's i10002 equals the batch time, because the fault is first seen in this
        // batch.
        assertEquals(1733790600000L, fault.get("r20025_i10002"));
        StructuredRecord clear = sent.stream().filter(row -> "1".equals(row.get("r20025_p1010"))).findFirst().get();
        // cleared at the batch, 20 minutes after it was raised
        assertEquals(1733790600000L, clear.get("r20025_i10003"));
        assertEquals(1200000L, clear.get("r20025_i10001"));
        // The new-alarm sink keeps the faults still active: trunk 1's new 1022 and trunk 4's 1021,
        // which stays. Trunk 2's cleared fault is no longer there.
        assertEquals(sorted(FAULT_1 + "/1022/2", FAULT_4 + "/1021/2"),
            keys(out.get("TrunkFault5mPlugin_csv_new_alarm_trunk_5_sink")));
        // No clear is held back in the example, so the clear-count sink is empty.
        assertEquals(0, out.get("TrunkFault5mPlugin_csv_clear_alarm_count_trunk_5_sink").size());
    }

    @Test
    public void recoveredPeriodHoldsTheClearUntilItsCountIsReached() throws Exception {
        // In this variant trunk 2's clear is only counted. Only trunk 1's fault is sent, the count
        // sink holds trunk 2 with count 1, and trunk 2 stays raised in the new-alarm sink.
        Map<String, List<StructuredRecord>> out = run("src/test/resources/fault-trunk-recover-2/pipeline.json");
        assertEquals(sorted(FAULT_1 + "/1022/2"), keys(out.get("TrunkFault5mPlugin_topic_frv_data_20025_gauss")));
        List<StructuredRecord> counts = out.get("TrunkFault5mPlugin_csv_clear_alarm_count_trunk_5_sink");
        assertEquals(1, counts.size());
        // String.valueOf compares the id as text, whatever type the count sink stores it as.
        assertEquals(FAULT_2, String.valueOf(counts.get(0).get("res_ins_id")));
        assertEquals(1L, counts.get(0).get("count"));
        assertEquals(sorted(FAULT_1 + "/1022/2", FAULT_2 + "/1022/2", FAULT_4 + "/1021/2"),
            keys(out.get("TrunkFault5mPlugin_csv_new_alarm_trunk_5_sink")));
    }
}
