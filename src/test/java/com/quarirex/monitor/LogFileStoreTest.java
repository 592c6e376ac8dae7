/*
 * Checks LogFileStore's pending records and counters. Two Base64-encoded records are saved without
 * the clock moving, and both must be read back. After the clock moves four days, clearSentFiles
 * must empty the pending records while the event counter set earlier keeps its value of 2.
 */
package com.quarirex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The statistics module's store of pending records and counters. */
@RunWith(RobolectricTestRunner.class)
public class LogFileStoreTest {

    @Test
    public void recordsOfOneMillisecondAllStayAndClearingKeepsCounters() {
        LogFileStore store = new LogFileStore(RuntimeEnvironment.getApplication(), "stats");
        store.increaseCount("on_event.log", 2);
        // Robolectric's clock stands still unless advanced, so both saves share one timestamp, and
        // the test requires that neither record overwrites the other.
        store.saveRecord(Base64.encode("a".getBytes(StandardCharsets.UTF_8), 0));
        store.saveRecord(Base64.encode("b".getBytes(StandardCharsets.UTF_8), 0));
        // Sorted before comparing because the test makes no promise about read order.
        assertEquals(List.of("a", "b"), store.readPendingRecords().stream().sorted().collect(Collectors.toList()));

        // The test relies on a four-day advance being enough for clearSentFiles to drop these
        // records.
        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        store.clearSentFiles();
        assertTrue(store.readPendingRecords().isEmpty());
        assertEquals(2, store.getEventCount());
    }
}
