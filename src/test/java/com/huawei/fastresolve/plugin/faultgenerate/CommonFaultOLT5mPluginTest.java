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
 * OLT example: port 8003001 at 95% transmit peak (1048), port 8003002 flickering 5 times (1013), port 8003003
 * back under its receive peak (a clear of 1034), interface 11013001 sending at 9 dBm over its 5 dBm maximum
 * (1042, judged on 15-minute boundaries only), port 8003004 sending at 4 dBm over the 3 dBm of its class GE (1042 by
 * class, from csv_olt_eth_op_threshold_output); 1041 is switched off.
 */
public class CommonFaultOLT5mPluginTest {
    /**
     * These are the expected res_ins_id keys for port or interface and fault code, compared as
     * strings.
     */
    private static final String PORT_1_1048 = "6262368746580805204";

    private static final String PORT_2_1013 = "709840460";

    private static final String PORT_3_1034 = "6262368746719493077";

    private static final String IF_1_1042 = "1337207075582969497";

    private static final String PORT_4_1042 = "6262368746788837069";

    /**
     * Each call runs a whole pipeline into the same output folder, so each test gets fresh rows
     * from its own pipeline.
     */
    private static List<StructuredRecord> rows(String pipeline) throws Exception {
        Map<String, List<StructuredRecord>> out = LocalPipelineRunner.run(Paths.get(pipeline),
            Paths.get("target/test-out/fault-olt"));
        return out.get("CommonFaultOLT5mPlugin_topic_frv_data_20025_gauss");
    }

    private static List<String> sent(List<StructuredRecord> rows) {
        return rows.stream().map(row -> row.get("res_ins_id")
            + "/" + row.get("r20025_p1014") + "/" + row.get("r20025_p1010")).sorted().collect(Collectors.toList());
    }

    private static List<String> sorted(String... keys) {
        return Arrays.stream(keys).sorted().collect(Collectors.toList());
    }

    @Test
    public void exampleOnAQuarterHourSendsEveryFaultAndTheClear() throws Exception {
        List<StructuredRecord> rows = rows("examples/fault-olt-5m/pipeline.json");
        // On a quarter hour all five are sent, including the interface's 1042 and port 3's clear
        // of 1034.
        assertEquals(sorted(IF_1_1042 + "/1042/2", PORT_1_1048 + "/1048/2", PORT_2_1013 + "/1013/2",
            PORT_3_1034 + "/1034/1", PORT_4_1042 + "/1042/2"), sent(rows));
        StructuredRecord byClass = rows.stream().filter(row -> PORT_4_1042.equals(row.get("res_ins_id")))
            .findFirst().get();
        // The 1042 judged by class carries template 1 and the 4 dBm transmit power.
        assertEquals("detail_1042_1,4.0", byClass.get("r20025_p1007"));
        assertEquals(50.0, (Double) byClass.get("r20025_i10004"), 0);
    }

    @Test
    public void interfaceOpticalPowerIsNotJudgedBetweenQuarterHours() throws Exception {
        // the same rows in the batch of 00:35
        assertEquals(sorted(PORT_1_1048 + "/1048/2", PORT_2_1013 + "/1013/2", PORT_3_1034 + "/1034/1",
            PORT_4_1042 + "/1042/2"), sent(rows("src/test/resources/fault-olt-off-boundary/pipeline.json")));
    }
}
