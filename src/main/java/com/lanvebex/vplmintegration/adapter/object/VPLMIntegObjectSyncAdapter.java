package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncFactory;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.lanvebex.vplmintegration.util.objectsync.VPLMIntegObjectSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.lanvebex.vplmintegration.util.thumbnailSync.VPLMIntegThumbnailCollaboration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * The Class VPLMIntegObjectSyncAdapter.
 * This class defines abstract methods for the synchronization.
 *
 */
abstract class VPLMIntegObjectSyncAdapter extends VPLMIntegSynchronizerObject implements VPLMIntegObjectSyncInterface
{
	protected VPLMBusObject	m_objToSync			= null;
	protected VPLMBusObject	m_filterOnObjToSync	= null;
	protected VPLMBusObject	m_mappedObjToSync	= null;

	protected boolean		m_isVPLMControlled			= false;
	protected boolean		m_isPhantom					= false;
	protected boolean		m_isChangeControlled		= false;
	protected boolean       bEnableEngineeringCatalogPublish = false;

	@Override
	public boolean getControlStatus()
	{
		return m_isVPLMControlled;
	}

	@Override
	public boolean isPhantomObject()
	{
		return m_isPhantom;
	}

	@Override
	public boolean isChangeControlledObject()
	{
		return m_isChangeControlled;
	}

	/**
	 * The controlling object reported is the object being synchronized itself.
	 */
	@Override
	public VPLMBusObject getControllingBO()
	{
		return m_objToSync;
	}

	@Override
	public VPLMBusObject getMappedObject()
	{
		return m_mappedObjToSync;
	}

	/**
	 * Check the sync capability
	 *
	 * @param context
	 *            the Context of the logged user
	 * @param bToVPLM
	 *            flag indicating the direction of the sync.
	 * @param busType
	 *            name of the type of root object
	 * @param busName
	 *            name of the root object
	 * @return rootObject boolean.
	 * @throws VPLMIntegException
	 */
	@Override
	public abstract boolean isObjectSynchronizable(Context context, boolean bToVPLM, String busType, String[] busName)
			throws VPLMIntegException;

	/**
	 * Synchronize function (Used to create or modify the object).
	 *
	 * @param sessionData
	 *            The session data structure containing the information about the context and the collaboration parameters.
	 * @param busO
	 *            business object
	 * @param busRel
	 *            connection of the business object
	 * @param nestedChild
	 *            nested children of the processed objects
	 * @return mappedObject Map.
	 * @throws VPLMIntegException
	 */
	@Override
	public abstract Map synchronize(VPLMIntegCollaborationSession sessionData, VPLMBusObject busO, VPLMBusConnection busRel,
			Map<VPLMBusObject, Set<VPLMBusObject>> nestedChild) throws VPLMIntegException;

	/**
	 * Synchronize previous revision if it is a controlled VPLM Object.
	 *
	 * @param sessionData
	 *            The session data structure containing the information about the context and the collaboration parameters.
	 * @param busO
	 *            business object
	 * @param busRel
	 *            connection of the business object
	 * @param nestedChild
	 *            nested children of the processed objects
	 * @param bIsRevise
	 *            The revision context if it s a revision
	 * @param returnArray
	 *            Return object in a partial revision situation
	 * @return mappedObject Map.
	 * @throws VPLMIntegException
	 */
	@Override
	public abstract Map synchronizePreviousRevision(VPLMIntegCollaborationSession sessionData, VPLMBusObject busO,
			VPLMBusConnection busRel, Map<VPLMBusObject, Set<VPLMBusObject>> nestedChild, boolean bIsRevise, PLMxReferenceEntity returnArray)
			throws VPLMIntegException;

	/**
	 * Used by checkParentChildConfigurationStatus for both parent and child. Each subclass defines
	 * what counts as configured.
	 */
	protected abstract boolean isConfigured(Context context, VPLMBusObject obj) throws VPLMIntegException;

	protected abstract boolean isReleased(Context context) throws VPLMIntegException;

	/**
	 * The revision synchronizer is chosen by attribute name. When the factory returns none, an
	 * empty list comes back and nothing is initialised or published.
	 */
	protected static List<Map.Entry<VPLMBusObject, PLMxEntityDef>> publishRevisions(VPLMIntegCollaborationSession session, String attributeName,
			VPLMBusObject referencedObject, Map<VPLMBusObject, Set<VPLMBusObject>> processedObjectMap, String controlledObjectFromApp)
					throws VPLMIntegException
	{
		final VPLMIntegRevisionSyncInterface revisionSycnhronizer = VPLMIntegRevisionSyncFactory.getRevisionSynchronizer(session.getContext(),
				attributeName);

		if(null == revisionSycnhronizer)
		{
			return new ArrayList<>(0);
		}

		// Initialised with this session on every call, before the synchronizer is used.
		revisionSycnhronizer.initialize(session, false);
		return revisionSycnhronizer.publishRevisions(session, referencedObject, processedObjectMap, controlledObjectFromApp);
	}

	/**
	 * The synchronizer is chosen by oppAttribute, not by referenceAttribute. An empty list comes
	 * back when the factory has none for it.
	 */
	protected static List<Map.Entry<VPLMBusObject, PLMxEntityDef>> synchronizeRevisions(VPLMIntegCollaborationSession session,
			VPLMBusObject referenceAttribute, VPLMBusConnection enoviaParent, String oppAttribute, VPLMBusObject vplmReference,
			VPLMBusObject enoviaChild, String controlledObjectFromApp) throws VPLMIntegException
	{

		final VPLMIntegRevisionSyncInterface revisionSycnhronizer = VPLMIntegRevisionSyncFactory.getRevisionSynchronizer(session.getContext(),
				oppAttribute);

		if(null == revisionSycnhronizer)
		{
			return new ArrayList<>(0);
		}

		revisionSycnhronizer.initialize(session, false);

		// The single ENOVIA parent is passed as a fixed-size one-element list.
		return revisionSycnhronizer.synchRevisions(session, vplmReference, enoviaChild, controlledObjectFromApp, Arrays.asList(enoviaParent),
				referenceAttribute, false);
	}

	/**
	 * The factory picks the object synchronizer from the session parameters and the ENOVIA parent.
	 * The fourth argument to publish is always null here.
	 */
	protected static Map publishObject(VPLMIntegCollaborationSession session, VPLMBusObject enoviaParent,
			VPLMBusObject vplmReferenceAttribute, String oppAttribute) throws VPLMIntegException
	{

		return VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(session.getContext(),
				session.getParamObject(), enoviaParent).publish(session, enoviaParent, vplmReferenceAttribute, null, oppAttribute);
	}

	/**
	 * Same selection as publishObject. The fourth argument to synchronize is always null here.
	 */
	protected static Map synchronizeObject(VPLMIntegCollaborationSession session, VPLMBusObject enoviaParent,
			VPLMBusObject vplmReferenceAttribute, VPLMBusObject enoviaChild, PLMxReferenceEntity mappedAttr, String oppAttribute)
					throws VPLMIntegException
	{

		return VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(session.getContext(),
				session.getParamObject(), enoviaParent).synchronize(session, enoviaParent, vplmReferenceAttribute, null, enoviaChild, mappedAttr, oppAttribute);
	}

	/**
	 * A new thumbnail collaboration is made per call, and its outcome goes into the session result
	 * hash and reporter.
	 */
	protected static void processThumbnail(VPLMIntegCollaborationSession session, VPLMBusObject enoviaObject, VPLMBusObject vplmObject)
			throws VPLMIntegException
	{
		VPLMIntegThumbnailCollaboration thumb= new VPLMIntegThumbnailCollaboration();
		thumb.processThumbnail(session.getContext(), enoviaObject, vplmObject,
				session.getResultHash(), session.getReporter());
	}

	// If the parent object is configured then the child should be configured also
	protected boolean checkParentChildConfigurationStatus(Context context, VPLMBusObject enoviaParent, VPLMBusObject enoviaChild)
			throws VPLMIntegException
	{
		boolean isSynchronizable = true;

		// A null child, or an unconfigured parent, is always synchronizable. The child is checked
		// only when the parent is configured, and only a configured parent with an unconfigured
		// child gives false.
		if(null != enoviaChild)
		{
			if(isConfigured(context, enoviaParent))
			{
				if(!isConfigured(context, enoviaChild))
				{
					isSynchronizable = false;
				}
			}
		}
		return isSynchronizable;
	}
}
