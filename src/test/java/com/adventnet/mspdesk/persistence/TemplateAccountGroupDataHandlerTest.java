/*
 * Drives TemplateAccountGroupDataHandler through a request placed under thread context key "17".
 * It checks the ACCOUNTID values stored in TemplateAccount and the GROUPID values in
 * EntityAccountGroupMapping. For the skip setting it writes GlobalConfig directly through JDBC at
 * the db.url system property.
 */
package com.adventnet.mspdesk.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TemplateAccountGroupDataHandlerTest {

    /**
     * "param:accounts" names the "accounts" parameter. The requests here never set "all_accounts".
     */
    private final DataRow dataRow = new DataRow("param:accounts", "all_accounts", ",");

    @AfterEach
    void clearThread() {
        // Clears the context after each test so that a later test on the same thread starts with
        // none.
        MSPThreadLocal.set(null);
    }

    /** Puts a request with these account groups and for-each accounts on the thread. */
    private static void request(String accountGroups, String accounts) {
        HashMap params = new HashMap();
        // A null argument leaves the parameter out entirely, which is different from the empty
        // "[]" used in the update test.
        if (accountGroups != null) {
            params.put("associated_account_groups", accountGroups);
        }
        params.put("accounts", accounts);
        HashMap resources = new HashMap();
        resources.put("17", new SDRequestWrapper(params));
        MSPThreadLocal.set(resources);
    }

    private static List<Object> column(DataObject dobj, String table, String column) {
        List<Object> values = new ArrayList<>();
        for (Iterator rows = dobj.getRows(table); rows.hasNext(); ) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /** Runs the handler on a fresh TemplateAccount row and returns the accounts it stored. */
    private List<Object> insert(String accountGroups, DataObject dobj) throws Exception {
        // The for-each accounts parameter is always "5".
        request(accountGroups, "5");
        Row row = new Row("TemplateAccount");
        row.set("TEMPLATEID", 1L);
        new TemplateAccountGroupDataHandler().handleOperation(dobj, dataRow, row, "insert");
        return column(dobj, "TemplateAccount", "ACCOUNTID");
    }

    private static void sql(String statement) throws Exception {
        // Keeps only the text before the first semicolon of db.url as the JDBC connection string.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url").split(";")[0]);
             Statement st = connection.createStatement()) {
            st.execute(statement);
        }
    }

    @Test
    void accountGroupsMapTheTemplateAndPickItsAccounts() throws Exception {
        DataObject dobj = new DataObject();
        // Groups 1, 2 and 3 are expected to store the single account 0 and three mapping rows.
        assertEquals(List.of(0L), insert("[1,2,3]", dobj));
        assertEquals(List.of(1L, 2L, 3L), column(dobj, "EntityAccountGroupMapping", "GROUPID"));
        // Groups 1 and 2 alone are expected to store no accounts while the skip setting is absent.
        assertEquals(List.of(), insert("[1,2]", new DataObject()));
        sql("INSERT INTO GlobalConfig VALUES ('request_template', 'SKIP_AG_CRITERIA', 'true')");
        try {
            // With SKIP_AG_CRITERIA set to true for request_template, the same groups are expected
            // to store accounts 5 and 6.
            assertEquals(List.of(5L, 6L), insert("[1,2]", new DataObject()));
        } finally {
            // The finally block removes the setting even when the assertion fails, so other tests
            // run without it.
            sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'request_template'");
        }
    }

    @Test
    void withoutGroupsUpdateDropsMappingsAndStoresForEachAccounts() throws Exception {
        DataObject dobj = new DataObject();
        insert("[1]", dobj);
        // The first insert left a group mapping. This request has no groups and the accounts
        // "[5,6]", and the update is expected to leave only those two accounts and no mappings.
        request("[]", "[5,6]");
        Row row = new Row("TemplateAccount");
        new TemplateAccountGroupDataHandler().handleOperation(dobj, dataRow, row, "update");
        assertEquals(List.of(), column(dobj, "EntityAccountGroupMapping", "GROUPID"));
        assertEquals(List.of(5L, 6L), column(dobj, "TemplateAccount", "ACCOUNTID"));
    }

    @Test
    void accountIdsForAccountGroups() throws Exception {
        TemplateAccountGroupDataHandler handler = new TemplateAccountGroupDataHandler();
        request(null, "");
        // With no groups parameter, no accounts are expected. All three groups give [0], while
        // groups 1 and 2 give [5, 6].
        assertEquals(List.of(), handler.getAccountIdsForAccountGroup());
        request("[1,2,3]", "");
        assertEquals(List.of(0L), handler.getAccountIdsForAccountGroup());
        request("[1,2]", "");
        assertEquals(List.of(5L, 6L), handler.getAccountIdsForAccountGroup());
    }
}
