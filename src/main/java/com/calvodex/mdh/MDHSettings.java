/*
 * Reads the default helpdesk id from GlobalConfig, using CATEGORY "MDH" and PARAMETER
 * "DEFAULT_HELPDESK_ID". The table is read again on every call, and the text value is turned into
 * a Long.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** GlobalConfig MDH / DEFAULT_HELPDESK_ID, or null when it is not set. */
    public Long getDefaultHelpdeskId() throws Exception {
        Criteria helpdeskCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MDH", 0);
        helpdeskCrit = helpdeskCrit.and(Column.getColumn("GlobalConfig", "PARAMETER"), "DEFAULT_HELPDESK_ID", 0);
        String helpdeskId = (String) DataAccessUtil.getInstance().get("GlobalConfig").getValue("GlobalConfig", "PARAMVALUE", helpdeskCrit);
        // A PARAMVALUE of "3" becomes 3L. Text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        return helpdeskId == null ? null : Long.valueOf(helpdeskId);
    }
}
