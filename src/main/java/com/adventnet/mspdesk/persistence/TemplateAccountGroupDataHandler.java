/*
 * Adds account-group handling to template account handling for request templates. handleOperation
 * reads the associated_account_groups request parameter and stores the template-to-group mapping.
 * It then rewrites the request's base map so the inherited handler sees either the global flag or
 * concrete account ids. Finally it runs the superclass inside a thread-local scope that holds the
 * rebuilt request wrapper. With no groups, it drops existing mappings on update and delegates
 * directly. getAccountIdsForAccountGroup turns the same parameter into account ids.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.mspdesk.util.MSPTemplateAccountGroupUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;

public class TemplateAccountGroupDataHandler extends TemplateAccountDataHandler {

	@Override
	protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception {
		String insertValueStr = dataRow.getForEach();
		String globalCheckBox = dataRow.getGlobalCheckBox();

		// Drops the first six characters of the for-each value; the rest is used below as the
		// base-map key for the account list.
		insertValueStr = insertValueStr.substring(6, insertValueStr.length());
		String entityName = "request_template";
		MSPTemplateAccountGroupUtil templateAgUtil = MSPTemplateAccountGroupUtil.getInstance(entityName);
		MSPAGMappingUtil mspAGUtil = MSPAGMappingUtil.getInstance(entityName);
		MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String accountGroups = req.getParameter("associated_account_groups");
		if (accountGroups != null && !("[]".equals(accountGroups))) {
			// A value such as "[3,7]" becomes "3,7" and splits into the ids "3" and "7".
			accountGroups = accountGroups.replaceAll("\\[", "").replaceAll("\\]", "");
			String[] accountGroupsIds = accountGroups.split(",");
			templateAgUtil.mapEntityToAccountGroup(dobj, accountGroupsIds, entityName,
					"update".equals(operation));
			Object baseObj = req.getBaseObj();
			if (baseObj instanceof HashMap newBaseObj) {
				Long[] accGroupsIds = Stream.of(accountGroupsIds).map(Long::valueOf).toArray(Long[]::new);
				// The separator is written first as the default under this key; the branches below
				// may put the global flag or a JSON array of account ids instead.
				newBaseObj.put(insertValueStr, dataRow.getSeperator());
				if (agUtil.isContainsAllAccAgs(accGroupsIds)) {
					newBaseObj.put(globalCheckBox, Boolean.TRUE);
				} else if (mspAGUtil.isSkipAGCriteria()) {
					Long[] accIds = agUtil.getAccountIdsOfAccountGroups(accGroupsIds);
					JSONArray accIdsArray = Stream.of(accIds).collect(JSONArray::new, JSONArray::put, JSONArray::putAll);
					newBaseObj.put(insertValueStr, accIdsArray);
				}
				SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(newBaseObj, false);
				HashMap newResources = MSPThreadLocalScope.getCurrentMap();
				// Replaces the request wrapper under the same thread-local key "17" that was read
				// above, so the superclass reads the rebuilt parameters.
				newResources.put("17", reqWrapper);
				MSPThreadLocalScope.run(newResources, () -> super.handleOperation(dobj, dataRow, row, operation));
			}
		} else {
			if ("update".equals(operation)) {
				templateAgUtil.deleteAccountGroupMapping(dobj, entityName);
			}
			super.handleOperation(dobj, dataRow, row, operation);
		}
	}

	protected ArrayList<Long> getAccountIdsForAccountGroup() throws Exception {
		ArrayList<Long> accountIdsOfAccountGroups = new ArrayList();
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String accountGroups = req.getParameter("associated_account_groups");
		if (accountGroups != null && !("[]".equals(accountGroups))) {
			MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
			accountGroups = accountGroups.replaceAll("\\[", "").replaceAll("\\]", "");
			String[] accountGroupsIds = accountGroups.split(",");
			Long[] accGroupsIds = Stream.of(accountGroupsIds).map(Long::valueOf).toArray(Long[]::new);
			if (agUtil.isContainsAllAccAgs(accGroupsIds)) {
				// When isContainsAllAccAgs holds for the chosen ids, the method returns a single 0
				// entry instead of listing account ids.
				accountIdsOfAccountGroups.add(0l);
			} else {
				Long[] accIds = agUtil.getAccountIdsOfAccountGroups(accGroupsIds);
				accountIdsOfAccountGroups = (ArrayList<Long>) Arrays.stream(accIds).collect(Collectors.toList());
			}
		}
		// The list is empty when the parameter is missing or is exactly "[]".
		return accountIdsOfAccountGroups;
	}
}
