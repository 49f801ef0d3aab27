/*
 * Picks the synchronisation handler for an operation on an object or a relationship named by the
 * caller. For an object, its application type, read with the VPLMInteg-SynchParameters parameter
 * object, chooses ENG handlers for WEB, or VPM handlers when the object matches the PLM core
 * reference type. For a relationship, the type comes from its foreside object, or for a remove
 * from the object that object maps to. Each call returns a new handler, or null when no branch
 * fits the type or operation name. Any failure is rethrown as VPLMIntegException carrying only the
 * original message.
 */
package com.lanvebex.vplmintegration.operationsync.factory;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGAddChildRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGCloneObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGCreateObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGGenericModifyObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGGenericModifyRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGMinorReviseObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGRemoveRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGReplaceChildRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGReviseObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMAddChildRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMCloneObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMCreateObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMGenericModifyObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMGenericModifyRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMMinorReviseObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMRemoveRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMReplaceChildRelOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMReviseObjOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJOperationSynchHandler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import matrix.db.Context;

public class VPLMJOperationSynchHandlerFactory {

	/*Factory method to get the corresponding handler for the operation*/
	public static IVPLMJOperationSynchHandler getOperationSynchHandlerForObj(Context ctx, String operation, String name) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(ctx, " === Operation Sync === >> VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj");
		VPLMJOperationSynchHandlerBase operationSynchHandlerObj =null;

		try
		{
			// Everything from opening the object onward, including the application-type lookup, is
			// inside the try. Any failure there is caught below and rewrapped.
			VPLMBusObject vplmBOObject = new VPLMBusObject(ctx, name);
			String objApplicationType =VPLMIntegSynchronizerObject.getApplicationTypeForObject(
					VPLMIntegParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm"), vplmBOObject);

			// A null application type skips every branch, and the method returns null.
			if(objApplicationType!=null)
			{
				// The WEB test comes first, so a WEB object gets an ENG handler even if it also
				// matches the PLM core reference type. Operation names are compared ignoring case,
				// so obj_operation_create also selects the create handler.
				if(objApplicationType.equalsIgnoreCase("WEB"))
				{
					if(operation.equalsIgnoreCase("OBJ_OPERATION_CREATE"))
						operationSynchHandlerObj = new VPLMJIntegENGCreateObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_GENERIC_MODIFY"))
						operationSynchHandlerObj = new VPLMJIntegENGGenericModifyObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_REVISE"))
						operationSynchHandlerObj = new VPLMJIntegENGReviseObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_MIN_REVISE"))
						operationSynchHandlerObj = new VPLMJIntegENGMinorReviseObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_CLONE"))
						operationSynchHandlerObj = new VPLMJIntegENGCloneObjOpSynchHandler();
				}
				else if(vplmBOObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE))
				{
					// A non-WEB object gets a VPM handler only when it matches
					// TYPE_PLMCOREREFERENCE. For any other type the handler stays null.
					if(operation.equalsIgnoreCase("OBJ_OPERATION_CREATE"))
						operationSynchHandlerObj = new VPLMJIntegVPMCreateObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_GENERIC_MODIFY"))
						operationSynchHandlerObj = new VPLMJIntegVPMGenericModifyObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_REVISE"))
						operationSynchHandlerObj = new VPLMJIntegVPMReviseObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_MIN_REVISE"))
						operationSynchHandlerObj = new VPLMJIntegVPMMinorReviseObjOpSynchHandler();
					else if(operation.equalsIgnoreCase("OBJ_OPERATION_CLONE"))
						operationSynchHandlerObj = new VPLMJIntegVPMCloneObjOpSynchHandler();
				}
				else if(vplmBOObject.matchWithTypes("FTR Objects")) {}
			}
		}
		catch(Exception excep)
		{
			excep.printStackTrace();
			// The new exception carries only the message text. The stack trace printed on the line
			// above is where the original exception shows.
			throw new VPLMIntegException(excep.getMessage());
		}

		VPLMIntegTraceUtil.trace(ctx, " === Operation Sync === << VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForObj");
		// The result is null when neither the type nor the operation name matched.
		return operationSynchHandlerObj;
	}

	
	public static IVPLMJOperationSynchHandler getOperationSynchHandlerForRel(Context ctx, String operation, String name) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(ctx, " === Operation Sync === << VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForRel");
		VPLMJOperationSynchHandlerBase operationSynchHandlerObj = null;

		try
		{

			// The relationship is opened by name, and its foreside object decides which handler
			// family is used.
			VPLMBusConnection vplmBOConnection = new VPLMBusConnection(ctx, name);
			VPLMBusObject vplmBOObject = vplmBOConnection.getForesideObject();
			//If operation is remove need to get the parent object in the mapping

			if(operation.equalsIgnoreCase("REL_OPERATION_REMOVE"))
			{
				// For a remove, the foreside object is swapped for the object it maps to. The
				// result is checked for null below.
				VPLMBusObject mappedForesideObject = VPLMxIntegrationUtilities.getMappedObjectBO(ctx, vplmBOObject);
				vplmBOObject = mappedForesideObject;
			}

			String relApplicationType = null;
			VPLMIntegParamObject paramMasterObj = VPLMIntegParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm");

			// When an object is available, its application type is used as it is.
			if(vplmBOObject!=null)
			relApplicationType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(paramMasterObj, vplmBOObject);
			else
			{
				// With no object, the type of the connection's own foreside object is read and
				// inverted. WEB becomes VPLM, and any other non-null type, for example VPLM,
				// becomes WEB. The handler therefore comes from the family opposite to that
				// object's own, while a null type stays null.
				relApplicationType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(paramMasterObj, vplmBOConnection.getForesideObject());
				if(relApplicationType!=null && relApplicationType.equalsIgnoreCase("WEB"))
					relApplicationType = "VPLM";
				else if(relApplicationType!=null)
					relApplicationType = "WEB";
			}

			if(relApplicationType!=null)
			{
				// Only WEB selects ENG handlers. Every other non-null type gets the VPM ones, and
				// unlike the object factory there is no type match here.
				if(relApplicationType.equalsIgnoreCase("WEB"))
				{
					// REL_OPERATION_SPLIT appears only in this WEB branch, and it returns the ENG
					// create-object handler rather than a relationship handler.
					if(operation.equalsIgnoreCase("REL_OPERATION_ADD"))
						operationSynchHandlerObj = new VPLMJIntegENGAddChildRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_GENERIC_MODIFY") )
						operationSynchHandlerObj = new VPLMJIntegENGGenericModifyRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_REMOVE"))
						operationSynchHandlerObj = new VPLMJIntegENGRemoveRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_REPLACE"))
						operationSynchHandlerObj = new VPLMJIntegENGReplaceChildRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_SPLIT"))
						operationSynchHandlerObj = new VPLMJIntegENGCreateObjOpSynchHandler();
				}

				else
				{
					// An operation name outside these four, such as REL_OPERATION_SPLIT, leaves
					// the handler null.
					if(operation.equalsIgnoreCase("REL_OPERATION_ADD"))
						operationSynchHandlerObj = new VPLMJIntegVPMAddChildRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_GENERIC_MODIFY"))
						operationSynchHandlerObj = new VPLMJIntegVPMGenericModifyRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_REMOVE"))
						operationSynchHandlerObj = new VPLMJIntegVPMRemoveRelOpSynchHandler();
					else if(operation.equalsIgnoreCase("REL_OPERATION_REPLACE"))
						operationSynchHandlerObj = new VPLMJIntegVPMReplaceChildRelOpSynchHandler();
				}
			}

		}
		catch(Exception excep)
		{
			// Unlike the object factory, no stack trace is printed here, so only the message
			// survives.
			throw new VPLMIntegException(excep.getMessage());
		}

		VPLMIntegTraceUtil.trace(ctx, " === Operation Sync === >> VPLMJOperationSynchHandlerFactory.getOperationSynchHandlerForRel");
		return operationSynchHandlerObj;
	}

}
