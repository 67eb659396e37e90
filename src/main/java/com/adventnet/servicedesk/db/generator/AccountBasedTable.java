package com.adventnet.servicedesk.db.generator;

/**
 * A page whose queries are account based when they read all of tablesToExist and none of
 * tablesToNotExist.
 */
public class AccountBasedTable {

    private final String[] tablesToExist;
    private final String[] tablesToNotExist;

    public AccountBasedTable(String[] tablesToExist, String[] tablesToNotExist) {
        this.tablesToExist = tablesToExist;
        this.tablesToNotExist = tablesToNotExist;
    }

    public String[] getTablesToExist() {
        return tablesToExist;
    }

    public String[] getTablesToNotExist() {
        return tablesToNotExist;
    }
}
