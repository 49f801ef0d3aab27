package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.Arrays;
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
		Map<String, String> info = toInfoMap();
		// an object created from this entry takes the schema default of "Change Controlled" when its type has it
		try {
			if (null != _typeName && Arrays.asList(MqlUtil.mqlCommand(context, "print type $1 select attribute dump $2", _typeName, "|").trim().split("\\|")).contains("Change Controlled"))
				info.put("Change Controlled", MqlUtil.mqlCommand(context, "print attribute $1 select default dump", "Change Controlled").trim());
		} catch (FrameworkException e) {
			throw new VPLMIntegException(e);
		}
		return info;
	}
}
