/*
 * Checks the ONT offline event count and offline minutes in two ways. Whole pipelines run through
 * LocalPipelineRunner, and their onuOfflineInfoSink rows are read back as "events/minutes" strings
 * per res_ins_id. OnuInfoUDF is also called directly on hand-built Spark rows. The direct calls
 * share one 15-minute period from START to END, and they place raises and clears at minute offsets
 * from WINDOW, which lies 15 minutes before START. Each expected value pairs a count of raises
 * with offline minutes as a double.
 */
package com.huawei.fastresolve.plugin.report;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.Test;

import scala.collection.mutable.WrappedArray;

public class OnuOfflineTimesDurationPluginTest {
    /**
     * 00:30 to 00:45; the events counted are those of 00:15 to 00:30 (2024-12-10, UTC)
     */
    private static final String START = "1733790600000";

    /**
     * END − START = 900000 ms, so the reporting period is 15 minutes long.
     */
    private static final String END = "1733791500000";

    /**
     * START − 900000 ms is the start of the 15 minutes whose events are counted; raise and clear
     * give their minutes relative to this value.
     */
    private static final long WINDOW = 1733789700000L;

    private static final long MINUTE = 60000L;

    /**
     * The column order must match the Object arrays built in raise and clear: status, event time,
     * cleared time, cause.
     */
    private static final StructType EVENT = new StructType().add("status", DataTypes.StringType)
        .add("event_time", DataTypes.LongType).add("cleared_time", DataTypes.LongType)
        .add("cause", DataTypes.StringType);

    private static final StructType PERF = new StructType().add("onlineState", DataTypes.DoubleType);

    /**
     * Runs the pipeline file and keys each sink row by res_ins_id in a TreeMap. The cast means
     * res_ins_id must come back as a Long, so lookups use long keys such as 17001L.
     */
    private static Map<Long, String> offline(String pipeline) throws Exception {
        List<StructuredRecord> rows = LocalPipelineRunner.run(Paths.get(pipeline),
            Paths.get("target/test-out/onu-offline")).get("OnuOfflineTimesDurationPlugin_onuOfflineInfoSink");
        Map<Long, String> result = new TreeMap<>();
        // Each value joins the count column and the minutes column with a slash, so a count of 2
        // and 8.0 minutes give "2/8.0".
        rows.forEach(row -> result.put((Long) row.get("res_ins_id"),
            row.get("r8017_i10050") + "/" + row.get("r8017_i10051")));
        return result;
    }

    /**
     * Builds an alarm that is still active: status "2", raised the given number of minutes after
     * WINDOW, cleared time 0. For example, raise(5, "3") has an event time of WINDOW + 300000 ms.
     */
    private static Row raise(long minute, String cause) {
        return new GenericRowWithSchema(new Object[] {"2", WINDOW + minute * MINUTE, 0L, cause}, EVENT);
    }

    /**
     * Builds an alarm with status "1", raised one minute before WINDOW and cleared the given
     * number of minutes after it, with cause "-1".
     */
    private static Row clear(long minute) {
        return new GenericRowWithSchema(new Object[] {"1", WINDOW - MINUTE, WINDOW + minute * MINUTE, "-1"}, EVENT);
    }

    /**
     * Runs OnuInfoUDF for one ONT whose key extends the single port key by one more segment, so
     * the UDF sees the port type passed in here.
     */
    private static String count(String ponType, double onlineState, Row... events) throws Exception {
        // When there are no events, the UDF receives null rather than an empty array.
        Row result = new OnuInfoUDF(Collections.singletonMap("10.0.0.1/0/1/2", ponType), START, END).call(
            "10.0.0.1/0/1/2/5", new GenericRowWithSchema(new Object[] {onlineState}, PERF),
            events.length == 0 ? null : WrappedArray.make(events));
        // Fields 0 and 1 of the returned row are joined as count/minutes.
        return result.get(0) + "/" + result.get(1);
    }

    @Test
    public void exampleCountsOfflineEventsAndMinutesPerOnt() throws Exception {
        // ONT 17001 is down for 5 minutes from 00:17 to 00:22 and for 3 minutes from 00:27 to
        // 00:30, giving 8.0 minutes over two raises. ONT 17002 is down for 10 minutes from 00:20
        // to 00:30.
        Map<Long, String> result = offline("examples/onu-offline/pipeline.json");
        // raised 00:17, cleared 00:22, raised 00:27 and still down at 00:30
        assertEquals("2/8.0", result.get(17001L));
        // LOFi on a GPON port, raised 00:20
        assertEquals("1/10.0", result.get(17002L));
        // only events before the window, online
        assertEquals("0/0.0", result.get(17003L));
        // no events, offline
        assertEquals("0/15.0", result.get(17004L));
    }

    @Test
    public void missingEventTableGivesZeros() throws Exception {
        // This pipeline has no event table, so each of the four ONTs is expected to show zero
        // raises and zero minutes.
        Map<Long, String> result = offline("src/test/resources/onu-offline-no-events/pipeline.json");
        assertEquals(4, result.size());
        result.values().forEach(value -> assertEquals("0/0.0", value));
    }

    @Test
    public void offlineMinutesAreCountedPerPonTypeAndCapped() throws Exception {
        // raise(5, "3") on port type "1" stays active to the end of the window, giving one event
        // and 15 − 5 = 10 minutes. Further down, clear(10) and clear(13) would add 10 + 13 = 23
        // minutes without the cap. raise(15) sits at WINDOW + 900000 = START, so it falls outside
        // the counted window, as raise(-2) does.
        assertEquals("1/10.0", count("1", 1.0, raise(5, "3")));
        // LOFi is not counted on EPON, XG-PON and XGS-PON ports
        assertEquals("0/0.0", count("4", 1.0, raise(5, "3")));
        // On the same port type, a raise with cause "2" is still counted, so the exclusion depends
        // on the cause as well as the port type.
        assertEquals("1/10.0", count("4", 1.0, raise(5, "2")));
        // two clears in the window add up to more than a period: capped at 15 minutes
        assertEquals("0/15.0", count("1", 1.0, clear(10), clear(13)));
        // events outside the window do not count
        assertEquals("0/0.0", count("1", 1.0, raise(-2, "2"), raise(15, "2")));
        // With no events (null) and onlineState 2.0, the whole 15 minutes are expected as offline
        // minutes, with zero events.
        assertEquals("0/15.0", count("1", 2.0));
    }
}
