// Does the persistence framework's part for OrgRolesAccMappingHandler, TemplateAccountGroupDataHandler
// and MSPCacheRepositoryImpl, on the database at db.url and the key files in server.home's conf/.
// Arguments: SITEID DEPTID ACCOUNT_GROUPS FOR_EACH_ACCOUNTS CACHE_KEY CLASS_NAME TABLES ACCOUNT...
import com.adventnet.mspdesk.persistence.DataRow;
import com.adventnet.mspdesk.persistence.OrgRolesAccMappingHandler;
import com.adventnet.mspdesk.persistence.TemplateAccountGroupDataHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MSPCacheRepositoryImpl;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Example {

    /** The framework calls handleOperation from its own package; a subclass does it here. */
    static class TemplateHandler extends TemplateAccountGroupDataHandler {
        /**
         * Always passes "insert". The handler reads its request from thread context key "17", so
         * main must set that context before calling this.
         */
        void insert(DataObject dobj, DataRow dataRow, Row row) throws Exception {
            handleOperation(dobj, dataRow, row, "insert");
        }
    }

    public static void main(String[] args) throws Exception {
        // Each entry gives a table, the id column to set and the argument holding that id. SITEID
        // comes from the first argument and DEPTID from the second; Long.valueOf throws
        // NumberFormatException if either is not a decimal number.
        for (String[] mapping : new String[][]{{"SiteRoleToUserMapping", "SITEID", args[0]}, {"DeptRoleToUserMapping", "DEPTID", args[1]}}) {
            DataObject roles = new DataObject();
            Row roleRow = new Row(mapping[0]);
            roleRow.set(mapping[1], Long.valueOf(mapping[2]));
            roles.addRow(roleRow);
            new OrgRolesAccMappingHandler().handleDataObject(roles);
            // Prints the same Row object that was added to the DataObject, so any column the
            // handler fills in place shows up here.
            System.out.println(roleRow);
        }

        HashMap params = new HashMap();
        params.put("associated_account_groups", args[2]);
        params.put("accounts", args[3]);
        HashMap resources = new HashMap();
        // The parameters are wrapped in an SDRequestWrapper under key "17". That is where
        // handleOperation looks up the request, reading the account groups and the for-each
        // accounts from it.
        resources.put("17", new SDRequestWrapper(params));
        MSPThreadLocal.set(resources);
        DataObject template = new DataObject();
        Row templateRow = new Row("RequestTemplateAccount");
        templateRow.set("TEMPLATEID", 1L);
        // The for-each value "param:accounts" names the request parameter "accounts" once its
        // six-character prefix is removed. The parameter "all_accounts" is never put in the
        // request.
        new TemplateHandler().insert(template, new DataRow("param:accounts", "all_accounts", ","), templateRow);
        // Prints every row the handler added to the template DataObject: the account group
        // mappings first, then the per-account template rows.
        for (String table : new String[]{"EntityAccountGroupMapping", "RequestTemplateAccount"}) {
            for (Iterator rows = template.getRows(table); rows.hasNext(); ) {
                System.out.println(rows.next());
            }
        }

        MSPCacheRepositoryImpl repository = new MSPCacheRepositoryImpl();
        // The arguments are a maximum size of 100 and false for soft references, the same
        // arguments CacheUtil gives each of its DataObjectCache instances.
        repository.initialize(100, false);
        // Accounts start at the eighth argument. With exactly seven arguments the list is empty
        // and both cache loops do nothing.
        List<String> accounts = Arrays.asList(args).subList(7, args.length);
        for (String account : accounts) {
            setAccount(account, args[5]);
            // Every account stores under the same key, args[4], while its own account id is in the
            // thread context. The stored value names the account, so the read-back below shows
            // which account's entry comes back.
            repository.addToCache(args[4], args[4] + " of account " + account, new ArrayList(Arrays.asList(args[6].split(","))));
        }
        for (String account : accounts) {
            setAccount(account, args[5]);
            // Each read runs under the same account context that was set when the entry was
            // stored. A fresh tables list is built from the comma-separated args[6].
            System.out.println("cache " + args[4] + " for account " + account + ": " + repository.getFromCache(args[4], new ArrayList(Arrays.asList(args[6].split(","))), false));
        }
    }

    /**
     * Replaces the whole thread context with a new map, which drops the request wrapper that was
     * set under "17". Key "1" holds the account id as a String and "10" holds the class name.
     */
    private static void setAccount(String accountId, String className) {
        HashMap resources = new HashMap();
        resources.put("1", accountId);
        resources.put("10", className);
        MSPThreadLocal.set(resources);
    }
}
