/*
 * A Tomcat valve that prepares each request before passing it down the pipeline. It sets account
 * branding cookies and session attributes, routes customer-portal URLs, and wraps the request for
 * MSP or SCP setups. invoke resolves the logged-in user and their account and derives an account
 * from the host, path or an approval key through getAccIDFromRequest. It then pushes that
 * account's cookies and the cli, limg and himg attributes through setAccountImage, or clears them
 * when account cookies are not allowed. The session cli attribute is the shared state that decides
 * whether cookies must be refreshed, and a response committed by a redirect stops the chain.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class LoginCookiesValveBase extends ValveBase {

    private static Logger logger = Logger.getLogger(LoginCookiesValveBase.class.getName());


    @Override
    public void initInternal() throws LifecycleException {
        super.initInternal();

    }

    /**
     * Takes the cookies and image values that getLoginCookies prepared for the account and scopes
     * each cookie to path "/" so every page sees it. It also copies the account id and images into
     * both the request and the session. The session cli value is what invoke later compares to
     * detect an account change. A missing entry in the hash throws NullPointerException, which
     * invoke catches and logs.
     */
    private void setAccountImage(HttpServletRequest request, HttpServletResponse response, Long accountId) throws Exception {
        request.getCookies();

        Hashtable loginHash = MSPDeskUtil.getInstance().getLoginCookies(accountId);
        logger.log(Level.FINE, "loginhash::: {0}", loginHash);
        Cookie acc_id = (Cookie) loginHash.get("ACC_ID_C");
        Cookie log_img = (Cookie) loginHash.get("LOG_IMG_C");
        Cookie head_img = (Cookie) loginHash.get("HEAD_IMG_C");
        Cookie login_uri = (Cookie) loginHash.get("Login_URI_C");
        acc_id.setPath("/");
        log_img.setPath("/");
        head_img.setPath("/");
        login_uri.setPath("/");
        response.addCookie(acc_id);
        response.addCookie(log_img);
        response.addCookie(head_img);
        response.addCookie(login_uri);

        Long accId = (Long) loginHash.get("ACC_ID");
        request.setAttribute("cli", accId.toString());
        request.setAttribute("limg", loginHash.get("LOG_IMG"));
        request.setAttribute("himg", loginHash.get("HEAD_IMG"));
        HttpSession sess = request.getSession(true);
        sess.setAttribute("cli", accId.toString());
        sess.setAttribute("limg", loginHash.get("LOG_IMG"));
        sess.setAttribute("himg", loginHash.get("HEAD_IMG"));


    }
    
    public void invoke(Request request, Response response) throws IOException, ServletException {
        HttpServletRequest req = request;
        HttpServletResponse resp = response;
        req.setCharacterEncoding("UTF-8");
        String url = req.getRequestURI();
        // Requests under /mcp/live are marked async-capable and passed on at once, skipping all
        // account and portal handling.
        if(url != null && url.startsWith("/mcp/live")){
           setAsyncSupported(true);
           getNext().invoke(request, response);
           return;
        }
        HttpSession ssn = req.getSession();
        // Failures in the account block are only logged, and processing continues to the portal
        // handling and the next valve.
        try {
            MSPDeskUtil.getInstance().handleForAccountURI(req,resp);
            Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                handleCxportalURLRedirection(req, resp);
                handleForCustomerPortal(req, resp, userId);
            }
            Long userAccount = null;
            if (userId != null) {
                userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            }
            // If the user's account may not receive account cookies, the four account cookies are
            // cleared instead.
            if (MSPDeskUtil.getInstance().canSetAccountCookies(userAccount)) {
                Long accountId = getAccIDFromRequest(req);
                boolean updateCookieVal = false;
                // updateCookieVal becomes true only when the session already holds an account id
                // and the request now resolves to a different one. For example, session cli "5"
                // with request account 8 forces a refresh, while a null request account never
                // does.
                if (ssn.getAttribute("cli") != null && accountId != null) {
                    if (!ssn.getAttribute("cli").equals(accountId.toString())) {
                        updateCookieVal = true;
                    }
                }
                logger.log(Level.FINE,"updateCookieVal-> {0}", updateCookieVal);
                
                // Cookies are written only for the root context path, and only on the first pass
                // of a session or after an account change.
                if ("".equals(req.getContextPath()) && (ssn.getAttribute("cli") == null || updateCookieVal)) {
                    if(accountId == null){
                        // With no account from the host or path, the code falls back to the MSP
                        // organization when the GlobalConfig row with CATEGORY LOGINPAGE and
                        // PARAMETER SHOWDOMAIN has the value MSP_Account.
                        Criteria domainCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", 0);
                        domainCrit = domainCrit.and(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOWDOMAIN", 0);
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                        String domainParameter = (String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", domainCrit);
                        if (domainParameter != null && domainParameter.equals("MSP_Account")) {
                            accountId = AccountUtil.getInstance().getMSPOrganization();
                        }
                    }
                    if (accountId != null) {
                        logger.log(Level.FINE, "Accountid::: {0} and request path is :::::::::::::::::::::::::::: {1}", new Object[]{accountId, req.getContextPath()});
                        setAccountImage(req, resp, accountId);
                        req.setAttribute("ACCOUNT_URIL", accountId);
                    }
                }
                // This runs once per session: the first request with a logged-in user stores that
                // user's id, and the user's own account then overwrites the images set above.
                if (ssn.getAttribute("loggedInUser") == null) {
                    if (userId != null) {
                        ssn.setAttribute("loggedInUser", userId.toString());
                        if (userAccount != null) {
                            setAccountImage(req, resp, userAccount);
                        }
                    }
                }
            }else{
                clearAccountCookie(response);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while invoking LoginCookiesValve", ex);
        }
        if (ServiceDeskUtil.isMSPOrSCP()) {
            HttpServletRequest servletRequest = request.getRequest();
            String servletPath = servletRequest.getServletPath();
            logger.log(Level.FINE, "servletName:::{0}", servletPath);
            // The above servletPath contains null for strange requests .
            if ((servletPath == null) || !(servletPath.equals("/ntlmv2"))) {
                try {
                    String[] pathSegments = servletPath == null ? new String[0] : servletPath.split("/");
                    // Forwards to the first welcome file only when the servlet path is a single
                    // segment that names a known account login URL. "/sales" qualifies, but
                    // "/sales/home" does not because it has a slash after position 0. The length
                    // check comes first, so servletPath is non-null when indexOf runs.
                    if ((pathSegments.length > 1) && MSPFactory.getAccountUtil().getAccountForLoginUrl(pathSegments[1]) != null && servletPath.indexOf("/", 1) == -1) {
                        String[] welcomeFiles = request.getContext().findWelcomeFiles();
                        request.getRequestDispatcher(welcomeFiles[0]).forward(request, response);
                        return;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in LoginCookiesValve {0}", e.getMessage());
                }
                // Every request that is not /ntlmv2 and was not forwarded above is wrapped here,
                // so later valves and servlets see the MSPHttpRequestWrapper.
                MSPHttpRequestWrapper requestWrapper = new MSPHttpRequestWrapper(servletRequest);
                request.setRequest(requestWrapper);
            }
        }
        // A response already redirected above goes no further down the chain.
        if (response.isAppCommitted()) {
            return;
        }
        getNext().invoke(request, response);
    }

    public Cookie setCookie(String cookieName, String value) {
        // One year: 365 * 24 * 60 * 60 = 31,536,000 seconds.
        return setCookie(cookieName, value, 365 * 24 * 60 * 60);
    }

    public Cookie setCookie(String cookieName, String value, int maxAge) {
        Cookie cookie = new Cookie(cookieName, value);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /**
     * A max age of 0 tells the browser to delete each cookie, and the "/" path must match the path
     * the cookie was set with or the browser keeps the old one.
     */
    private void clearAccountCookie(HttpServletResponse response) {
        Cookie acc_id = setCookie("cli", "",0);
        Cookie log_img = setCookie("limg", "",0);
        Cookie head_img = setCookie("himg", "",0);
        Cookie login_uri = setCookie("oname", "",0);
        acc_id.setPath("/");
        log_img.setPath("/");
        head_img.setPath("/");
        login_uri.setPath("/");
        response.addCookie(acc_id);
        response.addCookie(log_img);
        response.addCookie(head_img);
        response.addCookie(login_uri);
    }

    /**
     * Lookups run in order, and each later one runs only while the id is still null. First comes
     * the bare server name, then name:port such as "host:8080", then the first servlet path
     * segment if it has no dot. So "/sales" is tried but "/login.do" is not. The approval step at
     * the end can override any of these.
     */
    private Long getAccIDFromRequest(HttpServletRequest req) throws Exception {
        Long accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName());
        
        if(accountId == null){
            accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName()+":"+req.getServerPort());
        }
        logger.log(Level.FINE, "accountID from login web url is :{0}", accountId);
        String servletPath = req.getServletPath();
        logger.log(Level.FINE, "From LoginCookiesValve URL: {0}", servletPath);
        String[] pathSegments = servletPath == null ? new String[0] : servletPath.split("/");
        if (accountId == null && pathSegments.length > 1 && pathSegments[1] != null) {
            if(pathSegments[1].indexOf(".") == -1){
                accountId = AccountUtil.getInstance().getAccountForLoginUrl(pathSegments[1]);
            }
            
        }
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
            // For approval links under an MSP license, the approver found by KEY decides the
            // account unless that approver is a technician. The helpdesk id is switched to the
            // default for the user-type and account lookups and restored in finally, even when
            // they fail.
            if("Request".equals(req.getParameter("MODULE")) && req.getParameter("approval_id")!=null && req.getParameter("KEY") != null){
                Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
                try{
                    String key = req.getParameter("KEY");
                    Long approverID = RequestMLAUtil.getInstance().getApproverId(null, key);
                    MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType(approverID))){
                        accountId = AccountUtil.getInstance().getRequesterAccount(approverID);
                        }
                    logger.log(Level.FINE,"accountID for approval login Page :{0}",accountId);
                }
                catch(Exception er){
                    logger.log(Level.SEVERE,"Exception occurred while getting user based account id for login page :{0}",er);
                }
                finally{
                    MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
                }

            }
        }
        return accountId;
    }
    
    private void handleForCustomerPortal(HttpServletRequest request,HttpServletResponse response, Long userId) throws Exception {
		Cookie portalCookie = null;
		// Technicians get the cxPortalId cookie removed with max age 0. Other users get it set for
		// one year from the cxPortalId parameter, and nothing is sent when that parameter is
		// absent.
		if (userId != null && ServiceDeskUtil.getInstance().getAllTechnician().keySet().contains(userId)) {
			portalCookie = setCookie("cxPortalId", "",0);
		} else {
			String cxPortalId = request.getParameter("cxPortalId");
			if (cxPortalId != null) {
				request.setAttribute("cxPortalId", cxPortalId);
				portalCookie = setCookie("cxPortalId", cxPortalId);
			}
		}
		if (portalCookie != null) {
			response.addCookie(portalCookie);
		}
	}

    private void handleCxportalURLRedirection(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String cxPortalUrlRegex = "/portal/[A-Za-z0-9]{2,60}";
        String uri = request.getRequestURI();
        // matches needs the whole URI to fit, so "/portal/abc" qualifies but "/portal/abc/x" or a
        // one-character id does not; substring(8) then yields "abc" and the redirect goes to
        // "/cxportal/abc".
        if (uri != null && uri.startsWith("/portal/")  && uri.matches(cxPortalUrlRegex)) {
            String portalUrl = uri.substring(8);// strip the "/portal/" prefix
                if (MSPDeskUtil.getInstance().isCxPortalURL(portalUrl)) {
                    MSPDeskUtil.getInstance().trackCxPortalAccess(portalUrl);
                    String redirectionURL = "/cxportal/"+portalUrl;
                    response.sendRedirect(redirectionURL);
                }
        }
    }
}
