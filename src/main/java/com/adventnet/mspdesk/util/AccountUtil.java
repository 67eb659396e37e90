/*
 * Looks up account ids by reading a whole table through DataAccessUtil. It then takes ACCOUNTID
 * from the row picked by a Criteria on one column and value. Site, SDUser and Account are read
 * this way, and every call reads the table again. The Account lookups all go through getAccount,
 * which MSPDeskUtil also calls directly with the ACCOUNTID column.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Finds the account of a site, a requester, a login URL or the MSP organization itself.
 */
public class AccountUtil {

    /**
     * The class has no other fields, so every caller shares this one object.
     */
    private static final AccountUtil INSTANCE = new AccountUtil();

    public static AccountUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the Site row's ACCOUNTID for the given SITEID.
     */
    public Long getAccountForSite(Long siteId) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("Site").getValue("Site", "ACCOUNTID", new Criteria(Column.getColumn("Site", "SITEID"), siteId, 0));
    }

    /**
     * Takes the SDUser row's ACCOUNTID for the given USERID.
     */
    public Long getRequesterAccount(Long userId) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("SDUser").getValue("SDUser", "ACCOUNTID", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
    }

    public Long getMSPOrganization() throws Exception {
        // The MSP organization is the account whose ISMSP column equals Boolean.TRUE.
        return getAccount("ISMSP", Boolean.TRUE);
    }

    /**
     * Matches the LOGINWEBURL column, which is a different column from the LOGINURL column used by
     * getAccountForLoginUrl.
     */
    public Long getAccountForLoginWebUrl(String loginWebUrl) throws Exception {
        return getAccount("LOGINWEBURL", loginWebUrl);
    }

    public Long getAccountForLoginUrl(String loginUrl) throws Exception {
        return getAccount("LOGINURL", loginUrl);
    }

    /** The account whose column holds the value, or null. */
    Long getAccount(String columnName, Object value) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("Account").getValue("Account", "ACCOUNTID", new Criteria(Column.getColumn("Account", columnName), value, 0));
    }
}
