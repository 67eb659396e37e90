package com.adventnet.mspdesk.persistence;

/**
 * How a row is stored per account: forEach names the request parameter holding the account ids
 * ("param:" and its name), globalCheckBox the parameter that picks every account, seperator the
 * one between ids.
 */
public class DataRow {

    private final String forEach;
    private final String globalCheckBox;
    private final String seperator;

    public DataRow(String forEach, String globalCheckBox, String seperator) {
        this.forEach = forEach;
        this.globalCheckBox = globalCheckBox;
        this.seperator = seperator;
    }

    public String getForEach() {
        return forEach;
    }

    public String getGlobalCheckBox() {
        return globalCheckBox;
    }

    public String getSeperator() {
        return seperator;
    }
}
