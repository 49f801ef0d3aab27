/*
 * Static filters and checks run before auto synchronization. Given lists of business object or
 * relationship ids, they return the subset that is consistently VPM controlled, or that is visible
 * and not phantom on the other side; the output keeps input order. Other methods check the context
 * role and access rights, and throw a security-denied VPLMIntegException on the first failure.
 * Each id is wrapped in a VPLMBusObject or VPLMBusConnection and tested with
 * VPLMJOperationSyncUtil and the "VPLMInteg-SynchParameters" parameter object. The context custom
 * data "IS_IN_CA_SYNC" set to "true" overrides the control filters, and under unified change it
 * decides whether auto sync may run when a configuration mode is given.
 */
package com.lanvebex.vplmintegration.operationsync.utils;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Helper class which contains static methods to be used at Interceptor level to
 * check pre requisites for auto synchonization process.
 * 
 */
public class VPLMJOperationSynchCheckPreReqs {

	/**
	 * This method will return list of rels that are controlled by VPM
	 * @param context
	 * @param mxRels
	 * @param operationName 
	 * @throws VPLMIntegException
	 */
	public static List<String> getListOfControlledRels(Context context,List<String> mxRels, String operationName)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.getListOfControlledRels");
		VPLMBusConnection connection = null;
		boolean isVPMInstance = false;
		
		boolean isVPMControlledMxObj = false;
		boolean isVPMControlledRel = false;
		// The flag is reset for every relation in the loop, so each id is judged on its own.
		boolean accessToUnikRel = true;
		
		ArrayList<String> controlledRelList = new ArrayList<String>(0);
		try
		{
			VPLMIntegParamObject param_obj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters","vplm");

			for (String relId : mxRels) {
				accessToUnikRel = true;
				connection = new VPLMBusConnection(context,relId);
				
				isVPMInstance = connection.matchWithTypes(IRPCNaming.REL_VPM_INSTANCE);
				isVPMControlledMxObj = VPMUtil.isVPMControlledObject(context,connection.getBacksideObject());
				isVPMControlledRel = VPMUtil.isVPMControlledConnection(context, param_obj, connection);
				// Tracing the nested tests, a relation is dropped only when it is a VPM instance,
				// VPM controlled as a connection, and its backside object is not VPM controlled. A
				// non-instance whose backside is controlled passes the outer test but not the
				// inner one, so it is kept.
				if(((isVPMInstance && !isVPMControlledMxObj) || (!isVPMInstance && isVPMControlledMxObj)))
				{
					//Inconsistency
					if(isVPMInstance && isVPMControlledRel)
					{
						//VPM controlled rel whose source object is not VPM controlled
						if (!isVPMControlledMxObj){
							accessToUnikRel = false ;
						}
					}
				}
				// CA Sync starts through CA route.
				String isInCAsync = context.getCustomData("IS_IN_CA_SYNC");
				if(isInCAsync != null && isInCAsync.equals("true"))
					accessToUnikRel = true ;
				if ( accessToUnikRel){					
					controlledRelList.add(relId);
				}
			}
			// The access check covers every input relation, not only the kept ones, and is skipped
			// for relation generic modify; it may still throw after the filtering is done.
			if(!operationName.equalsIgnoreCase(VPLMJOperationSynchConstants.REL_OPERATION_GENERIC_MODIFY))
				checkAccessRightsOnRelationhips(context, mxRels);
			
		}
		catch (VPLMIntegException e) {
			// Failures are printed and rethrown wrapped in a new VPLMIntegException.
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.getListOfControlledRels");
		return controlledRelList;
	}
	/**
	 * This method will return list of rels that are visible to other side
	 * @param context
	 * @param mxRels
	 * @param operationName 
	 * @throws VPLMIntegException
	 */
	public static List<String> getVisibleListOfRels(Context context,List<String> mxRels, String operationName)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.getVisibleListOfRels");
		VPLMBusConnection connection = null;
		VPLMBusObject fromSide = null;
		VPLMBusObject toSide = null;
		
		ArrayList<String> visibleRelList = new ArrayList<String>(0);
		// For generic modify, the relation and target checks below are skipped, so only the source
		// tests decide.
		boolean isGenericModify = operationName.equalsIgnoreCase(VPLMJOperationSynchConstants.REL_OPERATION_GENERIC_MODIFY);
		try
		{
			for (String relId : mxRels) {
				connection = new VPLMBusConnection(context,relId);
				fromSide = connection.getBacksideObject();
				toSide = connection.getForesideObject();
				
				boolean notVisibleFromSide = isNotVisible(context, fromSide);
				// A source that is not visible and not phantom is skipped. A phantom source, which
				// is a PLMCoreReference not visible to the other side, is not rejected here.
				boolean accessToUnikRel = !isPhantom(context, fromSide);
				// a non phantom source object that is not visible is skipped
				if (notVisibleFromSide && accessToUnikRel){
					continue;
				}
				
				// a phantom reference is kept when one of its non phantom parents is mapped
				if (!accessToUnikRel && fromSide.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
					List<VPLMBusObject> vBo = new ArrayList<VPLMBusObject>();
					VPMUtil.getNonPhantomParent(fromSide,vBo);
					for (VPLMBusObject vbNonPhantomBO : vBo) {
						VPLMBusObject				matBO		= VPLMxIntegrationUtilities.getMappedObjectBO(context, vbNonPhantomBO);
						if(null!= matBO){
							accessToUnikRel = true;
						}
					}
				}
				// Outside generic modify, a kept relation must itself be visible, its target must
				// pass isNotVisible, and a target PLMCoreReference hidden from the other side must
				// have a non-empty one-level expansion. Example: a phantom source with a mapped
				// parent, a visible relation and a visible, synchronized target part is kept.
				if(accessToUnikRel && !isGenericModify){
					accessToUnikRel = VPLMJOperationSyncUtil.isRelVisibleToOtherSide(context , connection);
					if (accessToUnikRel){
						if (isNotVisible(context, toSide)) {
							accessToUnikRel = false;
						} else {
							if (toSide.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE) && !VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, toSide)){
								Map<?, ?> oneLevelExpansion = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(context, VPLMIntegParamObject.getInstance(
										context, "VPLMInteg-SynchParameters", "vplm"), toSide, true, null, null);
								if (null == oneLevelExpansion || oneLevelExpansion.isEmpty()) {
									accessToUnikRel = false;
								}
							}
						}
					}
				}
				if(accessToUnikRel){
					visibleRelList.add(relId);}
			}
		}
		catch (VPLMIntegException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.getVisibleListOfRels");
		return visibleRelList;
	}
	
	/**
	 * This method will return list of objects that are controlled by VPM
	 * @param context
	 * @param mxObjList
	 * @param operationName 
	 * @throws VPLMIntegException
	 */
	public static List<String> getControlledListOfobjs(Context context,List<String> mxObjList, String operationName)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.getControlledListOfobjs");
		VPLMBusObject vpmObj = null;
		boolean visibleVPMObj = false;
		boolean isMxObjInstanceOfPCR = false;
		boolean accessToUnikObj = true;
		ArrayList<String> controlledObjIdsList = new ArrayList<String>(0);
		try
		{
			for (String busId : mxObjList) {
				accessToUnikObj = true;
				vpmObj = new VPLMBusObject(context,busId);
				visibleVPMObj = VPMUtil.isVPMControlledObject(context,vpmObj);
				isMxObjInstanceOfPCR = vpmObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE);
				// An object is dropped when its PLMCoreReference type and its VPM control
				// disagree, that is, a reference that is not controlled or a non-reference that is
				// controlled. The CA sync flag below restores it.
				if((isMxObjInstanceOfPCR && !visibleVPMObj)|| (!isMxObjInstanceOfPCR && visibleVPMObj) )
				{
					//Inconsistency
					accessToUnikObj = false ;
				}
				// CA Sync starts through CA route.
				String isInCAsync = context.getCustomData("IS_IN_CA_SYNC");
				if(isInCAsync != null && isInCAsync.equals("true"))
					accessToUnikObj = true ;
				if ( accessToUnikObj ){					
					controlledObjIdsList.add(busId);
				}
			}
		}
		catch (VPLMIntegException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.getControlledListOfobjs");
		return controlledObjIdsList;
	}
	/**
	 * This method will return list of objects that are visible and not phantom
	 * @param context
	 * @param mxObjList
	 * @throws VPLMIntegException
	 */
	public static List<String> getVisibleListOfObjs(Context context,List<String> mxObjList)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.getVisibleListOfObjs");
		VPLMBusObject vpmObj = null;
		ArrayList<String> visibleObjIdList = new ArrayList<String>(0);
		try
		{
			for (String busId : mxObjList) {
				vpmObj = new VPLMBusObject(context,busId);
				// An id is kept only when isToBeSynchronized accepts it, i.e. it is neither
				// not-visible nor phantom.
				if(isToBeSynchronized(context,vpmObj)){
					visibleObjIdList.add(busId);
					}
				}
		}
		catch (VPLMIntegException e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.getVisibleListOfObjs");
		return visibleObjIdList;
	}
	/**
	 * This method will tell whether Object is phantom or not
	 * @param context
	 * @param vpmObj
	 * @return boolean
	 * @throws VPLMIntegException
	 */
	private static boolean isPhantom(Context context,VPLMBusObject vpmObj)throws VPLMIntegException{
		boolean phantom = false;
		boolean phantomInVPLMi3dx ;
		// Only PLMCoreReference objects can be phantom; for any other type the result is false.
		if (vpmObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
			phantomInVPLMi3dx = VPLMJOperationSyncUtil.isPhantomInVPLMi3dx(context, vpmObj);
			if(phantomInVPLMi3dx){
				phantom = true;

			}
		}
		return phantom;
	}
	/**
	 * Tells whether the object is not visible to the other side or its type is not synchronized
	 * @param context
	 * @param vpmObj
	 * @return
	 * @throws VPLMIntegException
	 */
	private static boolean isNotVisible(Context context,VPLMBusObject vpmObj)throws VPLMIntegException{
		boolean notVisible = false;
		VPLMIntegParamObject param_obj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters","vplm");

		// For a PLMCoreReference, visibility to the other side is not tested. The reference is not
		// visible only when the not-synchronized type map is non-empty and its type with its two
		// discipline attributes is not synchronized.
		if(vpmObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
			Map<?, ?> notsynControlledType = param_obj.getTypeMapNotSynchronized();
			if(notsynControlledType !=null && !notsynControlledType.isEmpty()){
				if(!param_obj.isTypeSynchronized(context, vpmObj.getSelectableValue("type"), vpmObj.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE),vpmObj.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE))){
					notVisible = true;
				}
			}
		} else {
			// For other objects, not visible means hidden from the other side or, when visible, a
			// type that is not synchronized, checked with null disciplines.
			if(!VPLMJOperationSyncUtil.isBOVisibleToOtherSide(context, vpmObj))
			{
				notVisible = true;

			}else{
				//Part is published but matrix object type is not allowed
				if(!param_obj.isTypeSynchronized(context, vpmObj.getSelectableValue("type"), null,null)){
					notVisible = true;
				}

			}
		}
		return notVisible;
	}
	private static boolean isToBeSynchronized(Context context,VPLMBusObject vpmObj) throws VPLMIntegException{
		boolean toBeSync = true;
		
		//Phantom Case - detached from parts
		//a PCR cannot be exposed to parts if not published
		if (isNotVisible(context, vpmObj) || isPhantom(context, vpmObj)){
			toBeSync = false;
		}

		return toBeSync;
	}

	/**
	 * This method checks if the role of the given context is among the users
	 * of the commands VPLMIntegSynchWithVPLM or vplm::SynchronizeWithMatrix
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void isContextUserRoleProperForOperSync(Context context) throws Exception{

		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync");
		StringBuilder	dump		= new StringBuilder();
		
		String ctxRole = context.getRole();

		// The user lists of both commands are dumped with "|" and joined by another "|", so one
		// split gives a single flat set of user names.
		dump.append(MqlUtil.mqlCommand(context, "print command $1 select user dump $2;", new String[]{"VPLMIntegSynchWithVPLM","|"}));
		dump.append('|');
		dump.append(MqlUtil.mqlCommand(context, "print command $1 select user dump $2;", new String[]{"vplm::SynchronizeWithMatrix","|"}));
		
		String[] users = dump.toString().split("\\|");
		
		Set<String> set = new HashSet<String>(Arrays.asList(users));
		
		String role ="";

		// The role is normalized to start with "ctx::". checkRole is what follows those five
		// characters up to the first "." or the end; for example "Designer.Org.Space" becomes
		// "ctx::Designer.Org.Space", then "Designer".
		if(ctxRole.indexOf("ctx::")!=0){
			role = "ctx::"+ctxRole;
		}
		else{
			role = ctxRole;
		}
		
		//check if the role is in the set
		String checkRole = role.substring(5,(role.contains(".")? (role.indexOf(".")) :  role.length()));
		// A role missing from both commands' users throws security denied, naming the context role
		// as given.
		if(!set.contains(checkRole)){
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync : no access right for " + ctxRole);
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.PLM_SecurityDenied",
					new Object[]{ctxRole});
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.isContextUserRoleProperForOperSync");
		
	}

	/**
	* Checks, for each non VPLM relationship, that the mapped object of its
	* source is accessible, and throws if the access is denied.
	* 
	* @param context
	* @param mxRels
	* @throws VPLMIntegException
	*/

	public static void checkAccessRightsOnRelationhips(Context context, List<String> mxRels) throws VPLMIntegException {
		
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhips");
		VPLMBusConnection vpmConnection ;
		VPLMBusObject vpmObject ;

		for (String str : mxRels) {
			vpmConnection = new VPLMBusConnection(context, str);
			vpmObject = null;
			// For a VPLM-type connection the backside is taken but no access check follows. For
			// any other, the backside's mapped object is checked, and a null mapped object passes.
			if(IRPCNaming.isVPLMType(vpmConnection)){
				vpmObject = vpmConnection.getBacksideObject();
			}else{
				vpmObject = VPLMxIntegrationUtilities.getMappedObjectBO(context,vpmConnection.getBacksideObject());
			}
			if(!IRPCNaming.isVPLMType(vpmConnection)){
			if(vpmObject != null && !vpmObject.checkAccess((short) 1)) {
				VPLMIntegTraceUtil.trace(context, " === Operation Sync === VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhips : no access right for " +vpmObject.toString());
				throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.PLM_SecurityDenied",
						new Object[]{vpmObject}); 
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhips");
	}
	
	public static void checkAccessRightsOnRelationhip(Context context, VPLMBusConnection vpmConnection) throws VPLMIntegException {
		List<String> mxRels = new ArrayList<String>() ;
		// The physical id is passed as the relation id to the list check, so a single connection
		// gets the same rules.
		mxRels.add(vpmConnection.getIdPhysical());
		checkAccessRightsOnRelationhips(context, mxRels);
		
	}
	
	public static void checkAccessRightsOnObject(Context context, VPLMBusObject vpmObject) throws VPLMIntegException {
		
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject");
		
		// A null object passes; otherwise the same checkAccess call as for relationships decides,
		// and a denial throws.
		if(vpmObject != null && !vpmObject.checkAccess((short) 1)){
			
			VPLMIntegTraceUtil.trace(context, " === Operation Sync === VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnRelationhips : no access right for " +vpmObject.toString());
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.PLM_SecurityDenied",
						new Object[]{vpmObject}); 

		}
		VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJOperationSynchCheckPreReqs.checkAccessRightsOnObject");
	}
	public static boolean enableToPerformAutoSync(Context context , String synAutoConfMode) throws VPLMIntegException 
	{
		boolean enableToPerformauto =true;
		// Without unified change, auto sync is always allowed. With it, a missing or empty mode
		// forbids auto sync while a change action is active on the context, and lookup failures
		// are wrapped. A given mode allows it unless IS_IN_CA_SYNC is null or "false"; for
		// example, mode set and flag null gives false.
		if(VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context)){
			if(synAutoConfMode == null || synAutoConfMode.isEmpty() || synAutoConfMode.equals("")){
				try {
					String activeCA = ChangeActionFactory.CreateChangeActionFactory().getActiveChangeOnContext(context);

					if(activeCA != null && !activeCA.isEmpty()){
						enableToPerformauto = false;
					}
				} catch (Exception e) {
					throw new VPLMIntegException(e);
				}
			}
			else{
				String isInCAsync = context.getCustomData("IS_IN_CA_SYNC");
				if(isInCAsync == null || isInCAsync.equals("false"))
					enableToPerformauto = false;
			
				
			}

		}
		return enableToPerformauto;
	} 

}
