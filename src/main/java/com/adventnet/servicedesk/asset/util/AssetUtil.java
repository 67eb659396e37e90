/*
 * Looks up which site a department belongs to by reading the Department table.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AssetUtil {

    private static final AssetUtil INSTANCE = new AssetUtil();

    public static AssetUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Takes a department id and returns that department's SITEID.
     */
    public Long getSiteDepartment(Long deptId) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("Department").getValue("Department", "SITEID", new Criteria(Column.getColumn("Department", "DEPTID"), deptId, 0));
    }
}
