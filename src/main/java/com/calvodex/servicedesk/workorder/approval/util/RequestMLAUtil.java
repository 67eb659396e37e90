/*
 * Finds the approver recorded in ApprovalDetails for an approval key, reading the table again on
 * every call.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class RequestMLAUtil {

    private static final RequestMLAUtil INSTANCE = new RequestMLAUtil();

    public static RequestMLAUtil getInstance() {
        return INSTANCE;
    }

    /** The approver of the approval key, or null; the approval id narrows it when given. */
    public Long getApproverId(Long approvalId, String key) throws Exception {
        Criteria approvalCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALKEY"), key, 0);
        // With a null approval id, the lookup uses the key alone.
        if (approvalId != null) {
            approvalCrit = approvalCrit.and(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        }
        return (Long) DataAccessUtil.getInstance().get("ApprovalDetails").getValue("ApprovalDetails", "APPROVERID", approvalCrit);
    }
}
