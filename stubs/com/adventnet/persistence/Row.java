// Stand-in for the persistence framework's Row: column values of one row of a table.
package com.adventnet.persistence;

import java.util.HashMap;

public class Row implements Cloneable {

    private final String tableName;
    private HashMap<String, Object> values = new HashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    @Override
    public Row clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = new HashMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
