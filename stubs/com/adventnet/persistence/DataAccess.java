// Stand-in for the persistence framework's DataAccess: reads a whole table over JDBC from the
// database at system property db.url, on one connection.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DataAccess {

    private static Connection connection = null;

    public static synchronized DataObject get(SelectQueryImpl query) throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("db.url"));
        }
        String tableName = query.getTable().getTableName();
        DataObject dataObject = new DataObject();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i).toUpperCase(), resultSet.getObject(i));
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}
