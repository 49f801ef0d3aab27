package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.Map;

import matrix.db.Context;

/**
 * Type map of the CONFIGURED key ("type,CONFIGURED|relationship,type"): used for configured
 * objects. Same syntax as VPLMIntegTypeMap; when it maps to an ENG type, the object is created
 * with the configured part policy of the schema.
 */
public class VPLMIntegTypeMapECCVPM extends VPLMIntegTypeMap {

	public VPLMIntegTypeMapECCVPM(String mapString) {
		super(mapString);
	}

	@Override
	public Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, VPLMBusObject fromObj) throws VPLMIntegException {
		Map<String, String> info = super.getTypeRelationshipAndPolicyInfo(context, fromObj);
		if (!info.containsKey("POLICY_NAME") && null != _typeName && !IRPCNaming.isVPLMType(context, _typeName)) {
			try {
				String configuredPolicy = PropertyUtil.getSchemaProperty(context, "policy_ConfiguredPart");
				if (null != configuredPolicy && !configuredPolicy.isEmpty())
					info.put("POLICY_NAME", configuredPolicy);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}
		return info;
	}
}
