/*
 * Each test sends a raw HTTP/1.1 GET over a socket to one embedded Tomcat shared by the whole
 * class, then checks the Set-Cookie and Location headers and the body that EchoServlet prints.
 * Requests for the root context and for the /app context both pass through the valve before they
 * reach the servlet. A test follows a session by reading JSESSIONID from one response with session
 * and sending it back as a cookie on the next request. setLicence writes the licence edition into
 * the ServiceDeskUtil singleton by reflection, and licenceOff sets it back to null after each
 * test.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The valve on the Host of an embedded Tomcat, driven over HTTP with the Host header of each case. */
class LoginCookiesValveBaseTest {

    /**
     * Static, so all tests share one server, which startTomcat starts once and stopTomcat stops
     * once.
     */
    private static Tomcat tomcat;
    /**
     * The port the OS chose for setPort(0), read back after start.
     */
    private static int port;

    /** Shows what the valve left on the request and session; "login" sets the session's userID as a login would. */
    static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The login branch runs before getSession(false) below, so a login creates the session
            // that the echo then reports; a value that is not a number makes Long.valueOf throw.
            if (req.getParameter("login") != null) {
                req.getSession().setAttribute("userID", Long.valueOf(req.getParameter("login")));
            }
            // getSession(false) creates no session of its own, so "nosession" means that neither
            // the valve nor a login made one.
            HttpSession session = req.getSession(false);
            // The simple class name shows whether the request was wrapped: RequestFacade when it
            // reaches the servlet unchanged, MSPHttpRequestWrapper in
            // accountLoginUrlForwardsToWelcomeFileBehindLicence.
            resp.getWriter().print(req.getServletPath() + " " + req.getClass().getSimpleName() + " oname=" + req.getAttribute("oname")
                    + " ACCOUNT_URIL=" + req.getAttribute("ACCOUNT_URIL") + " cxPortalId=" + req.getAttribute("cxPortalId") + " helpdesk=" + MDHThreadLocal.getHelpdesk()
                    + (session == null ? " nosession" : " loggedInUser=" + session.getAttribute("loggedInUser") + " himg=" + session.getAttribute("himg")));
        }
    }

    @BeforeAll
    static void startTomcat() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 lets the OS pick a free port, so parallel builds do not collide.
        tomcat.setPort(0);
        // Added to the Host pipeline rather than to a context, so requests for both contexts go
        // through the one valve.
        tomcat.getHost().getPipeline().addValve(new LoginCookiesValveBase());
        // The /app context lets noAccountMeansNoBranding check that /app/acme, whose servlet path
        // is /acme, gets no account.
        for (String path : new String[]{"", "/app"}) {
            Context context = tomcat.addContext(path, null);
            Tomcat.addServlet(context, "echo", new EchoServlet());
            // "/" is the default mapping, so every path reaches echo, and getServletPath returns
            // the whole path inside the context, such as "/acme".
            context.addServletMappingDecoded("/", "echo");
            // The welcome file is the target that the MSP licence forwards /acme to, and it shows
            // up as "/index.html".
            context.addWelcomeFile("index.html");
        }
        // getConnector creates the default HTTP connector when none exists; without this call
        // before start, nothing would listen on the port.
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @AfterEach
    void licenceOff() throws Exception {
        // The edition lives in a shared singleton, so a test that sets "SCP" or "MSP" would
        // otherwise change the results of the tests that run after it.
        setLicence(null);
    }

    /** Sets the licence edition that no code of the product sets. */
    private static void setLicence(String edition) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails every
        // test through licenceOff.
        Field field = ServiceDeskUtil.class.getDeclaredField("licenseEdition");
        field.setAccessible(true);
        field.set(ServiceDeskUtil.getInstance(), edition);
    }

    /** The raw response to a GET with the given Host header and session. */
    private static String get(String host, String path, String session) throws IOException {
        // A raw socket is used so that any Host header, such as "globex.test:8081", can be sent
        // while the connection still goes to 127.0.0.1.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // "Connection: close" makes the server close the socket after the response, so
            // readAllBytes below reaches end of stream instead of blocking.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + (session == null ? "" : "Cookie: JSESSIONID=" + session + "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String session(String response) {
        // \w+ stops at the ';' that follows the id; if the response sets no JSESSIONID, find fails
        // and group throws IllegalStateException.
        Matcher matcher = Pattern.compile("JSESSIONID=(\\w+)").matcher(response);
        matcher.find();
        return matcher.group(1);
    }

    @Test
    void liveEndpointPassesStraightOn() throws Exception {
        // The live feed path gets neither cookies nor a session.
        String response = get("acme.test", "/mcp/live/feed", null);
        assertFalse(response.contains("Set-Cookie"), response);
        assertTrue(response.contains("nosession"), response);
    }

    @Test
    void accountFromHostHostPortOrPathGetsBrandingOncePerAccount() throws Exception {
        // With no session, the host acme.test alone gives account 5 and sets all four branding
        // cookies, and the valve also puts the account and the header image on the request and
        // session.
        String byHost = get("acme.test", "/", null);
        for (String cookie : new String[]{"cli=5; Path=/", "limg=acme-l.png; Path=/", "himg=acme-h.png; Path=/", "oname=acme; Path=/"}) {
            assertTrue(byHost.contains("Set-Cookie: " + cookie), byHost);
        }
        assertTrue(byHost.contains("ACCOUNT_URIL=5") && byHost.contains("himg=acme-h.png"), byHost);
        // A host with a port still resolves, here to account 6.
        assertTrue(get("globex.test:8081", "/", null).contains("Set-Cookie: cli=6"));

        // On a host that matches no account, the first path segment /acme gives account 5; the
        // trailing space in "oname=acme " keeps the check from matching a longer name.
        String byPath = get("nowhere.test", "/acme", null);
        assertTrue(byPath.contains("Set-Cookie: cli=5") && byPath.contains("oname=acme "), byPath);
        String session = session(byPath);
        // The same session asking for the same account again gets no Set-Cookie, but switching to
        // /globex sets cli=6.
        assertFalse(get("nowhere.test", "/acme", session).contains("Set-Cookie"));
        assertTrue(get("nowhere.test", "/globex", session).contains("Set-Cookie: cli=6"));
    }

    @Test
    void noAccountMeansNoBranding() throws Exception {
        // Neither the host with a port nor the segment "nobody" matches an account.
        assertFalse(get("nowhere.test:9", "/nobody", null).contains("Set-Cookie: cli="));
        // shop.eu is an account's login URL, but a segment with a dot is not looked up.
        assertFalse(get("nowhere.test", "/shop.eu", null).contains("Set-Cookie: cli="));
        // Under the /app context, the segment acme gives no branding.
        assertFalse(get("acme.test", "/app/acme", null).contains("Set-Cookie: cli="));
    }

    @Test
    void mspOrganizationBrandsWhenLoginPageShowsMspDomain() throws Exception {
        // With LOGINPAGE/SHOWDOMAIN set to MSP_Account in the global config cache, an unmatched
        // host at "/" gets cli=1.
        Row showDomain = new Row("GlobalConfig");
        showDomain.set("CATEGORY", "LOGINPAGE");
        showDomain.set("PARAMETER", "SHOWDOMAIN");
        showDomain.set("PARAMVALUE", "MSP_Account");
        ServiceDeskUtil.getInstance().getGlobalConfigCache().addRow(showDomain);
        try {
            assertTrue(get("nowhere.test", "/", null).contains("Set-Cookie: cli=1"));
        } finally {
            // The finally block removes every LOGINPAGE row (comparator 0 is equal), so later
            // tests see no SHOWDOMAIN setting even when the assertion fails.
            ServiceDeskUtil.getInstance().getGlobalConfigCache().deleteRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", 0));
        }
    }

    @Test
    void loggedInRequesterGetsOwnAccountOnFirstRequest() throws Exception {
        // The first request logs user 100 in through the servlet; only the second request, with
        // that session, gets account 6 and loggedInUser=100.
        String session = session(get("nowhere.test", "/?login=100", null));
        String response = get("nowhere.test", "/", session);
        assertTrue(response.contains("Set-Cookie: cli=6") && response.contains("loggedInUser=100"), response);
    }

    @Test
    void userOfMissingAccountGetsCookiesCleared() throws Exception {
        // User 102's account gives no branding, so every branding cookie is sent empty with
        // Max-Age=0, even though the host acme.test names account 5.
        String session = session(get("nowhere.test", "/?login=102", null));
        String response = get("acme.test", "/", session);
        for (String cookie : new String[]{"cli", "limg", "himg", "oname"}) {
            assertTrue(response.contains("Set-Cookie: " + cookie + "=; Max-Age=0"), response);
        }
    }

    @Test
    void customerPortalBehindScpLicence() throws Exception {
        // Without the SCP edition, a portal path is not redirected.
        assertFalse(get("nowhere.test", "/portal/acmeportal", null).contains("Location:"));
        setLicence("SCP");
        String redirect = get("nowhere.test", "/portal/acmeportal?login=100", null);
        assertTrue(redirect.contains("Location: /cxportal/acmeportal"), redirect);
        // The redirect ends the request, so the servlet never logged user 100 in.
        assertTrue(get("nowhere.test", "/", session(redirect)).contains("loggedInUser=null"));
        assertFalse(get("nowhere.test", "/portal/unknown", null).contains("Location:"));

        // 31536000 seconds is 365 × 24 × 3600, a cookie that lasts one year; the parameter also
        // becomes the cxPortalId request attribute.
        String requester = get("nowhere.test", "/?cxPortalId=p1", null);
        assertTrue(requester.contains("Set-Cookie: cxPortalId=p1; Max-Age=31536000") && requester.contains("cxPortalId=p1 "), requester);
        // For logged-in user 101, the same parameter clears the cxPortalId cookie instead of
        // setting it.
        String session = session(get("nowhere.test", "/?login=101", null));
        assertTrue(get("nowhere.test", "/?cxPortalId=p1", session).contains("Set-Cookie: cxPortalId=; Max-Age=0"));
    }

    @Test
    void accountLoginUrlForwardsToWelcomeFileBehindLicence() throws Exception {
        // With no licence, /acme reaches the servlet unwrapped, with servlet path /acme.
        assertTrue(get("nowhere.test", "/acme", null).contains("/acme RequestFacade"));
        setLicence("MSP");
        // Under MSP, the bare account path is forwarded to the welcome file, while a deeper path
        // such as /acme/list is served through the wrapper.
        assertTrue(get("nowhere.test", "/acme", null).contains("/index.html"));
        assertTrue(get("nowhere.test", "/acme/list", null).contains("MSPHttpRequestWrapper"));
    }

    @Test
    void approvalLinkBrandsForNonTechnicianApproverBehindMspLicence() throws Exception {
        // The approval link is completed with a different KEY in each request: k-ann or k-tom.
        String link = "/?MODULE=Request&approval_id=1&KEY=";
        // Without a licence, the approval key is ignored and the host's account 5 brands the page.
        assertTrue(get("acme.test", link + "k-ann", null).contains("Set-Cookie: cli=5"));
        setLicence("MSP");
        // Under MSP, key k-ann brands with account 6 and leaves the helpdesk thread local null,
        // while k-tom keeps the host's account 5.
        String response = get("acme.test", link + "k-ann", null);
        assertTrue(response.contains("Set-Cookie: cli=6") && response.contains("helpdesk=null"), response);
        assertTrue(get("acme.test", link + "k-tom", null).contains("Set-Cookie: cli=5"));
    }
}
