/*
 * Reads per-entity account group settings from GlobalConfig. getInstance keeps one instance per
 * entity name. isSkipAGCriteria reads GlobalConfig again on every call, matching CATEGORY to the
 * entity name and PARAMETER to SKIP_AG_CRITERIA. The handler test inserts such a row for
 * "request_template" to change which accounts get stored.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An entity's account group mapping settings.
 */
public class MSPAGMappingUtil {

    private static final Map<String, MSPAGMappingUtil> INSTANCES = new ConcurrentHashMap<>();

    private final String entityName;

    private MSPAGMappingUtil(String entityName) {
        this.entityName = entityName;
    }

    public static MSPAGMappingUtil getInstance(String entityName) {
        // computeIfAbsent creates at most one instance per name, and the private constructor makes
        // this the only way to get one.
        return INSTANCES.computeIfAbsent(entityName, MSPAGMappingUtil::new);
    }

    /** True when GlobalConfig sets SKIP_AG_CRITERIA for the entity. */
    public boolean isSkipAGCriteria() throws Exception {
        Criteria skipCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), entityName, 0);
        skipCrit = skipCrit.and(Column.getColumn("GlobalConfig", "PARAMETER"), "SKIP_AG_CRITERIA", 0);
        // Only the exact text "true" counts; a null value, "TRUE" or any other text gives false.
        return "true".equals(DataAccessUtil.getInstance().get("GlobalConfig").getValue("GlobalConfig", "PARAMVALUE", skipCrit));
    }
}
