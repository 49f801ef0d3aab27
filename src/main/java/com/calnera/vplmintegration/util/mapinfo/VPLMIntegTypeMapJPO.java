/*
 * Type map whose target type and policy are resolved at run time by calling a JPO method. The
 * constructor parses _toString into a relationship name, a JPO name and a method name.
 * getTypeRelationshipAndPolicyInfo invokes that method with the source object's id and caches the
 * returned type, policy and optional release-phase and change-controlled values on this instance.
 * It returns the JPO's map with RELATIONSHIP_NAME added.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class VPLMIntegTypeMapJPO extends VPLMIntegTypeMapInfo {
	/**
	 * Class Constructor
	 * 
	 * @param mapString
	 *            Token representing a conversion map info.
	 */
	public VPLMIntegTypeMapJPO(String mapString) {
		super(mapString);

		String jpoTypeString = null;
		// Tokens are read in pairs split on ':'. The relationship name is the first token up to
		// its first comma, and the second token is split on commas into JPO name and method name.
		// Example: "rel,x:myJPO,getInfo)" gives "rel", "myJPO" and "getInfo". A later pair
		// overwrites an earlier one.
		StringTokenizer tmpTok = new StringTokenizer(_toString,":");
		while (tmpTok.hasMoreTokens()) {
			jpoTypeString = tmpTok.nextToken();
			this._relationshipName = jpoTypeString.substring(0, jpoTypeString.indexOf(','));
			
			// Get the JPO name and method name for the object/JPO type conversion
			String jpoMethodString = tmpTok.nextToken();
			StringTokenizer jpoTok = new StringTokenizer(jpoMethodString, ",");
			while (jpoTok.hasMoreTokens()) {
				this._jpoName = jpoTok.nextToken();
				this._methodName = jpoTok.nextToken();
				// Drops the last character of the method token, such as the closing parenthesis in
				// the example above.
				this._methodName = this._methodName.substring(0,this._methodName.length()-1);
			}
		}
	}
	
	@Override
	public String getRelationshipName(){
		return this._relationshipName;
	}
	
	
	@Override
	public Map<String,String> getTypeRelationshipAndPolicyInfo(Context context,VPLMBusObject  fromObj) throws  VPLMIntegException  {

		Map<String,String> params = new Hashtable<String,String>(1);
		Map<String,String> map = null;
		String jpoArgs[];
		
		// The JPO receives the source object's ADK id under OBJECT_ID, packed into the argument
		// array that JPO.invoke expects.
		params.put("OBJECT_ID",fromObj==null?null:fromObj.getIdForADK());


		try {
			jpoArgs= JPO.packArgs(params);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		try {
			map =  (Map<String,String>) JPO.invoke(context, this._jpoName, null,
					this._methodName, jpoArgs, Hashtable.class);		
			// Type and policy are overwritten even when the map lacks them. Release phase and
			// change-controlled keep earlier values unless the JPO returns non-empty ones.
			if ( map != null){		
				this._typeName = map.get("TYPE_NAME");
				this._policyName = map.get("POLICY_NAME");
				String releasePhaseAtt = map.get("RELEASE_PHASE");
				if(null != releasePhaseAtt && !releasePhaseAtt.isEmpty())
					this._releasePhaseAtt = releasePhaseAtt;
				String changeControlledAtt = map.get("Change Controlled");
				if(null != changeControlledAtt && !changeControlledAtt.isEmpty())
					this._changeControlledAtt = changeControlledAtt ;

			}else{
				// When the JPO returns no map, an empty one is created so that RELATIONSHIP_NAME
				// is always returned.
				map=new Hashtable<String,String>(1);
			}
			map.put("RELATIONSHIP_NAME",this._relationshipName);
			return map;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
}
