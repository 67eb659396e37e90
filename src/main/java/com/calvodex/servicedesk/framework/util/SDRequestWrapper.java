/*
 * Wraps a parameter map by keeping the map itself, not a copy, so later changes to the map show
 * through. getParameter returns a value's toString, or null when the name is absent.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;

/**
 * A request's parameters held in a map.
 */
public class SDRequestWrapper {

    private final HashMap baseObj;

    public SDRequestWrapper(HashMap baseObj) {
        this.baseObj = baseObj;
    }

    public String getParameter(String name) {
        Object value = baseObj.get(name);
        return value == null ? null : value.toString();
    }

    public Object getBaseObj() {
        return baseObj;
    }
}
