// Stand-in for the persistence framework's Criteria: column-equals-value conditions joined by and.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Criteria {

    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** The comparator 0 means equal, the only one the callers use. */
    public Criteria(Column column, Object value, int comparator) {
        and(column, value, comparator);
    }

    public Criteria and(Column column, Object value, int comparator) {
        columns.add(column);
        values.add(value);
        return this;
    }

    public boolean matches(Row row) {
        for (int i = 0; i < columns.size(); i++) {
            if (!Objects.equals(row.get(columns.get(i).getColumnName()), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
