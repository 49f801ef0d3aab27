package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.phantom.VPLMIntegPhantomChainsInfoManager;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

/**
 * This class contains the implementation to synchronize relationships.
 */
public abstract class VPLMIntegRelationshipSyncAdapter
	extends VPLMIntegSynchronizerObject
	implements VPLMIntegRelationshipSyncInterface
{
	/**
	 * Read when newly found phantom children are added as sync targets.
	 */
	protected Map resultHash = null;

	/**
	 * Static so that the static expansion methods can read it. It is overwritten from the session
	 * on every synchronizeNavigationRelations call, so any later static expansion, including one
	 * started by getPhantomMultiplier, sees the value left by the most recent call.
	 */
	protected static Map<String,List<VPLMBusEntity>> syncOnCCinfos = null;
	/**
     * Synchronizes navigation relationships of ENOVIA objects into the
     * side where this adapter has been created.
     *
     * @param iSession
     *            The current context session.
     * @param iNavigationRelations
     *            The map whose key is the parent of the navigation
     *            relationship. Its value is a Map whose keys are the children
     *            of the navigation relationship and values are set of
     *            navigation relationship ids.
     * @param iMappedObjects
     *            Map whose key is the Source object and whose value is a map
     *            containing info about related mapped object data.
     * @param iDEPhantomChains
     *            The chains of phantom to be synchronized
     * @exception VPLMIntegException
     *                when an exception occurs.
     */
	@Override
	public void			synchronizeNavigationRelations(
		final VPLMIntegCollaborationSession									iSession,
		final Map<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>>	iNavigationRelations,
		final Map<VPLMBusObject,Map>										iMappedObjects,
		final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																			iDEPhantomChains,
		final boolean														iEngSide,
		final boolean														iRetrieveVPMControlledPhantomsOnly,
		final boolean														iResolvedInterface)
		throws VPLMIntegException
	{
		// resultHash is refreshed only under the phantom configuration. Otherwise it keeps
		// whatever an earlier call left, or null.
		if(VPLMIntegrationEnvVariable.isPhantomConfig(iSession.getContext()))
			resultHash = iSession.getResultHash();
		// Must be set before the helper runs, because every expansion it triggers filters
		// connections against the "mappedRelationshipDeletedUnderCA" list held here.
		syncOnCCinfos = iSession.getSyncOnCCinfos();
		final NavigationRelationshipSyncHelper	eNavigationRelationshipSyncHelper =
			new NavigationRelationshipSyncHelper();
		// Runs first because it removes each child it handles from the inner maps of
		// iDEPhantomChains. The phantom pass below then only sees chains whose child was not in
		// iNavigationRelations.
		if(null != iNavigationRelations && false == iNavigationRelations.isEmpty())
			eNavigationRelationshipSyncHelper.synchronizeAllNavigationRelationships(
				iSession,
				iNavigationRelations,
				iMappedObjects,
				iDEPhantomChains,
				iEngSide,
				iRetrieveVPMControlledPhantomsOnly,
				iResolvedInterface);
		if(null != iDEPhantomChains && false == iDEPhantomChains.isEmpty())
			eNavigationRelationshipSyncHelper.synchronizePhantomChainNavigationRelations(
				iSession,
				iMappedObjects,
				iDEPhantomChains,
				iEngSide,
				iRetrieveVPMControlledPhantomsOnly,
				iResolvedInterface);
		// Must run last. Both passes remove every matched mapped child from the cached expansions,
		// and whatever remains is deleted as an instance that no source child matched.
		eNavigationRelationshipSyncHelper.deleteMappedChildInstances(iSession);
	}

	/**
	 * For all Physical Products which delete their leaf children as target of Synchronization,
	 * this method deletes all children below those leaf children linked to their parent by instances of dependent relationships.
	 *
	 * @param iSession
	 *           The current context session.
	 * @param iLeafChildren
	 *           Set of Physical Products which are considered as leaf children
	 * @param iMappedObjects
	 *           Map whose key is the Source object and whose value is a map containing info about related mapped
	 *           object data.
	 * @exception VPLMIntegException
	 *               when an exception occurs.
	 */
	@Override
	public void			synchronizeStructureBelowLeafChildren(
		final VPLMIntegCollaborationSession		iSession,
		final Set<VPLMBusObject>				iLeafChildren,
		final Map<VPLMBusObject,Map>			iMappedObjects,
		final boolean							iResolvedInterface)
		throws VPLMIntegException
	{
		// iLeafChildren and iMappedObjects must not be null.
		for(final VPLMBusObject iLeafChild : iLeafChildren)
		{
			final Map eMappedLeafChildInfo = iMappedObjects.get(iLeafChild);
			if(null == eMappedLeafChildInfo || eMappedLeafChildInfo.isEmpty())
				continue; //Skip leaf children which are not mapped
			final VPLMBusObject eMappedLeafChild = (VPLMBusObject)eMappedLeafChildInfo.get("MAPPED_BUSINESS_OBJECT");
			if(null == eMappedLeafChild)
				continue; //Skip leaf children which are not mapped
			@SuppressWarnings("unchecked")
			final Map<VPLMBusObject,Set<VPLMBusConnection>> eInstances = getOneLevelExpansion(
				iSession.getContext(),
				iSession.getParamObject(),
				eMappedLeafChild,
				true,
				false,
				null,
				null,
				null);
			// A mapped leaf with no children needs no adapter.
			if(eInstances.isEmpty())
				continue;
			final VPLMIntegRelationshipSyncFactory eRelationshipSyncFactory = new VPLMIntegRelationshipSyncFactory();
			eRelationshipSyncFactory.setResolvedEBOM(iResolvedInterface);
			// The adapter is chosen from the structure type of the source leaf child, not of its
			// mapped object.
			final VPLMIntegRelationshipSyncInterface eRelationshipSyncAdapter = eRelationshipSyncFactory.getRelationshipSyncAdapter(
				StructureTypes.getStructureType(
					iSession.getContext(),
					iSession.getParamObject(),
					iLeafChild));
			for(final Set<VPLMBusConnection> eInstancesBelowMappedPhysicalProduct : eInstances.values())
				eRelationshipSyncAdapter.deleteInstances(
					iSession,
					eMappedLeafChild,
					eInstancesBelowMappedPhysicalProduct);
		}
	}

	/**
	 * Retrives the number of instances of the physical product coming from phantom chain.
	 * @param iContext
	 *            Context of the Current Session
	 * @param iVPLMIntegParamObject
	 *            Structure containing all mapping information
	 * @param iMappedParent
	 *            Mapped Physical Product of parent which is actual target of Synchro
	 * @param iNavRelConnection
	 *            navigation relationship connection object between mapped parent and child
	 * @param iMappedChild 
	 *            Mapped Physical Product of child which is actual target of Synchro
	 * @param iNavWhereClause 
	 *            Additional where clause applied to the navigation relationships
	 * @exception VPLMIntegException
	 *                when an exception occurs.
	 */
	public static int	getPhantomMultiplier(
		final Context				iContext,
		final VPLMIntegParamObject	iVPLMIntegParamObject,
		final VPLMBusObject			iMappedParent,
		final VPLMBusConnection		iNavRelConnection,
		final VPLMBusObject			iMappedChild,
		final String				iNavWhereClause)
		throws VPLMIntegException
	{
		// Returned as 1 when the connection belongs to no phantom chain between these two objects.
		int						eMultiplier = 1;
		final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
								eDEPhantomChains = new HashMap<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>(0);
		
		// Only the chains filled into eDEPhantomChains are used, and the returned children map is
		// discarded. Phantom retrieval is on so that chains are built, and children are tested
		// with isPhantomInVPLM.
		getOneLevelExpansion(
			iContext,
			iVPLMIntegParamObject,
			iMappedParent,
			false,
			true,
			eDEPhantomChains,
			null,
			iNavWhereClause);
		final Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>
								eChildConnections =
			eDEPhantomChains.get(iMappedParent);
		List<Entry<Integer,Set<VPLMBusConnection>>>
								ePhantomChains = null;
		if(null != eChildConnections)
			ePhantomChains = eChildConnections.get(iMappedChild);
		// The key of the first chain entry whose connections include iNavRelConnection is the
		// multiplier. For example, entries (2,{a}) and (3,{b,c}) with iNavRelConnection c give 3.
		if(null != ePhantomChains)
			for(final Entry<Integer,Set<VPLMBusConnection>> eEntry : ePhantomChains)
				if(eEntry.getValue().contains(iNavRelConnection))
				{
					eMultiplier = eEntry.getKey().intValue();
					break;
				}
		
		return eMultiplier;
	}
	
	/**
	 * Retrives the children of a Physical Product in a given side.
	 * 
	 * @param 	iContext
	 *            	The current context
	 * @param	iParamObject
	 * 				The parameter object to get the navigation structure 
	 * @param 	iParent
	 * 			  	The Physical Product which children must be retrieved
	 * @param	iEngSide
	 * 				Boolean used to determine which side the method must follow to retrieve phantom
	 * @param	iRetrieveVPMControlledPhantomsOnly
	 * 				True to retrieve only the top VPM Controlling phantoms, False otherwise
	 * @param	iDEPhantomChains
	 * 				Map containing the chains of phantoms in Engineering
	 * @param	maxInstNumbers
	 * 				For all children, their Max instance number
	 * @param	iNavWhereClause
	 * 				Additional where clause applied to the navigation relationships, may be null
	 * @return	A Map where keys are the children on Physical Product on a given side 
	 * 			and values are a Set of the connections between parent and each child
	 * @exception 	VPLMIntegException
	 *            	When an unexpected error occurs
	 */
	public static Map<VPLMBusObject,Set<VPLMBusConnection>>	getOneLevelExpansion(
		final Context																iContext,
		final VPLMIntegParamObject													iParamObject,
		final VPLMBusObject															iParent,
		final boolean																iEngSide,
		final boolean																iRetrieveVPMControlledPhantomsOnly,
		final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																					iDEPhantomChains,
		final Map<VPLMBusObject,Integer>											maxInstNumbers,
		final String																iNavWhereClause)
		throws VPLMIntegException
	{
		final Map<VPLMBusObject,Set<VPLMBusConnection>> eChildConnections =
			new HashMap<VPLMBusObject,Set<VPLMBusConnection>>();
		// The navigation relationship is chosen from the parent's basic type and reused at every
		// level below it.
		final String eRel = iParamObject.getNavigationRelation(
			iContext,
			iParent.getBasicTypeName());
		// Computed once from iParent and reused at every level, including for children found below
		// phantoms.
		final String	eChildrenTypeFilter = VPLMxIntegrationUtilities.getChildrenTypeFilter(iParent);
		final VPLMIntegPhantomChainsInfoManager	
						eAllPhantomsInfoMgr = new VPLMIntegPhantomChainsInfoManager();
		// False only while expanding the first level, whose children hang directly under iParent.
		boolean			eLevel2AndBeyond = false;
		Set<VPLMBusObject>				eCurLevelChildren = new HashSet<VPLMBusObject>();
		eCurLevelChildren.add(iParent);
		// Breadth-first walk that starts from the parent alone. Each pass expands the objects
		// queued by the previous level, and the walk stops once a level queues no phantom.
		while(false == eCurLevelChildren.isEmpty())
		{
			final Set<VPLMBusObject>	eNextLevelChildren = new HashSet<VPLMBusObject>();
			for(final VPLMBusObject eChild : eCurLevelChildren)
			{
				// Combine the structure type where clause with the optional navigation where clause
				String eWhereClause = VPLMxIntegrationUtilities.getstructureTypebasedcnxWhereclause(iContext, iParamObject, eChild);
				if(null != iNavWhereClause)
				{
					if(null != eWhereClause)
						eWhereClause = eWhereClause + " && " + iNavWhereClause;
					else
						eWhereClause = iNavWhereClause;
				}
				final Map<VPLMBusObject,Set<VPLMBusConnection>>	eChildrenMap =
					eChild.getOutgoingRelatedObjects(eRel, eWhereClause, eChildrenTypeFilter, null);
				for(final Entry<VPLMBusObject,Set<VPLMBusConnection>> eChildEntry : eChildrenMap.entrySet())
				{
					final VPLMBusObject			eCurChild = eChildEntry.getKey();
					final Map<VPLMBusConnection,Map<String,String>>
												eChildConns =
						VPLMBusConnection.getSelectablesValue(
							iContext,
							eChildEntry.getValue(),
							Arrays.asList(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL));
					for(final Entry<VPLMBusConnection,Map<String,String>> eCurConnectionEntry : eChildConns.entrySet())
					{
						final VPLMBusConnection	eCurConnection = eCurConnectionEntry.getKey();
						// A connection listed under "mappedRelationshipDeletedUnderCA" is kept
						// only when its quantity, truncated to an int, is above 1. For example,
						// "2.7" becomes 2 and is kept, "1.9" becomes 1 and is skipped, and a null
						// or empty quantity counts as "0" and is skipped.
						if(syncOnCCinfos!=null )
						{
							final List<VPLMBusEntity> mappedRelationshipDeletedUnderCA = syncOnCCinfos.get("mappedRelationshipDeletedUnderCA");
							if(mappedRelationshipDeletedUnderCA!=null && mappedRelationshipDeletedUnderCA.contains(eCurConnection))
							{
								String mappedquantity = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
								// With the UOM quantity behaviour on, a unit other than "EA
								// (each)" on a part that is not released forces the quantity to
								// "1", so such a connection is always skipped.
								if(VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(iContext))
								{
									String VPDEUnit = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
									if(!VPDEUnit.equalsIgnoreCase("EA (each)"))
									{
										boolean partReleased =MatrixUtil.isReleasedPart(iContext, eCurConnection.getForesideObject());
										if(!partReleased)
										{
											mappedquantity="1";
										}
									}
								}
								mappedquantity = mappedquantity!=null && !mappedquantity.isEmpty()?mappedquantity:"0";
								// Double.valueOf accepts decimal quantities. A non-numeric
								// quantity throws NumberFormatException out of the expansion.
								int mappedquantityInt  = Double.valueOf(mappedquantity).intValue();
								if( mappedquantityInt<=1)
									continue;
							}

						}

						boolean		eCurChildIsPhantom = false;
						if(iEngSide)
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInENG(eCurChild);
						else
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(eCurChild);
						// Phantom children are queued for the next level only in this mode.
						// Otherwise the walk ends after the first level and no chain information
						// is gathered.
						if(iRetrieveVPMControlledPhantomsOnly)
						{
							if(eCurChildIsPhantom)
								eNextLevelChildren.add(eCurChild);
							// On the first level only phantom children start a chain. From the
							// second level on, every connection is recorded, since it continues a
							// chain begun by a phantom above.
							if(eLevel2AndBeyond || eCurChildIsPhantom)
								eAllPhantomsInfoMgr.updatePhantomInformation(
									eChild,
									eLevel2AndBeyond,
									eCurChild,
									eCurChildIsPhantom,
									eCurConnection);
						}
						boolean isMappedToDEC=false;
						VPLMBusObject eferenceObject=MatrixUtil.getConnectedDECObject(iContext, eCurChild);
						if(eCurChild.matchWithTypes(StructureTypes.DEC.name())||(null!=eferenceObject) )
						{
							isMappedToDEC=true;
						}

						// Phantom children are left out of the result unless they are of type DEC
						// or connected to a DEC object, while non-phantom children are always
						// kept. Because phantoms are descended into, children found below a
						// phantom are keyed here next to the direct children, so the result
						// flattens phantom chains into one level.
						if(false == eCurChildIsPhantom || isMappedToDEC)
						{
							Set<VPLMBusConnection>	eCurChildConnections = eChildConnections.get(eCurChild);
							if(null == eCurChildConnections)
							{
								eCurChildConnections = new HashSet<VPLMBusConnection>(1);
								eChildConnections.put(eCurChild,eCurChildConnections);
							}
							eCurChildConnections.add(eCurConnection);
							final String eExternalID = eCurConnectionEntry.getValue().get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
							// Tracks, per child, the highest numeric suffix after the last '.' of
							// the external ID; for example, IDs "P.3" and "P.7" give 7. An ID with
							// no '.' or a non-numeric suffix sets the entry to null, and a later
							// numeric ID for the same child starts again from Integer.MIN_VALUE.
							if(null != maxInstNumbers && false == eExternalID.isEmpty())
							{
								Integer	eMaxNumber = maxInstNumbers.get(eCurChild);
								if(null == eMaxNumber)
								{
									// This is a placeholder only. Both branches below overwrite
									// it, so Integer.MIN_VALUE never remains in the map.
									eMaxNumber = Integer.MIN_VALUE;
									maxInstNumbers.put(eCurChild,eMaxNumber);
								}
								int	eMaxIntNumber = eMaxNumber.intValue();
								String	eCurInstNumber = "";
								if((false == eExternalID.isEmpty()) && eExternalID.contains("."))
									eCurInstNumber = eExternalID.substring(eExternalID.lastIndexOf('.') + 1);
								if(eCurInstNumber.isEmpty() || (false == VPMUtil.isValidNumber(eCurInstNumber)))
									maxInstNumbers.put(eCurChild, null);
								else
								{
									final int	eCurIntInstNumber = Integer.parseInt(eCurInstNumber);
									if(eCurIntInstNumber > eMaxIntNumber)
										eMaxIntNumber = eCurIntInstNumber;
									maxInstNumbers.put(eCurChild,eMaxIntNumber);
								}
							}
						}
					}
				}
			}
			eCurLevelChildren = eNextLevelChildren;
			eLevel2AndBeyond = true;
		}
		// putAll replaces any chains already stored in the caller's map for the same parent key.
		if(iRetrieveVPMControlledPhantomsOnly && null != iDEPhantomChains)
			iDEPhantomChains.putAll(
				eAllPhantomsInfoMgr.getPhantomDataToSync(
					iContext,
					iEngSide));
		return eChildConnections;
	}

	/**
	 * Retrives the children of a Physical Product in a given side.
	 *
	 * @param 	iContext
	 *            The current context
	 * @param	iParamObject
	 * 				The parameter object to get the navigation structure
	 * @param 	iParent
	 * 			  	The Physical Product which children must be retrieved
	 * @param	iRetrieveVPMControlledPhantomsOnly
	 * 				True to retrieve only the top VPM Controlling phantoms, False otherwise
	 * @param	iDEPhantomChains
	 * 				Map containing the chains of phantoms in Engineering
	 * @param	maxInstNumbers
	 * 				For all children, their Max instance number
	 * @return	A Map where keys are the children on Physical Product on a given side
	 * 			and values are a Set of the connections between parent and each child
	 * @exception 	VPLMIntegException
	 *            	When an unexpected error occurs
	 */
	public static Map<VPLMBusObject,Set<VPLMBusConnection>>	getOneLevelExpansion(
			final Context																iContext,
			final VPLMIntegParamObject													iParamObject,
			final VPLMBusObject															iParent,
			final boolean																iRetrieveVPMControlledPhantomsOnly,
			final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																						iDEPhantomChains,
			final Map<VPLMBusObject,Integer>											maxInstNumbers)
			throws VPLMIntegException
	{
		final Map<VPLMBusObject,Set<VPLMBusConnection>> eChildConnections =
				new HashMap<VPLMBusObject,Set<VPLMBusConnection>>();
		final String eRel = iParamObject.getNavigationRelation(
				iContext,
				iParent.getBasicTypeName());
		boolean isparentVPMProduct=false;

		// The side is taken from the parent itself. A parent whose OXID type is a kind of "Part"
		// has its children tested with isPhantomInENG, and any other parent with isPhantomInVPLM.
		// Any failure of this lookup is rethrown as VPLMIntegException.
		try
		{
			final String parentOXIDType = IdentificationServicesProvider.getOxidService().getOxidFromPid(iContext,
                                iParent.getIdPhysical()).getType();
			isparentVPMProduct=  VPLMxIntegDictionaryUtilities.isKindOf(iContext, parentOXIDType, "Part");
		}
		catch (Exception e)
		{
			throw new VPLMIntegException(e);
		}
		final String	eChildrenTypeFilter = VPLMxIntegrationUtilities.getChildrenTypeFilter(iParent);
		final VPLMIntegPhantomChainsInfoManager
				eAllPhantomsInfoMgr = new VPLMIntegPhantomChainsInfoManager();
		boolean			eLevel2AndBeyond = false;
		Set<VPLMBusObject>				eCurLevelChildren = new HashSet<VPLMBusObject>();
		eCurLevelChildren.add(iParent);
		while(false == eCurLevelChildren.isEmpty()){
			
			final Set<VPLMBusObject>	eNextLevelChildren = new HashSet<VPLMBusObject>();
			for(final VPLMBusObject eChild : eCurLevelChildren){
				final Map<VPLMBusObject,Set<VPLMBusConnection>>	eChildrenMap =
						eChild.getOutgoingRelatedObjects(eRel, VPLMxIntegrationUtilities.getstructureTypebasedcnxWhereclause(iContext, iParamObject, eChild), eChildrenTypeFilter, null);
				for(final Entry<VPLMBusObject,Set<VPLMBusConnection>> eChildEntry : eChildrenMap.entrySet()){
					
					final VPLMBusObject			eCurChild = eChildEntry.getKey();
					final Map<VPLMBusConnection,Map<String,String>>	eChildConns =
							VPLMBusConnection.getSelectablesValue(
									iContext,
									eChildEntry.getValue(),
									Arrays.asList(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL));
					for(final Entry<VPLMBusConnection,Map<String,String>> eCurConnectionEntry : eChildConns.entrySet()){
						
						final VPLMBusConnection	eCurConnection = eCurConnectionEntry.getKey();
						// Same quantity filter as above: a listed connection is kept only when its
						// truncated quantity is above 1.
						if(syncOnCCinfos!=null ){
							
							final List<VPLMBusEntity> mappedRelationshipDeletedUnderCA = syncOnCCinfos.get("mappedRelationshipDeletedUnderCA");
							if(mappedRelationshipDeletedUnderCA!=null && mappedRelationshipDeletedUnderCA.contains(eCurConnection)){
								
								String mappedquantity = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
								if(VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(iContext)){
									final String VPDEUnit = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
									if(!VPDEUnit.equalsIgnoreCase("EA (each)")){
										
										final boolean partReleased =MatrixUtil.isReleasedPart(iContext, eCurConnection.getForesideObject());
										if(!partReleased)
											mappedquantity="1";
									}
								}
								mappedquantity = mappedquantity!=null && !mappedquantity.isEmpty()?mappedquantity:"0";
								final int mappedquantityInt  = Double.valueOf(mappedquantity).intValue();
								if( mappedquantityInt<=1)
									continue;
							}
						}
						boolean		eCurChildIsPhantom = false;
						// Phantoms are tested on the side of the parent's own type, not on a side
						// given by the caller.
						if(isparentVPMProduct)
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInENG(eCurChild);
						else
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(eCurChild);
						if(iRetrieveVPMControlledPhantomsOnly){
							
							if(eCurChildIsPhantom)
								eNextLevelChildren.add(eCurChild);
							if(eLevel2AndBeyond || eCurChildIsPhantom)
								eAllPhantomsInfoMgr.updatePhantomInformation(
										eChild,
										eLevel2AndBeyond,
										eCurChild,
										eCurChildIsPhantom,
										eCurConnection);
						}
						boolean isMappedToDEC=false;
						final
						VPLMBusObject eferenceObject=MatrixUtil.getConnectedDECObject(iContext, eCurChild);
						if(eCurChild.matchWithTypes(StructureTypes.DEC.name())||(null!=eferenceObject) )
						{
							isMappedToDEC=true;
						}
						if(false == eCurChildIsPhantom || isMappedToDEC){
							Set<VPLMBusConnection>	eCurChildConnections = null;
							// Only connections visible on the other side are kept
							boolean isActiveVPMRelationShip = (isparentVPMProduct) ? MatrixUtil.isENOEntityVisibleInVPM(eCurConnection): VPMUtil.isVPMEntityVisibleInBOM(eCurConnection);
							
							// The child is registered before the visibility check. A child whose
							// connections are all invisible on the other side therefore still
							// appears, with an empty set.
							eCurChildConnections = eChildConnections.get(eCurChild);
							if(null == eCurChildConnections)
							{
								eCurChildConnections = new HashSet<VPLMBusConnection>(1);
								eChildConnections.put(eCurChild,eCurChildConnections);
							}
							
							if(isActiveVPMRelationShip)
							{
								eCurChildConnections.add(eCurConnection);
								if(!eChildConnections.containsKey(eCurChild))
								{
									eChildConnections.put(eCurChild, eCurChildConnections);
								}									
							}
							String eExternalID = eCurConnectionEntry.getValue().get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
							if(null != maxInstNumbers && false == eExternalID.isEmpty()){
								
								Integer	eMaxNumber = maxInstNumbers.get(eCurChild);
								if(null == eMaxNumber){
									
									eMaxNumber = Integer.MIN_VALUE;
									maxInstNumbers.put(eCurChild,eMaxNumber);
								}
								int	eMaxIntNumber = eMaxNumber.intValue();
								String	eCurInstNumber = "";
								if((false == eExternalID.isEmpty()) && eExternalID.contains("."))
									eCurInstNumber = eExternalID.substring(eExternalID.lastIndexOf('.') + 1);
								if(eCurInstNumber.isEmpty() || (false == VPMUtil.isValidNumber(eCurInstNumber)))
									maxInstNumbers.put(eCurChild, null);
								else
								{
									final int	eCurIntInstNumber = Integer.parseInt(eCurInstNumber);
									if(eCurIntInstNumber > eMaxIntNumber)
										eMaxIntNumber = eCurIntInstNumber;
									maxInstNumbers.put(eCurChild,eMaxIntNumber);
								}
							}
						}
					}
				}
			}
			eCurLevelChildren = eNextLevelChildren;
			eLevel2AndBeyond = true;
		}
		if(iRetrieveVPMControlledPhantomsOnly && null != iDEPhantomChains){
			
			// Here the second argument given to getPhantomDataToSync is whether the parent is VPM
			// controlled. For a "Part" parent, its mapped business object is checked instead of
			// the parent.
			final boolean	l_iRetrieveVPMControlledPhantomsOnly;
			if(isparentVPMProduct)
			{
				//For DEC mapped to E-BOM
				l_iRetrieveVPMControlledPhantomsOnly = VPMUtil.isVPMControlledObject(iContext,
						VPLMxIntegrationUtilities.getMappedObjectBO(iContext, iParent));
			}
			else
				l_iRetrieveVPMControlledPhantomsOnly = VPMUtil.isVPMControlledObject(iContext,iParent);
			iDEPhantomChains.putAll(
					eAllPhantomsInfoMgr.getPhantomDataToSync(
							iContext,
							l_iRetrieveVPMControlledPhantomsOnly));
		}
		return eChildConnections;
	}

	/**
	 * Retrieves the children of a Physical Product in a given side along with phantom children
	 *
	 * @param 	iContext
	 *            The current context
	 * @param	iParamObject
	 * 				The parameter object to get the navigation structure
	 * @param 	iParent
	 * 			  	The Physical Product which children must be retrieved
	 * @param	iEngSide
	 * 				Boolean used to determine which side the method must follow to retrieve phantom
	 * @param	iRetrieveVPMControlledPhantomsOnly
	 * 				True to retrieve only the top VPM Controlling phantoms, False otherwise
	 * @param	iDEPhantomChains
	 * 				Map containing the chains of phantoms in Engineering
	 * @param	maxInstNumbers
	 * 				For all children, their Max instance number
	 * @param	phantomChildren
	 * 				List to contain phantoms children found when expanding one level
	 * @return	A Map where keys are the children on Physical Product on a given side
	 * 			and values are a Set of the connections between parent and each child
	 * @exception 	VPLMIntegException
	 *            	When an unexpected error occurs
	 */
	public static Map<VPLMBusObject,Set<VPLMBusConnection>>	getOneLevelExpansionWithPhantomChildren(
		final Context																iContext,
		final VPLMIntegParamObject													iParamObject,
		final VPLMBusObject															iParent,
		final boolean																iEngSide,
		final boolean																iRetrieveVPMControlledPhantomsOnly,
		final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																					iDEPhantomChains,
		final Map<VPLMBusObject,Integer>											maxInstNumbers,
		final List<VPLMBusObject> 													phantomChildren)
		throws VPLMIntegException
	{
		final Map<VPLMBusObject,Set<VPLMBusConnection>> eChildConnections =
			new HashMap<VPLMBusObject,Set<VPLMBusConnection>>();
		final String eRel = iParamObject.getNavigationRelation(
			iContext,
			iParent.getBasicTypeName());
		final String	eChildrenTypeFilter = VPLMxIntegrationUtilities.getChildrenTypeFilter(iParent);
		final VPLMIntegPhantomChainsInfoManager	
						eAllPhantomsInfoMgr = new VPLMIntegPhantomChainsInfoManager();
		boolean			eLevel2AndBeyond = false;
		Set<VPLMBusObject>				eCurLevelChildren = new HashSet<VPLMBusObject>();
		eCurLevelChildren.add(iParent);
		while(false == eCurLevelChildren.isEmpty())
		{
			final Set<VPLMBusObject>	eNextLevelChildren = new HashSet<VPLMBusObject>();
			for(final VPLMBusObject eChild : eCurLevelChildren)
			{
				final Map<VPLMBusObject,Set<VPLMBusConnection>>	eChildrenMap =
					eChild.getOutgoingRelatedObjects(eRel, VPLMxIntegrationUtilities.getstructureTypebasedcnxWhereclause(iContext, iParamObject, eChild), eChildrenTypeFilter, null);
				for(final Entry<VPLMBusObject,Set<VPLMBusConnection>> eChildEntry : eChildrenMap.entrySet())
				{
					final VPLMBusObject			eCurChild = eChildEntry.getKey();
					final Map<VPLMBusConnection,Map<String,String>>
												eChildConns =
						VPLMBusConnection.getSelectablesValue(
							iContext,
							eChildEntry.getValue(),
							Arrays.asList(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL));
					for(final Entry<VPLMBusConnection,Map<String,String>> eCurConnectionEntry : eChildConns.entrySet())
					{
						final VPLMBusConnection	eCurConnection = eCurConnectionEntry.getKey();
						// Same quantity filter as above: a listed connection is kept only when its
						// truncated quantity is above 1.
						if(syncOnCCinfos!=null )
						{
							final List<VPLMBusEntity> mappedRelationshipDeletedUnderCA = syncOnCCinfos.get("mappedRelationshipDeletedUnderCA");
							if(mappedRelationshipDeletedUnderCA!=null && mappedRelationshipDeletedUnderCA.contains(eCurConnection))
							{
								String mappedquantity = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
								if(VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(iContext))
								{
									String VPDEUnit = eCurConnection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
									if(!VPDEUnit.equalsIgnoreCase("EA (each)"))
									{
										boolean partReleased =MatrixUtil.isReleasedPart(iContext, eCurConnection.getForesideObject());
										if(!partReleased)
										{
											mappedquantity="1";
										}
									}
								}
								mappedquantity = mappedquantity!=null && !mappedquantity.isEmpty()?mappedquantity:"0";
								int mappedquantityInt  = Double.valueOf(mappedquantity).intValue();
								if( mappedquantityInt<=1)
									continue;
							}

						}

						boolean		eCurChildIsPhantom = false;
						if(iEngSide)
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInENG(eCurChild);
						else
							eCurChildIsPhantom = VPLMIntegSynchronizerObject.isPhantomInVPLM(eCurChild);
						if(iRetrieveVPMControlledPhantomsOnly)
						{
							// Each connection to a phantom adds it again, so phantomChildren can
							// hold the same object several times.
							if(eCurChildIsPhantom) {
								eNextLevelChildren.add(eCurChild);
								if(phantomChildren != null)
									phantomChildren.add(eCurChild);
							}
							if(eLevel2AndBeyond || eCurChildIsPhantom)
								eAllPhantomsInfoMgr.updatePhantomInformation(
									eChild,
									eLevel2AndBeyond,
									eCurChild,
									eCurChildIsPhantom,
									eCurConnection);
						}
						boolean isMappedToDEC=false;
						VPLMBusObject eferenceObject=MatrixUtil.getConnectedDECObject(iContext, eCurChild);
						if(eCurChild.matchWithTypes(StructureTypes.DEC.name())||(null!=eferenceObject) )
						{
							isMappedToDEC=true;
						}

						if(false == eCurChildIsPhantom || isMappedToDEC)
						{
							Set<VPLMBusConnection>	eCurChildConnections = eChildConnections.get(eCurChild);
							if(null == eCurChildConnections)
							{
								eCurChildConnections = new HashSet<VPLMBusConnection>(1);
								eChildConnections.put(eCurChild,eCurChildConnections);
							}
							eCurChildConnections.add(eCurConnection);
							final String eExternalID = eCurConnectionEntry.getValue().get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
							// Same instance number tracking as above: the highest numeric suffix
							// of the external ID, or null when the last one scanned has none.
							if(null != maxInstNumbers && false == eExternalID.isEmpty())
							{
								Integer	eMaxNumber = maxInstNumbers.get(eCurChild);
								if(null == eMaxNumber)
								{
									eMaxNumber = Integer.MIN_VALUE;
									maxInstNumbers.put(eCurChild,eMaxNumber);
								}
								int	eMaxIntNumber = eMaxNumber.intValue();
								String	eCurInstNumber = "";
								if((false == eExternalID.isEmpty()) && eExternalID.contains("."))
									eCurInstNumber = eExternalID.substring(eExternalID.lastIndexOf('.') + 1);
								if(eCurInstNumber.isEmpty() || (false == VPMUtil.isValidNumber(eCurInstNumber)))
									maxInstNumbers.put(eCurChild, null);
								else
								{
									final int	eCurIntInstNumber = Integer.parseInt(eCurInstNumber);
									if(eCurIntInstNumber > eMaxIntNumber)
										eMaxIntNumber = eCurIntInstNumber;
									maxInstNumbers.put(eCurChild,eMaxIntNumber);
								}
							}
						}
					}
				}
			}
			eCurLevelChildren = eNextLevelChildren;
			eLevel2AndBeyond = true;
		}
		if(iRetrieveVPMControlledPhantomsOnly && null != iDEPhantomChains)
			iDEPhantomChains.putAll(
				eAllPhantomsInfoMgr.getPhantomDataToSync(
					iContext,
					iEngSide));
		return eChildConnections;
	}

	/**
	 * Helper class for synchronization of navigation relationships.
	 */
	private class			NavigationRelationshipSyncHelper
	{

		/**
		 * Cache of one-level expansions keyed by mapped parent, shared by both passes so each
		 * mapped parent is expanded only once. Matched children are removed from the inner maps,
		 * and deleteMappedChildInstances deletes the rest.
		 */
		private final Map<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>>
											m_mappedParentIdMappedChildIdNavRelsMap =
				new HashMap<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>>();

		/**
		 * Highest instance number per mapped child, filled together with the cache above. A null
		 * value means the last external ID scanned for that child had no numeric suffix.
		 */
		private final Map<VPLMBusObject,Map<VPLMBusObject,Integer>>
											m_mappedParentIdMappedChildIdMaxInstNumberMap =
				new HashMap<VPLMBusObject,Map<VPLMBusObject,Integer>>();

		/**
		 * Synchronizes the navigation relationships of all given parents.
		 *
		 * @throws VPLMIntegException
		 */
		private void	synchronizeAllNavigationRelationships(
			final VPLMIntegCollaborationSession										iSession,
			final Map<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>>		iNavigationRelations,
			final Map<VPLMBusObject,Map>											iMappedObjects,
			final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																					iDEPhantomChains,
			final boolean															iEngSide,
			final boolean															iRetrieveVPMControlledPhantomsOnly,
			final boolean															iResolvedInterface)
			throws VPLMIntegException
		{
			for(final Entry<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>> iParentChildNavRelMapEntry : iNavigationRelations.entrySet())
			{
				// Loads mapped parent into list
				final VPLMBusObject		iParent = iParentChildNavRelMapEntry.getKey();

				// Get Phantoms Child of Actual Parent
				final Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>
										iActualParentChildrenDEPhantomChains = null == iDEPhantomChains ?
										null :
										iDEPhantomChains.get(iParent);

				// Set of mapped child Ids of mapped parent of Name, Revision type
				Map<VPLMBusObject,Set<VPLMBusConnection>>
									eMappedChildIdNavRelsMap = null;
				VPLMBusObject		eActualEBOMMappedParent = null;
				Map<VPLMBusObject,Integer>			eMappedChildIdMaxInstNumberMap = new HashMap<VPLMBusObject,Integer>(0);
				Map<VPLMBusObject,Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> ePhantomData = null;
				PLMxReferenceEntity		eMappedParentRef = null;
				// A source parent without mapping info leaves the mapped parent, its reference,
				// the expansion and the phantom data null when they are passed to synchronize.
				final Map 				iMapChildrenInfo = iMappedObjects.get(iParent);
				if(null != iMapChildrenInfo)
				{
					//Actual EBOM mapped parent for phantom chains.
					eActualEBOMMappedParent = (VPLMBusObject)iMapChildrenInfo.get("MAPPED_BUSINESS_OBJECT");
					eMappedParentRef = (PLMxReferenceEntity) iMapChildrenInfo.get("MAPPED_REFERENCE_OBJECT");
					if(null != eActualEBOMMappedParent)
					{   
						List<VPLMBusObject> 	eNewPhantomChildren = new ArrayList<VPLMBusObject>();
						ePhantomData = new HashMap<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>(0);
						if(VPLMIntegrationEnvVariable.isPhantomConfig(iSession.getContext()) && VPLMIntegrationEnvVariable.isNewSyncConfig(iSession.getContext())) {
							// The phantom-aware expansion also collects the phantom children it
							// meets, so they can be added as sync targets below.
							eMappedChildIdNavRelsMap =
									getChildIdsNavRelIdListMapOfMappedParentWithPhantom(iSession.getContext(),iSession.getParamObject(),eActualEBOMMappedParent,iRetrieveVPMControlledPhantomsOnly,iEngSide,ePhantomData,eNewPhantomChildren);
						}
						else {
							eMappedChildIdNavRelsMap =
									getChildIdsNavRelIdListMapOfMappedParent(iSession.getContext(),iSession.getParamObject(),eActualEBOMMappedParent,iRetrieveVPMControlledPhantomsOnly,iEngSide,ePhantomData);
						}
						// Present once the expansion above has run for this parent. It stays the
						// empty map from above when the parent has no mapping info or no mapped
						// business object.
						eMappedChildIdMaxInstNumberMap =
								m_mappedParentIdMappedChildIdMaxInstNumberMap.get(eActualEBOMMappedParent);
						// Adding newly created Relationships between parent and new phantoms
						if(VPLMIntegrationEnvVariable.isPhantomConfig(iSession.getContext()) && VPLMIntegrationEnvVariable.isNewSyncConfig(iSession.getContext()) && eNewPhantomChildren!=null && eNewPhantomChildren.size()!=0) {
							// The physical ids of the new phantom children go only to the first
							// entry of FROM_TO_IDS_LIST_BO whose source identifier matches the
							// source parent. The list is created and stored in resultHash if it is
							// absent.
							if(resultHash!=null)
							{
								@SuppressWarnings("unchecked")
								List<ConfigSynchronizeServices.SyncMapCfgDataBus> eCompleteFromToConnectionExternalIds =
										(List<ConfigSynchronizeServices.SyncMapCfgDataBus>)resultHash.get("FROM_TO_IDS_LIST_BO");
								if(null == eCompleteFromToConnectionExternalIds)
								{
									eCompleteFromToConnectionExternalIds = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataBus>();
									resultHash.put("FROM_TO_IDS_LIST_BO",eCompleteFromToConnectionExternalIds);
								}
								final int iCount = eCompleteFromToConnectionExternalIds.size();
								int	iIndex = 0;
								boolean eFound = false;
								ConfigSynchronizeServices.SyncMapCfgDataBus eMapCfgDataBus = null;
								while((iIndex < iCount) && (false == eFound))
								{
									eMapCfgDataBus = eCompleteFromToConnectionExternalIds.get(iIndex);
									if(eMapCfgDataBus.getSourceIdentifier() == iParent.getIdForADK())
										eFound = true;
									iIndex++;
								}
								if(eFound)
								{
									if(eMapCfgDataBus!=null) {
										for(VPLMBusObject newlyAdded : eNewPhantomChildren) {
											eMapCfgDataBus.addTargetIdentifier(newlyAdded.getIdPhysical());
										}
									}
								}
							}
						}
					}
				}
				final VPLMIntegRelationshipSyncFactory	eRelationshipSyncFactory = new VPLMIntegRelationshipSyncFactory();
				eRelationshipSyncFactory.setResolvedEBOM(iResolvedInterface);
				final Map<VPLMBusObject,String>	eSourceChildIdRefsList =
					new HashMap<VPLMBusObject,String>(iParentChildNavRelMapEntry.getValue().size());
				final List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>	eSortedParentChildNavRelMapList;
				final Object strCustomAttr=VPLMIntegrationEnvVariable.getCustomDerivedFromAttribute(iSession.getContext());
				if(strCustomAttr!=null)
					eSortedParentChildNavRelMapList = getSortedParentChildNavRelMapList(iSession.getContext(),iParentChildNavRelMapEntry.getValue().entrySet());
				else
					eSortedParentChildNavRelMapList = new ArrayList<Entry<VPLMBusObject,Set<VPLMBusConnection>>>(iParentChildNavRelMapEntry.getValue().entrySet());
				for(Entry<VPLMBusObject,Set<VPLMBusConnection>> iChildToNavRelsListMapEntry : eSortedParentChildNavRelMapList)
				{
					// get Mapped Child and navigation Relationship id list
					final VPLMBusObject			iChild = iChildToNavRelsListMapEntry.getKey();
					final Set<VPLMBusConnection>eLeafNavRelIdList = iChildToNavRelsListMapEntry.getValue();	    

					final List<Entry<Integer,Set<VPLMBusConnection>>>	eActualParentChildPhantomDataToSync = null == iActualParentChildrenDEPhantomChains ?
							null :
								iActualParentChildrenDEPhantomChains.get(iChild);
					final Map					iMapChildInfo = iMappedObjects.get(iChild);
					if(null != iMapChildInfo)
					{
						//MApped VPM Child 
						final VPLMBusObject 	eVPMMappedChild = (VPLMBusObject) iMapChildInfo.get("MAPPED_BUSINESS_OBJECT");
						final PLMxReferenceEntity eMappedChildRef = (PLMxReferenceEntity) iMapChildInfo.get("MAPPED_REFERENCE_OBJECT");
						if(null != eMappedChildRef)
							eSourceChildIdRefsList.put(iChild,eMappedChildRef.getPLMIdentifier());
						// Stays 0 when the parent or child is not mapped, or when the child's
						// highest suffix is null or not recorded.
						int	eMaxInstNumber = 0;
						if((null != eActualEBOMMappedParent) && (null != eVPMMappedChild))
						{
							final Integer	eMaxNumber = eMappedChildIdMaxInstNumberMap.get(eVPMMappedChild);
							if(null != eMaxNumber)
								eMaxInstNumber = eMaxNumber.intValue();
						}
						// Synchronize navigation relationship of source
						synchronize(
							iSession,
							iParent,
							iChild,
							iMapChildrenInfo,
							iMapChildInfo,
							eLeafNavRelIdList,
							eActualParentChildPhantomDataToSync,
							eMappedChildIdNavRelsMap,
							eMaxInstNumber,
							ePhantomData);
						// Removing the matched mapped child keeps it out of
						// deleteMappedChildInstances, which deletes whatever is left in the cached
						// map at the end.
						if((null != eActualEBOMMappedParent) && (null != eMappedChildIdNavRelsMap) && (null != eVPMMappedChild))
							eMappedChildIdNavRelsMap.remove(eVPMMappedChild);
					}
					// Drops the chain from the caller's phantom map so that
					// synchronizePhantomChainNavigationRelations does not handle this child a
					// second time.
					if(null != iActualParentChildrenDEPhantomChains)
						iActualParentChildrenDEPhantomChains.remove(iChild);
				}
				// Runs once per parent after all its children, with the PLM identifiers of the
				// mapped child references gathered above. The mapped parent and its reference may
				// be null.
				synchronize(
					iSession,
					iParent,
					eActualEBOMMappedParent,
					eMappedParentRef,
					eSourceChildIdRefsList);
			}
			// Dependent relationships are synchronized only after the navigation relationships of
			// every parent.
			synchronizeAllDependentRels(iSession);
		}

		/**
		 * Synchronizes the navigation relationships coming from the chains of phantoms.
		 *
		 * @throws VPLMIntegException
		 */
		private void	synchronizePhantomChainNavigationRelations(
			final VPLMIntegCollaborationSession										iSession,
			final Map<VPLMBusObject,Map>											iMappedObjects,
			final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
																					iDEPhantomChains,
			final boolean															iEngSide,
			final boolean															iRetrieveVPMControlledPhantomsOnly,
			final boolean															iResolvedInterface)
			throws VPLMIntegException
		{
			for(final Entry<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>
				iParentChildPhantomChainMapEntry : iDEPhantomChains.entrySet())
			{
				final VPLMBusObject		iDEParent = iParentChildPhantomChainMapEntry.getKey();
				final Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>
										iParentChildPhantomChainMap = iParentChildPhantomChainMapEntry.getValue();
				// Parents whose children were all handled by the first pass are left with empty
				// maps and are skipped.
				if((null == iParentChildPhantomChainMap) || iParentChildPhantomChainMap.isEmpty())
					continue;
				Map<VPLMBusObject,Set<VPLMBusConnection>>	eMappedChildIdNavRelsMap = null;
				Map<VPLMBusObject,Integer>			eMappedChildIdMaxInstNumberMap = new HashMap<VPLMBusObject,Integer>(0);
				VPLMBusObject		eActualEBOMMappedParent = null;
				PLMxReferenceEntity		eMappedParentRef = null;
				Map<VPLMBusObject,Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> ePhantomData = null;				
				final Map iMapParentInfo = iMappedObjects.get(iDEParent);
				if(null != iMapParentInfo)
				{
					eActualEBOMMappedParent = (VPLMBusObject)iMapParentInfo.get("MAPPED_BUSINESS_OBJECT");
					eMappedParentRef = (PLMxReferenceEntity)iMapParentInfo.get("MAPPED_REFERENCE_OBJECT");					
					if(null != eActualEBOMMappedParent)
					{
						ePhantomData = new HashMap<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>(0);
						// This pass always uses the expansion without phantom child collection. A
						// parent already expanded by the first pass reuses the cached, already
						// trimmed map.
						eMappedChildIdNavRelsMap =
							getChildIdsNavRelIdListMapOfMappedParent(iSession.getContext(),iSession.getParamObject(),eActualEBOMMappedParent,iRetrieveVPMControlledPhantomsOnly,iEngSide,ePhantomData);
						eMappedChildIdMaxInstNumberMap =
							m_mappedParentIdMappedChildIdMaxInstNumberMap.get(eActualEBOMMappedParent);
					}
				}
				final VPLMIntegRelationshipSyncFactory	eRelationshipSyncFactory = new VPLMIntegRelationshipSyncFactory();
				eRelationshipSyncFactory.setResolvedEBOM(iResolvedInterface);
				final Map<VPLMBusObject,String>	eSourceChildIdRefsList =
					new HashMap<VPLMBusObject,String>(iParentChildPhantomChainMap.size());
				for(final Entry<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>> iChildToNumberInstanceAndConnectionEntry : iParentChildPhantomChainMap.entrySet())
				{
					final VPLMBusObject		iDEChild   = iChildToNumberInstanceAndConnectionEntry.getKey();
					final List<Entry<Integer,Set<VPLMBusConnection>>>
											iNumberInstanceAndConnectionList = iChildToNumberInstanceAndConnectionEntry.getValue();
					final Map iMapChildInfo = iMappedObjects.get(iDEChild);
					if(null != iMapChildInfo)
					{
						final VPLMBusObject	eActualEBOMMappedChild = (VPLMBusObject)iMapChildInfo.get("MAPPED_BUSINESS_OBJECT");
						final PLMxReferenceEntity eMappedChildRef = (PLMxReferenceEntity) iMapChildInfo.get("MAPPED_REFERENCE_OBJECT");
						if(null != eMappedChildRef)
							eSourceChildIdRefsList.put(iDEChild,eMappedChildRef.getPLMIdentifier());
						VPLMBusObject	eActualEBOMMappedChildKey = null;
						int	eMaxInstNumber = 0;
						if((null != eActualEBOMMappedParent) && (null != eActualEBOMMappedChild))
						{
							eActualEBOMMappedChildKey = eActualEBOMMappedChild;
							final Integer	eMaxNumber = eMappedChildIdMaxInstNumberMap.get(eActualEBOMMappedChildKey);
							if(null != eMaxNumber)
								eMaxInstNumber = eMaxNumber.intValue();
						}
						// Chain children have no source navigation relationships of their own.
						// Their connections come from iNumberInstanceAndConnectionList.
						final Set<VPLMBusConnection>	eEmptyNavRelIdList = new HashSet<VPLMBusConnection>();
						// Synchronize navigation relationship of source
						synchronize(
							iSession,
							iDEParent,
							iDEChild,
							iMapParentInfo,
							iMapChildInfo,
							eEmptyNavRelIdList,
							iNumberInstanceAndConnectionList,
							eMappedChildIdNavRelsMap,
							eMaxInstNumber,
							ePhantomData);
						// Matched children are removed here too, so only unmatched instances reach
						// deleteMappedChildInstances.
						if((null != eActualEBOMMappedChildKey) && (null != eMappedChildIdNavRelsMap))
							eMappedChildIdNavRelsMap.remove(eActualEBOMMappedChildKey);
					}
				}
				synchronize(
					iSession,
					iDEParent,
					eActualEBOMMappedParent,
					eMappedParentRef,
					eSourceChildIdRefsList);
			}
		}

		/**
		 * Retrieve children of an E-BOM Physical Products that are mapped to
		 * VPM Physical Products
		 *
		 * @param context
		 *            Current Session
		 * @param mappedParent
		 *            Mapped Parent who lists need to be retrieved
		 * @param iEngSide 
		 * @param isRetrieveVPMControlledPhantomsOnly 
		 * @param iDEPhantomChains 
		 * @return A Map of the children where keys are the children and values
		 *         are list of nav relationships between each child and the
		 *         parent
		 * @throws VPLMIntegException
		 *             When an error occurs
		 */
		private Map<VPLMBusObject,Set<VPLMBusConnection>>	getChildIdsNavRelIdListMapOfMappedParent(
			final Context                                                                               context,
			final VPLMIntegParamObject                                                                  iParamObj,
			final VPLMBusObject  																		mappedParent,
			final boolean																				iEngSide,
			final boolean                                                                               isRetrieveVPMControlledPhantomsOnly,
			final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>		iDEPhantomChains)
			throws VPLMIntegException
		{
			Map<VPLMBusObject,Set<VPLMBusConnection>>	eMappedChildIdNavRelsMap =
				m_mappedParentIdMappedChildIdNavRelsMap.get(mappedParent);
			// Only the first request for a mapped parent expands it. Later requests get the same
			// map object, already trimmed by earlier synchronize calls, and leave iDEPhantomChains
			// untouched.
			if(null == eMappedChildIdNavRelsMap)
			{
				final HashMap<VPLMBusObject,Integer> maxInstNumbers = new HashMap<VPLMBusObject,Integer>();  
				eMappedChildIdNavRelsMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansion(
					context,
					iParamObj,
					mappedParent,
					iEngSide,
					isRetrieveVPMControlledPhantomsOnly,
					iDEPhantomChains ,
					maxInstNumbers,
					null);
				m_mappedParentIdMappedChildIdNavRelsMap.put(
					mappedParent,
					eMappedChildIdNavRelsMap);
				m_mappedParentIdMappedChildIdMaxInstNumberMap.put(mappedParent, maxInstNumbers); 
			}
			return eMappedChildIdNavRelsMap;
		}
		
		/**
		 * Retrieve children of an E-BOM Physical Products that are mapped to
		 * VPM Physical Products
		 *
		 * @param context
		 *            Current Session
		 * @param mappedParent
		 *            Mapped Parent who lists need to be retrieved
		 * @param iEngSide 
		 * @param isRetrieveVPMControlledPhantomsOnly 
		 * @param iDEPhantomChains 
		 * @param iPhantomChildren 
		 *            List filled with the phantom children found
		 * @return A Map of the children where keys are the children and values
		 *         are list of nav relationships between each child and the
		 *         parent
		 * @throws VPLMIntegException
		 *             When an error occurs
		 */
		private Map<VPLMBusObject,Set<VPLMBusConnection>>	getChildIdsNavRelIdListMapOfMappedParentWithPhantom(
			final Context                                                                               context,
			final VPLMIntegParamObject                                                                  iParamObj,
			final VPLMBusObject  																		mappedParent,
			final boolean																				iEngSide,
			final boolean                                                                               isRetrieveVPMControlledPhantomsOnly,
			final Map<VPLMBusObject,Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>		iDEPhantomChains,
			final List<VPLMBusObject> 																	iPhantomChildren)
			throws VPLMIntegException
		{
			Map<VPLMBusObject,Set<VPLMBusConnection>>	eMappedChildIdNavRelsMap =
				m_mappedParentIdMappedChildIdNavRelsMap.get(mappedParent);
			// Shares the cache with getChildIdsNavRelIdListMapOfMappedParent. On a cache hit,
			// iPhantomChildren and iDEPhantomChains are not filled.
			if(null == eMappedChildIdNavRelsMap)
			{
				final HashMap<VPLMBusObject,Integer> maxInstNumbers = new HashMap<VPLMBusObject,Integer>();  
				eMappedChildIdNavRelsMap = VPLMIntegRelationshipSyncAdapter.getOneLevelExpansionWithPhantomChildren(
					context,
					iParamObj,
					mappedParent,
					iEngSide,
					isRetrieveVPMControlledPhantomsOnly,
					iDEPhantomChains,
					maxInstNumbers,
					iPhantomChildren);
				m_mappedParentIdMappedChildIdNavRelsMap.put(
					mappedParent,
					eMappedChildIdNavRelsMap);
				m_mappedParentIdMappedChildIdMaxInstNumberMap.put(mappedParent, maxInstNumbers); 
			}
			return eMappedChildIdNavRelsMap;
		}

		/**
		 * Deletes the remaining instances below every expanded mapped parent.
		 *
		 * @throws VPLMIntegException
		 */
		private void	deleteMappedChildInstances(
			final VPLMIntegCollaborationSession	iSession)
			throws VPLMIntegException
		{
			for(final Entry<VPLMBusObject,Map<VPLMBusObject,Set<VPLMBusConnection>>>
				eMappedParentIdMappedChildIdNavRelsMapEntry : m_mappedParentIdMappedChildIdNavRelsMap.entrySet())
			{
				final VPLMBusObject		eMappedParent = eMappedParentIdMappedChildIdNavRelsMapEntry.getKey();
				for(final Set<VPLMBusConnection> eMappedChildInstances : eMappedParentIdMappedChildIdNavRelsMapEntry.getValue().values())
					deleteInstances(iSession,eMappedParent,eMappedChildInstances);
			}
			// Clearing the cache makes a second call delete nothing.
			m_mappedParentIdMappedChildIdNavRelsMap.clear();
		}

		/**
		 * Returns a list of parent-child navigation Map entries sorted by the 'originated' selectable.
		 *
		 * @param iContext
		 *        The current session context.
		 * @param iParentChildNavRelMapEntry
		 *        The map to containing the parent-child navigation relationship entries whose key is the parent and value
		 *        is another map. This inner map's key is the child and value is a list of navigation relationship ids.
		 * 
		 * @return A sorted list of map-entries of the lest lineal parent-child navigation relationships sorted by the 'originated' selectable.
		 * 
		 * @throws VPLMIntegException
		 *         If any error occurs while retrieving object data.
		 */
		private List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>	getSortedParentChildNavRelMapList(
			final Context																	iContext,
			final Set<Entry<VPLMBusObject,Set<VPLMBusConnection>>>							iParentChildNavRelMapEntry)
			throws VPLMIntegException
		{
			final List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>
									eSortedParentChildNavRelList =
				new ArrayList<Entry<VPLMBusObject,Set<VPLMBusConnection>>>();
			final Map<Long,List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>>
									eOriginatedTimeParentChildNavRelListMap =
				new HashMap<Long,List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>>();
			try
			{
				for(final Entry<VPLMBusObject,Set<VPLMBusConnection>> eParentChildNavRelMap : iParentChildNavRelMapEntry)
				{
					final VPLMBusObject		eParentBO = eParentChildNavRelMap.getKey();
					// The originated value is parsed with the context's date format. A parse
					// failure is traced and rethrown as VPLMIntegException.
					final Date 				eTime = DateFormatUtil.initDateFormat(iContext).parse(eParentBO.getSelectableValue("originated"));
					// Entries sharing an originated time in milliseconds are grouped. The list is
					// copied before adding because Arrays.asList returns a fixed-size list.
					if(eOriginatedTimeParentChildNavRelListMap.containsKey(eTime.getTime()))
					{
						final List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>	eListParentChildNavRelMapEntry =
							new ArrayList<Entry<VPLMBusObject,Set<VPLMBusConnection>>>();
						eListParentChildNavRelMapEntry.addAll(eOriginatedTimeParentChildNavRelListMap.get(eTime.getTime()));
						eListParentChildNavRelMapEntry.add(eParentChildNavRelMap);
						eOriginatedTimeParentChildNavRelListMap.put(
							eTime.getTime(),
							eListParentChildNavRelMapEntry);
					}
					else
						eOriginatedTimeParentChildNavRelListMap.put(
							eTime.getTime(),
							Arrays.asList(eParentChildNavRelMap));
				}
				final List<Long>					eTimeList = new ArrayList<Long>(eOriginatedTimeParentChildNavRelListMap.keySet());
				// Ascending originated time, oldest first; for example, entries originated at 2 ms
				// come before those at 5 ms. Entries with equal times keep the order in which the
				// set was iterated.
				Collections.sort(eTimeList);
				for(final Long eTime : eTimeList)
					eSortedParentChildNavRelList.addAll(eOriginatedTimeParentChildNavRelListMap.get(eTime));
				return eSortedParentChildNavRelList;
			}
			catch(final Exception eException)
			{
				VPLMIntegTraceUtil.trace(iContext,"ERROR on getSortedParentChildNavRelMapList: " + eException);
				throw new VPLMIntegException(eException);
			}
		}
	}

/**
     * Abstract method that subclasses implement to synchronize any other
     * type of relationships.
     * 
     * @param iSession
     *            The collaboration session,
     * @exception VPLMIntegException
     *                when an unexpected event occurs.
     */
    public abstract void synchronizeAllDependentRels(
            final VPLMIntegCollaborationSession iSession)
            throws VPLMIntegException;
}
