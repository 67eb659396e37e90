package com.adventnet.servicedesk.tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the MSP and SCP editions hand it on.
 */
public class MSPHttpRequestWrapper extends HttpServletRequestWrapper {

    public MSPHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
