// Stand-in for the persistence framework's select query: DataAccess reads every column of its table.
package com.adventnet.ds.query;

public class SelectQueryImpl {

    private final Table table;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        // Every column is read, so the selected columns need no keeping.
    }

    public Table getTable() {
        return table;
    }
}
