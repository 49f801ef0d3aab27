/*
 * Adds helper operations to the core PLM modeler for synchronizing VPM business objects and
 * connections with their PLM entities: setting the V_isVPLMControlled flag, writing tree order,
 * positions and attributes, versioning, cloning, duplicating, replacing and deleting instances,
 * converting VPM ids to and from PLMIDs, and navigating one level. Most instance methods call a
 * base-class operation between traceMethodCall and traceMethodReturn, and wrap
 * PLMxModelerException in VPLMIntegException. Attribute changes follow one order: update the
 * entity, then record the change with putModificationsInLog or addInLog so it enters the
 * base-class operation log. Static helpers work on business objects directly: lifecycle promotion,
 * reconciliation of user facts, flag attributes and phantom-skipping child collection.
 */
package com.calnera.vplmintegration.modeler;

import com.lanvebex.PLMJCoreData.data.error.PLMCoreOperationError;
import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect;
import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.changelog.Scope;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.changelog.event.CreateEvent;
import com.lanvebex.i3dx.changelog.event.DeleteEvent;
import com.lanvebex.i3dx.reconciliation.ReconciliationServices;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.PLMxNavigateRelation;
import com.lanvebex.vplm.data.PLMxObjectMaturity;
import com.lanvebex.vplm.data.interfaces.IPLMAttribute;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxMxIntIPProtection;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplm.operation.PLMxOperationUpdateAttributes;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSynchronizerVPLM;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class PLMxIntegUtilityModeler extends PLMCoreAbstractModeler {

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        // Every instance hands the base class the same static token from PLMxMxIntSecurityToken.
        return PLMxMxIntSecurityToken.token;
    }

    @Override
    public String getModelerPackageName() {
        // The package name and the modeler name below are the same literal.
        return "PLMxIntegUtilityModeler";
    }

    @Override
    public String getModelerName() {
        return "PLMxIntegUtilityModeler";
    }

    /**
     * Toggles the DS_VPLM flag of the given entity.
     */
    public void updateVPLMControl(Context context, PLMxEntityDef parameter) throws VPLMIntegException {
        // Reads the current flag and writes its opposite as an upper-case string, so an entity
        // reporting true is set to "FALSE" and one reporting false to "TRUE".
        VPLMIntegTraceUtil.trace(context, ">> PLMxIntegUtilityModeler.updateVPLMControl");

        try {
            if (parameter.isVPLMControlled()) {
                VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute", "V_isVPLMControlled", "FALSE");
                parameter.updateAttribute("V_isVPLMControlled", "FALSE");
                VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute");
            } else {
                VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute", "V_isVPLMControlled", "TRUE");
                parameter.updateAttribute("V_isVPLMControlled", "TRUE");
                VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute");
            }
            // Only the V_isVPLMControlled descriptor goes into the set, so the log entry covers
            // just the flag that was written and no other pending change.
            Set<IPLMAttribute> attrs = new HashSet<>(Arrays.asList(new IPLMAttribute[] { PLMxMxIntIPProtection.V_isVPLMControlled }));
            VPLMIntegTraceUtil.traceMethodCall(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMCoreAbstractModeler.putModificationsInLog", parameter, attrs);
            putModificationsInLog(parameter, attrs);
            VPLMIntegTraceUtil.traceMethodReturn(context, "PLMxIntegUtilityModeler.updateVPLMControl", "PLMCoreAbstractModeler.putModificationsInLog");
        } catch (PLMxModelerException ex) {
            // On failure the closing trace below is skipped, because the wrapped exception leaves
            // the method first.
            throw new VPLMIntegException(ex);
        }
        VPLMIntegTraceUtil.trace(context, "<< PLMxIntegUtilityModeler.updateVPLMControl");
    }

    /**
     * update DS_VPLM param for an object
     * 
     * @param session
     *            collaboration session
     * @param parameter
     * @param isVPLMControlled
     * @param alreadyDeleted
     * @param instancesUpdate
     *            update instances
     * @throws VPLMIntegException
     */
    public void updateVPLMControl(VPLMIntegCollaborationSession session, PLMxEntityDef parameter, boolean isVPLMControlled, Map<String, ?> alreadyDeleted, boolean instancesUpdate) throws VPLMIntegException {
        // Passes true as the last argument of the six-argument overload, which does the filtering,
        // the update and the walk over instances.
        updateVPLMControl(session, parameter, isVPLMControlled, alreadyDeleted, instancesUpdate, true);
    }

    /**
     * update DS_VPLM param for an object
     * 
     * @param session
     *            collaboration session
     * @param parameter
     * @param isVPLMControlled
     * @param alreadyDeleted
     * @param instancesUpdate
     *            update instances
     * @param updateAuthoringControlEnabled
     * @throws VPLMIntegException
     */
    public void updateVPLMControl(VPLMIntegCollaborationSession session, PLMxEntityDef parameter, boolean isVPLMControlled, Map<String, ?> alreadyDeleted, boolean instancesUpdate,
            boolean updateAuthoringControlEnabled) throws VPLMIntegException {
        // The closing trace at the end sits inside the type check below, so a type excluded from
        // control transfer returns with only the opening trace written.
        VPLMIntegTraceUtil.trace(session.getContext(), ">> PLMxIntegUtilityModeler.updateVPLMControl");
        // Both checks must pass. If the parameter object marks this PLM type as not transferring
        // control, either for the type or for its instances, nothing is written and no instance is
        // visited.
        if (!VPLMIntegParamObject.isTypeNotTransferControl(parameter.getPLMType()) && !VPLMIntegParamObject.isInstancesNotTransferControl(parameter.getPLMType())) {
            // When no physical id can be taken from the PLMID, all the deletion and link checks
            // are skipped and the flag is written directly.
            String sParamPhysicalId = VPMUtil.getPhysicalIdFromPLMID(parameter.getPLMIdentifier());
            if ((sParamPhysicalId != null) && !sParamPhysicalId.isEmpty()) {
                // The connection is built from the entity's own physical id, so these checks treat
                // the entity as a VPM connection, which is what an instance maps to.
                VPLMBusConnection cnx = new VPLMBusConnection(session.getContext(), sParamPhysicalId);
                // alreadyDeleted must not be null, since get is called on it directly. Under the
                // key "DELETED_INSTANCES" it is expected to hold a Set of VPLMBusConnection, and
                // membership relies on that class's equality.
                Set<VPLMBusConnection> deletedRefInstances = (Set<VPLMBusConnection>) alreadyDeleted.get("DELETED_INSTANCES");
                // An instance already deleted in this run is left untouched, and so are its rep
                // instances, because the method returns before reaching them.
                if ((deletedRefInstances != null) && deletedRefInstances.contains(cnx)) {
                    return;
                }
                /**
                 * If the Modeler Parameter doesnt have an existing link with its 1st level instance, then it can't be the instance that was promoted.
                 * Catalog type objects may still be marked DS_VPLM.
                 */
                if (parameter instanceof PLMxRefInstanceEntity) {
                    // The mapping relation is looked up for the connection's basic type. A null or
                    // empty result means the VPM relation has no mapping, which sends the instance
                    // down the catalog path.
                    String sRel = session.getParamObject().getMappingRelationForRel(session.getContext(), cnx.getBasicTypeName(), false);
                    // Without a mapping the update is allowed only for catalog-type foreside
                    // objects that match the expression built from their own physical id. Anything
                    // else, including a missing foreside object, returns without a write.
                    if ((null == sRel) || sRel.isEmpty()) {
                        VPLMBusObject physicalObject = cnx.getForesideObject();
                        // sRelVPM stays null when there is no foreside object, but the condition
                        // below tests physicalObject for null before it builds the expression that
                        // uses sRelVPM.
                        String sRelVPM = (physicalObject != null) ? session.getParamObject().getMappingRelationForBus(session.getContext(), physicalObject.getBasicTypeName()) : null;
                        if ((physicalObject != null) && VPMUtil.isCatalogType(physicalObject) && physicalObject.matchWith("to[" + sRelVPM + "].to.physicalid == const'" + physicalObject.getIdPhysical() + "'")) {
                            // allow the update of the instance
                        } else {
                            return;
                        }
                    } else {
                        // Setting the flag to true with a mapped relation needs no further check.
                        // Only clearing it must show that this instance is the one linked, either
                        // directly through tomid or through a phantom or a cloned original.
                        if (!isVPLMControlled) {
                            // The match compares the torel physical id of the mapped relation with
                            // the entity's own physical id. When it holds, the flag is written
                            // without the phantom or clone checks.
                            if (!cnx.matchWith("tomid[" + sRel + "].torel.physicalid == const'" + sParamPhysicalId + "'")) {
                                String sRelVPM = (cnx.getForesideObject() != null) ? session.getParamObject().getMappingRelationForBus(session.getContext(), cnx.getForesideObject().getBasicTypeName()) : null;
                                // 1) Check if instance is a phantom (accelerator)
                                // 2) Check if phantom has direct link with an object whose physical ID == ParamObject physical ID
                                // 3) If yes: manage DS_VPLM normally
                                VPLMBusObject physicalObject = cnx.getForesideObject();
                                // The backside object is only used in the non-phantom branch,
                                // where the cloned original is looked up from it.
                                VPLMBusObject referenceObject = cnx.getBacksideObject();
                                if ((physicalObject != null) && VPLMIntegSynchronizerObject.isPhantomInVPLM(physicalObject)) {

                                    // objectExists turns true on the first non-phantom descendant
                                    // that matches; with no descendants, or no match, the method
                                    // returns without a write.
                                    boolean objectExists = false;
                                    List<VPLMBusObject> phantomChildList = new ArrayList<VPLMBusObject>();

                                    // Phantoms are walked through recursively, so phantomChildList
                                    // ends up holding only non-phantom references found below any
                                    // depth of phantoms.
                                    getNonPhantomChildren(physicalObject, phantomChildList);
                                    for (VPLMBusObject phantomChildObject : phantomChildList) {
                                        if (phantomChildObject.matchWith("to[" + sRelVPM + "].to.physicalid == const'" + phantomChildObject.getIdPhysical() + "'")) {
                                            objectExists = true;
                                            break;
                                        }
                                    }
                                    if (!objectExists) {
                                        return;
                                    }
                                } else {
                                    // Set DS_VPLM attribute only for an item that has a VPM cloned original
                                    VPLMBusObject catRepObject = VPLMIntegCloneSynchronizerVPLM.getVPMClonedOriginal(session.getContext(), referenceObject);
                                    // No VPM cloned original means the flag is not cleared and no
                                    // instance below this entity is visited.
                                    if (null == catRepObject) {
                                        return;
                                    }

                                }
                            }
                        }
                    }
                }
            }
            // Boolean.toString gives "true" or "false", and toUpperCase makes it "TRUE" or
            // "FALSE", the same spelling the toggle overload writes.
            try {
                VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute", "V_isVPLMControlled",
                        Boolean.toString(isVPLMControlled).toUpperCase());
                parameter.updateAttribute("V_isVPLMControlled", Boolean.toString(isVPLMControlled).toUpperCase());
                VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.updateVPLMControl", "PLMxEntityDef.updateAttribute");
            } catch (PLMxModelerException ex) {
                throw new VPLMIntegException(ex);
            }

            // A missing or non-String PLM_ExternalID only leads to the warning below; the update
            // and logging go on regardless.
            Object value = parameter.getAttributes().get("PLM_ExternalID");
            Object[] traceArguments = null;
            if (value instanceof String) {
                traceArguments = new Object[] { (String) value };
            } else {
                VPLMIntegTraceUtil.trace(session.getContext(), "WARNING: problem getting PLM_ExternalID (NULL?)");
                traceArguments = new Object[] { "" };
            }
            try {
                // The flag change is logged before any instance is visited, so each recursive call
                // below adds its own log entry after the parent's.
                putModificationsInLog(parameter, new HashSet<>(Arrays.asList(new IPLMAttribute[] { PLMxMxIntIPProtection.V_isVPLMControlled })));
            } catch (PLMxModelerException ex) {
                throw new VPLMIntegException(ex);
            }

            PLMxRefInstanceEntity[] refInstancesToPositionize = null;
            PLMxReferenceEntity refParent = null;
            PLMxRepInstanceEntity[] repInstancesToPositionize = null;

            // Ref instances are walked only when asked. The recursive calls pass false, so the
            // walk goes one level deep for ref instances.
            if (instancesUpdate) {
                try {
                    // When the entity is not a PLMxReferenceEntity the cast throws
                    // ClassCastException, which is caught and traced; refInstancesToPositionize
                    // then stays null and no ref instance is visited.
                    refParent = (PLMxReferenceEntity) parameter;
                    // 3D parts return null here, so their ref instances keep their current flag.
                    refInstancesToPositionize = (!VPMUtil.is3DPart(refParent)) ? refParent.getRefInstances() : null;
                } catch (ClassCastException cc) {
                    VPLMIntegTraceUtil.trace(session.getContext(), "WARNING: Problem accessing Instances!");
                }

                if (null != refInstancesToPositionize) {
                    for (PLMxRefInstanceEntity inst : refInstancesToPositionize) {
                        // Each child goes through the five-argument overload and so through the
                        // full type, deletion and link checks on its own.
                        updateVPLMControl(session, inst, isVPLMControlled, alreadyDeleted, false);
                    }
                }
            }

            // Rep instances are visited whether or not instancesUpdate is set. The cast comes
            // before is3DPart, so a non-reference entity is caught by the same ClassCastException
            // handler.
            try {
                repInstancesToPositionize = (!VPMUtil.is3DPart((PLMxReferenceEntity) parameter)) ? ((PLMxReferenceEntity) parameter).getRepInstances() : null;
            } catch (ClassCastException cc) {
                // This warning is traced with a null context, unlike the one for ref instances,
                // which uses the session context.
                VPLMIntegTraceUtil.trace(null, "WARNING: Problem accessing Instances!");
            }

            if (null != repInstancesToPositionize) {
                for (PLMxRepInstanceEntity inst : repInstancesToPositionize) {
                    // Under "DELETED_REP_INSTANCES" the map is expected to hold PLMID strings; a
                    // missing set means no rep instance is skipped.
                    Set<String> deletedInstances = (Set<String>) alreadyDeleted.get("DELETED_REP_INSTANCES");
                    if (deletedInstances != null) {
                        // The PLMID of each rep instance is compared as a string, so only an exact
                        // PLMID match skips it.
                        if (deletedInstances.contains(inst.getPLMIdentifier())) {
                            continue;
                        }
                    }
                    updateVPLMControl(session, inst, isVPLMControlled, alreadyDeleted, false);
                }
            }
            VPLMIntegTraceUtil.trace(session.getContext(), "<< PLMxIntegUtilityModeler.updateVPLMControl");
        }
    }

    /**
     * Writes V_TreeOrder with whatever value object the caller passes and logs that one attribute;
     * the traces use a null context.
     */
    public void updateTreeOrder(PLMxEntityDef entity, Object treeOrder) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(null, ">>PLMxIntegUtilityModeler.updateTreeOrder");
        try {
            entity.updateAttribute("V_TreeOrder", treeOrder);
            Set<IPLMAttribute> attrs = new HashSet<>(Arrays.asList(new IPLMAttribute[] { PLMxMxIntIPProtection.V_TreeOrder }));
            putModificationsInLog(entity, attrs);
        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        }
        VPLMIntegTraceUtil.trace(null, "<< PLMxIntegUtilityModeler.updateTreeOrder");
    }

    /**
     * Applies a full set of position attributes to an instance and logs them as one update
     * operation.
     */
    public void updatePosition(PLMxRefInstanceEntity instance, Map<String, String> attrs) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(null, ">> PLMxIntegUtilityModeler.updatePosition");
        try {
            // a full position holds 12 values
            if (attrs.size() == 12) {
                for (Map.Entry<String, String> attr : attrs.entrySet()) {
                    // Each map key is used as the attribute name as it stands, so the caller must
                    // supply the exact names the instance accepts.
                    instance.updateAttribute(attr.getKey(), attr.getValue());
                }
                // The modified-attributes list is cleared only when addInLog returns true;
                // otherwise the pending changes stay on the instance.
                if (addInLog(new PLMxOperationUpdateAttributes(instance))) {
                    instance.clearModifiedAttributesList();
                }
            }
        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        } catch (PLMCoreOperationError ex) {
            throw new VPLMIntegException(ex);
        }
        VPLMIntegTraceUtil.trace(null, "<< PLMxIntegUtilityModeler.updatePosition");
    }

    /**
     * Deletes through the base class, then reads the entity's attributes only to put them in the
     * trace.
     */
    public void delete(Context cxt, PLMxEntityDef parameter, Map cachedTreeNodes, VPLMIntegrationReporter reporter) throws VPLMIntegException {
        try {
            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.delete", "PLMCoreAbstractModeler.delete", parameter);
            // The attributes are read after the delete, so the trace shows the entity's state as
            // held in memory at that point.
            delete(parameter);
            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.delete", "PLMCoreAbstractModeler.delete");

            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.delete", "PLMxEntityDef.getAttributes");
            Hashtable hAttrs = parameter.getAttributes();
            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.delete", "PLMxEntityDef.getAttributes", hAttrs);
        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        }
    }

    /**
     * Get PLMID from VPM ID
     * 
     * @param id
     *            PLMID or M1ID, return null if the object is not updated yet in the collab space
     * @throws VPLMIntegException
     */
    public String M1IDtoPLMID(final VPLMBusEntity id) throws VPLMIntegException {
        // A null entity gives null without calling the base class.
        if (null == id) {
            return null;
        }
        // The single entity goes through the collection overload. A null or empty first result is
        // turned into null, so callers see null both for "no id" and for "not yet in the
        // collaboration space".
        String[] ids = M1IDtoPLMID(Arrays.asList(id));
        if (ids.length > 0) {
            if ((ids[0] != null) && !ids[0].isEmpty()) {
                return ids[0];
            }
        }
        return null;
    }

    /**
     * Get PLMIDs from VPM IDs
     * 
     * @param ids
     *            VPM entities
     * @throws VPLMIntegException
     */
    public String[] M1IDtoPLMID(final Collection<? extends VPLMBusEntity> ids) throws VPLMIntegException {
        // Null or empty input returns an empty array without calling the base class.
        if (ids == null || ids.isEmpty()) {
            return new String[0];
        }
        try {
            List<String> itemIds = new ArrayList<String>(ids.size());
            for (VPLMBusEntity id : ids) {
                // Entities are converted in iteration order to their ADK ids, which is the form
                // passed to M1ID2PLMID.
                itemIds.add(id.getIdForADK());
            }
            // Results are returned as the base class gives them; an empty array is replaced by a
            // new empty array, and any exception, including runtime ones, is wrapped.
            String[] itemIdArray = M1ID2PLMID(itemIds);
            if (itemIdArray.length == 0) {
                return new String[0];
            }
            return itemIdArray;
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Get PLMIDs from M1 ids
     */
    public String[] M1IDtoPLMID(final String[] ids) throws VPLMIntegException {
        // A null array makes Arrays.asList throw NullPointerException inside the try, so it
        // reaches the caller as VPLMIntegException.
        try {
            return M1ID2PLMID(Arrays.asList(ids));
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Get VPMbusObjects from PLMIDs
     * 
     * @throws VPLMIntegException
     */
    public VPLMBusObject PLMIDtoM1ID(final Context cxt, final String id) throws VPLMIntegException {
        // Null or empty ids give null at once; otherwise only the first object the list overload
        // returns is kept.
        if ((id == null) || id.isEmpty()) {
            return null;
        }
        List<VPLMBusObject> objList = null;
        objList = PLMIDtoM1ID(cxt, Arrays.asList(id));
        // The list overload never returns null: it returns an empty list when nothing converts, so
        // this test alone catches that case.
        if (objList.isEmpty()) {
            return null;
        }
        return objList.get(0);
    }

    /**
     * Get VPMbusObjects from PLMIDs
     * 
     * @param cxt
     * @param ids
     * @return list of object whose PLMID match
     * @throws VPLMIntegException
     */
    public List<VPLMBusObject> PLMIDtoM1ID(final Context cxt, List<String> ids) throws VPLMIntegException {
        // The trace labels name PLMID2M1ID, the base-class call made here, not this method's own
        // name.
        try {
            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.PLMID2M1ID", "PLMCoreAbstractModeler.PLMID2M1ID", ids);

            String[] vpmIds = PLMID2M1ID(ids);

            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.PLMID2M1ID", "PLMCoreAbstractModeler.PLMID2M1ID");

            // A null or empty array from the base class becomes an empty list, never null.
            if (vpmIds == null || vpmIds.length == 0) {
                return new ArrayList<VPLMBusObject>(0);
            }

            List<VPLMBusObject> objs = new ArrayList<VPLMBusObject>(vpmIds.length);
            // Each VPM id becomes a VPLMBusObject on the given context, in the order the base
            // class returned them.
            for (String vpmId : vpmIds) {
                objs.add(new VPLMBusObject(cxt, vpmId));
            }
            return objs;
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Define if the object is PLMReference from PLMID
     * 
     * @param cxt
     * @param id
     *            PLMID
     * @return true if PLMId is referencable
     */
    public boolean isPLMReferenceType(final Context cxt, final String id) throws VPLMIntegException {
        // The PLMID's type name is checked against the dictionary's inheritance, so custom types
        // that derive from PLMCORE/PLMCoreReference also count as references.
        PLMIDInterface plmid = PLMIDService.convertToPLMID(id);
        String type = plmid.getTypeName();
        return VPLMxIntegDictionaryUtilities.inheritsFromType(cxt, type, "PLMCORE/PLMCoreReference");
    }

    /**
     * Define if the object is PLMInstance from PLMID
     * 
     * @param cxt
     * @param id
     *            PLMID
     * @return true if PLMId is instanciable
     */
    public boolean isPLMInstanceType(final Context cxt, final String id) throws VPLMIntegException {
        // Same conversion as isPLMReferenceType, but the type is tested against
        // PLMCORE/PLMInstance.
        PLMIDInterface plmid = PLMIDService.convertToPLMID(id);
        String type = plmid.getTypeName();
        return VPLMxIntegDictionaryUtilities.inheritsFromType(cxt, type, "PLMCORE/PLMInstance");
    }

    /**
     * Get PLMxJResultSet Object with all PLMx parameters
     * 
     * @param names
     *            String[] names of Properties
     * @return PLMxJResultSet result of method
     * @throws PLMxModelerException
     */
    public PLMxJResultSet getProperties(String[] names) throws PLMxModelerException {
        // Delegates to the base getProperties with null as the second argument and traces the
        // names and the result set.
        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.getProperties", "PLMCoreAbstractModeler.getProperties", names, null);
        PLMxJResultSet retVal = getProperties(names, null);
        VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.getProperties", "PLMCoreAbstractModeler.getProperties", retVal);
        return retVal;
    }

    /**
     * @param session
     *            PLM core session
     * @param parameter
     *            VPM object
     * @return true if anything was done
     * @throws VPLMIntegException
     */
    public static boolean changeStateToRevisionable(PLMCoreModelerSession session, VPLMBusObject parameter) throws VPLMIntegException {
        // The trace labels say changeStatusToPrivate although the method is
        // changeStateToRevisionable; anyone searching the trace output must use that label.
        VPLMIntegTraceUtil.trace(null, ">> PLMxIntegUtilityModeler.changeStatusToPrivate");
        boolean returnValue = false;

        // check policy
        if (parameter.getSelectableValue("policy").equalsIgnoreCase("VPLM_SMB") == true) {
            String id = parameter.getIdForVPM(session);
            VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.changeStateToRevisionable", "PLMIDService.convertToPLMID", id);
            PLMIDInterface plmId = PLMIDService.convertToPLMID(id);
            VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.changeStateToRevisionable", "PLMIDService.convertToPLMID", plmId);

            ILifeCycleOperations lifeCycle = null;
            try {
                // The lifecycle modeler is fetched from the core session by its class name; any
                // failure in the lookup or the cast is wrapped in VPLMIntegException.
                lifeCycle = (ILifeCycleOperations) session.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
            } catch (Exception ex) {
                throw new VPLMIntegException(ex);
            }

            PLMxObjectMaturity maturity = null;
            try {
                VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.changeStateToRevisionable",
                        lifeCycle.getClass().getSimpleName() + ".getTransitions", plmId);
                // getTransitions lists the maturity states reachable from the object's current
                // state, and the first one is inspected below.
                maturity = lifeCycle.getTransitions(plmId);
                VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.changeStateToRevisionable",
                        lifeCycle.getClass().getSimpleName() + ".getTransitions", maturity);
            } catch (PLMxModelerException ex) {
                throw new VPLMIntegException(ex);
            }

            VPLMIntegTraceUtil.trace(null, maturity.toString());

            // Only the first listed state is checked. If it equals KeepPrivate, ignoring case,
            // that transition is applied and true is returned; any other first state leaves the
            // object unchanged and returns false.
            if (maturity.getMaturityStates()[0].equalsIgnoreCase("KeepPrivate")) {
                VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.changeStateToRevisionable",
                        lifeCycle.getClass().getSimpleName() + ".applyTransition", plmId);
                lifeCycle.applyTransition(plmId, maturity.getMaturityStates()[0]);
                VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.changeStateToRevisionable",
                        lifeCycle.getClass().getSimpleName() + ".applyTransition", maturity);
                returnValue = true;
            }
        } // check policy == VPLM_SMB

        VPLMIntegTraceUtil.trace(null, "<< PLMxIntegUtilityModeler.changeStatusToPrivate");
        return returnValue;
    }

    /**
     * @param cxt
     *            ENOVIA context
     * @param parameter
     *            VPM object
     * @return true if anything was done
     * @throws VPLMIntegException
     */
    public static boolean changeStateToRevisionableLWC(Context cxt, VPLMBusObject parameter) throws VPLMIntegException {
        // Promotes a VPLM_SMB object through MQL, once its current state is major revisionable in
        // the policy.
        VPLMIntegTraceUtil.trace(null, ">> PLMxIntegUtilityModeler.changeStateToRevisionableLWC");
        boolean returnValue = false;

        // check policy
        if (parameter.getSelectableValue("policy").equalsIgnoreCase("VPLM_SMB") == true) {
            boolean promoted = false;
            MQLCommand mqlCommand = new MQLCommand();
            String sMQL = null;
            // $1 receives the policy name and $2 the current state name, in the order given by
            // stringArray below.
            String PRINTPOLICY_MQL = "print policy $1 select state[$2].majorrevisionable dump";
            // get state of object, promote once it is major revisionable
            do {
                // Reads the current state before querying the policy; a state that is not major
                // revisionable ends the loop.
                String currentState = parameter.getStateCurrentValue();
                String[] stringArray = new String[] { "VPLM_SMB", currentState };
                try {
                    mqlCommand.executeCommand(cxt, PRINTPOLICY_MQL, stringArray);
                } catch (MatrixException ex) {
                    throw new VPLMIntegException(ex);
                }
                // Only a result equal to TRUE, ignoring case, promotes. Setting promoted then ends
                // the loop, so at most one promotion happens per call, and a result such as FALSE
                // breaks out with false returned.
                if (mqlCommand.getResult().equalsIgnoreCase("TRUE")) {
                    parameter.promote();
                    promoted = true;
                    returnValue = true;
                } else {
                    break;
                }
            } while (!promoted);

        } // check policy == VPLM_SMB

        VPLMIntegTraceUtil.trace(null, "<< PLMxIntegUtilityModeler.changeStateToRevisionableLWC");
        return returnValue;
    }

    /**
     * Versions one entity with the synchronization versioning operation and returns the first
     * PLMID the base call gives back.
     */
    public String newVersion(PLMxEntityDef defToVersion) throws PLMxModelerException {
        String co = null;
        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.newVersion", "PLMCoreAbstractModeler.newVersion", PLMxMxIntIPProtection.OP_SynchroVersioning, defToVersion);
        PLMxEntityDef[] toVersion = { defToVersion };
        String[] plmIDs = newVersion(PLMxMxIntIPProtection.OP_SynchroVersioning, toVersion, false);
        // Assumes the base call returns at least one PLMID; an empty array would make this index
        // throw ArrayIndexOutOfBoundsException.
        co = plmIDs[0];
        return co;
    }

    /**
     * A null list skips the base call and returns null instead of an empty array.
     */
    public String[] newVersion(Context cxt, PLMxEntityDef[] listDef) throws PLMxModelerException {
        String[] retVal = null;
        if (listDef != null) {
            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.newVersion", "PLMCoreAbstractModeler.newVersion", PLMxMxIntIPProtection.OP_SynchroVersioning, Arrays.toString(listDef));
            // The same OP_SynchroVersioning operation and false flag as the single-entity
            // overload, applied to the whole array in one base call.
            retVal = newVersion(PLMxMxIntIPProtection.OP_SynchroVersioning, listDef, false);
            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.newVersion", "PLMCoreAbstractModeler.newVersion", PLMxMxIntIPProtection.OP_SynchroVersioning, Arrays.toString(retVal));
        }
        return retVal;
    }

    /**
     * Clones under OP_SynchroVersioning with the given name and returns the base-class result as
     * it stands.
     */
    public String clone(PLMxEntityDef ObjectDS, String name) throws PLMxModelerException {
        String retVal = null;
        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.clone", "PLMCoreAbstractModeler.clone", PLMxMxIntIPProtection.OP_SynchroVersioning, ObjectDS, name);
        retVal = clone(PLMxMxIntIPProtection.OP_SynchroVersioning, ObjectDS, name);
        VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.clone", "PLMCoreAbstractModeler.clone", retVal);
        return retVal;
    }

    /**
     * Duplicates an instance under motherRef, copies the selected parameters onto the copy, and
     * carries over an uncontrolled VPLM flag.
     */
    public PLMxRefInstanceEntity duplicateInstance(Context cxt, PLMxRefInstanceEntity originalObjectInstanceDS, Map<String, String> newPLMParams, PLMxReferenceEntity motherRef, Map linkInfos,
            boolean reconnect) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(cxt, ">> PLMxIntegUtilityModeler.duplicateInstance");
        PLMxRefInstanceEntity inst = null;
        try {
            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.duplicateInstance", originalObjectInstanceDS, motherRef, linkInfos,
                    reconnect);
            inst = duplicateInstance(originalObjectInstanceDS, motherRef, linkInfos, reconnect);
            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.duplicateInstance", inst);

            if (newPLMParams != null) {
                for (String pName : newPLMParams.keySet()) {
                    // A key is copied only when it contains both LPAbstractInstance and V_matrix;
                    // a key holding only V_matrix, for example, is skipped. Matching names are
                    // mapped to their VPLM attribute name first.
                    if ((pName.indexOf("LPAbstractInstance") > -1) && (pName.indexOf("V_matrix") > -1)) {
                        String pVName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(pName);
                        String pValue = newPLMParams.get(pName);
                        VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute", pVName, pValue);
                        inst.updateAttribute(pVName, pValue);
                        VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute");
                        // Each copied attribute is logged as its own update operation, and the
                        // instance's modified list is cleared after each successful addInLog so
                        // the next operation does not repeat it.
                        if (addInLog(plmxOperUpdateAttr(cxt, inst))) {
                            VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".clearModifiedAttributesList");
                            inst.clearModifiedAttributesList();
                            VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".clearModifiedAttributesList");
                        }
                    }
                }
            }

            /*
             * If originalPLMInstance is not control by VPLM plm Dest DS_VPLM must be to FALSE
             */
            if (!originalObjectInstanceDS.isVPLMControlled()) {
                // The copy keeps the original's uncontrolled state; when the original is
                // controlled nothing is written and the copy keeps its own value.
                VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute", "V_isVPLMControlled", "false");
                inst.updateAttribute("V_isVPLMControlled", "false");
                VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute");
                Set<IPLMAttribute> attrs = new HashSet<IPLMAttribute>(Arrays.asList(new IPLMAttribute[] { PLMxMxIntIPProtection.V_isVPLMControlled }));
                VPLMIntegTraceUtil.traceMethodCall(cxt, "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.putModificationsInLog", inst, PLMxMxIntIPProtection.V_isVPLMControlled);
                // putModificationsInLog returns an entity, and inst is replaced by it so the
                // caller gets the logged object.
                inst = (PLMxRefInstanceEntity) putModificationsInLog(inst, attrs);
                VPLMIntegTraceUtil.traceMethodReturn(cxt, "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.putModificationsInLog", inst);
            }
        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        } catch (PLMCoreOperationError ex) {
            throw new VPLMIntegException(ex);
        }

        VPLMIntegTraceUtil.trace(cxt, "<< PLMxIntegUtilityModeler.duplicateInstance");
        return inst;
    }

    /**
     * @param session
     *            collaboration session
     * @param originalVPMInstance
     *            original instance connection
     * @param duplicatedBusConnection
     *            duplicated connection to register the new instance for
     * @param targetParentEntityDS
     *            Object where parent instance is to be created.
     * @param linkInfos
     *            Map<String,XXX> HashMap that contains useful link data from the previous pipeline.
     * @param reconnect
     *            Boolean used to specify if the link should be used for reconnection.
     * @param replace
     *            if true, the reference of the original instance is replaced instead of duplicating the instance
     * @return PLMxRefInstanceEntity New DS instance
     * @throws VPLMIntegException
     *             if the method failed
     */
    public PLMxRefInstanceEntity duplicateInstance(VPLMIntegCollaborationSession session, VPLMBusConnection originalVPMInstance, VPLMBusConnection duplicatedBusConnection,
            PLMxReferenceEntity targetParentEntityDS, Map linkInfos, boolean reconnect, boolean replace) throws VPLMIntegException {
        // Either replaces the reference of the original instance or duplicates it, then copies
        // attributes, writes the flag, reports and registers the new connection.
        VPLMIntegTraceUtil.trace(session.getContext(), ">> PLMxIntegUtilityModeler.duplicateInstance");

        PLMxRefInstanceEntity inst = null;
        // The result hash carries the reconciliation user facts across calls; a new list is made
        // when none is stored yet.
        List<Userfact> userFactList = (List<Userfact>) session.getResultHash().get("LIST_OF_USER_FACTS");
        if (null == userFactList) {
            userFactList = new ArrayList<Userfact>();
        }

        try {

            // The flag is read from the original before the replace or duplicate, so the value
            // used below reflects the instance as it was.
            PLMxRefInstanceEntity originalObjectInstanceDS = (PLMxRefInstanceEntity) originalVPMInstance.getHandlerForVPM(session.getCoreModelerSession());
            VPLMBusObject targetParentEntityVPM = new VPLMBusObject(session.getContext(), targetParentEntityDS, 0);
            VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", originalObjectInstanceDS.getClass().getSimpleName() + ".isVPLMControlled");
            boolean originalIsVPLMControlled = originalObjectInstanceDS.isVPLMControlled();
            VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", originalObjectInstanceDS.getClass().getSimpleName() + ".isVPLMControlled",
                    originalIsVPLMControlled);

            if (replace) {

                // The target's basic type picks the modeler abstraction that performs the replace.
                String TNRObjToConnect = targetParentEntityVPM.getBasicTypeName();
                IVPLMModelerAbstraction modelerImpl = VPLMxIntegrationUtilities.getModelerAbstraction(session.getContext(), TNRObjToConnect);
                try {
                    inst = modelerImpl.replaceReference(session.getCoreModelerSession(), originalObjectInstanceDS, targetParentEntityDS);
                } catch (Exception e) {
                    throw new VPLMIntegException(e);
                }

                // A REPLACE user fact linking the original and the new instance is added, and the
                // list is stored back so a later reconciliation can use it. The duplicate branch
                // records no user fact.
                addUserFactsToListForReconciliation(originalObjectInstanceDS, inst, userFactList);
                session.getResultHash().put("LIST_OF_USER_FACTS", userFactList);

            } else {
                VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.duplicateInstance", originalObjectInstanceDS,
                        targetParentEntityDS, linkInfos, reconnect);
                inst = duplicateInstance(originalObjectInstanceDS, targetParentEntityDS, linkInfos, reconnect);
                VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.duplicateInstance", inst);
            }

            // Attributes are read from the original VPM connection, not from the DS entity. The
            // values are cast to String, and the same LPAbstractInstance plus V_matrix filter
            // applies.
            Map<String, Object> newPLMParams = (Map) originalVPMInstance.getAttributesValue(null);
            for (String pName : newPLMParams.keySet()) {
                if ((pName.indexOf("LPAbstractInstance") > -1) && (pName.indexOf("V_matrix") > -1)) {
                    String pVName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(pName);
                    String pValue = (String) newPLMParams.get(pName);
                    VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute", pVName, pValue);
                    inst.updateAttribute(pVName, pValue);
                    VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".updateAttribute");
                    try {
                        // As in the Context overload, each copied attribute becomes its own logged
                        // operation and clears the modified list when logged.
                        if (addInLog(plmxOperUpdateAttr(session.getContext(), inst))) {
                            VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".clearModifiedAttributesList");
                            inst.clearModifiedAttributesList();
                            VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", inst.getClass().getSimpleName() + ".clearModifiedAttributesList");
                        }
                    } catch (PLMCoreOperationError e) {
                        throw new VPLMIntegException(e);
                    }
                }
            }

            /*
             * If originalPLMInstance is not control by VPLM plm Dest DS_VPLM must be to FALSE
             */
            if (!originalIsVPLMControlled) {
                // Uses the flag value read before the replace or duplicate, so an uncontrolled
                // original yields an uncontrolled result whichever branch ran.
                VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.updateAttribute", "V_isVPLMControlled", "false");
                inst.updateAttribute("V_isVPLMControlled", "false");
                VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "PLMxIntegUtilityModeler.duplicateInstance", "PLMCoreAbstractModeler.updateAttribute");

                inst = (PLMxRefInstanceEntity) putModificationsInLog(inst, new HashSet<IPLMAttribute>(Arrays.asList(new IPLMAttribute[] { PLMxMxIntIPProtection.V_isVPLMControlled })));
            }

            VPLMBusObject scxtPhysicalObj = originalVPMInstance.getForesideObject();
            VPLMBusObject scxtRefRep = originalVPMInstance.getBacksideObject();

            String objTNR = targetParentEntityDS.getPLMType();
            String targetObjPhysicalId = VPMUtil.getPhysicalIdFromPLMID(targetParentEntityDS.getPLMIdentifier());

            // Looks for a business object of the target's PLM type whose physical id equals the
            // target's. Finding one chooses the ReplaceWithRev message, otherwise
            // ReplaceWithoutRev.
            if (VPLMBusObject.findObjects(session.getContext(), objTNR, null, null, null, "physicalid == const'" + targetObjPhysicalId + "'", false).size() > 0) {
                session.getReporter().addMessageToReport(session.getContext(), null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ReplaceWithRev",
                        new Object[] { scxtPhysicalObj, targetParentEntityVPM, scxtRefRep });

                // Both branches add 1 to the "Object replaced" counter for the foreside object's
                // basic type; only the message key differs.
                session.getReporter().setSyncCounters("Object replaced", scxtPhysicalObj.getBasicTypeName(), 1);

            } else {
                String externalId = (String) targetParentEntityDS.getAttributes().get("V_Name");
                if ((null == externalId) || externalId.isEmpty()) {
                    externalId = (String) targetParentEntityDS.getAttributes().get("PLM_ExternalID");
                }
                session.getReporter().addMessageToReport(session.getContext(), null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ReplaceWithoutRev",
                        new Object[] { scxtPhysicalObj, targetParentEntityVPM, scxtRefRep });

                session.getReporter().setSyncCounters("Object replaced", scxtPhysicalObj.getBasicTypeName(), 1);
            }

        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        }

        // Registration and effectivity come after the try block, so an exception thrown above
        // skips both.
        String connectionType = session.getParamObject().getMappingRelationForRel(session.getContext(), duplicatedBusConnection.getBasicTypeName(), true);
        // The new instance is registered against the duplicated connection with the mapped
        // relation type, here looked up with true as the flag.
        VPLMIntegSynchronizationCnxInfo cnxInfo = new VPLMIntegSynchronizationCnxInfo(inst, connectionType);
        VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(session.getResultHash(), duplicatedBusConnection, cnxInfo);

        // handle Effectivity for the PLMCoreRepInstance / PLMCoreRefInstance and PLMCoreReference object.
        VPMUtil.updateEffectivity(session.getContext(), session.getParamObject(), duplicatedBusConnection, inst, session.getResultHash());

        VPLMIntegTraceUtil.trace(session.getContext(), "<< PLMxIntegUtilityModeler.duplicateInstance");
        return inst;
    }

    /**
     * Builds one REPLACE user fact with empty user data that describes the swap as a create of the
     * new instance and a delete of the original.
     */
    public static void addUserFactsToListForReconciliation(PLMxRefInstanceEntity originalInstance, PLMxRefInstanceEntity newInstance, List<Userfact> newUserFactsList) {

        PLM_ID originalInstTypePLMID = new PLM_ID(originalInstance.getPLMIdentifier());
        PLM_ID newInstTypePLMID = new PLM_ID(newInstance.getPLMIdentifier());
        // Despite its name, this id is the original instance's owner; both events below use it as
        // their owner.
        PLM_ID newInstOwnerPLMID = new PLM_ID(originalInstance.getOwnerPLMIdentifier());
        PLM_ID originalInstOwnerPLMID = new PLM_ID(originalInstance.getRefPLMIdentifier());
        PLM_ID newInstOwnerPLMIDType = new PLM_ID(newInstance.getRefPLMIdentifier());

        Userfact repFact = new Userfact(Userfact.UserFactType.REPLACE);
        String userData = "";
        repFact.setUserData(userData);

        CreateEvent newInstCreateEvent = new CreateEvent(newInstTypePLMID);
        // The create event records the new instance's reference as what it is an instance of, and
        // the original instance as its source.
        newInstCreateEvent.setOwnerPLMID(newInstOwnerPLMID);
        newInstCreateEvent.setInstanceOfPLMID(newInstOwnerPLMIDType);
        newInstCreateEvent.setCreatedFrom(originalInstTypePLMID);

        DeleteEvent oldInstDeleteEvent = new DeleteEvent(originalInstTypePLMID);
        // The delete event keeps the original's owner and the original's reference, describing the
        // instance as it was before the replace.
        oldInstDeleteEvent.setOwnerPLMID(newInstOwnerPLMID);
        oldInstDeleteEvent.setInstanceOfPLMID(originalInstOwnerPLMID);

        repFact.addEvent(newInstCreateEvent);
        repFact.addEvent(oldInstDeleteEvent);

        // The fact is only appended to the caller's list. Logging and reconciliation happen later,
        // through handleReconciliationServices.
        newUserFactsList.add(repFact);

    }

    /**
     * Writes one attribute value as a string, logs it, and returns the entity that
     * putModificationsInLog gives back.
     */
    public PLMxEntityDef updateAttribute(PLMxEntityDef objectDS, String attrsDS, String attrsValuesDS) throws VPLMIntegException {
        PLMxEntityDef retVal = null;
        try {
            VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.updateAttribute", objectDS.getClass().getSimpleName() + ".updateAttribute", attrsDS, attrsValuesDS);
            objectDS.updateAttribute(attrsDS, attrsValuesDS);
            VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.updateAttribute", objectDS.getClass().getSimpleName() + ".updateAttribute");
            HashSet<IPLMAttribute> attrsSet = new HashSet<IPLMAttribute>(1);
            // Two names have dedicated descriptor constants; every other name is looked up through
            // getAttrByName, so the descriptor set holds one entry in all three cases.
            if (attrsDS.equals("V_isVPLMControlled")) {
                attrsSet.add(PLMxMxIntIPProtection.V_isVPLMControlled);
            } else if (attrsDS.equals("V_TreeOrder")) {
                attrsSet.add(PLMxMxIntIPProtection.V_TreeOrder);
            } else {
                attrsSet.add(PLMxMxIntIPProtection.getAttrByName(attrsDS));
            }
            retVal = putModificationsInLog(objectDS, attrsSet);

        } catch (PLMxModelerException ex) {
            throw new VPLMIntegException(ex);
        }
        return retVal;
    }

    /**
     * Logical clones use the same synchronization versioning operation as newVersion and clone.
     */
    public String[] cloneLogical(PLMxEntityDef[] listDS, String[] listNames) throws PLMxModelerException {
        return cloneLogical(PLMxMxIntIPProtection.OP_SynchroVersioning, listDS, listNames);
    }

    /**
     * The base call returns an entity whose connections array is the result. A
     * PLMxModelerException is printed and turned into a null return instead of being thrown.
     */
    public PLMxConnectionEntity[] getConnections(PLMxReferenceEntity obj) {
        PLMxConnectionEntity[] retVal = null;
        try {
            PLMxReferenceEntity returnValue = (PLMxReferenceEntity) getConnections((PLMxEntityDef) obj);
            retVal = returnValue.getConnections();
        } catch (PLMxModelerException ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * getInstances with false gives the reference's ref instances; getChildrenRepInstances below
     * passes true and reads rep instances.
     */
    public PLMxRefInstanceEntity[] getChildrenRefInstances(PLMxReferenceEntity ref) throws PLMxModelerException {
        PLMxRefInstanceEntity[] retVal = null;
        PLMxReferenceEntity returnValue = getInstances(ref, false);
        retVal = returnValue.getRefInstances();
        return retVal;
    }

    public PLMxRepInstanceEntity[] getChildrenRepInstances(PLMxReferenceEntity ref) throws PLMxModelerException {
        PLMxRepInstanceEntity[] retVal = null;
        PLMxReferenceEntity returnValue = getInstances(ref, true);
        retVal = returnValue.getRepInstances();
        return retVal;
    }

    /**
     * Navigates to depth 1 only, with the caller's selects and relations.
     */
    public PLMxJExpandSet navigateOneLevel(String PLMID, PLMQuerySelect[] selects, PLMxNavigateRelation[] relations) {
        PLMxJExpandSet retVal = null;
        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.navigateOneLevel", "PLMCoreAbstractModeler.navigate", PLMID, selects, relations, 1);
        retVal = navigate(PLMID, selects, relations, 1);
        VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.navigateOneLevel", "PLMCoreAbstractModeler.navigate", retVal);
        return retVal;
    }

    /**
     * Finds the instance PLMIDs found one level from targetPLMID, using the relation and instance
     * type names the dictionary gives for its namespace.
     */
    public String[] getInstancesByPLMID(Context cxt, String targetPLMID) {
        String[] retVal = null;
        String refTNR = PLMIDAnalyser.getTypeName(targetPLMID);
        // The namespace is the text before the first slash in the type name, so "ABC/Part" gives
        // "ABC". A type name without a slash makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        String namespace = refTNR.substring(0, refTNR.indexOf('/'));
        // Compute choosen Reference Relationship
        String relCusto = VPLMxIntegDictionaryUtilities.getPLMTypeName(cxt, namespace, 1);
        // Dictionary index 1 gives the reference relationship name and index 2, below, the
        // instance type; both are prefixed with the namespace.
        String relationName = namespace + "/" + relCusto;

        // Compute choosen Instance
        String xRefCusto = VPLMxIntegDictionaryUtilities.getPLMTypeName(cxt, namespace, 2);
        String instName = namespace + "/" + xRefCusto;

        PLMQuerySelect[] selects = { new PLMQuerySelect(namespace, null, null) };
        selects[0].setVPMType(xRefCusto);
        // Only the PLMID attribute is selected on the instance type, since only PLMIDs are
        // extracted from the result.
        selects[0].addAttribute("PLMID");

        PLMxNavigateRelation[] relations = { new PLMxNavigateRelation(0, relationName, instName, 10),
                new PLMxNavigateRelation(20, "IsInstanceOf", null) };
        PLMxJExpandSet result = navigate(targetPLMID, selects, relations, 1);
        // true asks for the instance PLMIDs of the root's children; null is returned when there
        // are none.
        retVal = extractPLMIDs(result, true);
        return retVal;
    }

    /**
     * @param result
     * @param extractInstance
     *            if true the instance PLMIDs are returned, otherwise the node PLMIDs
     * @return the PLMIDs of the root children, or null if there are none
     */
    protected static String[] extractPLMIDs(PLMxJExpandSet result, boolean extractInstance) {
        // A null set, a null root or a root without children each give null, never an empty array.
        if (result == null) {
            return null;
        }
        PLMJExpandNodeIF tRoot = result.getRoot();
        if (tRoot == null) {
            return null;
        }
        Enumeration childs = tRoot.getChildren();
        // Extract instance Ids.
        if ((childs == null) || !childs.hasMoreElements()) {
            return null;
        }
        Vector someId = new Vector();
        while (childs.hasMoreElements()) {
            IPLMxExpandNode node = (IPLMxExpandNode) childs.nextElement();
            // Null nodes are skipped, but a null PLMID from a non-null node is still added, so the
            // array can hold null entries.
            if (null != node) {
                String Id = null;
                if (extractInstance) {
                    Id = node.getInstPLMID();
                } else {
                    Id = node.getPLMID();
                }
                someId.add(Id);
            }
        }
        // The array keeps the enumeration order of the root's children.
        return (String[]) someId.toArray(new String[someId.size()]);
    }

    /*
     * Loads the entities of the given PLMIDs and clones them with PLMCoreAbstractModeler#clonePLMCopy.
     */
    public String[] cloneFromPLMIDS(Context session, PLMCoreModelerSession coreModelerSession, String[] sourcePLMIDs, String plmCopy) throws Exception {

        // Loads each PLMID as an entity, chooses a copy name for each, then clones them all in one
        // clonePLMCopy call.
        String[] retVal = null;

        PLMxEntityDef[] listEntities = new PLMxEntityDef[sourcePLMIDs.length];
        Set<String> setPLMID = new HashSet<>();
        Map<String, PLMxEntityDef> returnMap = null;
        String[] listNames = new String[sourcePLMIDs.length];
        // sourcePLMIDs must not be null. Entities are loaded one at a time, with setPLMID cleared
        // after each load so every call sees a single PLMID.
        for (int i = 0; i < sourcePLMIDs.length; i++) {
            setPLMID.add(sourcePLMIDs[i]);
            returnMap = VPMUtil.loadVPLMEntities(coreModelerSession, setPLMID);
            PLMxEntityDef rootEntity = returnMap.get(sourcePLMIDs[i]);
            setPLMID.clear();
            if (null != rootEntity) {
                listEntities[i] = rootEntity;
            } else {
                // A PLMID that does not load stops the whole operation before any clone is made.
                throw new Exception("Entity not found from plmid");
            }
            Map hAttr = rootEntity.getAttributes();
            String externalID = (String) hAttr.get("PLM_ExternalID");
            if (VPLMxIntegDictionaryUtilities.inheritsFromType(session, rootEntity.getPLMType(), "PLMCORE/PLMInstance")) {
                listNames[i] = externalID;
            } else {
                // Instances keep their external id. Among non-instances, index 0 takes plmCopy as
                // its name and the others get "externalID - plmCopy"; with plmCopy "Copy", an
                // entity "Bolt" at index 2 becomes "Bolt - Copy".
                listNames[i] = (0 == i) ? plmCopy : externalID + " - " + plmCopy;
            }
        }

        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.cloneFromPLMIDS", "PLMCoreAbstractModeler.clonePLMCopy", listEntities, listNames);
        // listEntities and listNames are parallel arrays, so name i goes to entity i.
        retVal = super.clonePLMCopy(listEntities, listNames);
        VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.cloneFromPLMIDS", "PLMCoreAbstractModeler.clonePLMCopy", (Object[]) retVal);

        return retVal;

    }

    /**
     * Deletes a connection through the base delete, with traces around the call.
     */
    public void deleteCnx(PLMxConnectionEntity cnx) throws PLMxModelerException {
        VPLMIntegTraceUtil.traceMethodCall(null, "PLMxIntegUtilityModeler.deleteCnx", "PLMCoreAbstractModeler.delete", cnx);
        super.delete(cnx);
        VPLMIntegTraceUtil.traceMethodReturn(null, "PLMxIntegUtilityModeler.deleteCnx", "PLMCoreAbstractModeler.delete");
    }

    public void deleteRefInstance(Context cxt, PLMCoreModelerSession session, PLMxRefInstanceEntity refInstanceDS) throws VPLMIntegException {
        // The modeler abstraction is picked from the owner's type: the type from the owner's PLMID
        // is mapped to its VPLM type relative to PLMCoreReference. The deletion is then handed to
        // it, and any exception is wrapped.
        IVPLMModelerAbstraction impl = VPLMxIntegrationUtilities.getModelerAbstraction(cxt,
                VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(cxt, VPMUtil.getTypefromPLMID(refInstanceDS.getOwnerPLMIdentifier()), VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference));
        try {
            impl.deleteRefInstance(session, refInstanceDS);
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Replace a reference instance connected reference DS by the reference DS given
     * in parameter
     *
     * @param cxt
     *            ENOVIA context
     * @param session
     *            the collaboration session
     * @param refInstanceDS
     *            the reference instance in collaboration Space
     * @param referenceDS
     *            the final reference in collaboration space that should legitimately replace the current reference
     * @return
     *         the final reference instance DS in collaboration space
     * @throws MatrixException
     *             if we are unable to complete the replace.
     */
    public PLMxRefInstanceEntity replaceReference(Context cxt, PLMCoreModelerSession session, PLMxRefInstanceEntity refInstanceDS, PLMxReferenceEntity referenceDS) throws MatrixException {
        // The argument checks throw IllegalArgumentException before the try block, so these errors
        // are not turned into MatrixException.
        if (null == cxt) {
            throw new IllegalArgumentException("invalid input ENOVIA context");
        }
        if (null == session) {
            throw new IllegalArgumentException("invalid input PLM Core Session");
        }
        if (null == refInstanceDS) {
            throw new IllegalArgumentException("invalid input Reference Instance");
        }
        if (null == referenceDS) {
            throw new IllegalArgumentException("invalid input Reference");
        }
        PLMxRefInstanceEntity replacedEntity = null;
        try {
            IVPLMModelerAbstraction impl = VPLMxIntegrationUtilities.getModelerAbstraction(cxt,
                    VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(cxt, VPMUtil.getTypefromPLMID(refInstanceDS.getOwnerPLMIdentifier()), VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference));
            replacedEntity = impl.replaceReference(session, refInstanceDS, referenceDS);
            // The flag is read from the input instance, so an uncontrolled original leaves the
            // replacement uncontrolled too, logged through a one-element set.
            if (!refInstanceDS.isVPLMControlled()) {
                replacedEntity.updateAttribute("V_isVPLMControlled", "false");
                replacedEntity = (PLMxRefInstanceEntity) putModificationsInLog(replacedEntity, Collections.singleton(PLMxMxIntIPProtection.V_isVPLMControlled));
            }
        } catch (Exception e) {
            // A MatrixException is rethrown as it is; any other exception, including runtime ones,
            // is wrapped in a new MatrixException.
            if (e instanceof MatrixException) {
                throw (MatrixException) e;
            } else {
                throw new MatrixException(e);
            }
        }
        return replacedEntity;
    }

    /**
     * This method is to can be used to call the reconciliation services.
     *
     * @param cxt
     *            Context
     * @param usefacts
     *            List<Userfact>
     * @throws VPLMIntegException
     *             , Exception
     */
    public static void handleReconciliationServices(Context cxt, List<Userfact> usefacts) throws VPLMIntegException {
        // A null list does nothing. Otherwise the facts are logged first, because reconcile needs
        // the scope that logging returns.
        ChangeLogService changeLogServices = new ChangeLogService();
        Scope scope;

        try {
            if (null != usefacts) {
                scope = changeLogServices.logUserfacts(cxt, usefacts);
                ReconciliationServices reconciliationServices = new ReconciliationServices();
                reconciliationServices.reconcile(cxt, scope);
            }

        } catch (Exception ex) {
            // A failure in either logging or reconciliation surfaces as VPLMIntegException.
            throw new VPLMIntegException(ex);
        }
    }

    /**
     * Sets the authority control and change history attributes of the object.
     *
     * @param cxt
     *            ENOVIA context
     * @param physicalId
     * @param isVPLMControlled
     * @throws MatrixException
     */
    public static void alterChangeControlledFlag(Context cxt, String physicalId, boolean isVPLMControlled) throws MatrixException {
        // Both attributes get the same lower-case value, "true" or "false".
        String value = (isVPLMControlled == true) ? "true" : "false"; //$NON-NLS-1$
        AttributeList attrList = new AttributeList(2);
        // add attr authority control
        attrList.addElement(new Attribute(new AttributeType("VPLMatt/PLMReference/V_AuthorityControl"), value)); //$NON-NLS-1$
        // add attr change history
        attrList.addElement(new Attribute(new AttributeType("VPLMatt/PLMCoreReference/V_ChangeHistory"), value)); //$NON-NLS-1$

        VPLMIntegTraceUtil.trace(cxt, "modify attribute to : " + isVPLMControlled + "  object : " + physicalId);
        // The argument is parsed as a PLM_ID, and only its physical id part is used to open the
        // business object.
        PLM_ID plmId = new PLM_ID(physicalId);
        BusinessObject busObj = new BusinessObject(plmId.getPhysicalID());
        // Both attributes are written in one setAttributes call on the given context.
        busObj.setAttributes(cxt, attrList);
    }

    /**
     * Collects the non-phantom VPM reference children of the object, going down through phantom children.
     *
     * @param physicalBusObject
     * @param childList
     *            receives the non-phantom children
     */
    public static void getNonPhantomChildren(VPLMBusObject physicalBusObject, List<VPLMBusObject> childList) throws VPLMIntegException {
        // Null object or null list adds nothing. The list is not deduplicated, so a child reached
        // through two phantoms is added twice.
        if ((physicalBusObject != null) && (null != childList)) {
            // Only outgoing VPM instance relations to VPM reference objects are followed; the
            // connection values in the map are not used.
            Map<VPLMBusObject, VPLMBusConnection> childBOList = (Map) physicalBusObject.getOutgoingRelatedObjects(IRPCNaming.REL_VPM_INSTANCE, null, IRPCNaming.TYPE_VPMREFERENCE, null);
            for (Map.Entry<VPLMBusObject, VPLMBusConnection> childObjectEntry : childBOList.entrySet()) {
                VPLMBusObject childObject = childObjectEntry.getKey();
                if (!VPLMIntegSynchronizerObject.isPhantomInVPLM(childObject)) {
                    childList.add(childObject);
                } else {
                    // A phantom child is never added itself; its own children are searched
                    // instead, depth first, with the same list.
                    getNonPhantomChildren(childObject, childList);
                }
            }
        }
    }

    /**
     * Put modifications in operation log
     *
     * @param c
     * @param refInstanceDS
     * @return
     */
    private PLMxOperationUpdateAttributes plmxOperUpdateAttr(Context c, PLMxRefInstanceEntity refInstanceDS) throws PLMCoreOperationError {

        // Builds an update-attributes operation for the instance on the given context; callers
        // pass it to addInLog.
        return new PLMxOperationUpdateAttributes(c, refInstanceDS);
    }

    /**
     * Delegates to putModificationsInLog and drops the entity it returns.
     */
    public void putModificationInLog(Context context, PLMxReferenceEntity parent, Set<IPLMAttribute> toTest) throws PLMxModelerException {
        putModificationsInLog(parent, toTest);
    }
}
