/*
 * Writes EntityAccountGroupMapping rows that tie an entity name to account group ids. All changes
 * go into the caller's DataObject.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Maps an entity to account groups with EntityAccountGroupMapping rows. One instance serves every
 * entity, since the methods name it.
 */
public class MSPTemplateAccountGroupUtil {

    private static final MSPTemplateAccountGroupUtil INSTANCE = new MSPTemplateAccountGroupUtil();

    /**
     * The entity name is ignored, and every caller gets the same instance.
     */
    public static MSPTemplateAccountGroupUtil getInstance(String entityName) {
        return INSTANCE;
    }

    public void mapEntityToAccountGroup(DataObject dobj, String[] groupIds, String entityName, boolean isUpdate) throws Exception {
        // Deleting first means the rows added below are not removed again. On update with no group
        // ids, the entity is left with no mappings.
        if (isUpdate) {
            deleteAccountGroupMapping(dobj, entityName);
        }
        for (String groupId : groupIds) {
            Row mappingRow = new Row("EntityAccountGroupMapping");
            mappingRow.set("ENTITY", entityName);
            // Each id must be plain decimal text. Long.valueOf throws NumberFormatException on
            // brackets or spaces, for example "[1" or " 2".
            mappingRow.set("GROUPID", Long.valueOf(groupId));
            dobj.addRow(mappingRow);
        }
    }

    public void deleteAccountGroupMapping(DataObject dobj, String entityName) throws Exception {
        // Only this entity's mapping rows are deleted; rows for other entities stay.
        dobj.deleteRows("EntityAccountGroupMapping", new Criteria(Column.getColumn("EntityAccountGroupMapping", "ENTITY"), entityName, 0));
    }
}
