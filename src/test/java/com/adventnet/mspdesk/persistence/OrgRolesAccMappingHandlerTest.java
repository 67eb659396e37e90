/*
 * Checks which role mapping rows get an ACCOUNTID from OrgRolesAccMappingHandler. It builds a
 * one-row DataObject, runs the handler and reads the row back. Site 10 is expected to map to
 * account 5 and department 20 to account 6. Organization and region rows are expected to stay
 * without an account.
 */
package com.adventnet.mspdesk.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.Test;

class OrgRolesAccMappingHandlerTest {

    private static Row handle(String table, String column, Object value) throws Exception {
        Row row = new Row(table);
        row.set(column, value);
        DataObject dobj = new DataObject();
        dobj.addRow(row);
        // The helper returns the same row it added, so only changes made to that row in place are
        // checked.
        new OrgRolesAccMappingHandler().handleDataObject(dobj);
        return row;
    }

    @Test
    void siteAndDepartmentRowsGetTheirAccount() throws Exception {
        assertEquals(5L, handle("SiteRoleToUserMapping", "SITEID", 10L).get("ACCOUNTID"));
        assertEquals(6L, handle("DeptRoleToUserMapping", "DEPTID", 20L).get("ACCOUNTID"));
        assertNull(handle("OrganizationRoleToUserMapping", "ORGID", 1L).get("ACCOUNTID"));
        assertNull(handle("RegionRoleToUserMapping", "REGIONID", 1L).get("ACCOUNTID"));
    }

    @Test
    void departmentRowWithoutDepartmentThrows() {
        // The department row carries USERID but no DEPTID, and the handler is expected to fail
        // with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> handle("DeptRoleToUserMapping", "USERID", 100L));
    }
}
