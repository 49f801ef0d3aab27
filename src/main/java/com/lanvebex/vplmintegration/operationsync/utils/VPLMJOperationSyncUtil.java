/*
 * Static helpers that tell whether a part is released, whether a business object or relationship
 * is visible to the other side of the integration, and which connections are tied to a given
 * connection. The visibility and connection queries first check whether the structure cache is
 * ready. If it is, they answer from the cached navigation object, found by basic type name and
 * physical id. Otherwise they ask the database side, choosing the VPM or the Matrix check from the
 * application type set in the "VPLMInteg-SynchParameters" parameter object. isPhantomInVPLMi3dx is
 * the negation of isBOVisibleToOtherSide, and no state is kept between calls.
 */
package com.lanvebex.vplmintegration.operationsync.utils;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Util Common class.
 * 
 * 
 */
public class VPLMJOperationSyncUtil
{

	/**
	 * Checks for released obj.
	 *
	 * @param context the eMatrix <code>Context</code> object
	 * @param bo
	 *             {@link INavBusCollabObject} to be analyzed.
	 * @return true if released.
	 * @throws VPLMIntegException 
	 * @throws CommonWebException 
	 */
	public static boolean isReleasedParti3Dx(Context context, INavBusCollabObject bo) throws VPLMIntegException, CommonWebException
	{
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.isReleasedPart");
		boolean ret = false;

		Map attrs = bo.getAttributeInfo();

		VPLMIntegTraceUtil.trace(context, "Part " + bo + " current state: " + (String) attrs.get("current"));

		// The release state name comes from the policy's state_Release property; when that is null
		// or empty, state_Complete is used, so a policy with only a Complete state still counts.
		String st = (String) attrs.get("policy.property[state_Release].value");
		if (st ==null || st.isEmpty()) {
		 st =	(String) attrs.get("policy.property[state_Complete].value");
		}
		// When neither property names a state, the result stays false and no query is made;
		// otherwise the object is matched against an expression of the form "current == <state>".
		if (st != null && !st.isEmpty())
		{
			VPLMBusObject matObj	 = new VPLMBusObject(context, bo);
			String compare			= "current" + " == " + st;
			ret = matObj.matchWith(compare);
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.isReleasedPart");
		return ret;
	}
	/**
	 * Utility for checking which OutGoing rels that 
	 * are be connected in AutoSync mode.
	 * @param context
	 * @param relname
	 * @param related
	 * @return
	 * @throws VPLMIntegException
	 */
	public static Set<VPLMBusConnection> getRelatedConnections(Context context, String relname,VPLMBusConnection related) throws VPLMIntegException{

		Set<VPLMBusConnection> results = new HashSet<VPLMBusConnection>(); 

		// The application type is computed before the cache check, so the foreside object is
		// fetched even when the cache branch is taken and the value is not used.
		String applicationType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),related.getForesideObject());
		//STRUCTURE CACHE
		if (MdNavBusCollabFactory.isStructCacheReady(context)) {
			// The cached connection is looked up by basic type name and physical id; if it is not
			// cached or has no filtered target rels, an empty set is returned, and relname plays
			// no part in this branch.
			INavBusCollabConnection cachedConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, related.getBasicTypeName(), related.getIdPhysical());
			Set<INavBusCollabConnection> cxts = (cachedConnection != null) ? cachedConnection.getFilteredTargetRels(context) : null;
			try {
				if ((cxts != null) && (! cxts.isEmpty())) {
					for (INavBusCollabConnection iNavBusCollabConnection : cxts) {
						results.add(new VPLMBusConnection(context,iNavBusCollabConnection));
						}
				}
			} catch (CommonWebException e) {
				// A CommonWebException raised while wrapping cached connections is rethrown as a
				// VPLMIntegException.
				throw new VPLMIntegException(e);
			}
		} else { //ENOVIA
			// Without the cache, a WEB foreside yields the outgoing connections of relname, and a
			// PLMCoreReference foreside yields the ingoing ones; any other case throws. In both
			// the result is the key set of the returned map, which replaces the HashSet built
			// above.
			if(applicationType.equalsIgnoreCase("WEB"))
			{
				results = related.getOutgoingRelatedConnections(relname, null,null,null).keySet();
			}
			else if(related.getForesideObject().matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE))
			{
				results = related.getIngoingRelatedConnections(relname, null,null,null).keySet();

			}
			else
			{
				throw new VPLMIntegException("Relationship type not supported");

			}
		}
		return results;

	}
	
	
	public static boolean isBOVisibleToOtherSide(Context ctx, VPLMBusObject businessObject)throws VPLMIntegException{
		boolean visible = false;
		// With the cache ready but the object not found in it, visible stays false.
		if (MdNavBusCollabFactory.isStructCacheReady(ctx)) {
			INavBusCollabObject iNavBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(ctx, businessObject.getBasicTypeName(), businessObject.getIdPhysical());
			if (iNavBusCollabObject != null) {
				visible = iNavBusCollabObject.isVisibleToOtherSide();
			}
		} else { //ENOVIA
			// wrongside is true when the object's application type is VPLM; then its visibility in
			// BOM is checked, otherwise its visibility in VPM.
			boolean					wrongside = VPLMIntegSynchronizerObject.getApplicationTypeForObject(VPLMIntegParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm"),businessObject ).equalsIgnoreCase("VPLM");
			if (wrongside) {
				visible =  VPMUtil.isVPMEntityVisibleInBOM(businessObject);
			}else
			{
				visible =  MatrixUtil.isENOEntityVisibleInVPM(businessObject);
			}
		}
		return visible;
	}
	public static boolean isRelVisibleToOtherSide(Context ctx, VPLMBusConnection businessObjectConnection)throws VPLMIntegException{
		boolean visible = false;
		if (MdNavBusCollabFactory.isStructCacheReady(ctx)) {
			INavBusCollabConnection iNavBusCollabConnectionFromPhysicalID = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(ctx, businessObjectConnection.getBasicTypeName(), businessObjectConnection.getIdPhysical());
			if (iNavBusCollabConnectionFromPhysicalID != null) {
				visible = iNavBusCollabConnectionFromPhysicalID.isVisibleToOtherSide();
			}
		} else { //ENOVIA
			// For a relationship, the application type comes from its backside object, and the
			// same VPLM/Matrix choice as isBOVisibleToOtherSide follows.
			boolean					wrongside = VPLMIntegSynchronizerObject.getApplicationTypeForObject(VPLMIntegParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm"), businessObjectConnection.getBacksideObject()).equalsIgnoreCase("VPLM");
			if (wrongside) {
				visible = VPMUtil.isVPMEntityVisibleInBOM(businessObjectConnection);
			} else{
				visible = MatrixUtil.isENOEntityVisibleInVPM(businessObjectConnection);
			}
		}
		return visible;
	}
	/**
	 * An object counts as phantom exactly when isBOVisibleToOtherSide reports it not visible.
	 */
	public static boolean isPhantomInVPLMi3dx(Context context,VPLMBusObject object)throws VPLMIntegException
	{

		return (!isBOVisibleToOtherSide(context, object));
	}
}
