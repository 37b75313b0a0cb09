package com.huawei.fastresolve.plugin.faultgenerate;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One run of the ETH example: ports 8003001..8003003 of NE 10.0.0.5; 1046 (receive usage) is switched off and
 * 1047 (packet loss) has no threshold row.
 */
public class CommonFaultETH5mPluginTest {
    /**
     * These are the expected res_ins_id keys for port and fault code, compared as strings.
     */
    private static final String PORT_1_1045 = "-8783836284847732355";

    private static final String PORT_2_1045 = "-8783836284778388398";

    private static final String PORT_2_1047 = "-8783836284778388396";

    private static Map<String, List<StructuredRecord>> out;

    @BeforeClass
    public static void runExample() throws Exception {
        // in a locale with a decimal comma: thresholds such as the default 0.1% still reach the SQL with a '.'
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            out = LocalPipelineRunner.run(Paths.get("examples/fault-eth-5m/pipeline.json"),
                Paths.get("target/test-out/fault-eth"));
        } finally {
            // The locale is restored even when the run fails, so later tests in the same JVM keep
            // the default.
            Locale.setDefault(locale);
        }
    }

    private static List<String> keys(String port) {
        return out.get("CommonFaultETH5mPlugin_" + port).stream().map(row -> row.get("res_ins_id") + "/"
            + row.get("r20025_p1014") + "/" + row.get("r20025_p1010")).sorted().collect(Collectors.toList());
    }

    @Test
    public void exampleSendsTheNewFaultAndTheClear() {
        // port 1 sends at 90% (>= 80); port 2 is back at 60% (< 70); the receive usage of 95% is switched off
        assertEquals(Arrays.asList(PORT_2_1045 + "/1045/1", PORT_1_1045 + "/1045/2"),
            keys("topic_frv_data_20025_gauss"));
        // The only new alarm is port 1's, with its 90% usage to one decimal.
        assertEquals("detail_1045,90.0", out.get("CommonFaultETH5mPlugin_csv_new_alarm_eth_sink").get(0)
            .get("r20025_p1007"));
        assertEquals(Arrays.asList(PORT_2_1045 + "/1045/1"), keys("parquet_cleared_alarm_sink_eth"));
    }

    @Test
    public void faultWithoutThresholdRowIsFoundWithTheDefaultsButNotSent() {
        // 5% packet loss crosses the built-in 0.1%; without a produce_period for 1047 it is only counted
        List<StructuredRecord> counts = out.get("CommonFaultETH5mPlugin_csv_new_fault_count_eth_sink");
        // Only the 1047 row is counted. The 1045 fault is sent directly.
        assertEquals(1, counts.size());
        assertEquals(PORT_2_1047, counts.get(0).get("res_ins_id"));
        assertEquals("1047", counts.get(0).get("r20025_p1014"));
    }
}
