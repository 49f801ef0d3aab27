/*
 * Reads ChangeLog flat table rows through one MQL query and turns each returned row into a
 * VPLMJChangeLogEvent. The where clause is built from the change action ids, the sync date, or
 * both, and rows are ordered by the modified column and then by the order column. The JSON text
 * from the kernel is wrapped and parsed with jakarta.json, and each row's selectdata object is
 * read column by column into the event constructor. The query result, parse results and joined id
 * list live in static fields, and the single entry point is synchronized on the class.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import matrix.db.Context;

public class VPLMJOperationSynchChangeLogAccess {
	/**
	 * Each constant is both a column reference in the MQL query and the exact key of that column
	 * in the selectdata JSON object, so renaming one changes both uses.
	 */
	private static String rowIdcol = "column[rowuuid]";
	private static String masterRowIdcol = "column[mrowuuid]";
	private static String actionIdcol = "column[ActionPhysicalId]";
	private static String userFactNamecol = "column[userfactName]";
	private static String targetPhysicalIdcol = "column[TargetPhysicalId]";
	private static String targetLogicalIdcol = "column[TargetLogicalId]";
	private static String targetMajorIdcol = "column[TargetMajorId]";
	private static String targetTypecol = "column[TargetType]";
	private static String ownerPhysicalIdcol = "column[OwnerPhysicalId]";
	private static String ownerLogicalIdcol = "column[OwnerLogicalId]";
	private static String ownerMajorIdcol = "column[OwnerMajorId]";
	private static String ownerTypecol = "column[OwnerType]";
	private static String instanceOfPhysicalIdcol = "column[InstanceOfPhysicalId]";
	private static String instanceOfLogicalIdcol = "column[InstanceOfLogicalId]";
	private static String instanceOfMajorIdcol = "column[InstanceOfMajorId]";
	private static String instanceOfTypecol = "column[InstanceOfType]";
	private static String derivedFromPhysicalIdcol = "column[DerivedFromPhysicalId]";
	private static String derivedFromLogicalIdcol = "column[DerivedFromLogicalId]";
	private static String derivedFromMajorIdcol = "column[DerivedFromMajorId]";
	private static String derivedFromTypecol = "column[DerivedFromType]";
	/**
	 * The only public column key, so it can also be read from outside this class.
	 */
	public static String operationcol = "column[operation]";
	private static String operationDatacol = "column[operationData]";
	private static String targetKindOfCol = "column[TargetTypeKindOf]";
	private static String ownerKindOfCol = "column[OwnerTypeKindOf]";
	private static String instanceOfKindOfCol = "column[InstanceOfTypeKindOf]";
	private static String derivedFromKindOfCol = "column[DerivedFromTypeKindOf]";
	private static String userFactOrderCol = "column[order]";
	private static String transactionCEStampCol = "column[CompCES]";
	private static String modifiedDateCol = "column[modificationDate]";
	private static String modifiedCol = "column[modified]";
	private static String originatedcol = "column[originated]";

	/**
	 * Static scratch state that each call overwrites; concurrent calls share it only one at a time
	 * because extractEventsFromChangeLog is synchronized.
	 */
	private static JsonReader jsonReader = null;
	private static JsonObject queryRetObject = null;
	private static JsonArray queryRetArray = null;
	private static StringReader reader = null;
	private static String queryRet = null;
	private static String changeIds = null;

	public static synchronized LinkedList<VPLMJChangeLogEvent> extractEventsFromChangeLog(Context context, String syncDate,
			List<String> changeActionList) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context,
				" === Operation Sync === >> Begin extractTransactionsFromCeStamp : " + System.currentTimeMillis());

		try {

			if (null != changeActionList && !changeActionList.isEmpty()) {
				// Example: ids [A, B] join to A || column[ActionPhysicalId]==B, giving the filter
				// column[ActionPhysicalId]==A || column[ActionPhysicalId]==B; a single id gives
				// column[ActionPhysicalId]==A.
				changeIds = String.join(" || column[ActionPhysicalId]==", changeActionList);
				String actionFilter = actionIdcol + "==" + changeIds;

				if (null != syncDate && !syncDate.isEmpty()) {
					// The date is quoted and combined with the action filter:
					// column[modified]>="<date>" and (<action filter>), so the date applies to every action.
					syncDate = modifiedCol + ">=" + "\"" + syncDate + "\"";
					syncDate = syncDate + " and (" + actionFilter + ")";
					// Arguments fill $1 to $4 in order: the ChangeLog table, the where clause, the
					// space-separated orderby columns, and * to select every column. The trailing
					// json keyword asks for JSON output.
					queryRet = MqlUtil.mqlCommand(context, "query flattablerow $1 view where $2 orderby $3 select $4 json",
							new String[] { "ChangeLog", syncDate, modifiedCol + " " + userFactOrderCol, "*" });
				} else {
					queryRet = MqlUtil.mqlCommand(context, "query flattablerow $1 view where $2 orderby $3 select $4 json",
							new String[] { "ChangeLog", actionFilter, modifiedCol + " " + userFactOrderCol, "*" });
				}

			} else if (null != syncDate && !syncDate.isEmpty()) {
				syncDate = modifiedCol + ">=" + "\"" + syncDate + "\"";
				queryRet = MqlUtil.mqlCommand(context, "query flattablerow $1 view where $2 orderby $3 select $4 json",
						new String[] { "ChangeLog", syncDate, modifiedCol + " " + userFactOrderCol, "*" });
			} else {
				// Neither filter was given; this exception, like any failure of the MQL call, is
				// caught just below and rethrown wrapped.
				throw new VPLMIntegException("");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		// the kernel returns a bare JSON array, wrap it into an object to read it
		queryRet = "{\"kernelReturn\":" + queryRet + "}";
		reader = new StringReader(queryRet);
		jsonReader = Json.createReader(reader);
		// Parsing runs outside the try, so a jakarta.json error on malformed output reaches the
		// caller as is, not as VPLMIntegException.
		queryRetObject = jsonReader.readObject();
		jsonReader.close();

		queryRetArray = queryRetObject.getJsonArray("kernelReturn");

		LinkedList<VPLMJChangeLogEvent> eventList = new LinkedList<VPLMJChangeLogEvent>();
		// Rows are appended in the order the query returned them, so the list keeps
		// modified-then-order sequence; an empty array yields an empty list.
		for (int i = 0; i < queryRetArray.size(); i++) {
			JsonObject selectData = queryRetArray.getJsonObject(i).getJsonObject("selectdata");

			// getString throws if a column key is missing or its value is not a JSON string, and
			// that exception is not converted to VPLMIntegException.
			VPLMJChangeLogEvent event = new VPLMJChangeLogEvent(
					selectData.getString(rowIdcol),
					selectData.getString(masterRowIdcol),
					selectData.getString(actionIdcol),
					selectData.getString(userFactNamecol),
					selectData.getString(targetPhysicalIdcol),
					selectData.getString(targetLogicalIdcol),
					selectData.getString(targetMajorIdcol),
					selectData.getString(targetTypecol),
					selectData.getString(ownerPhysicalIdcol),
					selectData.getString(ownerLogicalIdcol),
					selectData.getString(ownerMajorIdcol),
					selectData.getString(ownerTypecol),
					selectData.getString(instanceOfPhysicalIdcol),
					selectData.getString(instanceOfLogicalIdcol),
					selectData.getString(instanceOfMajorIdcol),
					selectData.getString(instanceOfTypecol),
					selectData.getString(derivedFromPhysicalIdcol),
					selectData.getString(derivedFromLogicalIdcol),
					selectData.getString(derivedFromMajorIdcol),
					selectData.getString(derivedFromTypecol),
					selectData.getString(operationcol),
					selectData.getString(operationDatacol),
					selectData.getString(targetKindOfCol),
					selectData.getString(ownerKindOfCol),
					selectData.getString(instanceOfKindOfCol),
					selectData.getString(derivedFromKindOfCol),
					selectData.getString(userFactOrderCol),
					selectData.getString(transactionCEStampCol),
					selectData.getString(modifiedDateCol),
					selectData.getString(modifiedCol),
					selectData.getString(originatedcol)
					);

			eventList.add(event);
		}
		return eventList;
	}

}
