package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The thread's request context. Keys: "1" account id (String), "2" user id (Long), "10" class
 * name, "12" params Map, "17" SDRequestWrapper.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> RESOURCES = new ThreadLocal<>();

    public static HashMap get() {
        return RESOURCES.get();
    }

    public static void set(HashMap resources) {
        RESOURCES.set(resources);
    }
}
