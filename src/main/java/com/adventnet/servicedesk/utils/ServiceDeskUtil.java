package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    // The installed licence's edition. No licence is installed here, so it stays null and the
    // MSP and SCP features stay off.
    private String licenseEdition = null;

    private DataObject globalConfigDO = null;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMSPLicense() {
        return "MSP".equals(licenseEdition);
    }

    public boolean isSCPLicense() {
        return "SCP".equals(licenseEdition);
    }

    public static boolean isMSPOrSCP() {
        return INSTANCE.isMSPLicense() || INSTANCE.isSCPLicense();
    }

    /** The user id stored in the session at login, or null. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (Long) session.getAttribute("userID");
    }

    /** GlobalConfig, read once. */
    public synchronized DataObject getGlobalConfigCache() throws Exception {
        if (globalConfigDO == null) {
            globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig");
        }
        return globalConfigDO;
    }

    public String getUserType(Long userId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SDUser").getValue("SDUser", "USERTYPE", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
    }

    /** USERID to NAME of every technician. */
    public HashMap getAllTechnician() throws Exception {
        HashMap technicians = new HashMap();
        Iterator rows = DataAccessUtil.getInstance().get("SDUser").getRows("SDUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if ("Technician".equals(row.get("USERTYPE"))) {
                technicians.put(row.get("USERID"), row.get("NAME"));
            }
        }
        return technicians;
    }

    /** The user id of the thread's request context, or null. */
    public Long getUserId() {
        HashMap resources = MSPThreadLocal.get();
        return resources == null ? null : (Long) resources.get("2");
    }

    public Long getUserIdFromAPIContext() {
        return getUserId();
    }
}
