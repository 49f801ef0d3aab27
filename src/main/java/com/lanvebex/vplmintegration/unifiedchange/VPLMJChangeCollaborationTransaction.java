/*
 * Holds an ordered list of maps, each grouping change-log events by string key; the constructor
 * starts it empty, and the setter replaces the whole list reference.
 */
package com.lanvebex.vplmintegration.unifiedchange;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VPLMJChangeCollaborationTransaction {

	private LinkedList<Map<String, List<VPLMJChangeLogEvent>>> transactions = null;

	public VPLMJChangeCollaborationTransaction() {
		transactions = new LinkedList<Map<String, List<VPLMJChangeLogEvent>>>();
	}

	public LinkedList<Map<String, List<VPLMJChangeLogEvent>>> getTransactions() {
		return transactions;
	}

	public void setTransactions(LinkedList<Map<String, List<VPLMJChangeLogEvent>>> transactions) {
		this.transactions = transactions;
	}
}
