package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;

/**
 * One entry of a type mapping: the right side of a "type[,key]|..." line of the parameter object.
 * Subclasses parse it and tell the type, relationship and policy an object of the left type maps
 * to.
 */
public abstract class VPLMIntegTypeMapInfo {

	/** The right side of the mapping line, as read. */
	protected final String _toString;

	protected String _relationshipName = null;
	protected String _typeName = null;
	protected String _policyName = null;
	protected String _releasePhaseAtt = null;
	protected String _changeControlledAtt = null;
	protected String _jpoName = null;
	protected String _methodName = null;

	/**
	 * @param mapString the right side of the mapping line
	 */
	protected VPLMIntegTypeMapInfo(String mapString) {
		this._toString = (null == mapString) ? "" : mapString.trim();
	}

	/** The relationship connecting an object to the object it maps to. */
	public String getRelationshipName() {
		return this._relationshipName;
	}

	/**
	 * The mapping for the object: TYPE_NAME, RELATIONSHIP_NAME and POLICY_NAME, with
	 * RELEASE_PHASE and "Change Controlled" when known. Keys without a value are left out; the
	 * map may be changed by the caller.
	 */
	public abstract Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, VPLMBusObject fromObj) throws VPLMIntegException;

	/** The fields known so far, as the map getTypeRelationshipAndPolicyInfo gives. */
	protected Map<String, String> toInfoMap() {
		Map<String, String> info = new Hashtable<String, String>(5);
		putIfSet(info, "TYPE_NAME", _typeName);
		putIfSet(info, "RELATIONSHIP_NAME", _relationshipName);
		putIfSet(info, "POLICY_NAME", _policyName);
		putIfSet(info, "RELEASE_PHASE", _releasePhaseAtt);
		putIfSet(info, "Change Controlled", _changeControlledAtt);
		return info;
	}

	private static void putIfSet(Map<String, String> map, String key, String value) {
		if (null != value && !value.isEmpty())
			map.put(key, value);
	}
}
