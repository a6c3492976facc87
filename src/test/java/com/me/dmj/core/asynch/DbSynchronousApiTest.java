/*
 * Tests DbSynchronousApi against a scratch table whose rows all start with VAL 0. Inc selects the
 * rows of one group and adds one to VAL through the connection it is handed. Its latches let a
 * test hold an update open. Each test works on its own group, so the tests do not disturb each
 * other's rows. The cases cover a single-row update that commits, an empty selection, several rows
 * refused unless allowed, rollback on an exception, a second update waiting on the row lock, and
 * execution on a pool thread when db.name is mssql.
 */
package com.me.dmj.core.asynch;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.test.DmjStart;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.*;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbSynchronousApiTest {

    private static final String T = "dmj_dbsync_t9417";

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
        sql("CREATE TABLE IF NOT EXISTS " + T + " (ID BIGINT PRIMARY KEY, GRP INT, VAL INT)");
        // The six IDs are bound as parameters. The resulting groups are 1 with one row, 2 with two
        // rows, and 4, 5 and 6 with one row each; group 9 is used below as a group with no rows.
        sql("INSERT INTO " + T + " VALUES (?, 1, 0), (?, 2, 0), (?, 2, 0), (?, 4, 0), (?, 5, 0), (?, 6, 0)", 1, 2, 3, 4, 5, 6);
    }

    @AfterClass
    public static void drop() throws Exception {
        sql("DROP TABLE " + T);
    }

    /**
     * Arguments are bound by position starting at 1. Each statement gets its own connection, and
     * try-with-resources closes both the statement and the connection.
     */
    static void sql(String s, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(s)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }

    /** Adds one to VAL of the first row of its group, from the value it was handed. */
    static class Inc extends DbSynchronousApi<Integer> {
        final int grp;
        final boolean many;
        /**
         * entered is counted down once the row's write has run, so a test knows this update now
         * holds the row. When hold is non-null, it keeps the update open until the test releases
         * it.
         */
        final CountDownLatch entered = new CountDownLatch(1), hold;
        String thread;

        Inc(int grp, boolean many, CountDownLatch hold) {
            this.grp = grp;
            this.many = many;
            this.hold = hold;
        }

        protected Logger getLogger() {
            return Logger.getLogger(T);
        }

        protected String getTableName() {
            return T;
        }

        protected SelectQuery getSelectQuery() {
            SelectQuery q = new SelectQueryImpl(Table.getTable(T));
            q.addSelectColumn(Column.getColumn(T, "ID"));
            q.addSelectColumn(Column.getColumn(T, "VAL"));
            q.setCriteria(new Criteria(new Column(T, "GRP"), grp, 0));
            return q;
        }

        protected Long getPartitionFeedForSynch() {
            return null;
        }

        protected ThreadPoolExecutorModel getTpe() {
            // Worker threads are named after the pool's lineage, tpeName_partition_n, which the
            // mssql test checks against the "dmjDbSyncT9417_" prefix.
            return ThreadPoolExecutorModel.newBuilder().setTpeName("dmjDbSyncT9417").build();
        }

        protected boolean isMoreThanOneRowUpdateAllowed() {
            return many;
        }

        protected Integer handleRowLevelUpdate(DataObject d, Row row, Object con, Criteria c) throws Exception {
            thread = Thread.currentThread().getName();
            // The value read from the selected row plus one is both written and returned. The
            // first call sees 0 and returns 1; the next sees the committed 1 and returns 2.
            int val = (Integer) row.get("VAL") + 1;
            try (PreparedStatement ps = ((Connection) con).prepareStatement("UPDATE " + T + " SET VAL = ? WHERE ID = ?")) {
                ps.setInt(1, val);
                ps.setObject(2, row.get("ID"));
                ps.executeUpdate();
            }
            entered.countDown();
            if (hold != null) {
                hold.await();
            }
            return val;
        }
    }

    @Test
    public void oneRowIsUpdatedAndCommittedNoneGivesNullTwoAreRefused() throws Exception {
        Inc one = new Inc(1, false, null);
        assertEquals(1, (int) one.doRowLevelSynchronousUpdate());
        // Getting 2 shows the first call's write was committed and visible to a fresh selection.
        assertEquals(2, (int) one.doRowLevelSynchronousUpdate());
        // Group 9 has no rows, so no update runs and the result is null.
        assertNull(new Inc(9, false, null).doRowLevelSynchronousUpdate());
        try {
            new Inc(2, false, null).doRowLevelSynchronousUpdate();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // Group 2 has two rows: refused without isMoreThanOneRowUpdateAllowed, accepted with it.
        // The 1 shows the refused call left VAL at 0.
        assertEquals(1, (int) new Inc(2, true, null).doRowLevelSynchronousUpdate());
    }

    @Test
    public void anUpdateThatThrowsIsRolledBack() throws Exception {
        Inc failing = new Inc(6, false, null) {
            protected Integer handleRowLevelUpdate(DataObject d, Row row, Object con, Criteria c) throws Exception {
                // The write runs first and the throw follows, so only a rollback can explain why
                // the next call below still reads 0 and returns 1.
                super.handleRowLevelUpdate(d, row, con, c);
                throw new IllegalStateException("after the write");
            }
        };
        try {
            failing.doRowLevelSynchronousUpdate();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, (int) new Inc(6, false, null).doRowLevelSynchronousUpdate());
    }

    @Test
    public void aSecondUpdateWaitsForTheRowLock() throws Exception {
        ExecutorService ex = Executors.newFixedThreadPool(2);
        try {
            Inc first = new Inc(4, false, new CountDownLatch(1));
            Future<Integer> a = ex.submit(first::doRowLevelSynchronousUpdate);
            assertTrue(first.entered.await(20, TimeUnit.SECONDS));
            // The second update is submitted only after the first has written and is held, so it
            // must find the row locked.
            Future<Integer> b = ex.submit(new Inc(4, false, null)::doRowLevelSynchronousUpdate);
            Thread.sleep(500);
            // Still unfinished after half a second, the second update is taken to be blocked on
            // the row lock.
            assertFalse(b.isDone());
            first.hold.countDown();
            assertEquals(1, (int) a.get());
            // The first commits 1 and the second then reads that value and writes 2, so the
            // updates ran one after the other and none was lost.
            assertEquals(2, (int) b.get());
        } finally {
            ex.shutdownNow();
        }
    }

    @Test
    public void onMssqlTheWorkRunsOnTheExecutor() throws Exception {
        String old = System.getProperty("db.name");
        // db.name is switched to mssql for this test only; the finally block restores or clears it
        // so other tests see the previous value.
        System.setProperty("db.name", "mssql");
        try {
            Inc m = new Inc(5, false, null);
            assertEquals(1, (int) m.doRowLevelSynchronousUpdate());
            assertTrue(m.thread, m.thread.startsWith("dmjDbSyncT9417_"));
        } finally {
            if (old == null) {
                System.clearProperty("db.name");
            } else {
                System.setProperty("db.name", old);
            }
        }
    }
}
