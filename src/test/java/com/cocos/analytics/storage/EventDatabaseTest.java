/*
 * Checks EventDatabase under Robolectric's application: events go in as bytes, come back from
 * queryRecords as a map from row id to text, and can be counted, deleted one at a time or trimmed,
 * beside a separate key-to-value info store. Rows are told apart by the JSON number each insert
 * writes, and the later tests start by emptying the table, since rows from earlier tests stay in
 * it.
 */
package com.cocos.analytics.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cocos.analytics.CAAgent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The database stays open for the whole JVM, and each test class runs in a JVM of its own (pom),
 * so the tests run by name and the first, eventsAreStoredReadAndDeleted, finds no context and an
 * empty table.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventDatabaseTest {

    /**
     * Each row's body is {"n":n}, so a row that is read back shows which insert made it.
     */
    private static void insert(int n) {
        EventDatabase.insertEvent("event", ("{\"n\":" + n + "}").getBytes());
    }

    /**
     * The context is set first so that openDatabase succeeds, and trimRecords(0) then leaves no
     * rows.
     */
    private static void openEmptyDatabase() {
        CAAgent.sharedInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(EventDatabase.openDatabase());
        EventDatabase.trimRecords(0);
        assertEquals(0, EventDatabase.countRecords());
    }

    /**
     * The map's keys come in no fixed order; sorting puts the oldest row first, since the tests
     * rely on ids rising with each insert.
     */
    private static List<Integer> sortedIds(HashMap records) {
        List<Integer> ids = new ArrayList<>(records.keySet());
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void eventsAreStoredReadAndDeleted() {
        assertFalse(EventDatabase.openDatabase());
        CAAgent.sharedInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(EventDatabase.openDatabase());

        insert(1);
        // The non-JSON row is counted, but queryRecords leaves it out, so three rows give a map of
        // two.
        EventDatabase.insertEvent("event", "not json".getBytes());
        insert(2);
        assertEquals(3, EventDatabase.countRecords());
        HashMap records = EventDatabase.queryRecords(10);
        List<Integer> ids = sortedIds(records);
        assertEquals(2, ids.size());
        assertEquals("{\"n\":1}", records.get(ids.get(0)));
        assertEquals("{\"n\":2}", records.get(ids.get(1)));

        EventDatabase.deleteRecord(ids.get(0));
        assertEquals(2, EventDatabase.countRecords());
        assertEquals(Collections.singletonList(ids.get(1)), sortedIds(EventDatabase.queryRecords(10)));

        assertNull(EventDatabase.queryInfo("key"));
        // A second insertInfo under the same key replaces the first value.
        EventDatabase.insertInfo("key", "first");
        EventDatabase.insertInfo("key", "second");
        assertEquals("second", EventDatabase.queryInfo("key"));
    }

    @Test
    public void insertIntoMoreThanThousandRowsTrimsTheOldest() {
        openEmptyDatabase();
        for (int n = 0; n < 1001; n++) {
            insert(n);
        }
        assertEquals(1001, EventDatabase.countRecords());
        // Over 1000 rows, the insert first deletes the oldest rows down to 1000.
        insert(1001);
        // Tracing 1001 rows plus one: the oldest row, n=0, goes, then n=1001 is added, so the
        // count stays 1001 and the oldest row left is n=1.
        assertEquals(1001, EventDatabase.countRecords());
        HashMap records = EventDatabase.queryRecords(1);
        assertEquals("{\"n\":1}", records.get(sortedIds(records).get(0)));
    }

    @Test
    public void queryAndTrimTakeTheOldestCount() {
        openEmptyDatabase();
        for (int n = 0; n < 5; n++) {
            insert(n);
        }
        HashMap records = EventDatabase.queryRecords(3);
        List<Integer> ids = sortedIds(records);
        assertEquals(3, ids.size());
        assertEquals("{\"n\":0}", records.get(ids.get(0)));
        assertEquals("{\"n\":2}", records.get(ids.get(2)));

        // On five rows, trimRecords(2) leaves two, and the rows kept are the two oldest ids of the
        // query above, n=0 and n=1.
        EventDatabase.trimRecords(2);
        assertEquals(2, EventDatabase.countRecords());
        assertEquals(ids.subList(0, 2), sortedIds(EventDatabase.queryRecords(10)));
    }
}
