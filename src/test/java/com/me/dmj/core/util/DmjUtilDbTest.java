/*
 * Checks DmjUtil's database helpers through connections from RelationalAPI. Before the tests, a
 * scratch table of four rows is created and rows are added to the customer, task and login
 * relation tables. Afterwards the table is dropped and the task, customer and user rows are
 * deleted. One test covers the scheduler task lookup, the choice of admin user, and filtering
 * customer ids by the logged-in user. The other builds select queries with the criteria helpers
 * and aggregate columns, and reads them back as a DataObject, as alias-keyed maps and as JSON.
 */
package com.me.dmj.core.util;

import static org.junit.Assert.*;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.me.dmj.test.DmjStart;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmjUtilDbTest {

    private static final String T = "dmj_util_t9417";
    /**
     * Fixed ids, so the tear-down can delete exactly the rows this class inserted.
     */
    private static final long C1 = 9417001L, C2 = 9417002L, C3 = 9417003L, TASK = 9417011L, LOGIN = 9417021L;

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
        sql("CREATE TABLE IF NOT EXISTS " + T + " (ID BIGINT PRIMARY KEY, GRP VARCHAR(10), N INT)");
        // Rows as ID GRP N: 1 a 1, 2 a 3, 3 b 3, 4 c 5. Every expected aggregate below is traced
        // from these.
        sql("INSERT INTO " + T + " VALUES (?, 'a', 1), (?, 'a', 3), (?, 'b', 3), (?, 'c', 5)", 1, 2, 3, 4);
        sql("INSERT INTO CustomerInfo VALUES (?), (?), (?)", C1, C2, C3);
        sql("INSERT INTO TaskDetails VALUES (?, 7)", TASK);
        sql("INSERT INTO TaskToCustomerRel VALUES (?, ?)", TASK, C1);
        // LOGIN is linked to C1 and C3 but not to C2.
        sql("INSERT INTO LoginCustomerRel VALUES (?, ?), (?, ?)", LOGIN, C1, LOGIN, C3);
    }

    @AfterClass
    public static void drop() throws Exception {
        sql("DROP TABLE " + T);
        sql("DELETE FROM TaskDetails WHERE TASK_ID = ?", TASK);
        sql("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (?, ?, ?)", C1, C2, C3);
        // The four AaaUser ids the first test inserts.
        sql("DELETE FROM AaaUser WHERE USER_ID IN (?, ?, ?, ?)", -9417001L, -9417002L, -9417003L, -9417004L);
    }

    /**
     * Binds each arg as a parameter in order and runs the statement on its own connection, which
     * try-with-resources closes.
     */
    static void sql(String s, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(s)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }

    static Criteria grp(String g) {
        // Criteria on GRP against g, used both in the select filter and in the case expressions.
        return new Criteria(new Column(T, "GRP"), g, 0);
    }

    @Test
    public void schedulerTaskAdminUserAndValidCustomers() throws Exception {
        // TASK is tied to C1 with 7, so only that pair finds it; another value or another customer
        // yields -1.
        assertEquals(TASK, (long) DmjUtil.getSchedulerCustomizedTask(C1, 7));
        assertEquals(-1L, (long) DmjUtil.getSchedulerCustomizedTask(C1, 8));
        assertEquals(-1L, (long) DmjUtil.getSchedulerCustomizedTask(C2, 7));

        // With two administrators and no title, -9417003 is chosen. Adding a 'Super Admin' user
        // switches the result to that user, and a 'Product Admin' user is then preferred over
        // both.
        sql("INSERT INTO AaaUser VALUES (?, 'dummy', NULL), (?, 'adm', NULL)", -9417004L, -9417003L);
        sql("INSERT INTO UserRoleRel VALUES (?, 'Administrator'), (?, 'Administrator')", -9417004L, -9417003L);
        assertEquals(-9417003L, (long) DmjUtil.getAdminUserId());
        sql("INSERT INTO AaaUser VALUES (?, 'sa', 'Super Admin')", -9417002L);
        assertEquals(-9417002L, (long) DmjUtil.getAdminUserId());
        sql("INSERT INTO AaaUser VALUES (?, 'pa', 'Product Admin')", -9417001L);
        assertEquals(-9417001L, (long) DmjUtil.getAdminUserId());

        AuthUtil.setUserCredential(new Credential(1L, LOGIN));
        try {
            // For input C3, C2, C1, C2 is dropped because LOGIN has no link to it, and the
            // remaining ids keep their input order.
            assertEquals(Arrays.asList(C3, C1), DmjUtil.getValidCustomerIds(Arrays.asList(C3, C2, C1)));
        } finally {
            // Cleared in finally so this credential does not remain on the thread for the other
            // test.
            AuthUtil.setUserCredential(null);
        }
    }

    @Test
    public void selectQueriesGiveRowsByAliasAndAggregates() throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable(T));
        Column id = Column.getColumn(T, "ID");
        id.setColumnAlias("theId");
        q.addSelectColumn(id);
        Column n = new Column(T, "N");
        n.setColumnAlias("N");
        q.addSelectColumn(n);
        // The criteria (GRP b or GRP c) and N 5 match only row 4, so the one expected row is theId
        // 4 and N 5. orCriteria is given null as its first argument.
        q.setCriteria(DmjUtil.andCriteria(DmjUtil.orCriteria(null, grp("b")).or(grp("c")), new Criteria(new Column(T, "N"), 5, 0)));
        HashMap<String, Object> row = new HashMap<>();
        row.put("theId", 4L);
        row.put("N", 5);
        List<?> rows = Arrays.asList(row);
        // This table does not exist, so the query is expected to fail.
        SelectQuery bad = new SelectQueryImpl(Table.getTable(T + "_none"));
        bad.addSelectColumn(id);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DataObject d = DmjUtil.execSelectQuery(c, q, RelationalAPI.getInstance().getSelectSQL(q), DmjUtil.logger);
            assertEquals(4L, d.getFirstValue(T, "ID"));
            assertTrue(DmjUtil.isDataObjectValid(d, T));
            assertFalse(DmjUtil.isDataObjectValid(d, "CustomerInfo"));
            assertEquals(rows, DmjUtil.executeSelectQuery(c, q));
            try {
                // With a caller's connection the failure comes out as SQLException. The overloads
                // that take no connection, used below, return an empty result instead.
                DmjUtil.executeSelectQuery(c, bad);
                fail();
            } catch (SQLException expected) {
            }
        }
        assertEquals(rows, DmjUtil.executeSelectQuery(q));
        assertEquals(rows, DmjUtil.executeDmSelectQuery(q).toList());
        assertTrue(DmjUtil.executeSelectQuery(bad).isEmpty());
        assertTrue(DmjUtil.executeDmSelectQuery(bad).isEmpty());

        SelectQuery agg = new SelectQueryImpl(Table.getTable(T));
        n = new Column(T, "N");
        // ca yields N for group a (1, 3), cn yields N for groups a and b (1, 3, 3), and cg yields
        // GRP for groups a and c (a, a, c).
        CaseExpression ca = new CaseExpression("ca").when(grp("a"), n);
        CaseExpression cn = new CaseExpression("cn").when(grp("a"), n).when(grp("b"), n);
        CaseExpression cg = new CaseExpression("cg").when(grp("a"), new Column(T, "GRP")).when(grp("c"), new Column(T, "GRP"));
        Column distN = new Column(T, "N");
        distN.setColumnAlias("distN");
        for (Column col : new Column[] {DmjUtil.getCountOfColumn(n), DmjUtil.getCountOfColumn(T, "GRP", "cntG"),
                DmjUtil.getDistinctIntegerCountCaseExpressionColumn(distN),
                DmjUtil.getDistinctCountCaseExpressionColumn(cn, Types.INTEGER, "dcn"), DmjUtil.getCountCaseExpressionColumn(ca),
                DmjUtil.getMinOfColumn(T, "N", "minN", Types.INTEGER), DmjUtil.getMaxOfColumn(T, "N", "maxN", Types.INTEGER),
                DmjUtil.getMaxCaseExpressionColumn(ca, Types.INTEGER, "maxA"), DmjUtil.getMinCaseExpressionColumn(cn, Types.INTEGER, "minCn"),
                DmjUtil.getAvgCaseExpressionColumn(ca, Types.DOUBLE, "avgA"), DmjUtil.getSDCaseExpressionColumn(ca, Types.DOUBLE, "sdA"),
                DmjUtil.getDistinctStringArrayCaseExpressionColumn(cg)}) {
            agg.addSelectColumn(col);
        }
        org.json.JSONObject r = DmjUtil.executeDmSelectQuery(agg).getJSONObject(0);
        // From the four rows: N and GRP both count 4, distinct N is {1, 3, 5} so 3, and distinct
        // cn is {1, 3} so 2. ca counts 2, and min and max N are 1 and 5. The max of ca is 3 and
        // the min of cn is 1. The average of 1 and 3 is 2, with population standard deviation 1.
        // The distinct cg strings a and c are joined as "a;c", and the count of N with no alias
        // given is keyed Ncount.
        assertTrue(r.toString(), new org.json.JSONObject("{\"Ncount\":4,\"cntG\":4,\"distN\":3,\"dcn\":2,\"ca\":2,\"minN\":1,\"maxN\":5,\"maxA\":3,\"minCn\":1,"
                + "\"avgA\":2,\"sdA\":1,\"cg\":\"a;c\"}").similar(r));
    }
}
