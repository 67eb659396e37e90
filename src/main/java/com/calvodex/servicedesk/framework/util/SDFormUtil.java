package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;

public class SDFormUtil {

    private static final SDFormUtil INSTANCE = new SDFormUtil();

    public static SDFormUtil getInstance() {
        return INSTANCE;
    }

    /** A request wrapper on the map, or on a copy of it. */
    public SDRequestWrapper loadMapToRequestWrapper(HashMap map, boolean copy) {
        return new SDRequestWrapper(copy ? new HashMap(map) : map);
    }
}
