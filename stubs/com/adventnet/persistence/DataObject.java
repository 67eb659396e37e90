// Stand-in for the persistence framework's DataObject: rows kept by table name.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DataObject {

    private final LinkedHashMap<String, List<Row>> rowsByTable = new LinkedHashMap<>();

    public void addRow(Row row) {
        rowsByTable.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    public boolean containsTable(String tableName) {
        return rowsByTable.containsKey(tableName);
    }

    public Iterator getRows(String tableName) {
        return rowsByTable.getOrDefault(tableName, Collections.emptyList()).iterator();
    }

    /** The column's value in the first row that matches, or null when none does. */
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        for (Row row : rowsByTable.getOrDefault(tableName, Collections.emptyList())) {
            if (criteria.matches(row)) {
                return row.get(columnName);
            }
        }
        return null;
    }

    /** A null criteria deletes every row of the table. */
    public void deleteRows(String tableName, Criteria criteria) {
        List<Row> rows = rowsByTable.get(tableName);
        if (rows != null) {
            rows.removeIf(row -> criteria == null || criteria.matches(row));
        }
    }
}
