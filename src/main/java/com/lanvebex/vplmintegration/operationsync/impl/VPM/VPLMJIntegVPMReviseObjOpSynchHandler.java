/*
 * Creates the next revision of target-side objects when their source-side objects are revised,
 * then reconnects and updates the new revisions. execute drives executeBulkRevise, which loops
 * over the incoming ids in passes. In each pass, prepareBulkRevise maps each source object to the
 * target previous revision it should revise. callBulkRevise revises those targets in one service
 * call, and finishBulkRevise moves the source-to-target relationship onto the new revision, then
 * syncs attributes, thumbnail and LWC data. In structure-collaboration calls, finishBulkRevise
 * also relinks the navigation tree and fills the instance fields, which postProcessOperation later
 * reads to expand and collaborate instances, so it has work only after execute ran.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJOperationSynchHandlerBase;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncAdapterVPMOnOff;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSynchronizerVPLM;
import com.calnera.vplmintegration.util.SingleRevisionSynchronizationUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMJIntegVPMReviseObjOpSynchHandler extends VPLMJIntegVPMOpSynchHandler {
   /**
    * Assigned again on every callBulkRevise call and used there to wrap opened business objects as
    * navigation objects.
    */
   private INavBusProvider                         navBusProvider              = null;
   /**
    * Ids that execute sends through execute a second time after the bulk revision, only when the
    * list is not empty.
    */
   private final List<String>                      specificReviseUseCase       = new ArrayList<String>();
   /**
    * Target previous revisions already claimed by prepareBulkRevise. The set is never cleared in
    * this class, so each target enters a revise map at most once per handler instance, even across
    * passes.
    */
   private final Set<VPLMBusObject>                setObjsToRevise             = new HashSet<VPLMBusObject>();
   /**
    * Previous revisions of the source tree nodes relinked in finishBulkRevise;
    * postProcessOperation starts its instance-expansion set from these.
    */
   private final Set<INavBusCollabObject>          setOfPrevNavBus             = new HashSet<INavBusCollabObject>();
   /**
    * Previous-revision node of each newly created target revision, collected in finishBulkRevise
    * right after setPrevRevBO.
    */
   private final Set<INavBusCollabObject>          setOfTargetPrevNavBus       = new HashSet<INavBusCollabObject>();
   /**
    * Physical ids of source objects whose target got a revision in a structure-collaboration call,
    * handed to manageAutoCreatedInstanceCollaboration.
    */
   private final Set<String>                       revisedObjectIDSet          = new HashSet<String>();
   /**
    * Source tree nodes matching revisedObjectIDSet; postProcessOperation expands those that have
    * no children.
    */
   private final Set<INavBusCollabObject>          revisedObjectSet            = new HashSet<INavBusCollabObject>();

   @Override
   public void init(final Context context)
         throws VPLMIntegException, MatrixException {
      // Only wraps the parent initialisation in entry and exit traces.
      VPLMIntegTraceUtil.trace(context, " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.init");
      super.init(context);
      VPLMIntegTraceUtil.trace(context, " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.init");
   }

   @Override
   public boolean checkPreReq(final Map<String, String> xmltags,
         final List<String> xmlObjects, final String parameters)
         throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.checkPreReq");

      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.checkPreReq");
      // No prerequisite is checked: every input is accepted.
      return true;
   }

   @Override
   public void execute(final Map<String, String> xmltags, final List<String> xmlObjects, final String parameters,
         final Map<String, Object> envIn) throws VPLMIntegException, MatrixException {
      // Execute bulk revision
      executeBulkRevise(xmltags, xmlObjects, parameters, envIn);

      // The second call reuses the same xmltags, parameters and environment, with
      // specificReviseUseCase as the object list.
      if (!specificReviseUseCase.isEmpty()) {
         // Execute Operation Synchro
         execute(xmltags, specificReviseUseCase, parameters, envIn);
      }
   }

   private void executeBulkRevise(final Map<String, String> xmltags, final List<String> xmlObjects,
         final String parameters, final Map<String, Object> envIn)
         throws VPLMIntegException, MatrixException {
      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.executeBulkRevise");

      // Works on a copy because prepareBulkRevise removes handled ids from this list, and the
      // caller's list must stay intact.
      final List<String> vplmObjIds = new ArrayList<String>(xmlObjects);

      // Revise until every object has been handled
      while (!vplmObjIds.isEmpty()) {
         VPLMIntegTraceUtil
               .trace(this.context, " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.executeBulkRevise");
         final Map<VPLMBusObject, VPLMBusObject> mapSourceToRevisedObject = prepareBulkRevise(vplmObjIds);
         // An empty map with an empty list is not an error: every id was handled by connecting an
         // existing minor, and the calls below then get nothing to do.
         if (mapSourceToRevisedObject.isEmpty() && !vplmObjIds.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final String vplmObjId : vplmObjIds) {
               sb.append(VPLMIntegrationReporter.getMessage(this.context,
                     "emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.NoObjectExistToRevise",
                     new Object[]{new VPLMBusObject(this.context, vplmObjId)}));
               sb.append('\n');
            }
            throw new VPLMIntegException(sb.toString());
         }
         // Bulk creation of revision
         final Map<VPLMBusObject, VPLMBusObject> revisedObjects = callBulkRevise(new ArrayList<VPLMBusObject>(
               mapSourceToRevisedObject.values()));

         // Rebuild aggregations and metadata
         finishBulkRevise(mapSourceToRevisedObject, revisedObjects);
      }

      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.executeBulkRevise");

   }

   /**
    * Fills the returned map with source object to target previous revision to revise, and removes
    * each id it handles from vplmObjIds. Ids whose target cannot be found, or is already claimed,
    * stay for the next pass.
    */
   private Map<VPLMBusObject, VPLMBusObject> prepareBulkRevise(final List<String> vplmObjIds)
         throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.prepareBulkRevise");

      final Map<VPLMBusObject, VPLMBusObject> sourceObjAndTargetLastRev = new HashMap<VPLMBusObject, VPLMBusObject>();

      // Iterates over a copy so that vplmObjIds.remove inside the loop does not disturb the
      // iteration.
      for (final String objId : new ArrayList<String>(vplmObjIds)) {
         final VPLMBusObject sourceObj = new VPLMBusObject(this.context, objId);
         final Object connectedVPMReviseMinor = VPLMIntegRevisionSyncAdapterVPMOnOff.connectExistingMatrixBOwithBSFVpmMinor(
               this.context, this.operatnSyncDataTable, this.paramObject, this.reporter, sourceObj);
         // Only sources for which no existing minor could be connected are revised here. Other ids
         // are handled by that connection and leave the pending list.
         if (null != connectedVPMReviseMinor) {
            vplmObjIds.remove(objId);
         }
         if (null == connectedVPMReviseMinor) {
            // Get previous revised SynchroAdapter object.
            final VPLMBusObject previousObj = getPreviousRevision(sourceObj);
            // The previous revision's sequence is the key for picking, among several mapped target
            // revisions, the one at the same position.
            final String revisionSequence = this.getRevisionSequenceNumber(previousObj);

            // Get the proper target revision corresponding to previousObj
            // Find the good target revision thanks to the clone
            final Set<VPLMBusObject> setTargetPreviousRev = VPLMxIntegrationUtilities.getMappedObjectsBO(this.context,
                  previousObj);
            VPLMBusObject targetPreviousRev = null;
            if (setTargetPreviousRev != null) {
               // With several mapped targets, the last one whose sequence equals the source's
               // previous sequence wins. A match is skipped when it has a clone original but the
               // source has no VPM clone original. Example: previous source sequence "2", targets
               // T1 at "1" and T2 at "2": T2 is picked unless T2 came from a clone and the source
               // did not.
               if (setTargetPreviousRev.size() > 1) {
                  for (final VPLMBusObject revisionObject : setTargetPreviousRev) {
                     if (this.getRevisionSequenceNumber(revisionObject).equals(revisionSequence)) {
                        final VPLMBusObject vpmObjectClonedFromRevision = MatrixUtil.getCloneOriginalObject(revisionObject);
                        final VPLMBusObject vpmObjectClonedFromSourceObj = VPLMIntegCloneSynchronizerVPLM.getVPMClonedOriginal(this.context,
                              sourceObj);

                        if (null != vpmObjectClonedFromRevision && null == vpmObjectClonedFromSourceObj) {
                           continue;
                        } else {
                           targetPreviousRev = revisionObject;
                        }
                     }
                  }
               } else {
                  targetPreviousRev = setTargetPreviousRev.iterator().next();
               }
            }

            // A target already in setObjsToRevise stays unclaimed here, so two sources sharing one
            // target never both revise it.
            if ((null != targetPreviousRev) && !setObjsToRevise.contains(targetPreviousRev)) {
               setObjsToRevise.add(targetPreviousRev);
               sourceObjAndTargetLastRev.put(sourceObj, targetPreviousRev);
               // The object is handled, remove it from the pending list
               if (vplmObjIds.contains(objId)) {
                  vplmObjIds.remove(objId);
               }
            }
         }
      }

      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.prepareBulkRevise");

      return sourceObjAndTargetLastRev;
   }

   /**
    * Finds the source's previous revision, either from the collaboration tree or, outside
    * structure-collaboration calls, from SingleRevisionSynchronizationUtil's minor lookup.
    */
   private VPLMBusObject getPreviousRevision(final VPLMBusObject sourceObj) throws VPLMIntegException {
      VPLMBusObject previousObj = null;

      if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
         final INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(this.context);
         final INavBusCollabObject newNavBusRevision = (INavBusCollabObject) tree.getNodeById(sourceObj.getIdPhysical());
         // Uses the collaborated minor of the tree's previous revision when it has one, and that
         // previous revision itself otherwise.
         final INavBusCollabObject previousNavBusRev = (INavBusCollabObject) (newNavBusRevision.getPrevRevisionBO()
               .getCollaboratedMinorRevision() == null ? newNavBusRevision.getPrevRevisionBO()
               : newNavBusRevision.getPrevRevisionBO().getCollaboratedMinorRevision());
         try {
            previousObj = new VPLMBusObject(this.context, previousNavBusRev);
         } catch (final CommonWebException e) {
            // The tree-node constructor's CommonWebException is rewrapped so callers only handle
            // VPLMIntegException.
            throw new VPLMIntegException(e);
         }

      } else {
         previousObj = SingleRevisionSynchronizationUtil.getRevisionPreviousObjectBSFMinor(this.context,
               sourceObj.getIdPhysical());
      }

      return previousObj;
   }

   /**
    * Returns the object's revision sequence, from the collaboration node in
    * structure-collaboration calls, otherwise from the object read with the ordering chosen below.
    */
   private String getRevisionSequenceNumber(final VPLMBusObject busObjectInSynchUnit) throws VPLMIntegException {
      String revisionSequence = null;
      if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
         final INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(
               this.context, busObjectInSynchUnit.getBasicTypeName(), busObjectInSynchUnit.getIdPhysical());
         revisionSequence = navBusCollabObject.getRevisionSequenceNumber();
      } else {
         String modelRevSeq = null;
         // Kinds of VPMReference are ordered by major revision, every other type by minor
         // revision.
         if (VPLMxIntegDictionaryUtilities.isKindOf(this.context, busObjectInSynchUnit.getBasicTypeName(),
               IRPCNaming.TYPE_VPMREFERENCE)) {
            // if context is PLMReference kind of PLM Exposed type
            modelRevSeq = "majororder";
         } else {
            modelRevSeq = "minororder";
         }
         revisionSequence = busObjectInSynchUnit.getRevisionSequenceNumber(modelRevSeq);
      }
      return revisionSequence;
   }

   /**
    * Revises the given target objects in one service call. It returns each input object mapped to
    * its new revision, or to its existing next revision when one is already present.
    */
   private Map<VPLMBusObject, VPLMBusObject> callBulkRevise(final List<VPLMBusObject> vplmObjects) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(this.context, " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.callBulkRevise");

      final Map<VPLMBusObject, VPLMBusObject> revisedObjectsMap = new HashMap<VPLMBusObject, VPLMBusObject>();
      final List<BusinessObject> openedBusObjs = new ArrayList<BusinessObject>();

      try {
         navBusProvider = NavigationServicesProvider.getNavBusProvider();
         final List<INavBusObject> mxToberevised = new ArrayList<INavBusObject>();
         // With the structure cache ready, objects come from the cache and nothing is opened.
         // Otherwise each business object is opened and kept in openedBusObjs so the finally block
         // can close it.
         if (MdNavBusCollabFactory.isStructCacheReady(this.context)) {
            for (final VPLMBusObject vplmObj : vplmObjects) {
               final INavBusCollabObject newNavBusRevision = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(
                     this.context, vplmObj.getBasicTypeName(), vplmObj.getIdPhysical());
               final INavBusCollabObject nextNavBus = newNavBusRevision.getNextRevisionBO();
               // If an object has already been revise and the current operation is a
               // synchronization retry for an upper object, do not revise again
               if (null != nextNavBus) {
                  // An already-present next revision is reused: if T1 already has T2 as its next
                  // revision, T1 maps to T2 and T1 is not sent to reviseObjects.
                  revisedObjectsMap.put(vplmObj, new VPLMBusObject(this.context, nextNavBus));
               } // If not, revise the object
               else {
                  mxToberevised.add(newNavBusRevision);
               }
            }
         } else {
            for (final VPLMBusObject vplmObj : vplmObjects) {
               final BusinessObject busObj = new BusinessObject(vplmObj.getIdPhysical());
               busObj.open(this.context);
               openedBusObjs.add(busObj);
               final INavBusObject navBusObj = navBusProvider.createNavBusObject(this.context, busObj);
               mxToberevised.add(navBusObj);
            }
         }
         final List<INavBusObject> revisedObjects = new ArrayList<INavBusObject>();
         if (!mxToberevised.isEmpty()) {
            // The collaboration service is chosen from the first queued object, and that one
            // service revises the whole list.
            final IInternalCollaborationModelerServicesAbstraction collborativeService = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusImpl(
                  this.context, (INavBus) mxToberevised.get(0));

            final Hashtable<?, ?> objVectorNameValue = new Hashtable<Object, Object>();
            revisedObjects.addAll(collborativeService.reviseObjects(this.context, mxToberevised, objVectorNameValue));
            // The trace pairs inputs and results by index, which assumes reviseObjects returns
            // them in the same order.
            for (int i = 0; i < revisedObjects.size(); i++) {
               VPLMIntegTraceUtil.trace(this.context, "VPLMJIntegVPMReviseObjOpSynchHandler.callBulkRevise - Product to revise "
                     + mxToberevised.get(i) + " Revised Part :  " + revisedObjects.get(i));
            }

            // If call is made from STC, update the tree
            if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
               updateCollaborationTree(this.context, mxToberevised, revisedObjects);
            }

            // Each new revision is matched to its input through the physical id of the input's
            // last revision, which after revising should be the new object.
            for (final INavBusObject navBusObj : revisedObjects) {
               final VPLMBusObject revisedObject = new VPLMBusObject(this.context, navBusObj);

               for (final VPLMBusObject sourceObject : vplmObjects) {
                  if (sourceObject.getRevisionLastObject().getIdPhysical().equals(revisedObject.getIdPhysical())) {
                     revisedObjectsMap.put(sourceObject, revisedObject);

                     // With the cache ready, the STC report's current id is set to the next
                     // revision of the tree node mapped to the input.
                     if (MdNavBusCollabFactory.isStructCacheReady(this.context)) {
                        final VPLMBusObject mappedToSource = VPLMxIntegrationUtilities.getMappedObjectBO(this.context,
                              sourceObject);
                        final INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(this.context);
                        final INavBusCollabObject navBusObject = (INavBusCollabObject) tree.getNodeById(mappedToSource.getIdPhysical());
                        final INavBusCollabObject nextNavBus = navBusObject.getNextRevisionBO();
                        setCurrentIDStructCollabReport(this.context, nextNavBus);
                     }

                     // Report message
                     addRevisionMessageToReporter(sourceObject, revisedObject);
                  }
               }
            }
         }

      } catch (final Exception e) {
         // Any failure, including a VPLMIntegException raised above, is rethrown with one "type
         // name revision; " entry for every input object, not only the one that failed.
         final List<String> listOfFailedRevisions = new ArrayList<String>(vplmObjects.size());
         for (final VPLMBusObject vplmObj : vplmObjects) {
            final StringBuffer bf = new StringBuffer();
            bf.append(vplmObj.getBasicTypeName());
            bf.append(' ');
            bf.append(vplmObj.getSelectableValue("name"));
            bf.append(' ');
            bf.append(vplmObj.getRevision());
            bf.append("; ");
            listOfFailedRevisions.add(bf.toString());
         }

         final StringBuffer bf = new StringBuffer();
         bf.append(VPLMIntegrationReporter.getMessage(this.context, "emxVPLMSynchroStringResource",
               "emxVPLMSynchro.Error.ReviseObject", new Object[]{""}));
         bf.append(' ');
         bf.append(listOfFailedRevisions.toString());
         bf.append(' ');
         bf.append(e.getMessage());

         throw new VPLMIntegException(bf.toString(), e);
      } finally {
         // Closing errors are only traced, so they cannot hide the revise result or the original
         // exception.
         for (final BusinessObject openedBusObj : openedBusObjs) {
            try {
               openedBusObj.close(this.context);
            } catch (final Exception e) {
               VPLMIntegTraceUtil.trace(this.context, "VPLMJIntegVPMReviseObjOpSynchHandler.callBulkRevise - close failed "
                     + e.getMessage());
            }
         }
      }
      VPLMIntegTraceUtil.trace(this.context, " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.callBulkRevise");

      return revisedObjectsMap;
   }

   /**
    * Wraps each new revision as a collaboration node and expands them with instance data. The
    * origin list is not read.
    */
   private void updateCollaborationTree(final Context localContext, final List<INavBusObject> origin,
         final List<INavBusObject> revised) throws VPLMIntegException {
      final Set<INavBusCollabObject> newRevisions = new HashSet<INavBusCollabObject>(revised.size());
      for (final INavBusObject navBusObject : revised) {
         newRevisions.add(MdNavBusCollabFactory.createNavBusCollabObject(localContext, navBusObject));
      }
      VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(localContext, paramObject, newRevisions);
   }

   /**
    * Counts one processed object, reports the source/revision pair, and adds 1 to the "Object
    * revision created" counter for the revision's type.
    */
   private void addRevisionMessageToReporter(final VPLMBusObject sourceObject, final VPLMBusObject revisedObject)
         throws VPLMIntegException {
      this.reporter.incrNumProcessed();
      this.reporter.addMessageToReport(this.context, null, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Success.Revision", new Object[]{sourceObject, revisedObject});

      // Increment the counter
      this.reporter.setSyncCounters("Object revision created", revisedObject.getBasicTypeName(), 1);
   }

   /**
    * Runs for each source object claimed in this pass. It moves the relationship from the new
    * target revision off its inherited source revision and onto the current source, then syncs
    * data. In structure-collaboration calls, it also relinks the tree and later repoints newer
    * revisions in each logical-id chain.
    */
   private void finishBulkRevise(final Map<VPLMBusObject, VPLMBusObject> prepareBulkRevise,
         final Map<VPLMBusObject, VPLMBusObject> mapRevisedObjects) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(this.context, " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.finishBulkRevise");

      final Set<VPLMBusObject> quickKeySetObjectsToBeUpdated = prepareBulkRevise.keySet();
      final Collection<VPLMBusObject> quickValuesSetObjectsToBeUpdated = mapRevisedObjects.values();

      VPLMBusObject connectedTarget = null;
      VPLMBusObject connectedSource = null;
      VPLMBusObject sourceRevision = null;
      // Groups the new tree nodes by logical id, sorted by revision sequence, so the last-created
      // revision of each chain can be found after the loop.
      final Map<String, TreeMap<String, INavBusCollabObject>> treeMapsByLogicalId = new HashMap<String, TreeMap<String, INavBusCollabObject>>();

      // For each new Revision
      for (final VPLMBusObject quickrevisedObject : quickKeySetObjectsToBeUpdated) {
         final VPLMBusObject newQuickTargetRevision = prepareBulkRevise.get(quickrevisedObject);
         // mapRevisedObjects is keyed by target previous revision, so the lookup goes through the
         // value from prepareBulkRevise.
         final VPLMBusObject createdRevisionObject = mapRevisedObjects.get(newQuickTargetRevision);
         INavBusCollabObject newNavBusRevision = null;

         // Get the previous revision to identify new revision relationship between
         // created revision and its ertwin on the Modeler side
         INavBusCollabObject sourcePrevRev = null;
         if (MdNavBusCollabFactory.isStructCacheReady(this.context)) {
            newNavBusRevision = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(this.context,
                  createdRevisionObject.getBasicTypeName(), createdRevisionObject.getIdPhysical());
            // The new revision first points at the same source as its predecessor. That first
            // target node is the link replaced below.
            sourcePrevRev = (INavBusCollabObject) newNavBusRevision.getTargetNodes().get(0);
            sourceRevision = new VPLMBusObject(this.context, sourcePrevRev.getOxid().getPhysicalid());
         } else {
            // Without the cache, the old source is taken as the closest previous source revision
            // of the current source object.
            final String previousRevision = SingleRevisionSynchronizationUtil.getClosestPreviousVPLMRevision(this.context,
                  quickrevisedObject.getIdPhysical());
            sourceRevision = new VPLMBusObject(this.context, previousRevision);
         }

         // get the connection between VPM and VPLM side
         final VPLMBusObject vplmBusObj = quickrevisedObject;

         final Map<String, Object> connInfo = (Map) paramObject.getMappedTypeRelationAndPolicyInfo(this.context, false,
               vplmBusObj, null, null);

         final String relationshipName = (String) connInfo.get("RELATIONSHIP_NAME");

         // Delete the old connection between source side of augmented object and the
         // good VPLM target (found by passing through the clone
         VPLMIntegTraceUtil.trace(this.context, "Removing Connection " + createdRevisionObject + " and " + sourceRevision
               + " Connection Type " + relationshipName);
         // Removal must come before addRelationship, or the new revision would stay linked to both
         // the old and the current source.
         createdRevisionObject.removeOutgoingRelatedEntity(relationshipName, sourceRevision);

         // Connect the "Rev (n + 1)" object with the last revision clone copy of
         // original object
         VPLMxIntegrationUtilities.addRelationship(this.context, relationshipName, createdRevisionObject, vplmBusObj);

         // Make the same connection for STC
         if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
            final INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(this.context);
            final INavBusCollabObject sourcePreviousRevId = (INavBusCollabObject) tree.getNodeById(newQuickTargetRevision.getIdPhysical());
            final INavBusCollabObject rev = (INavBusCollabObject) tree.getNodeById(createdRevisionObject.getIdPhysical());
            final INavBusCollabObject previousSourceRevision = (INavBusCollabObject) tree.getNodeById(quickrevisedObject.getIdPhysical());
            // Target nodes are cleared on both sides before cross-linking, so each node ends with
            // exactly the other as target. Then the previous and next revision links are set
            // between the old and new target revisions.
            rev.removeTargetNodes();
            previousSourceRevision.removeTargetNodes();
            rev.setTargetNodes(previousSourceRevision);
            previousSourceRevision.setTargetNodes(rev);
            sourcePreviousRevId.setNextRevBO(rev);
            rev.setPrevRevBO(sourcePreviousRevId);
            this.revisedObjectIDSet.add(quickrevisedObject.getIdPhysical());
            this.revisedObjectSet.add(previousSourceRevision);
            this.setOfPrevNavBus.add(previousSourceRevision.getPrevRevisionBO());
            this.setOfTargetPrevNavBus.add(rev.getPrevRevisionBO());

            final String logicalidRev = (String) rev.getAttributeInfo().get("logicalid");
            TreeMap<String, INavBusCollabObject> revMap = treeMapsByLogicalId.get(rev.getAttributeInfo()
                  .get("logicalid"));
            // Initialize a new Treemap for the new logical Id and add the created
            // revision
            if (null == revMap) {
               revMap = new TreeMap<String, INavBusCollabObject>();
               treeMapsByLogicalId.put(logicalidRev, revMap);
            }
            // Keys are sequence strings, so lastEntry picks the greatest by string comparison, for
            // example "3" over "2".
            revMap.put(rev.getRevisionSequenceNumber(), rev);
         }
         // Synchronize the attribute values of object that comes from the source (VPM) to
         // the created Revision object (VPLM)
         MatrixUtil.synchronizeAttributes(this.context, paramObject, vplmBusObj, null, createdRevisionObject, false);

         // Thumbnails are processed only outside structure-collaboration calls.
         if (!MdNavBusCollabFactory.isStructCollabCall(this.context)) {
            // Process the thumbnail of the created revision object
            processThumbnail(this.context, vplmBusObj, createdRevisionObject, this.operatnSyncDataTable, this.reporter);
         }

         // Synchronize LWC TEL privileges for VPM source
         final Set<VPLMBusObject> setVpmObjectsTobeHandledForKnownTypes = new HashSet<VPLMBusObject>();
         setVpmObjectsTobeHandledForKnownTypes.add(createdRevisionObject);
         try {
            publishPostProcessingLWC(this.context, paramObject, quickrevisedObject, setVpmObjectsTobeHandledForKnownTypes,
                  this.operatnSyncDataTable);
         } catch (final CommonWebException|MatrixException e) {
            throw new VPLMIntegException(e);
         }

      }

      // For each logical-id chain, revisions that come after the latest created one are repointed.
      // Each one's relationship to its current source moves to the source of that latest revision,
      // and the tree targets are reset to match.
      if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
         for (final TreeMap<String, INavBusCollabObject> treeMap : treeMapsByLogicalId.values()) {
            // Take the target node of the latest created revision
            final INavBusCollabObject lastNode = treeMap.lastEntry().getValue();
            final INavBusCollabObject target = (INavBusCollabObject) lastNode.getTargetNodes().get(0);

            // Connect latest revisison with the rest of the tree
            INavBusCollabObject toBeUpdated = lastNode.getNextRevisionBO();
            // The walk starts only when the first following revision exists and already has a
            // target node. It then follows getNextRevisionBO until null.
            if (null != toBeUpdated && null != toBeUpdated.getTargetNodes() && !toBeUpdated.getTargetNodes().isEmpty()) {
               while (null != toBeUpdated) {
                  final VPLMBusObject source = new VPLMBusObject(this.context, toBeUpdated.getOxid().getPhysicalid());
                  sourceRevision = new VPLMBusObject(this.context, ((INavBusCollabObject) toBeUpdated.getTargetNodes()
                        .get(0)).getOxid().getPhysicalid());
                  final VPLMBusObject targetRevision = new VPLMBusObject(this.context, target.getOxid().getPhysicalid());

                  // get the type name and connection name for Matrix side to connect with the VPLM side
                  final Map<String, Object> connInfo = (Map) paramObject.getMappedTypeRelationAndPolicyInfo(this.context, false,
                        targetRevision, null, null);
                  final String relationshipName = (String) connInfo.get("RELATIONSHIP_NAME");
                  VPLMIntegTraceUtil.trace(this.context, "Removing Connection " + source + " and " + sourceRevision
                        + " Connection Type " + relationshipName);
                  source.removeOutgoingRelatedEntity(relationshipName, sourceRevision);
                  VPLMxIntegrationUtilities.addRelationship(this.context, relationshipName, source, targetRevision);

                  // Update the tree
                  toBeUpdated.removeTargetNodes();
                  toBeUpdated.setTargetNodes(target);
                  toBeUpdated = toBeUpdated.getNextRevisionBO();
               }
            }
         }
      }

      VPLMIntegTraceUtil.trace(this.context, " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.finishBulkRevise");
   }

   @Override
   public void postProcessOperation() throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === >> VPLMJIntegVPMReviseObjOpSynchHandler.postProcessOperation");

      // Create revisions instances in STC
      if (MdNavBusCollabFactory.isStructCollabCall(this.context)) {
         // We need to add all the instances of the previous revision. Also, we need to add all the children of the new
         // revision objects to create their new instances that are not in the context
         final Set<INavBusCollabObject> setNavBusCollabObjInstance = new HashSet<INavBusCollabObject>(setOfPrevNavBus);
         // Previous revisions of relinked sources are always expanded. A revised source node is
         // added only when it has no listed children, so that instances of its children can be
         // created.
         for (final INavBusCollabObject nbco : this.revisedObjectSet) {
            try {
               if ((null == nbco.listChildren()) || nbco.listChildren().isEmpty()) {
                  setNavBusCollabObjInstance.add(nbco);
               }
            } catch (final CommonWebException e) {
               throw new VPLMIntegException(e);
            }
         }
         VPLMJOperationSynchHandlerBase.expandNavBusObjectWithInstanceData(this.context, this.paramObject,
               setNavBusCollabObjInstance);
         // Receives the physical ids of every source revised in this handler's passes, as recorded
         // in finishBulkRevise.
         VPLMJOperationSynchHandlerBase.manageAutoCreatedInstanceCollaboration(this.context, new ArrayList<String>(
               this.revisedObjectIDSet), this.reporter, this.infoVPMBusConnWebBusConnMap);
      }

      VPLMIntegTraceUtil.trace(this.context,
            " === Operation Sync === << VPLMJIntegVPMReviseObjOpSynchHandler.postProcessOperation");
   }
}
