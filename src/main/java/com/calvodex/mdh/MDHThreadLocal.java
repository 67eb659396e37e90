/*
 * Keeps one helpdesk id per thread. A thread that never set one reads null, and a value stays
 * until that same thread replaces it.
 */
package com.calvodex.mdh;

/**
 * The helpdesk the thread works under.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK_ID.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK_ID.set(helpdeskId);
    }
}
