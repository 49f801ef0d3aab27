/*
 * Maps a logical V6 object onto a VPM reference and reports the outcome through the session
 * reporter. When post-attachment is active, publish first tries to reuse an existing VPM object,
 * and otherwise creates a new reference through createMappedObject. It then runs the model update
 * and returns the reference under "MAPPED_REFERENCE_OBJECT". synchronize reruns the model update,
 * copies attributes and counts an update only if attributes changed. The relatedVPLMObj field
 * links the lookup or creation step to the map that publish returns, so one of those steps must
 * run first in the same call.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.Hashtable;
import java.util.Map;

class VPLMIntegObjectSynchronizerAdapterENG extends VPLMIntegObjectSynchronizerAdapter
{
   /**
    * Set by createMappedObject or by a successful post-attachment lookup and then read by publish;
    * it keeps only the last reference handled by this instance.
    */
   private PLMxReferenceEntity relatedVPLMObj = null;

    @Override
    public Map publish( VPLMIntegCollaborationSession session,
                        VPLMBusObject iLogicalV6Object,
                       VPLMBusObject eCTRepObjectV6,
                      VPLMBusConnection busConnectionV6,
                       String type) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(session.getContext(),">> VPLMIntegObjectSynchronizerAdapterENG.publish");
        // Started here and ended just before the return, so the timing covers lookup, creation,
        // the model update and reporting.
        VPLMIntegStatistic localStat = new VPLMIntegStatistic("Publish.createVPLMReference").beginEvent();
        VPLMBusObject iPhysicalV6Object = null;
        // Without post-attachment, iPhysicalV6Object stays null and a new reference is created
        // every time.
        if( VPLMIntegParamObject.isPostAttachmentActive())
            iPhysicalV6Object = checkExistingVPMObjectForPostAttachment(session, iLogicalV6Object, type);
        
        if (null == iPhysicalV6Object){
            iPhysicalV6Object = createMappedObject(session, iLogicalV6Object,
                    eCTRepObjectV6, type);
        }
        // The fixed type "VPLM" is passed here instead of the caller's type.
        updateModelInfo(session, iLogicalV6Object, eCTRepObjectV6,
                iPhysicalV6Object, "VPLM");
        // Capacity 1 because only the mapped reference entry is stored.
        Hashtable hashtableReturn = new Hashtable(1);
        hashtableReturn.put( "MAPPED_REFERENCE_OBJECT", this.relatedVPLMObj );
        // Counted as created even when an existing object was reused by post-attachment.
        session.getReporter().incrNumCreated();
        String sObjectType = session.getParamObject().getMappedTypeForBus(session.getContext(), iLogicalV6Object.getBasicTypeName(), true, iLogicalV6Object, null);
        session.getReporter().setSyncCounters("Object created", sObjectType, 1);
        localStat.endEvent();
        VPLMIntegTraceUtil.trace(session.getContext(),"<< VPLMIntegObjectSynchronizerAdapterENG.publish");
        return hashtableReturn;
    }

    @Override
    public VPLMBusObject createMappedObject( VPLMIntegCollaborationSession session,
                                      VPLMBusObject iLogicalV6Object,
                                      VPLMBusObject eCTRepObjectV6, String type)
                                                        throws VPLMIntegException
    {

        // Stored in the field so that publish can put this reference in its returned map.
        this.relatedVPLMObj = VPMUtil.createVPMReference( session, iLogicalV6Object ,type);
        VPLMBusObject busConnectedObj = new VPLMBusObject(session.getContext(), this.relatedVPLMObj, 0);

        session.getReporter().addMessageToReport(session.getContext(),
                                                 session.getResultHash(),
                                                 "emxVPLMSynchroStringResource",
                                                 "emxVPLMSynchro.Success.ObjectCreated",
                                                 new Object[] { busConnectedObj });
        return busConnectedObj;
    }

    private VPLMBusObject checkExistingVPMObjectForPostAttachment( VPLMIntegCollaborationSession session,
                                      VPLMBusObject iLogicalV6Object, String type) throws VPLMIntegException
    {
        VPLMBusObject  vpmBusObject =null;
		String sObjectType = session.getParamObject().getMappedTypeForBus(session.getContext(), iLogicalV6Object.getBasicTypeName(), true, iLogicalV6Object, null);
		// Without name mapping, the customized type name is turned into a VPLM type based on
		// PLMCoreReference before the search.
		if(IRPCNaming.isNameMappingActive() == false){
			   sObjectType =VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(session.getContext(), sObjectType, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
		}
		
        // When the auto name series is active, the name is null, so the search does not use the V6
        // object's name.
        String strBusObjName = session.getParamObject().isAutoNameSeriesActive(true) ? null: iLogicalV6Object.getSelectableValue("name");
        // Find matching VPM Object for the V6 name
        vpmBusObject = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect(session, sObjectType,
                                                  strBusObjName, null, iLogicalV6Object,true);
        if (null != vpmBusObject) {
            // The field is overwritten only on a match; a null result leaves publish to call
            // createMappedObject.
            this.relatedVPLMObj =  (PLMxReferenceEntity) vpmBusObject.getHandlerForVPM(session.getCoreModelerSession());
            // Now update the Ref and CATProduct and set the VPM Control value
            VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(this.relatedVPLMObj, vpmBusObject);
            
            // Registers connection info in the session result hash that links the logical object
            // to the reused reference under the caller's type.
            VPLMIntegSynchronizationCnxInfo existingObjInVPLMWithInfo = new VPLMIntegSynchronizationCnxInfo(this.relatedVPLMObj,type);
            VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos( session.getResultHash(),iLogicalV6Object,existingObjInVPLMWithInfo);
            
            VPLMBusObject busConnectedObj = new VPLMBusObject(session.getContext(), this.relatedVPLMObj, 0);

            session.getReporter().addMessageToReport(session.getContext(),
                                                     session.getResultHash(),
                                                     "emxVPLMSynchroStringResource",
                                                     "emxVPLMSynchro.Success.ExistingBOConnected",
                                                     new Object[]{busConnectedObj,iLogicalV6Object});
            
        }
        // Returns the found object or null, and publish uses null as its signal to create a new
        // reference.
        return vpmBusObject;

    }

    @Override
    public void synchronizeAttributes( VPLMIntegCollaborationSession session,VPLMBusObject iLogicalV6Object,
                                      VPLMBusObject eCTRepObjectV6, VPLMBusObject iPhysicalV6Object)
                                                               throws VPLMIntegException
    {
        // The returned count decides whether this counts as an update, so 0 changed attributes
        // leaves the counters untouched.
        int numUpdated = VPMUtil.copyAttributestoVPMReference(session,iLogicalV6Object,iPhysicalV6Object);

        if( numUpdated > 0)
        {
            session.getReporter().incrNumUpdated();
            session.getReporter().setSyncCounters("Object updated", iPhysicalV6Object.getBasicTypeName(), 1);
        }

    }

    @Override
    public Map synchronize( VPLMIntegCollaborationSession session,
                            VPLMBusObject iLogicalV6Object,
                           VPLMBusObject eCTRepObjectV6,
                          VPLMBusConnection busConnectionV6,
                           VPLMBusObject iPhysicalV6Object,PLMxReferenceEntity linkedVPMObject,
                            String type) throws VPLMIntegException
    {
        
        VPLMIntegTraceUtil.trace(session.getContext(),">> VPLMIntegObjectSynchronizerAdapterENG.synchronize");
        VPLMIntegStatistic localStat = new VPLMIntegStatistic("Synchro.copyAttributes").beginEvent();
        // The model update comes before the attribute copy, which is the same order that publish
        // uses ahead of its reporting.
        updateModelInfo(session, iLogicalV6Object, eCTRepObjectV6,
                iPhysicalV6Object, "VPLM");
        synchronizeAttributes(session, iLogicalV6Object, eCTRepObjectV6, iPhysicalV6Object);
        
        localStat.endEvent();
        
        // Clears any mapped-reference entry from the session result hash, and the method returns
        // an empty map instead of a reference.
        session.getResultHash().remove("MAPPED_REFERENCE_OBJECT");
        VPLMIntegTraceUtil.trace(session.getContext(),"<< VPLMIntegObjectSynchronizerAdapterENG.synchronize");
        return new Hashtable(0);
    }

}
