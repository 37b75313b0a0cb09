/*
 * Checks the path from PON alarms to events. The example stream pipeline turns alarms into events.
 * Direct calls test PonAlarm2EventProcessor's ONT mask parsing and alarm conversion, AlarmModel's
 * ordering and LOS additional-info parsing, and the row key that AlarmModel builds from an address
 * and the MOI location.
 */
package com.huawei.fastresolve.plugin.ponevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

public class FastResolvePonEventPipelineTest {
    /**
     * Joins name, status, cause, NE address and location into one line, so the whole event list is
     * compared in a single assertion.
     */
    private static String describe(StructuredRecord event) {
        return event.get("name") + " " + event.get("status") + " " + event.get("cause") + " " + event.get("ne_ip")
            + " " + event.get("location");
    }

    @Test
    public void exampleAlarmsBecomeEventsOfManagedSupportedAlarms() throws Exception {
        List<StructuredRecord> events = LocalPipelineRunner.run(Paths.get("examples/pon-event-stream/pipeline.json"),
            Paths.get("target/test-out/pon-event")).get("FastResolvePonEventPipeline_output");
        assertEquals(Arrays.asList(
            "ont_status 2 2 10.0.0.1 0/1/2/5",
            "pon_status 2 1 10.0.0.1 0/1/3",
            "olt_status 2 7 10.0.0.2 10.0.0.2",
            "ont_status 1 -1 10.0.0.1 0/1/2/5",
            "ont_status 2 9999 10.0.0.1 0/1/4/0",
            "ont_status 2 9999 10.0.0.1 0/1/4/2"),
            events.stream().map(FastResolvePonEventPipelineTest::describe).collect(Collectors.toList()));
        // The cleared ont event (status 1) carries its clear time.
        assertEquals(1733789100000L, events.get(3).get("cleared_time"));
        assertEquals("subcsn=1005", events.get(4).get("cause_info"));
    }

    @Test
    public void ontMaskGivesTheOnuIdsOfItsSetBits() {
        // Each set bit is one ONU: 5 has bits 0 and 2, so ONUs 0 and 2.
        assertEquals(Arrays.asList("0", "2"), PonAlarm2EventProcessor.parseOntMask("OLTIP=10.0.0.1,ONT MASK=5"));
        // each segment holds 32 ONUs, the last one ONUs 0 to 31
        assertEquals(Arrays.asList("1", "33", "36", "37"), PonAlarm2EventProcessor.parseOntMask("ONT MASK=32-2"));
        assertTrue(PonAlarm2EventProcessor.parseOntMask("OLTIP=10.0.0.1").isEmpty());
    }

    @Test
    public void alarmsWithoutOnuOrClearedBeforeRaisedGiveNoEvent() {
        // The arguments are ONU id, alarm, occur time and clear time. A clear at 1000 before the
        // raise at 2000 gives no event.
        AlarmModel clearBeforeRaise = new AlarmModel("7", AlarmId.LOFI, 2000L, 1000L);
        clearBeforeRaise.setMoi("location=Frame=0,Slot=1,Subslot=0,Port=2,ONUID=7");
        assertTrue(PonAlarm2EventProcessor.alarmToPonEventsList(clearBeforeRaise).isEmpty());
        AlarmModel noOnu = new AlarmModel(null, AlarmId.LOSI, 1000L, 0L);
        noOnu.setMoi("location=Frame=0,Slot=1,Subslot=0,Port=2");
        assertTrue(PonAlarm2EventProcessor.alarmToPonEventsList(noOnu).isEmpty());
        // The same alarm without an ONU, switched to LOS and given an address, yields a PON-level
        // event located at frame/slot/port.
        noOnu.setAlarmId(AlarmId.LOS);
        noOnu.setAddress("10.0.0.1");
        assertEquals("0/1/2", PonAlarm2EventProcessor.alarmToPonEventsList(noOnu).get(0).getLocation());
    }

    @Test
    public void alarmsOrderByOccurThenClearTimeAndLosInfoGivesItsCounts() {
        AlarmModel raised = new AlarmModel("5", AlarmId.LOS, 1733788800000L, 0L);
        AlarmModel cleared = new AlarmModel("5", AlarmId.LOS, 1733788800000L, 1733789100000L);
        AlarmModel later = new AlarmModel("5", AlarmId.LOS, 1733788860000L, 0L);
        Arrays.asList(raised, cleared, later).forEach(alarm -> alarm.setRowKey("10.0.0.1/0/1/2"));
        // With the same occur time, the uncleared alarm (clear 0) sorts before the cleared one. A
        // later occur time sorts after both.
        assertTrue(raised.compareTo(cleared) < 0);
        assertTrue(later.compareTo(raised) > 0);
        raised.setAdditionalInformation("OLTIP=10.25.4.6 ConnFlag=1 AlarmNum=28 RingFlag=2 UpAlarmNum=14");
        AtomicInteger affected = new AtomicInteger();
        AtomicInteger powerOff = new AtomicInteger();
        // AlarmNum 28 goes to the first counter and UpAlarmNum 14 to the second, and the call
        // returns true.
        assertTrue(raised.parseLosAdditionalInfo(affected, powerOff));
        assertEquals(28, affected.get());
        assertEquals(14, powerOff.get());
    }

    @Test
    public void moiGivesFrameSlotPortAndOnuId() {
        // The row key is the address plus frame/slot/port, with Subslot and ONUID left out. The
        // "location=" prefix is optional, and a MOI without a frame gives null.
        assertEquals("10.0.0.1/0/1/2", AlarmModel.genRowKey("10.0.0.1", "location=Frame=0,Slot=1,Subslot=0,Port=2,ONUID=5"));
        assertEquals("10.0.0.1/0/3/7", AlarmModel.genRowKey("10.0.0.1", "Frame=0,Slot=3,Subslot=0,Port=7"));
        assertNull(AlarmModel.genRowKey("10.0.0.1", "NE=10.0.0.1"));
        AlarmModel alarm = new AlarmModel();
        alarm.setMoi("location=Frame=0,Slot=1,Subslot=0,Port=2,ONUID=5");
        alarm.setNativeMeDn("10.0.0.3");
        // The instance form takes the address from the native ME DN and also stores the ONUID.
        alarm.genRowKey();
        assertEquals("5", alarm.getOnuId());
        assertEquals("10.0.0.3/0/1/2", alarm.getRowKey());
    }
}
