package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;

/**
 * Plain type map "relationship,type": an object of the left type maps to an object of the given
 * type, connected through the given relationship. The policy is left to the type default policy.
 */
public class VPLMIntegTypeMap extends VPLMIntegTypeMapInfo {

	/**
	 * @param mapString "relationship,type"; a missing token leaves the field null
	 */
	public VPLMIntegTypeMap(String mapString) {
		super(mapString);
		StringTokenizer tokens = new StringTokenizer(_toString, ",");
		if (tokens.hasMoreTokens())
			this._relationshipName = tokens.nextToken().trim();
		if (tokens.hasMoreTokens())
			this._typeName = tokens.nextToken().trim();
	}

	@Override
	public Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, VPLMBusObject fromObj) throws VPLMIntegException {
		return toInfoMap();
	}
}
