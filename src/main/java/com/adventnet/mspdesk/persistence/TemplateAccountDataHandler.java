package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Stores a template row once per account chosen in the request.
 */
public class TemplateAccountDataHandler {

	/**
	 * Account 0 stands for every account, when the global checkbox parameter is "true"; else the
	 * accounts are the ids in the for-each parameter. On "update" the earlier rows of row's table
	 * are deleted first.
	 */
	protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception {
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		ArrayList<Long> accountIds = new ArrayList<>();
		if ("true".equals(req.getParameter(dataRow.getGlobalCheckBox()))) {
			accountIds.add(0l);
		} else {
			String ids = req.getParameter(dataRow.getForEach().substring(6));
			for (String id : ids.replaceAll("\\[", "").replaceAll("\\]", "").split(Pattern.quote(dataRow.getSeperator()))) {
				if (!id.isBlank()) {
					accountIds.add(Long.valueOf(id.trim()));
				}
			}
		}
		if ("update".equals(operation)) {
			dobj.deleteRows(row.getTableName(), null);
		}
		for (Long accountId : accountIds) {
			Row accountRow = row.clone();
			accountRow.set("ACCOUNTID", accountId);
			dobj.addRow(accountRow);
		}
	}
}
