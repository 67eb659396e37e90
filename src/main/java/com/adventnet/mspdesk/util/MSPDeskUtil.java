package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Account branding and customer portal lookups for the login pages.
 */
public class MSPDeskUtil {

    private static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());
    private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

    public static MSPDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The account's branding: cookies cli, limg, himg and oname under ACC_ID_C, LOG_IMG_C,
     * HEAD_IMG_C and Login_URI_C, and ACC_ID, LOG_IMG and HEAD_IMG as values.
     */
    public Hashtable getLoginCookies(Long accountId) throws Exception {
        DataObject accountDO = DataAccessUtil.getInstance().get("Account");
        Criteria accountCrit = new Criteria(Column.getColumn("Account", "ACCOUNTID"), accountId, 0);
        Long accId = (Long) accountDO.getValue("Account", "ACCOUNTID", accountCrit);
        String loginImage = (String) accountDO.getValue("Account", "LOGINIMAGE", accountCrit);
        String headerImage = (String) accountDO.getValue("Account", "HEADERIMAGE", accountCrit);
        Hashtable loginHash = new Hashtable();
        loginHash.put("ACC_ID_C", new Cookie("cli", accId.toString()));
        loginHash.put("LOG_IMG_C", new Cookie("limg", loginImage));
        loginHash.put("HEAD_IMG_C", new Cookie("himg", headerImage));
        loginHash.put("Login_URI_C", new Cookie("oname", (String) accountDO.getValue("Account", "LOGINURL", accountCrit)));
        loginHash.put("ACC_ID", accId);
        loginHash.put("LOG_IMG", loginImage);
        loginHash.put("HEAD_IMG", headerImage);
        return loginHash;
    }

    /** Marks the request with attribute "oname" when its first path segment is an account's login URL. */
    public void handleForAccountURI(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String servletPath = request.getServletPath();
        String[] segments = servletPath == null ? new String[0] : servletPath.split("/");
        if (segments.length > 1 && AccountUtil.getInstance().getAccountForLoginUrl(segments[1]) != null) {
            request.setAttribute("oname", segments[1]);
        }
    }

    /** True when the user has no account or an existing one. */
    public boolean canSetAccountCookies(Long userAccount) throws Exception {
        return userAccount == null || AccountUtil.getInstance().getAccount("ACCOUNTID", userAccount) != null;
    }

    public boolean isCxPortalURL(String portalUrl) throws Exception {
        return DataAccessUtil.getInstance().get("CxPortal").getValue("CxPortal", "PORTALURL", new Criteria(Column.getColumn("CxPortal", "PORTALURL"), portalUrl, 0)) != null;
    }

    public void trackCxPortalAccess(String portalUrl) {
        logger.log(Level.INFO, "Customer portal accessed: {0}", portalUrl);
    }
}
