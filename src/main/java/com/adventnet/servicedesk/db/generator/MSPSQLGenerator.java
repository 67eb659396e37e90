/*
 * Backs account-based SQL generation. getGeneratorMapForClassName loads the AccountBasedPage table
 * once into a static map from class name to a list of AccountBasedTable entries.
 * canAppendAccountCriteria takes the thread's user id (context key "2", through ServiceDeskUtil)
 * and checks whether that user has a TechnicianAccountMapping row.
 */
package com.adventnet.servicedesk.db.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPSQLGenerator {

    private static Logger logger = Logger.getLogger(MSPSQLGenerator.class.getName());

    /**
     * Stays null until the first lookup and is not reloaded afterwards, so AccountBasedPage rows
     * added later are not seen.
     */
    private static HashMap<String, ArrayList> generatorMap = null;

    /** The AccountBasedPage rows of the class, read once, or null when it has none. */
    public static synchronized ArrayList getGeneratorMapForClassName(String className) throws Exception {
        if (generatorMap == null) {
            HashMap<String, ArrayList> pages = new HashMap<>();
            Iterator rows = DataAccessUtil.getInstance().get("AccountBasedPage").getRows("AccountBasedPage");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String tablesToNotExist = (String) row.get("TABLESTONOTEXIST");
                // TABLESTOEXIST is split directly, so it must be non-null; "Request,Account"
                // becomes two names. A null TABLESTONOTEXIST stays null instead of becoming an
                // empty array.
                pages.computeIfAbsent((String) row.get("CLASSNAME"), name -> new ArrayList()).add(new AccountBasedTable(
                        ((String) row.get("TABLESTOEXIST")).split(","), tablesToNotExist == null ? null : tablesToNotExist.split(",")));
            }
            // The map is assigned only after every row has been read. If reading fails partway,
            // generatorMap stays null and the next call reads again.
            generatorMap = pages;
        }
        // Returns null for a class name that has no rows.
        return generatorMap.get(className);
    }

    /** True when the thread's user is a technician mapped to accounts; false when that can't be read. */
    public static boolean canAppendAccountCriteria() {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // Only whether a row is found matters; the TECHNICIANID value itself is not used.
            return DataAccessUtil.getInstance().get("TechnicianAccountMapping").getValue("TechnicianAccountMapping", "TECHNICIANID", new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), userId, 0)) != null;
        } catch (Exception e) {
            // Every failure, including one in the user id lookup, is logged and answered with
            // false.
            logger.log(Level.SEVERE, "Exception while reading TechnicianAccountMapping", e);
            return false;
        }
    }
}
