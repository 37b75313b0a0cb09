/*
 * Checks the project's SQL operators through a local pipeline session. One test runs the example
 * pipeline and pins the output columns of its two rows. The other tests call each operator
 * directly in a one-row select and pin its result for chosen inputs, including invalid and null
 * values. The tests share no state.
 */
package com.huawei.fastresolve.common.udf;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * The project's operators, called by the names under which the host registers them.
 */
public class TqlOperatorsTest {
    /**
     * The tests use this power value as the invalid marker. getDownOpticalAttenuation returns the
     * same value as a double when it has no result.
     */
    private static final String INVALID = "cast(-1879048191 as double)";

    /**
     * Runs "select <expression>" and returns the first column of the first row, so each call
     * checks a single operator value.
     */
    private static Object sql(String expression) throws Exception {
        return LocalPipelineRunner.session().sql("select " + expression).first().get(0);
    }

    @Test
    public void exampleComputesEveryOperatorPerRow() throws Exception {
        // Runs the example pipeline into target/test-out/tql and keeps only the rows of the
        // TqlOperators_operators output.
        List<StructuredRecord> rows = LocalPipelineRunner.run(Paths.get("examples/tql-operators/pipeline.json"),
            Paths.get("target/test-out/tql")).get("TqlOperators_operators");
        assertEquals(2, rows.size());
        StructuredRecord second = rows.get(1);
        assertEquals(6L, second.get("optical_modules"));
        assertEquals(1L, second.get("pon_cards"));
        assertEquals("detail_1006_null", second.get("weak_detail"));
        assertEquals(1735084800000L, second.get("previous_week"));
        assertEquals("2025-01-01T00:00:00.000Z", second.get("iso_date"));
        assertEquals("detail_1048,AF1:95.0%", second.get("queue_detail"));
        assertEquals(28.1, (Double) second.get("down_attenuation"), 1e-9);
        // The first row's weak judgement carries its power, while the second row gives the null
        // template.
        assertEquals("detail_1006_t,-29.5", rows.get(0).get("weak_detail"));
    }

    @Test
    public void opticalPowerJudgesGiveModeAndSkipInvalidPower() throws Exception {
        // The strong judge gives "_t" plus the power to one decimal when the power is above the
        // threshold (-7 against -8), "_f" below it (-9), and "_null" for the invalid marker.
        assertEquals("detail_1005_t,-7.0", sql("FrvOpStrongJudge(cast(-7 as double), cast(-8 as double))"));
        assertEquals("detail_1005_f", sql("FrvOpStrongJudge(cast(-9 as double), cast(-8 as double))"));
        assertEquals("detail_1005_null", sql("FrvOpStrongJudge(" + INVALID + ", cast(-8 as double))"));
        // The weak judge is true when the power equals the threshold (-28 against -28), false
        // above it (-20), and null for a null power.
        assertEquals("detail_1006_t,-28.0", sql("FrvOpWeakJudge(cast(-28 as double), cast(-28 as double))"));
        assertEquals("detail_1006_f", sql("FrvOpWeakJudge(cast(-20 as double), cast(-28 as double))"));
        assertEquals("detail_1006_null", sql("FrvOpWeakJudge(cast(null as double), cast(-28 as double))"));
    }

    @Test
    public void emergencyLevels() throws Exception {
        String levels = ", cast(90 as double), cast(70 as double), cast(50 as double), cast(10 as double))";
        // With levels 90, 70, 50 and 10, the value takes the level of the first bound it reaches:
        // 90 gives 1, 80 gives 2, 50 gives 3 and 49 gives 4.
        assertEquals(1, sql("GetSingleIndicatorEmergency(cast(90 as double)" + levels));
        assertEquals(2, sql("GetSingleIndicatorEmergency(cast(80 as double)" + levels));
        assertEquals(3, sql("GetSingleIndicatorEmergency(cast(50 as double)" + levels));
        assertEquals(4, sql("GetSingleIndicatorEmergency(cast(49 as double)" + levels));
        assertEquals(7, sql("GetEmergencyWithSelected(1, 2, 0, 4)"));
        String thresholds = ", cast(1000 as double), cast(500 as double), cast(100 as double), cast(10 as double)";
        String all = thresholds + thresholds + thresholds + thresholds + ")";
        // down BIP 600 reaches HIGH while FEC is off; with FEC on BIP is ignored
        assertEquals(2, sql("GetOntErrorEmergency(0L, 0L, cast(600 as double), cast(0 as double), cast(0 as double), "
            + "cast(0 as double)" + all));
        assertEquals(4, sql("GetOntErrorEmergency(0L, 1L, cast(600 as double), cast(0 as double), cast(0 as double), "
            + "cast(0 as double)" + all));
        // FEC errors count whatever the switch, and an invalid value counts as none
        assertEquals(1, sql("GetOntErrorEmergency(1L, 1L, " + INVALID + ", cast(null as double), cast(0 as double), "
            + "cast(1200 as double)" + all));
    }

    @Test
    public void keysAndPositions() throws Exception {
        // The hash comes back as a decimal string, and these exact values are pinned.
        assertEquals("26960", sql("generateUuidForKey('ab')"));
        assertEquals("7038162129629422989", sql("generateUuidForKey('res_ins_id_1001')"));
        // The frame/slot/port path is found with or without a leading word. With no such path, or
        // with null input, the result is an empty string.
        assertEquals("0/1/2", sql("ponPositionPointId('GPON 0/1/2')"));
        assertEquals("0/1/2", sql("ponPositionPointId('0/1/2')"));
        assertEquals("", sql("ponPositionPointId('GPON port')"));
        assertEquals("", sql("ponPositionPointId(cast(null as string))"));
    }

    @Test
    public void downOpticalAttenuationParsesTypeAndChannel() throws Exception {
        String powers = ", cast(3 as double), cast(6 as double), cast(-20 as double), cast(-22 as double))";
        // combo module: the ONT channel chooses GPON or 10G-GPON power
        assertEquals(23.0, sql("getDownOpticalAttenuation('10&1&0'" + powers));
        // Attenuation is tx minus rx: 3 − (−20) = 23 for '10&1&0', and 6 − (−20) = 26 for '11&0&3'
        // and '4&0&0'. Types '10&5&5' and '-1&1&1' give the invalid marker.
        assertEquals(26.0, sql("getDownOpticalAttenuation('11&0&3'" + powers));
        assertEquals(-1.879048191E9, sql("getDownOpticalAttenuation('10&5&5'" + powers));
        assertEquals(26.0, sql("getDownOpticalAttenuation('4&0&0'" + powers));
        assertEquals(-1.879048191E9, sql("getDownOpticalAttenuation('-1&1&1'" + powers));
        // ONT rx power invalid: the backup value is used
        assertEquals(25.0, sql("getDownOpticalAttenuation('1&1&1', cast(3 as double), cast(6 as double), "
            + INVALID + ", cast(-22 as double))"));
    }

    @Test
    public void ponOpticalPositionCurValueTemplates() throws Exception {
        assertEquals("detail_1020_1", sql("ponOpticalPositionCurValue(cast(0 as double), cast(1 as double), "
            + "cast(0 as double), cast(0 as double), '1')"));
        assertEquals("detail_1020_2", sql("ponOpticalPositionCurValue(cast(1 as double), cast(0 as double), "
            + "cast(-40 as double), cast(5 as double), '1')"));
        // 10G-GPON module reads the 10G admin value
        assertEquals("", sql("ponOpticalPositionCurValue(cast(1 as double), cast(0 as double), "
            + "cast(-40 as double), cast(5 as double), '9')"));
        // A type of '-1' yields an empty string instead of a template.
        assertEquals("", sql("ponOpticalPositionCurValue(cast(1 as double), cast(1 as double), "
            + "cast(0 as double), cast(0 as double), '-1')"));
    }

    @Test
    public void ponComboFaultType() throws Exception {
        // comboFaultType is read from a comma-separated key=value string, and spaces are allowed.
        // Without that key the result is 0.
        assertEquals(3, sql("parsePonComboFaultType('indicator=1, comboFaultType=3,uuid=7')"));
        assertEquals(0, sql("parsePonComboFaultType('indicator=1')"));
        assertEquals("3", sql("getPonComboFaultType(cast(9 as double), cast(-35 as double), '8', '-30', '8', '-30')"));
        // The type comes back as a string. An invalid first power gives "2" where a power of 9
        // gave "3", and null threshold strings give "0".
        assertEquals("2", sql("getPonComboFaultType(" + INVALID + ", cast(-35 as double), '8', '-30', '8', '-30')"));
        assertEquals("0", sql("getPonComboFaultType(cast(0 as double), cast(0 as double), '8', '-30', null, null)"));
    }

    @Test
    public void predictPeriodsMoveAcrossYearEnds() throws Exception {
        // 2024-12-30T00:00Z minus one week and one month
        assertEquals(1734912000000L, sql("WEEKPERIODTIMESTAMP(1735516800000, -1)"));
        assertEquals(1732924800000L, sql("MONTHPERIODTIMESTAMP(1735516800000, -1)"));
        // 2024-12-01 plus one month is 2025-01-01
        assertEquals(1735689600000L, sql("MONTHPERIODTIMESTAMP(1733011200000, 1)"));
    }
}
