package com.lanvebex.vplmintegration.util.cgrsync;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.FileList;
import matrix.util.MatrixException;

/**
 * Class which implements the Functions modified for CGR synchronization
 */
public final class VPLMIntegCGRSyncAdapter
{
	/**
	 * Matrix Context
	 */
	private Context				context					= null;

	private PLMCoreModelerSession	session					= null;

	private VPLMIntegParamObject	paramObject				= null;

	private VPLMIntegrationReporter	reporter				= null;

	private Map					resultHash				= null;

	private PLMxIntegUtilityModeler	utilityModeler			= null;
	private VPLMIntegrationReporter	collabReporter			= null;
	private VPLMIntegCollaborationSession	collabSession;

	private VPLMIntegCGRSyncAdapter()
	{
	}

	/**
	 * Initialize
	 * 
	 * @param context2
	 * @param session
	 * @param paramObject2
	 * @param reporter2
	 * @param resultHash2
	 */
	private void initialize(Context context2,
			PLMCoreModelerSession session, VPLMIntegParamObject paramObject2,
			VPLMIntegrationReporter reporter2, Map resultHash2)
	{
		this.session = session;
		this.paramObject = paramObject2;
		this.reporter = reporter2;
		this.resultHash = resultHash2;
		this.context = context2;

		try
		{
			// Fetched before the collaboration session is built because it is passed into it; on
			// failure the trace is printed and the session receives a null modeler.
			this.utilityModeler = (PLMxIntegUtilityModeler) this.session
			.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// collaboration session used to do the synchronization
		collabSession = VPLMIntegCollaborationSession.getInstance(this.context, this.session, this.paramObject, this.utilityModeler, this.reporter, this.collabReporter, this.resultHash);
	}

	/**
	 * getInstance
	 * @param ctx
	 * @param session
	 * @param paramObject
	 * @param reporter
	 * @param resultHash
	 * @return an initialized adapter
	 */
	public static VPLMIntegCGRSyncAdapter getInstance(Context ctx,
			PLMCoreModelerSession session, VPLMIntegParamObject paramObject,
			VPLMIntegrationReporter reporter, Map resultHash)
	{
		VPLMIntegCGRSyncAdapter obj = new VPLMIntegCGRSyncAdapter();

		obj.initialize(ctx, session, paramObject, reporter, resultHash);

		return obj;
	}

	/**
	 * Needed for the CGR synchronization
	 * The Function is used to look for need to create a new revision in the representation or to push the active revision
	 * @param part
	 * @param reference
	 * @param specObj
	 * @param vplmRep
	 * @return the object holding the CGR files, or null
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("unchecked")
	public VPLMBusObject synchronizeCGRs(VPLMBusObject part, PLMxReferenceEntity reference, VPLMBusObject specObj, PLMxRepresentationEntity vplmRep) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegCGRSyncAdapter.synchronizeCGRs");

		VPLMBusObject repObject = null;
		// check only for parts
		if(part.matchWithTypes(PropertyUtil.getSchemaProperty(collabSession.getContext(), "type_Part"))){
			// CAD models are tried first; viewables are consulted only when no CAD model yields an
			// object, even if that object has no files.
			Map.Entry<VPLMBusObject, List<String>> cgrs = getCGRsFromCADModels(part);

			List<String> files = null;
			if(cgrs != null){
				repObject = cgrs.getKey();
				files = cgrs.getValue();
			}

			if(repObject == null){
				cgrs = getCGRsFromViewables(part);
				if(cgrs != null){
					repObject = cgrs.getKey();
					files = cgrs.getValue();
				}
			}

			// A non-null object with no files is still returned, for example a versioned assembly,
			// so callers cannot take a non-null result as proof that CGRs were pushed.
			if((null == repObject) || (null == files) || (files.isEmpty())){
				VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegCGRSyncAdapter.synchronizeCGRs");
				return repObject; // there is no cgr file to synchronize
			}

			if (null == reference)
			{
				VPLMIntegStatistic statsSynchroVPLMReference = new VPLMIntegStatistic(
								"Synchro.loadVPLMReference").beginEvent();

				// The reference is resolved from specObj only when the caller did not supply one;
				// the statistic times only this load.
				reference = (PLMxReferenceEntity) specObj
						.getHandlerForVPM(collabSession.getCoreModelerSession());

				statsSynchroVPLMReference.endEvent();

			}

			// With an existing representation its streams are replaced in place; otherwise a
			// representation is attached only when the reference has no representation instances
			// at all, and nothing happens when it already has some.
			if (vplmRep != null)
			{
				this.updateVPMRepresentation(repObject, vplmRep, files);
				this.collabSession.getReporter().incrNumUpdated();
			}
			else
			{
				PLMxReferenceEntity refLoaded = VPMUtil
						.loadVPMInstancesOfReference(collabSession.getContext(), collabSession.getCoreModelerSession(),reference, true);

				if (refLoaded.getRepInstances() == null)
				{
					// Check if there is a CGR associated to the RInum
					try
					{
						// A CAD model shared with another part may already back a representation
						// under that part's reference; it is reused with V_isOnceInstantiable set
						// to FALSE before a second instance is created here.
						vplmRep = getCorrespondingRepRef(part, repObject);

						if (vplmRep != null)
						{
							vplmRep.updateAttribute("V_isOnceInstantiable",
											"FALSE");
						}
						else
						{
							vplmRep = syncRepRevisions(repObject,files);
						}
					} 
					catch (IOException e)
					{
						// The failure is counted on the reporter before the exception leaves, so
						// statistics stay consistent even though the caller sees an error.
						this.collabSession.getReporter().incrNumReqFailed();
						
						throw new VPLMIntegException(collabSession.getContext(),e,
										"emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Failed.VPLMRefCreateRepFailedFileError",
										new Object[] { part});
					}
					catch (PLMxModelerException e)
					{
						// On a modeler error the representation is taken from the Enovia object's
						// own VPM handler instead.
						vplmRep = (PLMxRepresentationEntity) repObject
								.getHandlerForVPM(collabSession.getCoreModelerSession());
					}

					// create the representation instance under the reference
					if (vplmRep!= null)	
					{
						PLMxRepInstanceEntity repInst = VPMUtil.createVPMRepresentationInstance(collabSession, refLoaded, vplmRep, null);
						this.collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(),
										"emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Success.VPLMRepInstCreated",
										new Object[] {
											repInst.getAttributes().get("PLM_ExternalID")
										});
					}
				}
			}
		}			
		VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegCGRSyncAdapter.synchronizeCGRs");

		return repObject;
	}

	/**
	 * Align modifications made into CAD documents to VPLM representation
	 * 
	 * @return the object holding the CGR files of the part and the files, or null when none was found
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("unchecked")
	private Map.Entry<VPLMBusObject, List<String>> getCGRsFromCADModels(VPLMBusObject part) throws VPLMIntegException
	{
		List<String> files = null;
		try
		{
			VPLMBusObject lastRevisionObject = null;

			Map.Entry<VPLMBusObject, List<String>> out = null;

			files = new ArrayList<String>();
			// Initialize the list of CAD Model(s) linked to the part through the relationship 'Part Specification'
			Set<VPLMBusObject> allCADModels = part.getOutgoingRelatedObjects(
					PropertyUtil.getSchemaProperty(collabSession.getContext(),
							DomainConstants.RELATIONSHIP_PART_SPECIFICATION), null,
					DomainConstants.TYPE_CAD_MODEL, null).keySet();

			// From the above set of related CAD Models, identify
			// the last revision of the highest revision CAD Model for the part
			if (!allCADModels.isEmpty())
			{
				// Starts from the newest revision in the chain of one linked model (set iteration
				// order) and walks back until it meets a revision linked to the part. Example: the
				// part is linked to A and B, the chain is A, B, C; C is skipped and B is kept. If
				// no revision in the chain is linked, the result is null.
				lastRevisionObject = allCADModels.iterator().next();
				lastRevisionObject = lastRevisionObject.getRevisionLastObject();

				while (lastRevisionObject != null)
				{
					if (allCADModels.contains(lastRevisionObject))
					{
						break;
					}
					else
					{
						lastRevisionObject = lastRevisionObject
								.getRevisionPreviousObject();
					}
				}
			}

			if (null != lastRevisionObject)
			{
				// Versioned assemblies are returned without files
				if (lastRevisionObject.matchWithTypes("MCAD Versioned Assembly"))
				{
					// Returned with an empty list, which stops the viewable fallback in the caller
					// and makes it return without synchronizing.
					return new AbstractMap.SimpleEntry<VPLMBusObject, List<String>>(
									lastRevisionObject, files);
				}

				files = this.getFiles(lastRevisionObject);

				// No CGR on the CAD Model itself: look at its viewable
				if ((null == files) || (files.isEmpty()))
				{
					// Check whether the above CAD Model has a Viewable object
					// related to it (direct only)
					Set<VPLMBusObject> allViewables = lastRevisionObject.getOutgoingRelatedObjects(
							"Viewable", null, "CgrViewable", null).keySet();

					if (!allViewables.isEmpty())
					{
						// Only one viewable is considered, the first in set iteration order.
						VPLMBusObject viewableObj = allViewables.iterator().next();

						// Check whether the document has content in correct CGR format
						FileList fileList = viewableObj.getHandlerForADK().getFiles(
								collabSession.getContext(), "CGR");

						if ((null != fileList) && (!fileList.isEmpty()))
						{
							files = MatrixUtil.projectFormatToTempFiles(collabSession.getContext(),
									viewableObj, "CGR", fileList);

							out = new AbstractMap.SimpleEntry<VPLMBusObject, List<String>>(
											viewableObj, files);
						}
					}
				}
				else
				{
					out = new AbstractMap.SimpleEntry<VPLMBusObject, List<String>>(
							lastRevisionObject, files);
				}
			}

			return out;
		} 
		catch (MatrixException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Align modifications made into Digital Models which have functionalities of graphics viewables (2D/3D viewables) to VPLM representation CGR
	 * 
	 * @return the viewable of the part and its CGR files, or null when the part has no viewable
	 */
	@SuppressWarnings("unchecked")
	private Map.Entry<VPLMBusObject, List<String>> getCGRsFromViewables(
			VPLMBusObject part) throws VPLMIntegException
	{
		List<String> files = null;

		// Check whether the part has an outgoing Part Specification relationship to
		// an object of type CgrViewable or 3DViewable (direct only)
		Set<VPLMBusObject> allViewables = part.getOutgoingRelatedObjects(PropertyUtil
						.getSchemaProperty(collabSession.getContext(),
								DomainConstants.RELATIONSHIP_PART_SPECIFICATION),
						null, "CgrViewable,3DViewable", null).keySet();

		if (allViewables.isEmpty())
		{
			// Null means the part has no viewable; an entry with an empty list means a viewable
			// without CGR content, and the caller treats both as nothing to synchronize.
			return null;
		}
		else
		{
			try
			{
				VPLMBusObject viewable = allViewables.iterator().next();
				FileList fileList = viewable.getHandlerForADK().getFiles(collabSession.getContext(),
						"CGR");

				if (null != fileList && !fileList.isEmpty()){
					files = MatrixUtil.projectFormatToTempFiles(
							collabSession.getContext(), viewable, "CGR", fileList);
				}else{
					files = new ArrayList<String>(0);
				}
				
				return new AbstractMap.SimpleEntry<VPLMBusObject, List<String>>(
						viewable, files);

			} catch (MatrixException e)
			{
				throw new VPLMIntegException(e);
			}
		}

	}

	/**
	 * This function is used to align Revisions between the Rep Ref and the PLM Rep Ref
	 * 
	 * @param repMBO
	 *            Enovia Representation Ref
	 * @param files
	 *            CGR files of the Representation Ref
	 * @return the VPLM representation to attach
	 * @throws IOException
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("unchecked")
	private PLMxRepresentationEntity syncRepRevisions(VPLMBusObject repMBO, List<String> files) throws VPLMIntegException,
					IOException
	{
		// The revindex selectable must parse as an integer, or a NumberFormatException leaves this
		// method.
		PLMxRepresentationEntity repToAttach = null;

		// Check the revision index
		int index = Integer.parseInt(repMBO
				.getSelectableValue("revindex"));
		String type = collabSession.getParamObject().getMappedTypeForBus(
						collabSession.getContext(), repMBO.getBasicTypeName(), true, repMBO, null);

		if(!IRPCNaming.isNameMappingActive())
			type = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(collabSession.getContext(), type, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference) ;


		// Check if a the corresponding VPLM Rep Ref exists and search for its last Revision
		Set<VPLMBusObject> allRepList = VPLMBusObject.findObjects(collabSession.getContext(),
				type, repMBO.getSelectableValue("name").trim(),
				null, null, "revision == last", true);

		// Nothing exists, first Rev 0 will be created on the first rep rev or a brand new one if version 0
		if (allRepList.isEmpty())
		{
			// A negative index matches neither branch; the list stays empty and null is returned.
			if (index == 0)
			{
				repToAttach = VPMUtil.createVPMRepresentation(collabSession, repMBO, files);
				this.collabSession.getReporter().incrNumCreated();
			}
			else if (index > 0)
			{
				// The VPLM chain must start at revision 0, so it is built from the first Enovia
				// revision in its own committed session, then wrapped and added below so the loop
				// treats it as the latest VPLM revision with index 0.
				VPLMBusObject repRevision0 = repMBO.getRevisionFirstObject();

				repToAttach = createVPLMRepresentation(repRevision0, getFiles(repRevision0)); 

				this.collabSession.getReporter().incrNumCreated();
				allRepList.add(new VPLMBusObject(collabSession.getContext(), repToAttach, 0));
			}
		}

		// Now check which one is the last revision and update the one which exists
		if (!allRepList.isEmpty())
		{
			VPLMBusObject vplmRepRevision = allRepList.iterator().next();

			int vplmRevisionIndex = Integer.parseInt(vplmRepRevision
					.getSelectableValue("revindex"));

			// Check if the VPLM rep Ref is already ahead of or level with the Rep Ref
			if (vplmRevisionIndex >= index)
			{
				// Update the last existing Rev
				repToAttach = (PLMxRepresentationEntity) vplmRepRevision.getHandlerForVPM(collabSession.getCoreModelerSession());
				this.updateVPMRepresentation(repMBO, repToAttach, files);
				this.collabSession.getReporter().incrNumUpdated();
			}
			else
			{
				VPLMBusObject currentVPLMRep = vplmRepRevision;
				VPLMBusObject currentRepMBO = repMBO;
				// Example: Enovia index 3 against VPLM index 1 gives 2 new revisions, and
				// repToAttach ends as the last one created. Equal indexes are handled by the
				// update branch above.
				int toCreate = index - vplmRevisionIndex;
				for (int i = 1; toCreate >= i; i++)
				{
					currentRepMBO = currentRepMBO.getRevisionNextObject();

					files = getFiles(currentRepMBO);

					repToAttach = 
						(PLMxRepresentationEntity) 
							VPMUtil.createVPMRepresentationRevision(collabSession, currentVPLMRep).getValue();

					this.updateVPMRepresentation(currentRepMBO, repToAttach, files);

					currentVPLMRep = new VPLMBusObject(collabSession.getContext(), repToAttach, 0);
				}
			}
		}
		
		return repToAttach;
	}

	@SuppressWarnings("unchecked")
	private List<String> getFiles(VPLMBusObject rep) throws VPLMIntegException{
		try {
			List<String> files = new ArrayList<String>();
			FileList fileList = rep.getHandlerForADK().getFiles(
					collabSession.getContext(), "CGR");

			if (null != fileList && !fileList.isEmpty()) {
				files = MatrixUtil.projectFormatToTempFiles(
						collabSession.getContext(), rep, "CGR", fileList);
			}

			return files;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * Conduct sync of CAD Model content to representation for a part
	 * 
	 * @param repSpecObj
	 *            - CAD Model/Viewable instance linked through Part Specification relationship to part
	 * @param vplmRef
	 *            - VPLM Representation whose streams are updated
	 * @param files
	 *            - CGR files to push into the representation
	 * 
	 * @throws VPLMIntegException
	 */
	private void updateVPMRepresentation(VPLMBusObject repSpecObj,	PLMxRepresentationEntity vplmRef, List<String> files) throws VPLMIntegException
	{
		// Any failure inside, including a null file list or an unreadable file, is rethrown as a
		// representation update failure naming repSpecObj.
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegCGRSyncAdapter.updateVPLMRepresentation");

		try
		{
			
			String repTypeName = collabSession.getParamObject()
					.getMappedTypeForBus(collabSession.getContext(), repSpecObj.getBasicTypeName(), true, repSpecObj, null);

			if(!IRPCNaming.isNameMappingActive())
				repTypeName = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(collabSession.getContext(), repTypeName, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference) ;

			VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLM domain to create:" + repTypeName);

			// Get the attributes and values to update
			VPMUtil.getOOTBAttributesToUpdateAndValues(collabSession, repSpecObj, repTypeName, null);

			// update if CGRs were found
			List<PLMxByteData> vplmData = new ArrayList<PLMxByteData>(files.size());
			File file = null;
			// Every file is read fully into memory before any stream is pushed, so one bad file
			// aborts the whole update.
			for (int jj = 0; jj < files.size(); jj++)
			{
				file = new File(files.get(jj));

				VPLMIntegTraceUtil.trace(collabSession.getContext(), "file url: " + files.get(jj));
				VPLMIntegTraceUtil.trace(collabSession.getContext(), "f1.length() : " + file.length());

				FileInputStream fis = new FileInputStream(file);

				// Get the size of the file
				if (file.length() > Integer.MAX_VALUE)
				{
					fis.close();
					throw new Exception(
							"File sizes greater than 2147483647 Bytes or not managed in this sample servlet.");
				}
				else
				{
					byte[] bytes = new byte[(int) file.length()];
					// Read in the bytes
					try
					{
						fis.read(bytes);
					} finally
					{
						fis.close();
					}

					vplmData.add(new PLMxByteData(2, bytes));
				}
			}

			// Without a core session or a mapped type the files are read but not pushed; the same
			// holds for a null vplmRef.
			if ((collabSession.getCoreModelerSession() != null) && (repTypeName != null))
			{
				IVPLMModelerAbstraction modelerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(collabSession.getContext(), repTypeName);

				if (vplmRef != null)
				{
					modelerAbstraction.updateRepStreams(collabSession.getCoreModelerSession(),
							vplmRef, vplmData);
				}
			}

		} catch (Exception e)
		{
			throw new VPLMIntegException(collabSession.getContext(), e,
							"emxVPLMSynchroStringResource",
				"emxVPLMSynchro.Failed.VPLMRefUpdateRepFailed",
				new Object[] { repSpecObj});
		}

		VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegCGRSyncAdapter.updateVPLMRepresentation");
	}

	
	
	/**
	 * Get the corresponding VPLM representation reference for the given VPPr and Document.
	 * 
	 * @param part
	 *            - VPPr instance
	 * @param repMBO
	 *            - CAD Model instance linked to the part
	 * @return VPLM representation reference
	 * @throws VPLMIntegException
	 */
	@SuppressWarnings("unchecked")
	private PLMxRepresentationEntity getCorrespondingRepRef(VPLMBusObject part,	VPLMBusObject repMBO) throws VPLMIntegException
	{
		// Returns null unless the CAD model is linked to more than one part; only the other parts'
		// VPLM references are searched, matching a representation by its trimmed name.
		PLMxRepresentationEntity correspondingRepRef = null;

		VPLMBusObject correspondingRepKV6 = null;
		String repName = repMBO.getSelectableValue("name").trim();
		Set<VPLMBusObject> linkedPart = repMBO.getIngoingRelatedObjects(
				"Part Specification", null, "Part", null)
				.keySet();
		if (linkedPart.size() > 1)
		{
			for (Iterator<VPLMBusObject> iterator = linkedPart.iterator(); iterator.hasNext();)
			{
				VPLMBusObject parPart = iterator.next();
				if (!parPart.equals(part))
				{
					correspondingRepKV6 = VPLMxIntegrationUtilities.getMappedObjectBO(collabSession.getContext(),parPart);
					if (correspondingRepKV6 != null)
					{
						PLMxReferenceEntity refLoaded = (PLMxReferenceEntity) correspondingRepKV6.getHandlerForVPM(collabSession.getCoreModelerSession());
						if (refLoaded != null)
						{
							PLMxRepInstanceEntity[] vplmRepInsts = VPMUtil
									.loadVPMInstancesOfReference(collabSession.getContext(),collabSession.getCoreModelerSession(),refLoaded, true)
									.getRepInstances();
							if ((vplmRepInsts != null) && (vplmRepInsts.length > 0))
							{
								// The first match wins: the break ends the result scan and the
								// loop condition stops the remaining instances, so a later part
								// cannot overwrite it.
								for (int j = 0; j < vplmRepInsts.length&& correspondingRepRef == null; j++)
								{
									PLMxRepInstanceEntity repInst = vplmRepInsts[j];

									String rep_plmIdentifier = repInst.getRepPLMIdentifier();

									// Instances without a PLM identifier cannot be resolved and
									// are skipped.
									if (rep_plmIdentifier == null) continue;

									IPLMxCoreAccess vplmCore = null;

									try
									{
										vplmCore = collabSession.getCoreModelerSession().getVPLMAccess();
									} catch (Exception e)
									{
										throw new VPLMIntegException(e);
									}

									PLMxJResultSet results = vplmCore.getProperties(rep_plmIdentifier);

									while (results.next())
									{
										try
										{
											PLMxRepresentationEntity repVPLM = (PLMxRepresentationEntity) results.extractEntityFromRow();

											VPLMBusObject repKV6 = new VPLMBusObject(collabSession.getContext(), repVPLM, 0);

											String kv6RepName = repKV6.getSelectableValue("name").trim();

											if (kv6RepName.equals(repName))
											{
												correspondingRepRef = repVPLM;
												break;
											}
										} catch (PLMxModelerException e)
										{
											throw new VPLMIntegException(e);
										}
									}
								}
							}
						}
					}
				}
			}

		}

		return correspondingRepRef;
	}
	
	/**
	 * Create a VPLM representation reference in its own committed session.
	 * 
	 * @param repMBO
	 *            - CAD Model instance linked to the part
	 * @param files
	 *            - CGR files of the representation
	 * @return VPLM representation reference
	 * @throws VPLMIntegException
	 */
	
	private PLMxRepresentationEntity createVPLMRepresentation(VPLMBusObject repMBO, List<String> files) throws VPLMIntegException{
		PLMxRepresentationEntity vplmRef = null;
		PLMxRepresentationEntity correspondingRepRef = null;
		
		PLMCoreModelerSession plmModelerSession = null;
		 		
		try 
		{
			plmModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(collabSession.getContext());
			
			// Opened and committed around the creation so the new representation is committed
			// before later revisions are built from it; any failure, including opening the
			// session, becomes a VPLMIntegException.
			plmModelerSession.openSession();
			
			vplmRef = VPMUtil.createVPMRepresentation(collabSession, repMBO, files);
			
			plmModelerSession.commitSession(true);
			
		} catch (Exception e) 
		{
			throw new VPLMIntegException(e);	
		}
		
		return vplmRef;
	}
}
