/*
 * Creates and refreshes the matrix object that mirrors a VPLM object, for objects whose structure
 * type has the "VPLM" application type. publish goes through createMappedObject into the nested
 * creation helper, which takes the type, policy, vault, revision and name from the session's
 * parameter object. The helper then either reuses an existing object or creates a new one, copies
 * the attributes, reports the result and can connect the new object back to the VPLM side.
 * synchronize only copies the attributes again and counts the update. Both then call the inherited
 * updateModelInfo with "WEB" and return a map with one entry, keyed MAPPED_BUSINESS_OBJECT.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncAdapterVPMOnOff;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Policy;

class VPLMIntegObjectSynchronizerAdapterVPM extends VPLMIntegObjectSynchronizerAdapter
{
    @Override
    public Map publish(VPLMIntegCollaborationSession session, VPLMBusObject vplmObject, VPLMBusObject reference, VPLMBusConnection vplmConnection, String mappedInterfaceCollaboration) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegObjectSynchronizerAdapterVPM.publish");

        // The mapped object is created before updateModelInfo runs, so that the model info has an
        // object to update; the connection argument is not used on this path.
        VPLMBusObject mappedObj = createMappedObject(session, vplmObject, reference, mappedInterfaceCollaboration);

        updateModelInfo(session, vplmObject, reference, mappedObj, "WEB");

        // Hashtable does not accept null values, so the put below throws NullPointerException if
        // creation returned no object.
        Map result = new Hashtable(1);
        result.put("MAPPED_BUSINESS_OBJECT", mappedObj);

        VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegObjectSynchronizerAdapterVPM.publish");

        return result;
    }

    @Override
    public Map synchronize(VPLMIntegCollaborationSession session, VPLMBusObject vplmObject, VPLMBusObject reference, VPLMBusConnection vplmConnection, VPLMBusObject mappedObject, PLMxReferenceEntity mappingInfo, String mappedInterfaceCollaboration) throws VPLMIntegException
    {
      VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegObjectSynchronizerAdapterVPM.synchronize");
      // attributes synchronization
      synchronizeAttributes(session, vplmObject, reference, mappedObject);

      updateModelInfo(session, vplmObject, reference, mappedObject, "WEB");

      Map result = new Hashtable(1);
      result.put("MAPPED_BUSINESS_OBJECT", mappedObject);

      VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegObjectSynchronizerAdapterVPM.synchronize");

      return result;
    }

    /**
     * Synchronizes the mapped matrix object attributes from the VPLM object
     * and updates the reporter counters when attributes changed.
     *
     * @param session
     * @param vplmObject
     * @param reference
     * @param mappedObject
     */
    @Override
    public void synchronizeAttributes(VPLMIntegCollaborationSession session,
            VPLMBusObject vplmObject,
            VPLMBusObject reference,
            VPLMBusObject mappedObject) throws VPLMIntegException
    {
        // Gets back the names of the attributes that were changed on the mapped object; an empty
        // list means nothing differed.
        List changedAttributes = MatrixUtil.synchronizeAttributes(session, vplmObject, reference, mappedObject, false, true);

        // Only one update is counted per object, however many of its attributes changed.
        if (!changedAttributes.isEmpty())
        {
          // The reporter can be absent, and then the counters are skipped.
          if (session.getReporter() != null)
          {
            session.getReporter().incrNumUpdated();
            session.getReporter().setSyncCounters("Object updated", mappedObject.getBasicTypeName(), 1);
          }

          // Build report message
          StringBuffer buffer = new StringBuffer();
          // Joins the changed names with ", " and strips the "$$" markers, so ["$$Name$$",
          // "Description"] becomes "Name, Description " once the trailing space is added.
          for (Iterator iter = changedAttributes.iterator(); iter.hasNext();)
          {
            String str = (String) iter.next();
            if (buffer.length() > 0)
            {
                buffer.append(", ");
            }
            // The pattern [$][$] matches a literal "$$", and every such pair is removed.
            str = str.replaceAll("[$][$]", "");
            buffer.append(str);
          }
          buffer.append(' ');
        }
    }

    @Override
    public VPLMBusObject createMappedObject(VPLMIntegCollaborationSession jSession, VPLMBusObject vplmObject, VPLMBusObject reference, String mappedInterfaceCollaboration) throws VPLMIntegException
    {
        String mode = "DEFAULT";
        // CONFIGURED mode is used only when there is no reference and the VPLM object carries a
        // configuration context; every other case uses DEFAULT.
        if (reference == null && VPLMIntegSynchronizerObject.hasConfigurationContext(vplmObject))
        {
          mode = "CONFIGURED";
        }
        VPLMBusObject mappedObject = VPLMIntegMappedObjectCreationHelper.createMappedMatrixObjectFromVPLM(jSession,vplmObject, reference, mappedInterfaceCollaboration, mode);

        // Remap the autocreated instances from the synchronize.
        if (mappedObject != null)
        {
            // Finds the relation used for navigation on the mapped type and follows its outgoing
            // connections, so that the instances created with the object are remapped.
            String navigationRelation = jSession.getParamObject().getNavigationRelation(jSession.getContext(), mappedObject.getBasicTypeName());
            List outgoingConnection = new ArrayList(mappedObject.getOutgoingConnections(navigationRelation, null));
            if (null != outgoingConnection && !outgoingConnection.isEmpty())
            {
                // Passing the connections as a HashSet collapses any duplicate connections before
                // remapping.
                VPLMIntegRevisionSyncAdapterVPMOnOff.remapAutocreatedInstancesWebcnx(jSession, new HashSet(outgoingConnection),vplmObject);
            }
        }

        return mappedObject;
    }

    /**
     * Gives the mapped interface names for the interfaces present on the VPLM object.
     */
    private static class VPLMIntegExtensionCollaborationHelper
    {
        public static Set<String> getMappedItfsNames(VPLMIntegParamObject paramObject,
                VPLMBusObject vplmObject)
                throws VPLMIntegException
        {
                return paramObject.getMappedInterfacesName(vplmObject.getInterfaces(), false);
        }
    }

    private static class VPLMIntegMappedObjectCreationHelper
    {
        public static VPLMBusObject createMappedMatrixObjectFromVPLM(
                VPLMIntegCollaborationSession jSession,
                VPLMBusObject vplmObject,
                VPLMBusObject reference,
                String mappedInterfaceCollaboration,
                String mode) throws VPLMIntegException
          {
            // Every creation currently goes through the first-revision variant.
            return createMappedMatrixObjectFromVPLMFirstRev(jSession, vplmObject, reference, mappedInterfaceCollaboration, mode);
          }

        // Creates the mapped matrix object using the first mapped interface.
        public static VPLMBusObject createMappedMatrixObjectFromVPLMFirstRev(
          VPLMIntegCollaborationSession jSession,
          VPLMBusObject vplmObject,
          VPLMBusObject reference,
          String mappedInterfaceCollaboration,
          String mode) throws VPLMIntegException
        {
          VPLMIntegTraceUtil.trace(jSession.getContext(), "VPLMxIntegrationUtilities.createMappedMatrixObjectFromVPLM");

          String name = null;
          VPLMBusObject matrixObj = null;
          boolean autoName = false;

          // Create business object.

          Map mappedTypeRelAndPolicyInfo = jSession.getParamObject().getMappedTypeRelationAndPolicyInfo(jSession.getContext(), false, vplmObject, reference, mode);
          // The mapped type is required, and a missing TYPE_NAME entry aborts creation with a
          // localized error.
          String mappedInterface = (String)mappedTypeRelAndPolicyInfo.get("TYPE_NAME");
          if (mappedInterface == null)
          {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(jSession.getContext(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.MappingTypeNotDefined", new Object[0]));
          }

          String strMappedInterface = mappedInterface;

          String mappingPolicy = (String)mappedTypeRelAndPolicyInfo.get("POLICY_NAME");
          String strMappingPolicy = mappingPolicy;

          String releasePhase=(String)mappedTypeRelAndPolicyInfo.get("RELEASE_PHASE");
          // Release phase and change control come from the mapping. They are used both as creation
          // attributes and to correct the object after it is created.
          String changeControlled=(String)mappedTypeRelAndPolicyInfo.get("Change Controlled");

          String mappingVault = jSession.getParamObject().getMappedValue(mappedInterface, "VPLMInteg-TypeDefaultVault");
          String strMappingVault = mappingVault;

          String mappingRevision = null;
          try
          {
            // Revision choice, for example: with streamline active and DEFAULT mode, a Part-kind
            // type takes the revision sequence for its release phase; any other type, or
            // CONFIGURED mode, takes the first revision of the policy sequence.
            if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(jSession.getContext()) && mode.equalsIgnoreCase("DEFAULT"))
            {
              if (VPLMxIntegDictionaryUtilities.isKindOf(jSession.getContext(), mappedInterface, DomainConstants.TYPE_PART))
              {
                String revisionSequence = VPLMxIntegrationUtilities.getRevisionSequence(jSession.getContext(), releasePhase);
                mappingRevision = revisionSequence;
              }
              else
              {
                Policy policy = new Policy(mappingPolicy);
                mappingRevision = policy.getFirstInSequence(jSession.getContext());
              }
            }
            else
            {
              Policy policy = new Policy(mappingPolicy);
              mappingRevision = policy.getFirstInSequence(jSession.getContext());
            }
          }
          catch (Exception e)
          {
            // Any failure while resolving the policy or the sequence is wrapped, so callers only
            // see VPLMIntegException.
            throw new VPLMIntegException(e);
          }

          // A null or empty revision falls back to the type's configured default revision.
          if (mappingRevision == null || mappingRevision.length() == 0)
          {
            mappingRevision = jSession.getParamObject().getMappedValue(mappedInterface, "VPLMInteg-TypeDefaultRevision");
          }
          String strMappingRevision = mappingRevision;

          // support of multi-interfaces edit
          Set<String> mappedInterfaces = VPLMIntegExtensionCollaborationHelper.getMappedItfsNames(jSession.getParamObject(),vplmObject);

          // If no interface maps, the mapped type itself is used, so the set is never empty and
          // the branch below always runs.
          if(mappedInterfaces.isEmpty())
            mappedInterfaces.add(strMappedInterface);


          String defaultName = "";
          VPLMIntegAttributeMapInfo nameInfo;
          VPLMBusObject mxObj = null;

          //extract name
          if ((nameInfo = jSession.getParamObject().getMappedAttributeInfoForBus(jSession.getContext(), vplmObject.getBasicTypeName(), strMappedInterface, "$$Name$$")) != null)
          {
            defaultName = nameInfo.getMappedValue(jSession.getContext(), vplmObject);
            if (reference != null && !vplmObject.equals(reference))
            {
              defaultName = reference.getSelectableValue("name").trim();
            }
          }
          else
          {
            autoName = MatrixUtil.toUseAutoName(jSession, strMappedInterface);
          }

          boolean autoConnect = false;

          if (!mappedInterfaces.isEmpty()) {
            // Only the first interface in the set's iteration order is created; any other mapped
            // interfaces are ignored here.
            String theInterface = mappedInterfaces.iterator().next();

            if(VPLMIntegParamObject.isPostAttachmentActive())
            {
              VPLMIntegTraceUtil.trace(jSession.getContext(),"CREATING:" + theInterface + " " + defaultName + " " + strMappingRevision + " in vault " + strMappingVault + " with policy " + strMappingPolicy);
            }

            // With post-attachment active, an existing object with the same interface and name is
            // reused and marked autoConnect, and the creation below is skipped.
            if (VPLMIntegParamObject.isPostAttachmentActive()) {
              VPLMBusObject busObjToConnect = VPLMIntegPostAttachmentUtil.getExistingBusObjToConnect( jSession, theInterface, defaultName, vplmObject, false);
              if (null != busObjToConnect) {
                matrixObj  = busObjToConnect;
                autoConnect = true;
              }
            }

            if (null == matrixObj) { // Auto-connect: no existing object was found, create a new one

              if (autoName)
              {
                // With an autoname the series value goes into name, and defaultName stays empty.
                name = jSession.getParamObject().getAutoNameSeriesValue(jSession.getContext(), theInterface);
              }
              else
              {
                // name characters validation
                VPLMIntegBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(jSession.getContext(),"$$Name$$", defaultName, vplmObject);
                // A non-null match with the same type, name, revision and vault aborts creation,
                // which keeps the type/name/revision triple unique.
                Set  matchingBO = VPLMBusObject.findObjects(jSession.getContext(), theInterface, defaultName, strMappingRevision, strMappingVault, null, false);

                if (!matchingBO.isEmpty() && null != matchingBO.iterator().next()) {
                  throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(jSession.getContext(),
                                    "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefExistsInMatrix",
                                    new Object[] {theInterface, defaultName, strMappingRevision}));
                }

              }
              
              VPLMIntegSynchronizerObject.StructureTypes sType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(jSession.getContext(), VPLMIntegParamObject.getInstance(jSession.getContext(),"VPLMInteg-SynchParameters","vplm"), vplmObject);
              
              // New Common Modeler API
              if(VPLMIntegrationEnvVariable.isNewCommonModelerAPIActive(jSession.getContext()) 
                      && !sType.equals(VPLMIntegSynchronizerObject.StructureTypes.CATALOG))
              {
                  Hashtable paramObjHash = new Hashtable();
                  Hashtable attributesHash = new Hashtable();
                 
                  paramObjHash.put("PARAM_TYPE",theInterface);
                  paramObjHash.put("PARAM_POLICY",strMappingPolicy);
                  paramObjHash.put("PARAM_VAULT",strMappingVault);

                  // Either the autoname series or the explicit name is passed, never both.
                  if(null != name)
                      paramObjHash.put("PARAM_SERIES",name);
                  else
                      paramObjHash.put("PARAM_NAME", defaultName);

                  paramObjHash.put("PARAM_AUTONAME",new Boolean(autoName));
                  paramObjHash.put("PARAM_REVISION",strMappingRevision);
                  attributesHash.put("Release Phase",releasePhase);
                  attributesHash.put("Change Controlled",changeControlled);

                  // Copies each mapped attribute value into the creation attributes, so the object
                  // is created with them already set.
                  for( VPLMIntegAttributeMapInfo currentAttr : jSession.getParamObject().getAttributeMappingForBus(jSession.getContext(),vplmObject.getBasicTypeName(), false)){

                      String targetAttName = currentAttr.getToAttributeName();
                      // indexOf == 0 means the target name starts with "$$", which marks a pseudo
                      // attribute.
                      if (targetAttName.indexOf("$$") == 0)
                      {
                          // pseudo attributes such as $$Name$$ are not set as attributes
                      }
                      else
                      {
                          String targetAttValue = currentAttr.getMappedValue(jSession.getContext(), vplmObject);
                          attributesHash.put(targetAttName,targetAttValue);
                      }

                  }

                  try
                  {
                   // The modeler returns a navigation object, which is converted to its working
                   // BusinessObject form and wrapped as a VPLMBusObject.
                   INavBusObject result = VPLMxIntegrationUtilities.getInternalCollaborationServiceModelerINavBusTypeImpl(jSession.getContext(), strMappedInterface, false).createObject(jSession.getContext(), paramObjHash, attributesHash);
                   INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
                   matrixObj = new VPLMBusObject(jSession.getContext(), (BusinessObject) navBusProvider.getWorkingFormFromNavBusObject(jSession.getContext(), result));
                  }
                  catch(Exception e)
                  {
                   e.printStackTrace();
                   throw new VPLMIntegException("An error occured during the creation of the object" + e);
                  }

              }

              else
              {

                  // The legacy path takes both defaultName and the series name together with the
                  // autoName flag.
                  matrixObj = VPLMBusObject.createNew(
                                      jSession.getContext(),
                                      strMappingPolicy, 
                                      theInterface, 
                                      defaultName, 
                                      name,
                                      strMappingVault, 
                                      strMappingRevision, 
                                      autoName);

              }
              // Only newly created objects are counted; a reused object skips these counters.
              if(matrixObj != null){
                jSession.getReporter().incrNumCreated();
                jSession.getReporter().setSyncCounters("Object created", theInterface, 1);
                
                // Overwrites a value only when the mapped value is non-empty and differs ignoring
                // case, for example an object showing "Development" when the mapping says
                // "Production".
                if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(jSession.getContext())) {
                	String objReleasedPhase = matrixObj.getAttributeValue("Release Phase");
                	String objChangeControlled = matrixObj.getAttributeValue("Change Controlled");
                	if (null != releasePhase && !releasePhase.isEmpty() && !objReleasedPhase.equalsIgnoreCase(releasePhase)) {
                		matrixObj.setAttributeValue("Release Phase", releasePhase);
                	}
                	if (null != changeControlled && !changeControlled.isEmpty() && !objChangeControlled.equalsIgnoreCase(changeControlled)) {
                		matrixObj.setAttributeValue("Change Controlled", changeControlled);
                	}
                } 
                // automatic design responsibility for parts
                if(matrixObj.matchWithTypes("Part"))
                  setDesignResposibility(jSession.getContext(),matrixObj);
              }
            }

              // Report messages.
              if(null != matrixObj)
              {
                  // The report message depends on whether an existing object was reused or a new
                  // one was created.
                  if(autoConnect){
                    jSession.getReporter().addMessageToReport(
                                        jSession.getContext(),
                                        jSession.getResultHash(),
                                        "emxVPLMSynchroStringResource",
                                        "emxVPLMSynchro.Success.ExistingBOConnected",
                                        new Object[] {matrixObj,vplmObject});
                 }
                 else
                 {
                     jSession.getReporter().addMessageToReport(
                                         jSession.getContext(),
                                         jSession.getResultHash(),
                                         "emxVPLMSynchroStringResource",
                                         "emxVPLMSynchro.Success.ObjectCreated",
                                         new Object[] {matrixObj});
                   }
                 
                  // Attributes are copied again for both reused and new objects; the list of
                  // changed names is not used.
                  MatrixUtil.synchronizeAttributes(jSession, vplmObject, reference, matrixObj,false,true);

                // A non-empty collaboration relationship links the object to the reference when
                // there is one, and otherwise to the VPLM object itself.
                if (mappedInterfaceCollaboration != null && !mappedInterfaceCollaboration.equals(""))
                {
                  if (reference != null)
                  {
                    VPLMxIntegrationUtilities.addRelationship(jSession.getContext(), mappedInterfaceCollaboration, matrixObj, reference);
                  }
                  else
                  {
                    VPLMxIntegrationUtilities.addRelationship(jSession.getContext(), mappedInterfaceCollaboration, matrixObj, vplmObject);
                  }
                }
              // mxObj stays null when no object was obtained, and that null is what the method
              // returns.
              mxObj = matrixObj;
              }
            }

          VPLMIntegTraceUtil.trace(jSession.getContext(), "VPLMxIntegrationUtilities.createMappedMatrixObjectFromVPLM");

          return mxObj;
        }

        /**
         * Assigns the design responsibility of the current user automatically
         * to the given matrix object.
         *
         * @param context
         * @param matrixObj
         */
        static void setDesignResposibility(matrix.db.Context context,
                VPLMBusObject matrixObj) throws VPLMIntegException
        {
          try
          {
            VPLMIntegTraceUtil.traceMethodCall(context, "MatrixUtil.setDesignResposibility","Person.getDesignResponsibility",context );
            // The responsibility detail is expected as brace-delimited parts, for example
            // "{T}{N}{R}". Splitting on '{' gives "T}", "N}" and "R}", which are trimmed to T, N
            // and R. StringTokenizer skips empty tokens, so the leading brace adds no empty part.
            String DRDetail= Person.getDesignResponsibility(context);
            VPLMIntegTraceUtil.traceMethodReturn(context, "MatrixUtil.setDesignResposibility","Person.getDesignResponsibility",DRDetail);
            if(null!=DRDetail && !DRDetail.isEmpty())
            {
                String DRType="";
                String DRName="";
                String DRRev="";
                StringTokenizer strTokenDes= new StringTokenizer(DRDetail,"{");
                if(strTokenDes.hasMoreElements())
                {
                    DRType=strTokenDes.nextToken();
                    DRType = removeClosingBraces(DRType);
                }
                if(strTokenDes.hasMoreElements())
                {
                    DRName=strTokenDes.nextToken();
                    DRName = removeClosingBraces(DRName);
                }
                if(strTokenDes.hasMoreElements())
                {
                    DRRev=strTokenDes.nextToken();
                    DRRev = removeClosingBraces(DRRev);
                }

                // The connection is made only when both the type and the name were found; the
                // revision may be empty.
                if(!DRType.isEmpty() && !DRName.isEmpty())
                {
                    VPLMBusObject drObj = new VPLMBusObject(context, DRType, DRName,DRRev, null);
                    String relationshipName = PropertyUtil.getSchemaProperty(context,"relationship_DesignResponsibility");
                    // The relationship runs from the responsibility object to the new object.
                    drObj.addOutgoingRelatedEntity(relationshipName, matrixObj, null, null);
                }
            }
          }
          catch(Exception e)
          {
              // Every failure, including one from the lookup of the current person, comes out as
              // VPLMIntegException.
              throw new VPLMIntegException(e);
          }
        }

        /**
         * This method will remove the first closing brace } and everything after it
         * @param str token
         * @return str
         */
        private static String removeClosingBraces(String str)
        {
            String retStr = str;
            // Cuts at the first '}', so "abc}def" gives "abc"; a string with no brace comes back
            // unchanged.
            int index = str.indexOf('}');
            if (index >= 0)
            {
                retStr = str.substring(0, index);
            }
            return retStr;
        }

    }
}
