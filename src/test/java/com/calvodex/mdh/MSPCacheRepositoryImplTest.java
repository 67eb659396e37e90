/*
 * The tests drive MSPCacheRepositoryImpl through addToCache and getFromCache while MSPThreadLocal
 * holds a small resource map that stands for the current request. Each test gets a fresh
 * repository, initialized the same way, and the thread local is cleared afterwards. The assertions
 * cover which keys are never kept, how a cached map is copied on read, how entries are split by
 * account and by technician, logging of monitored keys, and the caching of the TableDetails data
 * object.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The key files are those in src/test/data/conf (server.home). */
class MSPCacheRepositoryImplTest {

    /**
     * Rebuilt before each test, so nothing cached by one test is seen by another.
     */
    private MSPCacheRepositoryImpl repository;

    @BeforeEach
    void createRepository() {
        repository = new MSPCacheRepositoryImpl();
        // Called before any add or get in every test.
        repository.initialize(50, false);
    }

    @AfterEach
    void clearThread() {
        // JUnit runs the tests on the same thread, so a map left here would decide which cache the
        // next test uses.
        MSPThreadLocal.set(null);
    }

    /**
     * The repository reads the account id under "1", the user id under "2" and the page under
     * "10"; every test that expects per-account caching uses the page "RequestPage".
     */
    private static void thread(String accountId, Long userId) {
        HashMap resources = new HashMap();
        resources.put("1", accountId);
        resources.put("2", userId);
        resources.put("10", "RequestPage");
        MSPThreadLocal.set(resources);
    }

    private static List tables(String... names) {
        // Returns a modifiable ArrayList, unlike the fixed list that List.of gives.
        return new ArrayList(List.of(names));
    }

    @Test
    void nonCachedKeysAreNotKeptOthersAreAndMapsComeBackCopied() {
        // "NoCache" and the "TempData-" prefix are never kept, so the reads below give null.
        repository.addToCache("NoCache", "a", null);
        repository.addToCache("TempData-42", "b", null);
        assertNull(repository.getFromCache("NoCache", null, false));
        assertNull(repository.getFromCache("TempData-42", null, false));

        HashMap value = new HashMap();
        value.put("list", new ArrayList(List.of(new ArrayList())));
        repository.addToCache("Plain", value, null);
        // Passing true returns a copy, while false (the last assertion) returns the cached map
        // itself.
        HashMap copy = (HashMap) repository.getFromCache("Plain", null, true);
        assertEquals(value, copy);
        assertNotSame(value, copy);
        // One level deep: the list is copied, what it holds is shared.
        assertNotSame(value.get("list"), copy.get("list"));
        assertSame(((List) value.get("list")).get(0), ((List) copy.get("list")).get(0));
        assertSame(value, repository.getFromCache("Plain", null, false));
    }

    @Test
    void accountBasedKeysAreKeptPerAccount() {
        // The same key under account 5 and account 6 holds separate values, and ReqView-3, added
        // only under account 5, is missing under account 6.
        thread("5", null);
        repository.addToCache("ReqList", "five", tables("WorkOrder"));
        repository.addToCache("ReqView-3", "view five", tables("WorkOrder"));
        thread("6", null);
        repository.addToCache("ReqList", "six", tables("WorkOrder"));
        assertEquals("six", repository.getFromCache("ReqList", tables("WorkOrder"), false));
        assertNull(repository.getFromCache("ReqView-3", tables("WorkOrder"), false));
        thread("5", null);
        assertEquals("five", repository.getFromCache("ReqList", tables("WorkOrder"), false));
        assertEquals("view five", repository.getFromCache("ReqView-3", tables("WorkOrder"), false));

        // Account 0 is kept apart per technician mapped to accounts.
        thread("0", 101L);
        repository.addToCache("ReqList", "technician", tables("WorkOrder"));
        assertEquals("technician", repository.getFromCache("ReqList", tables("WorkOrder"), false));
        thread("0", 100L);
        assertNull(repository.getFromCache("ReqList", tables("WorkOrder"), false));
    }

    @Test
    void accountKeyOutsideAnAccountBasedPageUsesTheSharedCache() {
        // With no thread map, the entry goes to the shared cache.
        repository.addToCache("ReqList", "shared", tables("WorkOrder"));
        thread("5", null);
        // A table list that includes Archive is stored in the shared cache even while account 5 is
        // set, which is why it is read back with no thread map.
        repository.addToCache("ReqView-9", "archived", tables("WorkOrder", "Archive"));
        MSPThreadLocal.set(null);
        assertEquals("shared", repository.getFromCache("ReqList", null, false));
        assertEquals("archived", repository.getFromCache("ReqView-9", null, false));
    }

    @Test
    void monitoredKeyLogsUserAndStackOnLaterAdds() {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record that the CacheMonitor logger publishes, so that the test can read
        // their parameters.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        Logger monitor = Logger.getLogger("com.calvodex.mdh.CacheMonitor");
        monitor.addHandler(handler);
        try {
            thread("5", 100L);
            // Before the key is monitored, an add logs nothing.
            repository.addToCache("Watched", "before", null);
            assertTrue(records.isEmpty());
            assertTrue(repository.addCacheToMonitor("Watched"));
            // A second registration of the same key returns false.
            assertFalse(repository.addCacheToMonitor("Watched"));
            repository.addToCache("Watched", "after", null);
            // The first record carries the user id at parameter 1, and the second carries a stack
            // trace that names this test class.
            assertEquals(100L, records.get(0).getParameters()[1]);
            assertTrue(records.get(1).getParameters()[1].toString().contains("MSPCacheRepositoryImplTest"));
        } finally {
            monitor.removeHandler(handler);
        }
    }

    @Test
    void tableDetailsAreReadOnceThenCached() throws Exception {
        // The first call reads the TableDetails table, whose rows include one with TABLE_NAME
        // "Account", and the second call returns the same object instead of reading it again.
        DataObject tableDetails = repository.getTableDetailsDO();
        assertEquals("Account", tableDetails.getValue("TableDetails", "TABLE_NAME", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "Account", 0)));
        assertSame(tableDetails, repository.getTableDetailsDO());
    }

    @Test
    void keysAddedAsNonCachedAreNoLongerKept() {
        // Keys registered at run time behave like the built-in ones: "Later" is matched whole, and
        // "Dyn" is a prefix that also matches "Dyn-5".
        repository.addNonCachedTableKeys("Later");
        repository.addNonCachedDynamicKeys("Dyn");
        repository.addToCache("Later", "a", null);
        repository.addToCache("Dyn-5", "b", null);
        assertNull(repository.getFromCache("Later", null, false));
        assertNull(repository.getFromCache("Dyn-5", null, false));
    }
}
