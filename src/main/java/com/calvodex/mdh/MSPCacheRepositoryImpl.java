/*
 * Wraps the SDP cache repository with filtering and per-account routing driven by four key lists
 * read from text files in the server home's conf directory. Each add first checks those lists:
 * keys in the non-cached lists are dropped, and keys listed as account-based go to an LRU cache
 * whose entry id carries the account id from the per-thread MSPThreadLocal map, and in some cases
 * the user id. All other keys fall through to the superclass cache, and reads follow the same
 * routing. Reads with cloneData copy common collection types before returning them, and keys in a
 * monitor list log the writing user and stack trace on each add.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.DataObjectCache;
import com.adventnet.servicedesk.db.generator.AccountBasedTable;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPCacheRepositoryImpl extends SDPCacheRepositoryImpl {

    private static Logger logger = Logger.getLogger(MSPCacheRepositoryImpl.class.getName());

    /**
     * Exact keys, compared with the unmodified refId string; adds for them return null without
     * storing anything.
     */
    private HashSet nonCachedTableKeys = null;
    /**
     * Compared after digits and hyphens are stripped, unless the key is an account-based static
     * key.
     */
    private HashSet nonCachedDynamicKeys = null;
    /**
     * Exact keys that are never stripped and are sent through the account-based LRU path.
     */
    private HashSet accountBasedStaticKeys = null;
    /**
     * Stripped keys that are sent through the account-based LRU path.
     */
    private HashSet accountBasedDynamicKeys = null;
    /**
     * Stripped key to the last tables list passed for it, so a later call with a null list can
     * reuse that list; it is only changed inside the synchronized processForAccountBasedCacheKey.
     */
    private HashMap cacheKeysTablesMap = new HashMap();
    /**
     * Remembers className+tablesList strings that already matched an account page, so later calls
     * skip the generator scan; entries are only added.
     */
    private ArrayList accountBasedKeys = new ArrayList();
    /**
     * Raw keys whose adds are logged through cacheMonitorLogger.
     */
    private ArrayList monitoredCaches = new ArrayList();
    private static Logger cacheMonitorLogger = Logger.getLogger("com.calvodex.mdh.CacheMonitor");

    /**
     * Appended to the stripped key to name the LRU cache, e.g. "RequestList_" becomes
     * "RequestList__ACC_LRU".
     */
    private static final String ACCOUNT_LRU_CACHEKEY_SUFFIX = "_ACC_LRU";//No i18N

    /**
     * Filled once in initialize from the superclass field through doField.
     */
    private DataObjectCache dataObjectCache = null;

    /**
     * Immutable value types that getFromCache and deepClone return or keep as they are, without
     * copying.
     */
    Class[] wrapperClasses = new Class[]{String.class, Long.class, Double.class, Integer.class, Float.class, Boolean.class, Byte.class, Character.class, Short.class};
    HashSet wrappersSet = new HashSet(Arrays.asList(wrapperClasses));
    // Reflective handle to the superclass's private "dataObjectCache" field
    private Field doField = null;

    /**
     * The lists are read from server.home + separator + "conf" + separator + file name; a missing
     * file yields an empty set. Any exception, including a NullPointerException when server.home
     * is unset, is printed and not rethrown.
     */
    public MSPCacheRepositoryImpl() {
        try {
            doField = MSPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
            doField.setAccessible(true);

            StringBuffer filePath = new StringBuffer(System.getProperty("server.home"));
            filePath.append(File.separator);
            filePath.append("conf");
            filePath.append(File.separator);
            String filePathStr = filePath.toString();
            nonCachedTableKeys = loadFileAsHashSet(new File(filePathStr + "NonCachedTableKeys.txt"));
            nonCachedDynamicKeys = loadFileAsHashSet(new File(filePathStr + "NonCachedDynamicKeys.txt"));
            accountBasedStaticKeys = loadFileAsHashSet(new File(filePathStr + "AccountBasedStaticCacheKeys.txt"));
            accountBasedDynamicKeys = loadFileAsHashSet(new File(filePathStr + "AccountBasedDynamicCacheKeys.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the superclass setup first, so the private field holds its cache before it is read
     * reflectively; the null check makes the copy happen once.
     */
    @Override
    public void initialize(int maxSize, boolean useSoftReference) {
        super.initialize(maxSize, useSoftReference);
        if (dataObjectCache == null) {
            try {
                dataObjectCache = (DataObjectCache) doField.get(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Because this is true, every add logs its key at INFO.
     */
    boolean debugMode = true;

    /**
     * Returns null when the key is filtered out or stored in the LRU cache; otherwise returns the
     * superclass result.
     */
    @Override
    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        String key = refId.toString();
        if (!monitoredCaches.isEmpty() && monitoredCaches.contains(key)) {
            cacheMonitorPrint(key, cachedData);
        }
        if (debugMode) {
            logger.log(Level.INFO, "adding cache for key :" + key);
            logger.log(Level.FINE, "with value : {0}", cachedData);
        }
        // This check uses the raw key, before stripping.
        if (nonCachedTableKeys.contains(key)) {
            return null;
        }

        boolean accountBasedStaticKey = accountBasedStaticKeys.contains(key);
        // Dynamic keys are reduced to their base, e.g. "RequestList_12-3" becomes "RequestList_",
        // before the dynamic and account lists are consulted.
        if (!accountBasedStaticKey) {
            key = getStrippedDynamicCacheKey(key);
        }
        if (nonCachedDynamicKeys.contains(key)) {
            return null;
        }

        if (accountBasedStaticKey || accountBasedDynamicKeys.contains(key)) {
            Properties additionalCacheProps = new Properties();
            // The unstripped refId is kept so the LRU entry id still carries the digits that
            // distinguish the entries.
            additionalCacheProps.put("originalKey", refId.toString());
            try {
                processForAccountBasedCacheKey(key, tablesList, additionalCacheProps);
                if (debugMode) {
                    logger.log(Level.FINE, "putting to cache key {0} and value stored is: {1}", new Object[]{key, cachedData});
                }
                String lruKey = additionalCacheProps.getProperty("lruKey");
                // lruKey stays null when the thread has no context, no tables list is known, or no
                // account page matches; the add then falls through to the superclass, as it does
                // after an exception.
                if (lruKey != null) {
                    CacheUtil.addToLRUCache(lruKey, additionalCacheProps.getProperty("lruId"), cachedData, tablesList);
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return super.addToCache(refId, cachedData, tablesList);
    }

    /**
     * If the user id cannot be read, a shorter message is logged instead; the stack is then logged
     * with one frame per line.
     */
    private void cacheMonitorPrint(String cacheKey, Object cachedData) {
        try
        {
            cacheMonitorLogger.log(Level.INFO, "The cache with key {0} is modified by the user {1}", new Object[]{cacheKey, ServiceDeskUtil.getInstance().getUserId()});
        } catch (Exception e)
        {
            cacheMonitorLogger.log(Level.INFO, "Couldn't get the username trying to modify the cache {0}", cacheKey);
        }
        if (debugMode) {
            cacheMonitorLogger.log(Level.FINE, "Cache value {0} ", cachedData);
        }
        StringBuffer stringBuffer = new StringBuffer();
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            stringBuffer.append(" " + trace[i] + "\r\n");
        }
        cacheMonitorLogger.log(Level.INFO, "Stack trace of thread trying to modify the {0} cache: {1}", new Object[]{cacheKey, stringBuffer});
    }

    /**
     * Returns false for null or for a key that is already monitored.
     */
    public boolean addCacheToMonitor(String cacheKey) {
        if (cacheKey != null && !monitoredCaches.contains(cacheKey)) {
            return monitoredCaches.add(cacheKey);
        } else {
            return false;
        }
    }

    /**
     * Uses the same stripping and account routing as addToCache but skips the non-cached checks;
     * an LRU read failure returns null rather than falling back to the superclass.
     */
    @Override
    public Object getFromCache(Object refId, List tablesList,boolean cloneData) {
        String key = refId.toString();

        Object obj = null;
        boolean accountBasedStaticKey = accountBasedStaticKeys.contains(key);
        String lruKey = null;
        if (!accountBasedStaticKey) {
            key = getStrippedDynamicCacheKey(key);
        }
        if (accountBasedStaticKey || accountBasedDynamicKeys.contains(key)) {
            Properties additionalCacheProps = new Properties();
            additionalCacheProps.put("originalKey", refId.toString());
            processForAccountBasedCacheKey(key, tablesList, additionalCacheProps);
            lruKey = additionalCacheProps.getProperty("lruKey");
            if (lruKey != null) {
                try {
                    obj = CacheUtil.getFromLRUCache(lruKey, additionalCacheProps.getProperty("lruId"));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to fetch from LRU cache:", e);
                    return null;
                }
            }
        }
        // The superclass is consulted only when no LRU key was produced, so an LRU miss returns
        // null.
        if (lruKey == null) {
            obj = super.getFromCache(refId, tablesList, cloneData);
        }

        // DataObjects are returned as is. HashMap and Hashtable get one extra level of copying
        // through deepClone, the other listed collections get a shallow clone, and wrapper values
        // are returned directly.
        if (cloneData && obj != null && !(obj instanceof DataObject)) {
            try {
                Object newObj = null;
                if (obj instanceof HashMap)
                {
                    newObj = deepClone((HashMap) obj);
                } else if (obj instanceof HashSet) {
                    newObj = ((HashSet) obj).clone();
                } else if (obj instanceof ArrayList) {
                    newObj = ((ArrayList) obj).clone();
                } else if (obj instanceof TreeMap) {
                    newObj = ((TreeMap) obj).clone();
                } else if (obj instanceof Hashtable)
                {
                    newObj = deepClone((Hashtable) obj);
                } else if (obj instanceof Vector) {
                    newObj = ((Vector) obj).clone();
                } else {
                    if (wrappersSet.contains(obj.getClass())) {
                        newObj = obj;
                    }
                }
                // Any other type, such as an array or a custom bean, leaves newObj null; the
                // exception is logged at FINE and the cached instance itself is returned.
                if (newObj == null) {
                    throw new CloneNotSupportedException("Clone not supported for the object " + obj.getClass());
                }
                return newObj;
            } catch (CloneNotSupportedException ex) {
                logger.log(Level.FINE, ex.getMessage());
                return obj;
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage());
                return obj;
            }
        } else {
            return obj;
        }
    }

    // Removes digits and hyphens so that dynamic keys map to their common base key
    private static String getStrippedDynamicCacheKey(String cacheKey) {
        // The regex removes every digit and hyphen, e.g. "Req-12_A3" becomes "Req_A".
        return cacheKey.replaceAll("(\\d|-)", "");
    }

    /**
     * Synchronized because it changes the shared cacheKeysTablesMap and accountBasedKeys. It only
     * sets lruKey and lruId in the properties when a rule applies, and leaves them absent
     * otherwise.
     */
    private synchronized void processForAccountBasedCacheKey(String key, List tablesList, Properties additionalCacheProperties) {
        try {
            HashMap threadlocalMap = MSPThreadLocal.get();
            // A non-null list replaces the remembered one; a null list picks up the last
            // remembered list, cast to ArrayList.
            if (tablesList != null) {
                cacheKeysTablesMap.put(key, tablesList);
            } else {
                if (cacheKeysTablesMap.containsKey(key)) {
                    tablesList = (ArrayList) cacheKeysTablesMap.get(key);
                }
            }
            if ((threadlocalMap != null) && (!threadlocalMap.isEmpty()) && (tablesList != null)) {
                // Thread context entries: "10" class name, "12" query params, "1" account id
                String className = (String) threadlocalMap.get("10");
                Map paramsMap = (Map) threadlocalMap.get("12");
                if (paramsMap != null && paramsMap.size() > 0) {
                    // The map's toString is appended, e.g. "Foo" with {a=1} gives "Foo{a=1}", so
                    // different query parameters give different memo and generator lookups.
                    className += paramsMap;
                }
                // Without an account id in the context, "-1" is used, and getAccountBasedCacheKey
                // may then append the user id.
                String accountId = "-1";
                String accId = (String) threadlocalMap.get("1");
                if (accId != null) {
                    accountId = accId;
                }
                // The memo string is className followed by the list's toString, e.g. "Foo[TableA,
                // TableB]".
                if (accountBasedKeys.contains(className + tablesList)) {
                    getAccountBasedCacheKey(key, accountId, tablesList, additionalCacheProperties);
                    return;
                }
                String[] tablesToExist = null;
                String[] tablesToNotExist = null;
                ArrayList accountPages = MSPSQLGenerator.getGeneratorMapForClassName(className);
                if (accountPages != null) {
                    Iterator accountPageIter = accountPages.iterator();
                    AccountBasedTable accountPage = null;
                    // The first page wins if all its tablesToExist are in the list and none of its
                    // tablesToNotExist are; a page with null tablesToExist never matches.
                    while (accountPageIter.hasNext()) {
                        accountPage = (AccountBasedTable) accountPageIter.next();
                        tablesToExist = accountPage.getTablesToExist();
                        tablesToNotExist = accountPage.getTablesToNotExist();
                        if ((tablesToExist != null) && (tablesList.containsAll(Arrays.asList(tablesToExist)))) {
                            if ((tablesToNotExist != null) && !containsNone(tablesList, Arrays.asList(tablesToNotExist))) {
                                continue;
                            } else {
                                getAccountBasedCacheKey(key, accountId, tablesList, additionalCacheProperties);
                                // This string is built after getAccountBasedCacheKey may have
                                // added TechnicianAccountMapping to the list, so the stored entry
                                // includes that table.
                                accountBasedKeys.add(className + tablesList);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception while getting modified key for cache");
            ex.printStackTrace();
        }
    }

    /**
     * For key "RequestList_", originalKey "RequestList_12" and account "5", this gives lruKey
     * "RequestList__ACC_LRU" and lruId "RequestList_12_5". It adds TechnicianAccountMapping to the
     * caller's list in place, so that list must be mutable.
     */
    private void getAccountBasedCacheKey(String key, String accountId, List tablesList, Properties additionalCacheProperties) {
        String originalKey = (String) additionalCacheProperties.get("originalKey");
        StringBuffer suffixToAdd = new StringBuffer("_").append(accountId);
        if (!tablesList.contains("TechnicianAccountMapping")) {
            tablesList.add("TechnicianAccountMapping");
        }
        // For account "0" or "-1", when account criteria can be appended, the API context user id
        // is added as well, e.g. "RequestList_12_-1_" followed by the id. A failure here leaves
        // the suffix without the user id.
        if (MSPSQLGenerator.canAppendAccountCriteria() && (("0".equals(accountId)) || ("-1".equals(accountId)))) {
            try {
                suffixToAdd.append("_").append(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting ServiceDeskUtil instance:", e);
            }
        }
        additionalCacheProperties.put("lruKey", key + ACCOUNT_LRU_CACHEKEY_SUFFIX);
        additionalCacheProperties.put("lruId", originalKey + suffixToAdd);
    }

    /**
     * Shallow-clones the map, then replaces the clone's values one level down.
     */
    private HashMap deepClone(HashMap hashMap) throws Exception {
        HashMap clonedMap = (HashMap) hashMap.clone();
        deepClone(hashMap, clonedMap);
        return clonedMap;
    }

    private Hashtable deepClone(Hashtable htable) throws Exception {
        Hashtable clonedMap = (Hashtable) htable.clone();
        deepClone(htable, clonedMap);
        return clonedMap;
    }

    /**
     * Walks the clone's keys and replaces each value: wrappers are kept, nested HashMaps are
     * deep-cloned recursively, and ArrayList and Vector are shallow-cloned. Other values,
     * including nested Hashtables, are shared. Replacing values of existing keys does not change
     * the key set, so the iteration continues safely. An exception is printed and the partly
     * processed clone is returned.
     */
    private Map deepClone(Map map, Map clonedMap) throws Exception {
        try {
            Iterator it = clonedMap.keySet().iterator();
            while (it.hasNext()) {
                Object newkey = it.next();
                Object deepobj = null;
                Object newobj = clonedMap.get(newkey);
                Class objClass = (newobj == null) ? null : newobj.getClass();
                if (wrappersSet.contains(objClass)) {
                    deepobj = newobj;
                } else if (newobj instanceof HashMap) {
                    deepobj = deepClone((HashMap) newobj);
                } else if (newobj instanceof ArrayList) {
                    deepobj = ((ArrayList) newobj).clone();
                } else if (newobj instanceof Vector) {
                    deepobj = ((Vector) newobj).clone();
                } else {
                    deepobj = newobj;
                }
                clonedMap.put(newkey, deepobj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return clonedMap;
    }

    /**
     * Returns one element per line, blank lines included; a missing file throws.
     */
    private ArrayList loadFileAsArrayList(File file) throws Exception {
        BufferedReader bufReader = new BufferedReader(new FileReader(file));
        String line = null;
        ArrayList filesList = new ArrayList();
        while ((line = bufReader.readLine()) != null) {
            filesList.add(line);
        }
        bufReader.close();
        return filesList;
    }

    /**
     * A missing file gives an empty set. Lines are taken verbatim, so surrounding spaces become
     * part of the key, and duplicate lines collapse into one entry.
     */
    protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
        HashSet<String> filesList = new HashSet();
        if (file.exists()) {
            BufferedReader bufReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                filesList.add(line);
            }
            bufReader.close();
        }
        return filesList;
    }

    /**
     * True when no element of check is in base, and also true when check is empty.
     */
    private boolean containsNone(List base, List check) {
        Iterator iter = check.iterator();
        Object element = null;
        while (iter.hasNext()) {
            element = iter.next();
            if (base.contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a miss, all TableDetails columns are loaded and stored through this class's addToCache,
     * so the key filters and account routing also apply to "TableDetailsDO".
     */
    public DataObject getTableDetailsDO() throws Exception {
        DataObject tableDetailsDo = (DataObject) getFromCache("TableDetailsDO");
        if (tableDetailsDo == null) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TableDetails"));
            sq.addSelectColumn(Column.getColumn("TableDetails", "*"));
            tableDetailsDo = DataAccessUtil.getInstance().get(sq);
            List tableNames = new ArrayList();
            tableNames.add("TableDetails");
            addToCache("TableDetailsDO", tableDetailsDo, tableNames);
        }
        return tableDetailsDo;
    }

    public boolean addNonCachedTableKeys(String key) {
        // The key is not yet in nonCachedTableKeys, so this null add still goes through the
        // routing and usually reaches the superclass. Only afterwards is the key listed, so later
        // adds for it are dropped.
        addToCache(key, null, null);             // Adding the key to cache
        return nonCachedTableKeys.add(key);
    }
   
    /**
     * Entries are compared with stripped keys, so pass the base form, e.g. "Foo_" rather than
     * "Foo_12"; returns false if the key is already present.
     */
    public boolean addNonCachedDynamicKeys(String key) {
        return nonCachedDynamicKeys.add(key);
    }
    
}
