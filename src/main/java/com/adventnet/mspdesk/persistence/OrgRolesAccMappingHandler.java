/*
 * Fills in the ACCOUNTID column of role-to-user mapping rows from the site or department each row
 * names. handleDataObject checks the four mapping tables in array order and handles only the first
 * one the data object contains. The three arrays are indexed by that same position. If no table is
 * present, the index stays 0, so the organization table is read and its rows are only logged.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgRolesAccMappingHandler implements CustomDataHandler{
    
    /**
     * The three arrays are parallel: index i gives the table, its entity id column and the entity
     * kind. The organization entry of the column array is never read, because organization rows
     * take the logging branch.
     */
    private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping"};
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ", "REGIONID", "DEPTID", "SITEID"};
	private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE"};
    private static Logger logger = Logger.getLogger(OrgRolesAccMappingHandler.class.getName());
    @Override
    public void handleDataObject(DataObject dObj) throws Exception {
        logger.log(Level.FINE, "In OrgRolesAccMappingHandler");
        Row rumRow;
        int assocEntityIndex = 0;
        
        
        for(int i = 0; i < ASSOCIATION_TABLES.length; i++){
            if(dObj.containsTable(ASSOCIATION_TABLES[i])){
                assocEntityIndex = i;
                break;
            }
        }
        logger.log(Level.FINE, "assocEntityIndex row added is: {0}", assocEntityIndex);
        Iterator rowItr = dObj.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
        while(rowItr.hasNext()){
            rumRow = (Row) rowItr.next();
            String assoEntity = ASSOCIATED_ENTITY[assocEntityIndex];
            
            if(assoEntity.equals("SITE") || assoEntity.equals("DEPARTMENT")){
                
                // The column value is concatenated into a string before Long.valueOf, so a null
                // column becomes "null" and throws NumberFormatException.
                Long entityVal =  Long.valueOf(""+ rumRow.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]));
                Long accId = null;
                if(assoEntity.equals("SITE")){
                    accId = AccountUtil.getInstance().getAccountForSite(entityVal);
                }
                else if(assoEntity.equals("DEPARTMENT")){
                    //get the site id of dept and then find the account
                    accId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(entityVal));
                }

                // The row is changed in place, so the new account id is carried in the caller's
                // data object.
                rumRow.set("ACCOUNTID", accId);
                logger.log(Level.FINE, "Account id set in OrgRolesAccMapping is {0} for entityVal {1}", new Object[]{accId, entityVal});
            }
            else{
                logger.log(Level.FINE,"OrgRolesAccMapping row not added using Handler.");
            } 
        }
    }
}
