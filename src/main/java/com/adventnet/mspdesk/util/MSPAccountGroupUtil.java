/*
 * Resolves account groups to accounts by scanning every AccountGroupMembers row.
 * isContainsAllAccAgs builds on that result and checks it against every Account row, skipping the
 * MSP organization.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Account groups and the accounts in them.
 */
public class MSPAccountGroupUtil {

    private static final MSPAccountGroupUtil INSTANCE = new MSPAccountGroupUtil();

    public static MSPAccountGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The distinct accounts of the groups. */
    public Long[] getAccountIdsOfAccountGroups(Long[] groupIds) throws Exception {
        // List.contains uses equals, so a row matches only when its GROUPID is a Long with the
        // same value as a given id.
        List<Long> groups = Arrays.asList(groupIds);
        // The set drops duplicates and keeps rows in the order first seen. For example, if groups
        // 1 and 2 both contain account 5, the result holds 5 once.
        LinkedHashSet<Long> accountIds = new LinkedHashSet<>();
        Iterator rows = DataAccessUtil.getInstance().get("AccountGroupMembers").getRows("AccountGroupMembers");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (groups.contains(row.get("GROUPID"))) {
                accountIds.add((Long) row.get("ACCOUNTID"));
            }
        }
        return accountIds.toArray(new Long[0]);
    }

    /** True when the groups hold every account but the MSP organization. */
    public boolean isContainsAllAccAgs(Long[] groupIds) throws Exception {
        // An empty group array gives no accounts. The answer is then false whenever at least one
        // non-MSP account exists.
        List<Long> accountIds = Arrays.asList(getAccountIdsOfAccountGroups(groupIds));
        Iterator rows = DataAccessUtil.getInstance().get("Account").getRows("Account");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A null ISMSP counts as non-MSP. The scan returns false at the first such account
            // that is missing from the groups.
            if (!Boolean.TRUE.equals(row.get("ISMSP")) && !accountIds.contains(row.get("ACCOUNTID"))) {
                return false;
            }
        }
        return true;
    }
}
