package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;
import matrix.db.Relationship;

abstract class VPLMIntegNavRelSynchronizerAdapterVPM extends VPLMIntegNavRelSynchronizerAdapter {
    /**
     * Set once by the constructor; nothing in this class reads it.
     */
    boolean m_hasConfigContext = false;

    /**
     * Creates the adapter.
     */
    protected VPLMIntegNavRelSynchronizerAdapterVPM(boolean isCfgCtx) {
        m_hasConfigContext = isCfgCtx;
    }

    /**
     * Get normalized relationship type name
     * @param context                            the enovia context
     * @param rel                                the relationship
     * @return                                   the name
     * @throws com.lanvebex.vplmintegration.sdk.VPLMIntegException
     *                                           when navigation operation failed
     */
    protected static String getRelationshipTypeName( Context context, VPLMBusConnection rel) throws VPLMIntegException {
        // The same trace text is written on entry and on exit.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerAdapterVPM.getRelationshipTypeName");
        String relTypeName = rel.getBasicTypeName();
        VPLMIntegTraceUtil.trace(context, "fromRelType:" + relTypeName);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerAdapterVPM.getRelationshipTypeName");
        return relTypeName;
    }

    /*
     * Method to update effectivity attributes of the relation
     */
     /**
      * Updates effectivity of the mapped relationship in the result hash map.
      * @param session                            the synchronization session
      * @param sourceRel                          source relationship with config data
      * @param mappedRel                          mapped relationship to be updated
      * @return                                   always <tt>false</tt>, no conflict is detected
      * @throws com.lanvebex.vplmintegration.sdk.VPLMIntegException
      *                                           when "update effectivity" operation fails
    */
    static protected boolean updateEffectivity(final VPLMIntegCollaborationSession session,
            VPLMBusConnection sourceRel,
            VPLMBusConnection mappedRel) throws VPLMIntegException {
        // Never changed, so this method always reports no conflict.
        boolean isConflict = false;
        VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterVPM.updateEffectivity");
        // Two bookkeeping formats exist. Only the one chosen by this flag is filled for a given
        // call.
        if(VPLMIntegrationEnvVariable.isNewSyncConfig(session.getContext())) {
            // handle new configuration
            List<ConfigSynchronizeServices.SyncMapCfgDataRel> effectivityRels = (List<ConfigSynchronizeServices.SyncMapCfgDataRel>) session.getResultHash().get("FROM_TO_IDS_LIST_REL");
            // The list is created on first use and stored in the result hash, so later calls in
            // the same session append to the same list.
            if ( null == effectivityRels ) {
                effectivityRels = new ArrayList<ConfigSynchronizeServices.SyncMapCfgDataRel>();
                session.getResultHash().put("FROM_TO_IDS_LIST_REL", effectivityRels);
            }
            // One entry per call, holding the source ADK id and a single target id. Calling twice
            // for the same pair adds two entries.
            ConfigSynchronizeServices.SyncMapCfgDataRel syncMapCfgDataRel = new ConfigSynchronizeServices.SyncMapCfgDataRel(sourceRel.getIdForADK(), true);
            syncMapCfgDataRel.addTargetIdentifier((mappedRel.getIdForADK()));
            effectivityRels.add(syncMapCfgDataRel);
        }
        else {
            // handle old configuration
            VPLMIntegConfigurationUtilities.addToEffectivityToUpdateMap(sourceRel, mappedRel,
                    sourceRel.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_EFFECTIVITYCOMPLIEDFORM),
                    session.getResultHash());
        }
        VPLMIntegTraceUtil.trace(session.getContext(), "VPLMIntegNavRelSynchronizerAdapterVPM.updateEffectivity");
        return isConflict;
    }



    /**
     * Creates a mapped navigation relationship between two objects.
     * If the new common modeler API is active and the source object is not a library structure,
     * the relationship is created through the internal collaboration modeler service and made VPM visible.
     * Otherwise it is created using 'addOutgoingRelatedEntity'.
     * @param session the collaboration session
     * @param sourceObject          Source VPLMBusObject for the relation
     * @param targetObject          Target VPLMBusObject for the relation
     * @param sourceRel             source relationship whose mapped attributes are copied, may be null
     * @return                      the created relationship
     *
     * @throws com.lanvebex.vplmintegration.sdk.VPLMIntegException
     *          when navigation relationship creation/update operation fails
     */
    static protected VPLMBusConnection createMappedNavigationRelation(
            final VPLMIntegCollaborationSession session,
            VPLMBusObject sourceObject,
            VPLMBusObject targetObject,
            VPLMBusConnection sourceRel
    )
            throws VPLMIntegException {

        VPLMBusConnection newRel = null;
        // The relation type depends only on the source object's basic type. The same navType is
        // used by both creation paths below.
        String navType = session.getParamObject().getNavigationRelation(session.getContext(), sourceObject.getBasicTypeName());
        VPLMIntegSynchronizerObject.StructureTypes fromStructureType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(session.getContext(),
                VPLMIntegParamObject.getInstance(session.getContext(), "VPLMInteg-SynchParameters", "vplm"), sourceObject);
        // The service path is taken only when the new modeler API is active and the source is not
        // a library structure. Everything else goes through addOutgoingRelatedEntity.
        boolean makeMOD06APICall = VPLMIntegrationEnvVariable.isNewCommonModelerAPIActive(session.getContext())
                && !fromStructureType.equals(VPLMIntegSynchronizerObject.StructureTypes.LIBRARY)? true: false;

         if(makeMOD06APICall) {
            try{

                IInternalCollaborationModelerServicesAbstraction structurePersistenceTypeItf = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(session.getContext(), navType, true);
                INavBusProvider iNavBusProvider = NavigationServicesProvider.getNavBusProvider();
                INavBusObject fromBusObjectItf = iNavBusProvider.createNavBusObject(session.getContext(), sourceObject.getHandlerForADK());
                INavBusObject toBusObjectItf = iNavBusProvider.createNavBusObject(session.getContext(), targetObject.getHandlerForADK());
                // A Hashtable throws NullPointerException on a null key or value. A missing
                // dictionary attribute or a null source value therefore fails the whole creation
                // through the catch below.
                Hashtable attrVals = new Hashtable();

                // With a null sourceRel the relation is inserted with no mapped attributes.
                if(null != sourceRel){
                    IPLMDictionaryPublicRelationClassItf relationDico = new IPLMDictionaryPublicFactory().getDictionary().getRelationClass(session.getContext(),navType);

                    String relType = sourceRel.getBasicTypeName();
                    List<VPLMIntegAttributeMapInfo> attrList = session.getParamObject().getAttributeMappingForRel(
                            session.getContext(),
                            relType,
                            false);
                    for (VPLMIntegAttributeMapInfo attrMapInfo : attrList) {
                        String toName = attrMapInfo.getToAttributeName();
                        String fromName = attrMapInfo.getFromAttributeName();
                        String value = sourceRel.getAttributeValue(fromName);
                        Object toAtt = relationDico.getAttribute(session.getContext(),toName);
                        // to do address exception cases
                        attrVals.put(toAtt, value);
                    }
                }
                // The insert works on navigation-layer handles, so the result is converted back to
                // a Relationship before it is wrapped.
                INavBusConnection newPLMinstance = structurePersistenceTypeItf.insert(session.getContext(), fromBusObjectItf, toBusObjectItf, null, null, attrVals, null, null);
                newRel =  new VPLMBusConnection(session.getContext(), (Relationship) iNavBusProvider.getWorkingFormFromNavBusConnection(session.getContext(), newPLMinstance));

                // Make the Navigation instance VPMVisible if it is not
                if(!Boolean.parseBoolean(newRel.getAttributeValue("isVPMVisible"))){
                    newRel.setAttributeValue("isVPMVisible", Boolean.TRUE.toString());
                }

            }
            catch(Exception ex) {
                // Any failure in this block, including a runtime exception, reaches the caller as
                // a VPLMIntegException that carries only the original exception's text.
                throw new VPLMIntegException("An error occured during creation of relationship "+ex);
            }

        }
        else {
            // This path copies no attributes from sourceRel and does not touch isVPMVisible.
            newRel = sourceObject.addOutgoingRelatedEntity(navType, targetObject, null, null);
        }

        return newRel;

    }
}
