package com.calnera.vplmintegration.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;

/**
 * The PLMxIntegSyncRequestModeler class is to select object ids to synchronize.
 *
 */
public class PLMxIntegSyncRequestModeler extends PLMCoreAbstractModeler {
	protected IPLMSecurityToken getSecurityToken() {
		return PLMxMxIntSecurityToken.token;
	}


	/**
	 * Gets the modeler's package name
	 *
	 */
	public String getModelerPackageName() {
		return "PLMBOMSynchronization";//sync Req Pkg
	}

	/**
	 * Gets the modeler's name
	 *
	 */
	public String getModelerName() {
		return "PLMBOMSynchronization Modeler";//sync Req Modeler
	}



	/**
	 * Get the pointed business objects from the SyncRequest reference.
	 * 
	 * @param context the user's context
	 * @param syncReqReference the sync Request reference.
	 * @return the pointed business object list.
	 * @throws VPLMIntegException
	 */
	private List<VPLMBusObject> getPointedBusObjs(Context context, PLMxReferenceEntity syncReqReference) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getPointedIds");
		PLMxReferenceEntity ref = null;

		List<VPLMBusObject> result = new ArrayList<VPLMBusObject>();

		try {
			VPLMIntegTraceUtil.trace(context, "Calling getConnections...");
			ref = (PLMxReferenceEntity) getConnections(syncReqReference, new String[] { "PLMBOMSynchronization" });
		} catch (PLMxModelerException e) {
			e.printStackTrace();
			// A modeler failure is printed and passed on to the caller.
			throw new VPLMIntegException(e);
		}

		if( ref != null) {
			PLMxConnectionEntity[] theConnections = ref.getConnections();
			if (theConnections != null) {

				for (PLMxConnectionEntity theConn : theConnections) {

					// A null connection or relation abandons the whole scan and returns null,
					// discarding anything already collected. The caller treats null like an empty
					// list.
					if (theConn == null) {
						return null;
					}

					PLMxSemanticRelation theRels[] = null;
					PLMxEntityDef[] thePath = null;
					theRels = theConn.getRelations();

					if (theRels != null) {
						for (PLMxSemanticRelation theRel : theRels) {
							if (theRel == null) {
								return null;
							}
							if ("Reference".equals(theRel.getSemantic())) {
								thePath = theRel.getPath();

								if (thePath != null && thePath. length > 0) {
									// The last entry of the relation path is taken as the pointed
									// object. A null or empty path adds nothing.
									result.add(new VPLMBusObject(context, thePath[thePath.length - 1]));
								}
							}

						}
					} else {
						throw new VPLMIntegException("ERROR: getRelations returned NULL!");
					}

					try {
						// Runs only after theRels has been read into result, so the pointed
						// objects are collected before this call on the same relations.
						deleteRelationsOnExistingConnection( theConn.getPLMIdentifier(), theRels);
					} catch (PLMxModelerException e) {
						throw new VPLMIntegException(e);
					}
				}
			} else {
				// No connections yields null rather than an empty list, while a null entity from
				// getConnections throws below.
				return null;
			}
		}
		else {
			VPLMIntegTraceUtil.trace(context, "ERROR: getConnections returned NULL!");
			throw new VPLMIntegException("ERROR: getConnections returned NULL!");
		}

		VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getPointedIds");
		return result;
	}

	/**
	 * This methods sets the description of your import request with the provided text.
	 * 
	 * @param importRequest  import request object
	 * @param text           text to add as the description
	 * @throws VPLMIntegException if find issue
	 */
	public static void setResultMessage(VPLMBusObject importRequest, String text) throws VPLMIntegException {

		importRequest.setAttributeValue(IRPCNaming.ATTRIB_V_DESCRIPTION, text);
	}

	/**
	 * Compute the object ids from the input to BOM Synchronization request.<br>
	 * The following inputs are taken into account :<br>
	 * - An input of PLMBOMSyncRequest business type.<br>
	 * - An input of PLMBOMSyncInput business type: going from input to the owning request.<br>
	 * - Any other business object, which is synchronized itself; the third argument, if any,
	 *   holds context parameters.<br>
	 * 
	 * Returns the list of objects to synchronize. <br>
	 * If there is no object we throw an exception. <br>
	 * When a sync request is found and points to objects, the map object receives the 'SYNC_REQ_OID' <br>
	 * key and the sync request busObject.<br>
	 * Context parameters (from the request description or the arguments) are also inserted into the map object.
	 * 
	 * @param context the user's context
	 * @param plmSession PLM API session
	 * @param args  command arguments
	 * @param map contextual data (valued here)
	 * @return the list of objects to synchronize
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("unchecked")
	public List<VPLMBusObject> getObjectIdsToSynchFromRequestInput(final Context context, PLMCoreModelerSession plmSession, final String[] args, Map map)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getObjectIdsToSynchFromRequestInput");


		List<VPLMBusObject> resultsList = new ArrayList<VPLMBusObject>();
		VPLMBusObject inputBusObject = null;

		// The sync request (reached directly or from the sync input).
		VPLMBusObject syncRequestOrInputOrRootBusObj = null;
		boolean isInput = false;
		boolean isRequest = false;

		// args must hold at least the object id in args[0]. Context parameters are read only from
		// args[2].
		inputBusObject = new VPLMBusObject(context, args[0]);

		// Retrieve business type of the input business object
		String businessType = inputBusObject.getBasicTypeName();

		// Process PLMBOMSyncRequest or PLMBOMSyncInput
		if (businessType.startsWith("VPLMtyp/PLMBOMSync")) //sync Req Type
		{

			// PLMBOMSyncInput case:
			if (businessType.indexOf("PLMBOMSyncInput") >= 0) {

				// Retrieve SyncRequest owning the PLMBOMSyncInput business object
				VPLMBusObject syncReq;
				Map relobjs = inputBusObject.getIngoingRelatedObjects("VPLMrel/PLMConnection/V_Owner", null, null, null);
				// Only the first owner found is used. With no owner, syncReq stays null and the
				// method ends in the "failed to find" exception.
				syncReq = relobjs.isEmpty() ? null : (VPLMBusObject ) relobjs.keySet().iterator().next();

				VPLMIntegTraceUtil.trace(context, "[SYNC REF ID]:" + syncReq);
				syncRequestOrInputOrRootBusObj = syncReq;
				isInput = true;
				//Request Type Case 
			} else if (businessType.indexOf("PLMBOMSyncRequest") >= 0) {
				syncRequestOrInputOrRootBusObj = inputBusObject;
				VPLMIntegTraceUtil.trace(context, "[SYNC REF ID]:" + syncRequestOrInputOrRootBusObj);
				isRequest = true;
			}			

			// Check that we really have SyncRequest object (was either request or input object)
			if (null != syncRequestOrInputOrRootBusObj && (isInput || isRequest)) {			

					List<VPLMBusObject> cadRefs;
					PLMxReferenceEntity theRef = (PLMxReferenceEntity ) syncRequestOrInputOrRootBusObj.getHandlerForVPM(plmSession);

					//Reading context from Request object attributes ; 
					Map reqAttrs = theRef.getAttributes();
					// The request description carries context as "&"-separated key=value pairs,
					// for example "mode=full&lvl=2". Entries overwrite same-named keys already in
					// map.
					String attribute_origin = (String ) reqAttrs.get("V_description");
					if (null != attribute_origin) {
						StringTokenizer tk = new StringTokenizer(attribute_origin, "&");
						while (tk.hasMoreElements()) {
							String str = tk.nextToken();
							// Splitting on the last '=' lets a key itself contain '=': "a=b=c"
							// stores key "a=b" with value "c", and "k=" stores "k" with an empty
							// value. Tokens with no '=' are skipped, and a repeated key keeps its
							// last value.
							int pos = str.lastIndexOf('=');
							if (pos > -1) {
								map.put(str.substring(0, pos), str.substring(pos + 1));
							}
						}
					}
					
					//Doing connect on Request
					cadRefs = getPointedBusObjs(context, theRef);

 
					if (cadRefs != null && !cadRefs.isEmpty()) {

						//sync request case :
						map.put("SYNC_REQ_OID",  syncRequestOrInputOrRootBusObj);

						resultsList.addAll(cadRefs);
					}

			}

			// Check that we really have objects to synchronize

			if (resultsList.isEmpty() || ( resultsList.size() == 1 && resultsList.get(0).equals(syncRequestOrInputOrRootBusObj))) {
				// Raised when nothing was found, or when the only result is the request itself.
				throw new VPLMIntegException(context,  null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.FailedToFindObjectToSync",
						new Object [] {inputBusObject});
			}
		} else {
			resultsList.add(inputBusObject);

			// Request has context ?
			if (args.length > 2 && args[2] != null) {
				StringTokenizer tk = new StringTokenizer(args[2], "&");
				while (tk.hasMoreElements()) {
					String str = tk.nextToken();
					int pos = str.lastIndexOf('=');
					if (pos > -1) {
						map.put(str.substring(0, pos), str.substring(pos + 1));
					}
				}
			}
		}

		VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getObjectIdsToSynchFromRequestInput");
		return resultsList ;
	}

}
