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
 * (1042, judged on 15-minute boundaries only); 1041 is switched off.
 */
public class CommonFaultOLT5mPluginTest {
    private static final String PORT_1_1048 = "6262368746580805204";

    private static final String PORT_2_1013 = "709840460";

    private static final String PORT_3_1034 = "6262368746719493077";

    private static final String IF_1_1042 = "1337207075582969497";

    private static List<String> sent(String pipeline) throws Exception {
        Map<String, List<StructuredRecord>> out = LocalPipelineRunner.run(Paths.get(pipeline),
            Paths.get("target/test-out/fault-olt"));
        return out.get("CommonFaultOLT5mPlugin_topic_frv_data_20025_gauss").stream().map(row -> row.get("res_ins_id")
            + "/" + row.get("r20025_p1014") + "/" + row.get("r20025_p1010")).sorted().collect(Collectors.toList());
    }

    private static List<String> sorted(String... keys) {
        return Arrays.stream(keys).sorted().collect(Collectors.toList());
    }

    @Test
    public void exampleOnAQuarterHourSendsEveryFaultAndTheClear() throws Exception {
        assertEquals(sorted(IF_1_1042 + "/1042/2", PORT_1_1048 + "/1048/2", PORT_2_1013 + "/1013/2",
            PORT_3_1034 + "/1034/1"), sent("examples/fault-olt-5m/pipeline.json"));
    }

    @Test
    public void interfaceOpticalPowerIsNotJudgedBetweenQuarterHours() throws Exception {
        // the same rows in the batch of 00:35
        assertEquals(sorted(PORT_1_1048 + "/1048/2", PORT_2_1013 + "/1013/2", PORT_3_1034 + "/1034/1"),
            sent("src/test/resources/fault-olt-off-boundary/pipeline.json"));
    }
}
