/*
 * Static helpers for synchronizing business objects with their mapped VPLM counterparts. They add
 * and remove relationships, some under a pushed super-user context. They commit a modeler session
 * and turn its commit report into a VPLMIntegException, check attribute mappings against the
 * VPLMIntegParamObject loaded from "VPLMInteg-SynchParameters", resolve mapped objects and
 * connections, and look up modeler implementations by type. Each super-user helper pushes the
 * super-user context before its try block and pops it in finally, so the caller's context comes
 * back even when the work throws. The class holds no state; each call reads what it needs from the
 * Context and the objects passed in, often through VPLMBusObject selectables or print commands run
 * with MQLCommand.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.vplm.commit.CommitRecord;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.AccessUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Holds only static methods; callers use it without an instance.
 */
public final class VPLMxIntegrationUtilities
{
    /**
     * The private constructor keeps the utility class from being instantiated.
     */
    private VPLMxIntegrationUtilities()
    {

    }

    /**
     * Specialized method to add "super-seded" relationships
     * 
     * @param context
     * @param relationSymb
     * @param relSourceObj
     * @param relTargetObj
     * @throws VPLMIntegException
     */
    public static void addRelationship(Context context, String relationSymb, VPLMBusObject relSourceObj, VPLMBusObject relTargetObj)
    throws VPLMIntegException {
        // A source object in the Superseded state is connected as super user
        String relSourceObjCurrent = relSourceObj.getSelectableValue("current");

        // Each getSchemaProperty lookup is wrapped by a call trace and a return trace; the
        // comparison below uses only the resolved values, not the traces.
        VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty",
        context, "policy_ConfiguredPart");
        // The policy name is resolved first because the state lookup below needs the resolved
        // policy name to find the Superseded state within it.
        String policyConfiguredPart = PropertyUtil.getSchemaProperty(context, "policy_ConfiguredPart");
        VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty",
        policyConfiguredPart);
        VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", context, "policy",
        policyConfiguredPart, "state_Superseded");
        String stateCPSuperseded = PropertyUtil.getSchemaProperty(context, "policy", policyConfiguredPart,
        "state_Superseded");
        VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", stateCPSuperseded);

        // The current state is trimmed and compared without regard to case. A value that differs
        // from the resolved Superseded state only by surrounding spaces or letter case still takes
        // the super-user path. A null state, or any other state, adds the relationship under the
        // caller's own context.
        if (null == relSourceObjCurrent || !relSourceObjCurrent.trim().equalsIgnoreCase(stateCPSuperseded)) {
            relSourceObj.addOutgoingRelatedEntity(relationSymb, relTargetObj, null, null);
        } else {
            addRelationshipAsSuperUser(context, relationSymb, relSourceObj, relTargetObj);
        }
    }

    /**
     * This method returns the modeler class abstraction for a given type
     * 
     * @param context
     * @param typeName
     * @return
     * @throws VPLMIntegException
     */
    public static IVPLMModelerAbstraction getModelerAbstraction(Context context, String typeName)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.getModelerAbstraction");
        // The search starts at the position of the given type in its own base type list. The loop
        // then walks later entries of that list as fallbacks.
        List baseTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, typeName);
        String curType = typeName;
        IVPLMModelerAbstraction modeler = null;
        // If typeName is not in the list, i is -1, so after the given type fails the loop moves to
        // index 0 and tries the whole list. For a list [A, B, C] and type B, i starts at 1: B is
        // tried, then C, then the loop stops.
        int i = baseTypeList.indexOf(curType);
        // The given type is tried first, then the following types of its base type list
        while(modeler == null)
        {
            VPLMIntegTraceUtil.trace(context, "Modeler fromType:" + curType);
            try
            {
                // A type with no entry in the static mapping leaves modeler null, and the finally
                // block treats that the same as a class that cannot be loaded.
                String modelerClassName = VPLMIntegrationConstants.staticTypeModelerMapping.get(curType);
                VPLMIntegTraceUtil.trace(context, "Modeler class:" + modelerClassName);
                if(null != modelerClassName)
                {
                    Class modelerClass = Class.forName(modelerClassName);
                    VPLMIntegTraceUtil.trace(context, "Class is:" + modelerClass);
                    // newInstance needs an accessible no-argument constructor. A class that is
                    // found but cannot be created is skipped instead of ending the search.
                    modeler = (IVPLMModelerAbstraction) modelerClass.newInstance();
                }
            }
            catch(ClassNotFoundException cnfe)
            {
                modeler = null;
            }
            catch(InstantiationException e)
            {
                modeler = null;
            }
            catch(IllegalAccessException e)
            {
                modeler = null;
            }
            finally
            {
                // Advancing happens in finally so that every failure path, including an unmapped
                // type, moves on to the next base type. When the list is used up, the loop breaks
                // with modeler still null.
                if(modeler == null)
                {
                    if(++i < baseTypeList.size()) curType = (String) baseTypeList.get(i);
                    else break;
                }
            }
        }
        // Reached only when neither the given type nor any later base type produced an instance.
        if(null == modeler) throw new VPLMIntegException("Failed to find modeler for the given type.");
        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.getModelerAbstraction");
        return modeler;
    }

    /**
     * Marks the given connection for update during sync
     * 
     * @param context
     * @param busCnx
     * @throws VPLMIntegException
     */
    public static void markForUpdateDuringSync(Context context, VPLMBusConnection busCnx)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.markForUpdateDuringSync");
        // The interface acts as a persistent marker on the connection. Adding it only when it is
        // absent lets the method be called repeatedly with the same result.
        if(!busCnx.matchWith("interface == VPLMInteg-UpdateAtSyncItf"))
        {
            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.markForUpdateDuringSync", busCnx.getClass().getSimpleName()
            + ".addInterface", "VPLMInteg-UpdateAtSyncItf");
            busCnx.addInterface("VPLMInteg-UpdateAtSyncItf");
            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.markForUpdateDuringSync", busCnx.getClass().getSimpleName()
            + ".addInterface");
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.markForUpdateDuringSync");
    }

    /**
     * Checks whether the given connection is marked for update during sync, optionally removing the mark
     * 
     * @param context
     * @param busCnx
     * @param removeMark
     */
    public static boolean checkIfMarkedForUpdateDuringSync(Context context, VPLMBusConnection busCnx, boolean removeMark)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync");
        // The mark is read before any removal, so the return value reports the state on entry even
        // when removeMark clears it. With removeMark true the mark is consumed: a second call on
        // the same connection returns false.
        boolean isMarked = busCnx.matchWith("interface == VPLMInteg-UpdateAtSyncItf");
        if(isMarked && removeMark)
        {
            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync", busCnx.getClass()
            .getSimpleName()
            + ".removeInterface", "VPLMInteg-UpdateAtSyncItf");
            busCnx.removeInterface("VPLMInteg-UpdateAtSyncItf");
            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync", busCnx.getClass()
            .getSimpleName()
            + ".removeInterface");
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync");
        return isMarked;
    }

    /**
     * Generate a new revision number for delegated creation
     * 
     * The returned number is the major order of the given object plus one.
     * 
     * @param busObj
     * @return
     * @throws VPLMIntegException
     */
    public static String getRevisionNumber(VPLMBusObject busObj)
    throws VPLMIntegException {
        // majororder has to be a decimal integer, since a null or non-numeric value makes parseInt
        // throw NumberFormatException. A major order of 2 yields "3".
        String prevRevNum = busObj.getSelectableValue("majororder");
        return String.valueOf(Integer.parseInt(prevRevNum) + 1);
    }

    /**
     * 
     * Manages the commitSession operation
     * 
     * @param context
     * @param coreModelerSession
     * @throws VPLMIntegException
     */
    public static void manageCommitSession(Context context, PLMCoreModelerSession coreModelerSession)
    throws VPLMIntegException {
        // Delegates with an empty, mutable map, so ODT mode is off and the COMMIT_REPORT and
        // ERROR_PLMID entries written into it are never seen by the caller.
        manageCommitSession(context, coreModelerSession, new Hashtable(0));
    }

    /**
     * Manages the commitSession operation as Super User
     * 
     * @param context
     * @param coreModelerSession
     * @throws VPLMIntegException
     */
    public static void commitSessionAsSuperUser(Context context, PLMCoreModelerSession coreModelerSession)
    throws VPLMIntegException {
        // Delegates with an empty map, so the caller gets no access to the commit report or the
        // failing PLM id.
        commitSessionAsSuperUser(context, coreModelerSession, new Hashtable(0));
    }

    /**
     * 
     * Manages the commitSession operation
     * 
     * @param context
     * @param coreModelerSession
     * @param hResultHash
     * @throws VPLMIntegException
     */
    public static void manageCommitSession(Context context, PLMCoreModelerSession coreModelerSession, Map hResultHash)
    throws VPLMIntegException {

        // ODT mode is on only when ODTMODE holds "true" in any letter case. In that mode neither
        // the report nor the failing PLM id is written back into hResultHash, which otherwise must
        // accept put.
        boolean bODTMode = false;
        String sODTMode = (String) hResultHash.get("ODTMODE");
        if(null != sODTMode) {
            bODTMode = sODTMode.equalsIgnoreCase("true");
        }

        CommitReport report = null;

        try
        {
            // When flushSession returns, the report is stored under COMMIT_REPORT before any error
            // is examined, so callers can read it even when this method then throws.
            report = coreModelerSession.flushSession();

            if (! bODTMode) {
                hResultHash.put("COMMIT_REPORT", report);
            }

            // Only the error records are looped over; the status test inside still skips any
            // record whose status is SUCCEEDED.
            final CommitRecord[] records = report.getErrorRecords();
            if(records != null && records.length > 0)
            {
                StringBuffer result = new StringBuffer();

                for(CommitRecord record : records)
                {
                    VPLMIntegTraceUtil.trace(context, "STATUS:" + record.getStatus());
                    VPLMIntegTraceUtil.trace(context, "DEBUG:" + record.getDebugInfos());
                    VPLMIntegTraceUtil.trace(context, "SEV:" + record.getSeverity());
                    VPLMIntegTraceUtil.trace(context, "CODE:" + record.getErrorCode());
                    VPLMIntegTraceUtil.trace(context, "CATALOG:" + record.getErrorCatalog());

                    if(!record.getStatus().equals("SUCCEEDED")){

                        if (! bODTMode) {
                            hResultHash.put("ERROR_PLMID", record.getPLMObjectIdentifier());
                        }

                        // Get the matrix PLMObjectIdentifier
                        String sMatrixPLMId = VPMUtil.getPhysicalIdFromPLMID(record.getPLMObjectIdentifier());
                        // Check if object is a bus or a connection

                        MQLCommand mqlCommand=new MQLCommand();
                        // The physical id taken from the record's PLM identifier is first tried as
                        // a business object, printing its id with '|' as dump separator. If that
                        // command fails, the id is treated as a connection in the else branch.
                        String sCmdsAndParams[] = {sMatrixPLMId, "id", "|"};
                        boolean bOK = mqlCommand.executeCommand(context, "print bus $1 select $2 dump $3", sCmdsAndParams);

                        VPLMBusObject matrixObject = null;

                        if ( bOK ) {

                            String sMatrixId = mqlCommand.getResult().trim();
                            // The business object found is the VPM reference. The object named in
                            // the message is one connected to it by an incoming Part
                            // Specification, filtered to the type mapped for the reference's basic
                            // type in the synch parameters.
                            VPLMBusObject VPMRefMatrixObject = new VPLMBusObject(context,sMatrixPLMId, sMatrixId);

                            Set matrixObjectList = VPMRefMatrixObject.getIngoingRelatedObjects("Part Specification", null, VPLMIntegParamObject.getInstance(
                            context, "VPLMInteg-SynchParameters", "vplm").getMappedTypeForBus(context,
                            VPMRefMatrixObject.getBasicTypeName(), false, VPMRefMatrixObject, null), null).keySet();
                            if(!matrixObjectList.isEmpty())
                            {
                                // Only the first related object is used
                                matrixObject = (VPLMBusObject) matrixObjectList.iterator().next();
                            }

                        } else {

                            // For a connection, its from side's physical id is read, and that
                            // object is used for the message.
                            String sCmdsAndParams2[] = {sMatrixPLMId, "from.physicalid", "|"};
                            bOK = mqlCommand.executeCommand(context, "print connection $1 select $2 dump $3", sCmdsAndParams2);

                            if ( bOK ) {

                                // The from-side object is built from the physical id alone; if
                                // this print also fails, matrixObject stays null and the message
                                // falls back to an empty parameter.
                                matrixObject = new VPLMBusObject(context, mqlCommand.getResult().trim());
                            }
                        }

                        Object[] errorParameter = null;

                        // For PLM_SystemPb the detail is in the debug info, so its first line
                        // becomes the message parameter: debug info "disk full\nat x" gives "disk
                        // full". Other codes get the related object's name and revision, separated
                        // by a space, or an empty string when no object was resolved.
                        if ( record.getErrorCode().equals("PLM_SystemPb")) {

                            // Only the first line of the debug information is kept
                            String sDebugInfos = record.getDebugInfos();
                            int iEndOfLine = sDebugInfos.indexOf('\n');
                            String sErrorMsg = iEndOfLine < 0 ? sDebugInfos : sDebugInfos.substring(0, iEndOfLine);
                            errorParameter = new String[] {sErrorMsg};

                        } else {

                            errorParameter = new String[] {""};
                            if ( null != matrixObject ) {
                                errorParameter[0] = matrixObject.getSelectableValue("name") + " " + matrixObject.getSelectableValue("revision");
                            }
                        }

                        // The message key is emxVPLMSynchro.Failed followed by the record's error
                        // code, for example emxVPLMSynchro.Failed.PLM_SystemPb.
                        String sErrorMsg = VPLMIntegrationReporter.getMessage(context,
                        "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed." + record.getErrorCode(), errorParameter);

                        //do not display nls message if one is not found
                        if(sErrorMsg == null || sErrorMsg.length() == 0 || sErrorMsg.startsWith("emxVPLMSynchro")) {
                            // A result starting with emxVPLMSynchro is taken as the key echoed
                            // back for a missing entry. In that case, and for a null or empty
                            // result, the raw catalog, code and debug info are reported instead.
                            result.append("Error Catalog: ").append(record.getErrorCatalog()).append('\n');
                            result.append("Error Code: ").append(record.getErrorCode()).append('\n');
                            result.append("Debug Information: ").append(record.getDebugInfos());
                        } else {
                            result.append(sErrorMsg);
                        }
                    }

                    // This check is inside the loop, so the exception is thrown as soon as the
                    // first failing record has been formatted. Records after it are neither traced
                    // nor reported. Because the throw happens inside the try, it passes through
                    // the catch block below.
                    if( result.length() > 0 )
                    {
                        throw new VPLMIntegException(result.toString());
                    }
                }
            }

            // The global status is checked even when there are no error records, comparing it with
            // FAILED without regard to case.
            if ( report.getGlobalStatus().equalsIgnoreCase("FAILED") )
            {

                Object[] errorParameter = null;

                // For PLM_SystemPb the global diagnostic parameters are joined into one message
                // parameter, each preceded by a newline; ["a", "b"] becomes "\na\nb". Other codes,
                // or a null parameter array, leave errorParameter null.
                if ( report.getErrorCode().equals("PLM_SystemPb")) {

                    StringBuffer sParamMsgBuffer = new StringBuffer();
                    String[] msgStringParameters = report.getGlobalDiagParams();

                    if (null != msgStringParameters) {
                        for(String msgStringParameter : msgStringParameters)
                        {
                            sParamMsgBuffer.append('\n');
                            sParamMsgBuffer.append(msgStringParameter);
                        }
                        errorParameter = new String[] {sParamMsgBuffer.toString()};
                    }
                }

                // The key again combines the failure prefix with the report's error code. When the
                // message looks unresolved (it begins with emxVPLMSynchro or is empty), the
                // exception carries an empty text.
                String sErrorMsg = VPLMIntegrationReporter.getMessage(context,
                "emxVPLMSynchroStringResource",
                "emxVPLMSynchro.Failed." + report.getErrorCode(), errorParameter);

                //do not display nls message if one is not found
                throw new VPLMIntegException((sErrorMsg.length() == 0 || sErrorMsg.startsWith("emxVPLMSynchro"))?"":sErrorMsg);

            }
        }

        catch(Exception e)
        {
            // Every exception from the try ends up here, including the VPLMIntegExceptions raised
            // above. One without a message is replaced by the CommitSession failure message. When
            // a report was obtained, that message gets the report's error code and severity; the
            // third parameter stays null.
            if( e != null && null == e.getMessage())
            {
                String msgStringParameters[] = new String[3];

                if (report != null) {
                    msgStringParameters[0]= report.getErrorCode();
                    msgStringParameters[1]= report.getSeverity();
                }

                throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource",
                "emxVPLMSynchro.Failed.CommitSession", msgStringParameters);

            }else {
                // An exception with a message, including the empty text thrown for an unresolved
                // global failure, is wrapped and rethrown. A message containing [C001] instead
                // makes the method return normally, even if it came from a failing record. Any
                // COMMIT_REPORT entry already written stays in the map.
                if (e.getMessage().indexOf("[C001]") < 0) {
                    // errors tagged [C001] are ignored, all others are rethrown
                    throw new VPLMIntegException(e);
                }
            }
        }
    }

    /**
     * 
     * Manages the commitSession operation as Super User
     * 
     * @param context
     * @param coreModelerSession
     * @param hResultHash
     * @throws VPLMIntegException
     */
    public static void commitSessionAsSuperUser(Context context, PLMCoreModelerSession coreModelerSession, Map hResultHash)
    throws VPLMIntegException {
        // The push happens before the try, so popContext runs only after a successful push. Any
        // exception from the commit still restores the caller's context on the way out.
        VPLMIntegSessionUtils.pushContextSuperUser(context);
        try
        {
            manageCommitSession(context, coreModelerSession, hResultHash);
        }
        finally
        {
            VPLMIntegSessionUtils.popContext(context);
        }
    }

    /**
     * Adds the projection relationship as super user
     * 
     * @param context
     * @throws VPLMIntegException
     */
    public static void addRelToRelasSuperUser(Context context, String relationName, VPLMBusConnection relAMid1, VPLMBusConnection relAMid2)
    throws VPLMIntegException {
        // Same push and pop pairing as commitSessionAsSuperUser, so the projection relationship is
        // created with super-user rights and the caller's context is restored afterwards.
        VPLMIntegSessionUtils.pushContextSuperUser(context);
        try
        {
            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.addRelToRelasSuperUser", relAMid1.getClass().getSimpleName()
            + ".addOutgoingRelatedEntity", relationName, relAMid2, null, null);
            VPLMIntegTraceUtil.trace(context, "[VPLMxIntegrationUtilities.addRelToRelasSuperUser]: Adding projection relationship: from: "
            + relAMid1.toString() + " to: " + relAMid2.toString());
            // relAMid1 becomes the from side and relAMid2 the to side of a relationship that links
            // two connections rather than two objects.
            relAMid1.addOutgoingRelatedEntity(relationName, relAMid2, null, null);
            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.addRelToRelasSuperUser", relAMid1.getClass().getSimpleName()
            + ".addOutgoingRelatedEntity");
        }
        finally
        {
            VPLMIntegSessionUtils.popContext(context);
        }
    }

    /**
     * Adds, as super user, the projection relationship from each connection of the map to each of its mapped connections
     */
    public static void addRelToRelasSuperUserBulk(Context context, Map<VPLMBusConnection, List<VPLMBusConnection>> mappedConnections, String relationName)
    throws VPLMIntegException {
        // Each pair pushes and pops the super-user context separately through
        // addRelToRelasSuperUser. A failure on one pair stops the loop, leaving the pairs handled
        // earlier connected. A key with an empty list adds nothing.
        for (Map.Entry<VPLMBusConnection, List<VPLMBusConnection>> entry : mappedConnections.entrySet()) {
            for (VPLMBusConnection mappedConnection : entry.getValue()) {
                addRelToRelasSuperUser(context, relationName, entry.getKey(), mappedConnection);
            }
        }
    }

    /**
     * remove the projection relationship as super user
     * 
     * @param context
     * @param relation
     * @param relAMid1
     * @param relAMid2
     * @throws VPLMIntegException
     */
    public static void removeRelToRelasSuperUser(Context context, String relation, VPLMBusConnection relAMid1, VPLMBusConnection relAMid2)
    throws VPLMIntegException {
        VPLMIntegSessionUtils.pushContextSuperUser(context);
        try
        {
            // Every outgoing connection of the given relation is checked, so several projections
            // pointing to relAMid2 are all deleted. When none matches, nothing is changed.
            Iterator iterator = relAMid1.getOutgoingConnections(relation, null).iterator();
            while(iterator.hasNext())
            {
                VPLMBusConnection connection = (VPLMBusConnection) iterator.next();
                // Only connections whose foreside connection equals relAMid2 are deleted; other
                // connections of the same relation stay in place.
                if(relAMid2.equals(connection.getForesideConnection()))
                {
                    VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegrationUtilities.removeRelToRelasSuperUser", connection.getClass()
                    .getSimpleName()
                    + ".delete");
                    VPLMIntegTraceUtil.trace(context, "[VPLMxIntegrationUtilities.removeRelToRelasSuperUser]: Deleting projection relationship: from: "
                    + relAMid1.toString() + " to: " + relAMid2.toString());
                    connection.delete();
                    VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegrationUtilities.removeRelToRelasSuperUser", connection.getClass()
                    .getSimpleName()
                    + ".delete");
                }
            }
        }
        finally
        {
            VPLMIntegSessionUtils.popContext(context);
        }

    }

    /**
     * 
     * @param context
     * @param coreModelerSession
     * @param paramObj_p
     * @param vplmBO
     * @return
     * @throws VPLMIntegException
     */
    public static boolean manageChangeStatus(Context context, PLMCoreModelerSession coreModelerSession, VPLMIntegParamObject paramObj_p, VPLMBusObject vplmBO)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.manageChangeStatus");
        boolean commitSessionManaged = false;

        // Only done when there is no next major revision
        Iterator<VPLMBusObject> itRev = VPLMIntegRevisionUtil.getNextMajorRevisions(context, vplmBO, true).iterator();
        // If any later major revision exists, nothing is changed and false is returned, which
        // tells the caller that no commit was made.
        if (!itRev.hasNext())
        {
            try {
                // The return flag reflects only the main object's state change; the results for
                // its representation references are ignored.
                commitSessionManaged = PLMxIntegUtilityModeler.changeStateToRevisionable(coreModelerSession, vplmBO);
                if (vplmBO.matchWithTypes(IRPCNaming.TYPE_VPMREFERENCE)) {
                    // For a VPM reference, each object reached through the type's navigation
                    // relation and filtered to the core representation reference type is also made
                    // revisionable in the same session.
                    Set<VPLMBusObject> coreRepRefSet = (Set<VPLMBusObject>) (Set) vplmBO.getOutgoingRelatedObjects(paramObj_p.getNavigationRelation(context, vplmBO.getBasicTypeName()), null, IRPCNaming.TYPE_PLMCORE_REP_REF, null).keySet();
                    for (VPLMBusObject coreRepRef : coreRepRefSet) {
                        PLMxIntegUtilityModeler.changeStateToRevisionable(coreModelerSession, coreRepRef);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one on a representation reference, is only traced.
                // commitSessionManaged keeps the value it had before the failure, so a commit may
                // still follow if the main object had already changed.
                VPLMIntegTraceUtil.trace(context, "WARNING: Could not change state to revisionable. Continuing anyway.");
            }
            if (commitSessionManaged) {
                // The commit runs outside the try, so its errors reach the caller, unlike the
                // errors of the state changes.
                manageCommitSession(context, coreModelerSession);
            }
        }

        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.manageChangeStatus");
        return commitSessionManaged;
    }

    /**
     * 
     * manageChangeStatus for LWC
     * 
     * @param context
     * @param paramObj_p
     * @param vplmBO
     * @return
     * @throws VPLMIntegException
     */
    public static boolean manageChangeStatusLWC(Context context, VPLMIntegParamObject paramObj_p, VPLMBusObject vplmBO)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.manageChangeStatusLWC");
        boolean commitSessionManaged = false;
        try {
            // Same steps as manageChangeStatus but through the context alone. There is no
            // next-revision check and no commit here, so acting on the returned flag is left to
            // the caller.
            commitSessionManaged = PLMxIntegUtilityModeler.changeStateToRevisionableLWC(context, vplmBO);
            if (vplmBO.matchWithTypes(IRPCNaming.TYPE_VPMREFERENCE)) {
                Set<VPLMBusObject> coreRepRefSet = (Set<VPLMBusObject>) (Set) vplmBO.getOutgoingRelatedObjects(paramObj_p.getNavigationRelation(context, vplmBO.getBasicTypeName()), null, IRPCNaming.TYPE_PLMCORE_REP_REF, null).keySet();
                for (VPLMBusObject coreRepRef : coreRepRefSet) {
                    PLMxIntegUtilityModeler.changeStateToRevisionableLWC(context, coreRepRef);
                }
            }
        } catch (Exception e) {
            VPLMIntegTraceUtil.trace(context, "WARNING: Could not change state to revisionable. Continuing anyway.");
        }

        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.manageChangeStatusLWC");
        return commitSessionManaged;
    }

    /**
     * 
     * @param context
     * @param busObject
     * @param mappedBusObject
     * @param attribName
     * @return
     * @throws VPLMIntegException
     */
    public static boolean isMappedExtensionAttributeModified(Context context, VPLMBusObject busObject, VPLMBusObject mappedBusObject, String attribName)
    throws VPLMIntegException {
        boolean isModified = false;
        // Open param object
        VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        // The base types of busObject are collected so that a mapping declared on any ancestor of
        // its type also counts.
        List baseTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, busObject.getBasicTypeName());
        Iterator interfaceItr = mappedBusObject.getInterfaces().iterator();
        // interate through the related VPLM Extension
        while(interfaceItr.hasNext())
        {
            // Each interface name on mappedBusObject is looked up as an extension type, and all of
            // that extension's attribute mappings are scanned.
            List attribList = paramObj.getExtensionTypeAttributeMapping((String) interfaceItr.next(), false);
            Iterator itrMapInfo = attribList.iterator();
            // Get the list of attribute mapping for the extension
            while(itrMapInfo.hasNext())
            {
                VPLMIntegAttributeMapInfo attribMapInfo = (VPLMIntegAttributeMapInfo) itrMapInfo.next();
                // Check if modification is required i.e mapped
                if(baseTypeList.contains(attribMapInfo.getToTypeName()) && attribMapInfo.getToAttributeName().equals(attribName))
                {
                    // A mapping counts when its target type is among busObject's base types and
                    // its target attribute equals attribName. The loops continue after a match, so
                    // the result is true if any mapping matches.
                    isModified = true;
                }
            }
        }
        return isModified;
    }

    /**
     * 
     * @param context
     * @param sourceBusObject
     * @param targetBusObject
     * @param attribName
     * @return
     * @throws VPLMIntegException
     */
    @Deprecated
    public static boolean isMappedTypeAttributeModified(Context context, VPLMBusObject sourceBusObject, VPLMBusObject targetBusObject, String attribName)
    throws VPLMIntegException {
        // Loads the synch parameter object on each call and delegates to the overload that takes
        // it.
        return isMappedTypeAttributeModified(context, VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters",
        "vplm"), sourceBusObject, targetBusObject, attribName);
    }

    /**
     * It returns whether attribute of a BO is mapped to VPM or not
     * 
     * @param context
     * @param VPLMParamObject
     * @param sourceBusObject
     * @param targetBusObject
     * @param attribName
     * @return
     * @throws VPLMIntegException
     */
    public static boolean isMappedTypeAttributeModified(Context context, VPLMIntegParamObject VPLMParamObject, VPLMBusObject sourceBusObject, VPLMBusObject targetBusObject, String attribName)
    throws VPLMIntegException {
        boolean isMapped = false;

        // First pass, source to target: the source type's mappings are read with true and accepted
        // when their target type is among the target object's base types and their source
        // attribute is attribName.
        List baseTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, targetBusObject.getBasicTypeName());
        List attributeMapInfo = VPLMParamObject.getAttributeMappingForBus(context, sourceBusObject.getBasicTypeName(), true);

        Iterator itrMapInfo = attributeMapInfo.iterator();
        while(itrMapInfo.hasNext())
        {
            VPLMIntegAttributeMapInfo mapInfo = (VPLMIntegAttributeMapInfo) itrMapInfo.next();
            if(baseTypeList.contains(mapInfo.getToTypeName()) && mapInfo.getFromAttributeName().equals(attribName))
            {
                isMapped = true;
                break;
            }
        }
        baseTypeList.clear();

        // The second pass runs only when the first found nothing. It reads the target type's
        // mappings with false and accepts one whose target type is among the source's base types
        // and whose target attribute is attribName. A match in either pass returns true.
        if(!isMapped)
        {
            baseTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, sourceBusObject.getBasicTypeName());
            attributeMapInfo = VPLMParamObject.getAttributeMappingForBus(context, targetBusObject.getBasicTypeName(), false);
            itrMapInfo = attributeMapInfo.iterator();
            while(itrMapInfo.hasNext())
            {
                VPLMIntegAttributeMapInfo mapInfo = (VPLMIntegAttributeMapInfo) itrMapInfo.next();
                if(baseTypeList.contains(mapInfo.getToTypeName()) && mapInfo.getToAttributeName().equals(attribName))
                {
                    isMapped = true;
                    break;
                }
            }
        }

        return isMapped;
    }

    /**
     * Tells whether a change to an attribute of a web connection has to be propagated. A fixed set
     * of attributes always counts; for any other, the mapping of the connection's type decides.
     */
    public static boolean isMappedRelAttributeModified(Context context, VPLMIntegParamObject VPLMParamObject, VPLMBusConnection WebConnection, String strAttribute_p, String attribute)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.isMappedRelAttributeModified()");
        // The name of attribute on the web
        String strAttrNameWeb = attribute;
        boolean bOK = false;

        // For the ModifyDescription event the attribute argument is ignored, and the description
        // pseudo-name is tested instead.
        if ("ModifyDescription".equals(strAttribute_p)) {
            strAttrNameWeb = "$$Description$$";
        }
        VPLMIntegTraceUtil.trace(context, "modifiedAttributeName = " + strAttrNameWeb);

        // Tree order, quantity, visibility and effectivity are always considered as mapped

        bOK = strAttrNameWeb.equals("TreeOrder") || strAttrNameWeb.equals(DomainConstants.ATTRIBUTE_QUANTITY) || strAttrNameWeb.equals("isVPMVisible")
        || strAttrNameWeb.equals(PropertyUtil.getSchemaProperty(context, "attribute_EffectivityExpression"));
        // Otherwise the connection type must map to a non-empty relation type, and one of that
        // type's mappings must take its source attribute from the web name. A null or empty mapped
        // type leaves the result false.
        if(!bOK)
        {
            String strMappedType = VPLMParamObject.getMappedTypeForRel(context, WebConnection.getBasicTypeName(), true);

            if(null != strMappedType && !strMappedType.isEmpty())
            {
                List attributeMapInfo = VPLMParamObject.getAttributeMappingForRel(context, strMappedType, true);
                Iterator itrMapInfo = attributeMapInfo.iterator();

                while(itrMapInfo.hasNext())
                {
                    VPLMIntegAttributeMapInfo mapInfo = (VPLMIntegAttributeMapInfo) itrMapInfo.next();
                    if(strAttrNameWeb.equals(mapInfo.getFromAttributeName()))
                    {
                        bOK = true;
                        break;
                    }
                }
            }
        }

        VPLMIntegTraceUtil.trace(context, "isMappedRelAttributeModified = " + bOK);
        VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.isMappedRelAttributeModified()");
        return bOK;
    }

    /**
     * method to tell if the transaction is aborting
     * 
     * @param context_p
     *        the ctx
     * @return true if the transaction type is ABORT, false otherwise
     * @throws VPLMIntegException
     *         in case of error
     */
    public static boolean isTransactionAborting(Context context_p)
    throws VPLMIntegException {
        // getTransactionType can throw MatrixException; it is wrapped so that callers deal only
        // with VPLMIntegException.
        try {
            // 3 is the aborting transaction type
            return context_p.getTransactionType() == 3;
        }
        catch(MatrixException matrixException)
        {
            throw new VPLMIntegException(matrixException);
        }
    }

    /**
     * Scans the other minor revisions of the given Web Object and returns the first one having objects related through the given relation, together
     * with those related objects.
     * 
     * @param context_p
     *        the context
     * @param webObject_p
     *        the web object starting the search
     * @param strRel_p
     *        the relation type to navigate from webObject
     * @return a map with at most one entry, empty if none was found
     * @throws VPLMIntegException
     */
    public static Map<VPLMBusObject, Set<VPLMBusObject>> getRelatedObjectsFromAnyOtherMinor(Context context_p, VPLMBusObject webObject_p, String strRel_p)
    throws VPLMIntegException {
        // Get all minor revision
        Set<VPLMBusObject> allMinorRevisions = (Set<VPLMBusObject>) (Set) VPLMIntegRevisionUtil.getAllMinorRevisions(context_p, webObject_p, true);
        Map<VPLMBusObject, Set<VPLMBusObject>> vReturnMap = new Hashtable<VPLMBusObject, Set<VPLMBusObject>>();
        // The starting revision itself is skipped. The first other minor revision with any
        // incoming related object through strRel_p is returned with those objects, and the search
        // stops there. Which revision is found first depends on the iteration order of the set of
        // minor revisions.
        for (VPLMBusObject webObjectIter_p : allMinorRevisions) {
            if (webObjectIter_p.equals(webObject_p)) {
                continue;
            }

            // Only incoming relations are followed, with no further filter, so objects this
            // revision points to are not counted.
            Set<VPLMBusObject> boSet = (Set<VPLMBusObject>) (Set) webObjectIter_p.getIngoingRelatedObjects(strRel_p, null, null, null).keySet();

            if (!boSet.isEmpty()) {
                vReturnMap.put(webObjectIter_p, boSet);
                break;
            }
        }
        return vReturnMap;
    }

    /**
     * Always returns false.
     * 
     * @param webObject
     * @return
     */
    public static boolean isMinMajOnENG(VPLMBusObject webObject)
    {
        boolean isVPLMSync = false;
        return isVPLMSync;
    }

    /**
     * It calls the Operation function on the utility modeler of the collaboration session to update the VPLM Control on the given entity.
     * 
     * When the given PLMxEntityDef is null, the one of the given VPLMBusObject is used.
     * 
     * @param collaborationSession_p
     *        the collaboration session
     * @param vpmDef_p
     *        the entity to process, may be null
     * @param vplmWebObject_p
     *        the VPLMBusObject
     * @param vpmCaptureFlag_p
     *        the boolean flag used to indicate if the result as to be captured into resultHash
     * @param loadVPMInstances_p
     *        the boolean flag used to indicate if the service used does load instance or not
     */
    public static void processVPLMControlTransfer(VPLMIntegCollaborationSession collaborationSession_p, PLMxEntityDef vpmDef_p, VPLMBusObject vplmWebObject_p,
    boolean vpmCaptureFlag_p, boolean loadVPMInstances_p)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collaborationSession_p.getContext(), "VPLMIntegSynchronizerBase.processVPLMControlTransfer");

        PLMxEntityDef entityDefToProcess = vpmDef_p;
        try
        {
            // With no utility modeler on the session the method does nothing and does not fail.
            if (collaborationSession_p.getUtilityModeler()!= null)
            {
                // The entity is taken from the web object's VPM handler only when none was passed.
                // If both are null, a null entity is handed to updateVPLMControl.
                if(entityDefToProcess == null && vplmWebObject_p != null)
                {
                    entityDefToProcess = vplmWebObject_p.getHandlerForVPM(collaborationSession_p.getCoreModelerSession());
                }
                // Instances are loaded only for reference entities. The call runs twice, first
                // with false and then with true, and each result replaces the entity, so the
                // second call works on what the first returned.
                if(loadVPMInstances_p && (entityDefToProcess instanceof PLMxReferenceEntity))
                {
                    entityDefToProcess = VPMUtil.loadVPMInstancesOfReference(collaborationSession_p.getContext(), collaborationSession_p.getCoreModelerSession(), (PLMxReferenceEntity) entityDefToProcess, false);
                    entityDefToProcess = VPMUtil.loadVPMInstancesOfReference(collaborationSession_p.getContext(), collaborationSession_p.getCoreModelerSession(), (PLMxReferenceEntity) entityDefToProcess, true);
                }
                collaborationSession_p.getUtilityModeler().updateVPLMControl(collaborationSession_p, entityDefToProcess, vpmCaptureFlag_p, collaborationSession_p.getResultHash(),loadVPMInstances_p);
            }
        }
        catch(VPLMIntegException di)
        {
            // Only VPLMIntegException is turned into the TransferFailed message naming the entity
            // being processed, with the original exception passed along. Unchecked exceptions pass
            // through unchanged.
            throw new VPLMIntegException(collaborationSession_p.getContext(), di, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Error.TransferFailed", new Object[] {new VPLMBusObject(collaborationSession_p.getContext(), entityDefToProcess, 0)});
        }

        VPLMIntegTraceUtil.trace(collaborationSession_p.getContext(), "VPLMIntegSynchronizerBase.processVPLMControlTransfer");
    }

    /**
     * Determine if an object name has trailing white space
     * 
     * @param context_p
     * @param vplmBO_p
     * @return
     */
    public static boolean boNameHasTrailingWhiteSpace(Context context_p, VPLMBusObject vplmBO_p)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context_p, ">>VPLMxIntegrationUtilities.boNameHasTrailingWhiteSpace");
        boolean bBoNameHasTrailingWhiteSpace = false;
        // The name must not be null, since endsWith would then throw NullPointerException. "Part "
        // and "Part\t" return true; "Part\n" returns false.
        String boObjectName = vplmBO_p.getSelectableValue("name");
        // only white space or tab are taken into consideration as a trailing white space
        if(boObjectName.endsWith(" ") || boObjectName.endsWith("\t"))
        {
            bBoNameHasTrailingWhiteSpace = true;
        }
        return bBoNameHasTrailingWhiteSpace;
    }

    /**
     * Determine if an object name has leading white space
     * 
     * @param context_p
     * @param vplmBO_p
     * @return
     * @throws VPLMIntegException
     */
    public static boolean boNameHasLeadingWhiteSpace(Context context_p, VPLMBusObject vplmBO_p)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context_p, ">>VPLMxIntegrationUtilities.boNameHasLeadingWhiteSpace");
        boolean bBoNameHasLeadingWhiteSpace = false;
        // " Part" and "\tPart" return true; a name starting with a newline returns false, and a
        // null name throws NullPointerException.
        String boObjectName = vplmBO_p.getSelectableValue("name");
        // only white space or tab are taken into consideration as a leading white space
        if(boObjectName.startsWith(" ") || boObjectName.startsWith("\t"))
        {
            bBoNameHasLeadingWhiteSpace = true;
        }
        return bBoNameHasLeadingWhiteSpace;
    }

    /**
     * This method will return the translated event name (Revision, Delete, Disconnect), or an empty string for other events
     */
    public static String getEventNameNLSString(Context context_p, String eventName_p)
    {
        String rVal = "";
        // Matching ignores case, so "revision" is translated too. A null event name throws
        // NullPointerException before any message is read.
        if(eventName_p.equalsIgnoreCase("Revision"))
        {
            rVal = VPLMIntegrationReporter.getMessage(context_p, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Event.Revision", new Object[0]);
        }
        else if(eventName_p.equalsIgnoreCase("Delete"))
        {
            rVal = VPLMIntegrationReporter.getMessage(context_p, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Event.Delete", new Object[0]);
        }
        else if(eventName_p.equalsIgnoreCase("Disconnect"))
        {
            rVal = VPLMIntegrationReporter.getMessage(context_p, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Event.Disconnect", new Object[0]);
        }

        return rVal;
    }

    /**
     * @param context_p
     * @param vplmBO_p
     * @return
     * @throws VPLMIntegException
     */
    private static Map<String, String> getObjectDetails(Context context_p, VPLMBusObject vplmBO_p)
    throws VPLMIntegException {
        try
        {
            // sResult stays empty when a print fails, which getProjectInfos turns into an empty
            // map.
            String sResult = "";

            MQLCommand mqlCommand=new MQLCommand();
            // One print command reads the object's project name and the project's vplm_readAbility
            // property, dumped with '|' between them. For example "ProjA|Public" gives projectName
            // ProjA and collabSpace Public.
            String sCmdsAndParams[] = {vplmBO_p.getIdForADK(),
            "project.name",
            "project.property[vplm_readAbility].value", "|"};
            boolean bOK = mqlCommand.executeCommand(context_p, "print bus $1 select $2 $3 dump $4", sCmdsAndParams);
            if ( bOK ) {
                sResult = mqlCommand.getResult().trim();
            }

            Map mDetailsMap = getProjectInfos(sResult);

            // When fewer than two fields came back, the second select is replaced by
            // project.maturity and the command is rerun. That value is then stored under the
            // collabSpace key. The array is reused, so index 1 is rewritten with the same value.
            if (mDetailsMap.isEmpty()) {
                sCmdsAndParams[1] = "project.name";
                sCmdsAndParams[2] = "project.maturity";
                bOK = mqlCommand.executeCommand(context_p, "print bus $1 select $2 $3 dump $4", sCmdsAndParams);
                if ( bOK ) {
                    sResult = mqlCommand.getResult().trim();
                }

                mDetailsMap = getProjectInfos(sResult);

            }
            return mDetailsMap;

        }
        catch(MatrixException matrixException)
        {
            throw new VPLMIntegException(matrixException);
        }

    }

    /**
     * Same two-step lookup as getObjectDetails, run on the context's current role instead of an
     * object.
     */
    private static Map<String, String> getContextDetails(Context context_p)
    throws VPLMIntegException {
        try
        {
            String sResult = "";
            String sRole = context_p.getRole();

            MQLCommand mqlCommand=new MQLCommand();
            String sCmdsAndParams[] = {sRole,
            "project.name",
            "project.property[vplm_readAbility].value", "|"};
            boolean bOK = mqlCommand.executeCommand(context_p, "print role $1 select $2 $3 dump $4", sCmdsAndParams);
            if ( bOK ) {
                sResult = mqlCommand.getResult().trim();
            }

            Map mDetailsMap = getProjectInfos(sResult);

            if (mDetailsMap.isEmpty()) {
                sCmdsAndParams[1] = "project.name";
                sCmdsAndParams[2] = "project.maturity";
                bOK = mqlCommand.executeCommand(context_p, "print role $1 select $2 $3 dump $4", sCmdsAndParams);
                if ( bOK ) {
                    sResult = mqlCommand.getResult().trim();
                }

                mDetailsMap = getProjectInfos(sResult);
            }
            return mDetailsMap;
        }
        catch(MatrixException matrixException)
        {
            throw new VPLMIntegException(matrixException);
        }
    }

    /**
     * Splits on '|' and keeps the first two tokens; fewer than two gives an empty map, and extra
     * tokens are ignored. StringTokenizer skips empty fields, so "ProjA||x" yields ProjA and x.
     */
    private static Map<String, String> getProjectInfos(String sResultAsString_p)
    throws VPLMIntegException {
        Map<String, String> mDetailsMap = new HashMap<String, String>(2);

        StringTokenizer stString = new StringTokenizer(sResultAsString_p, "|");
        if(stString.countTokens() >= 2)
        {
            String sProjectName = stString.nextToken();
            String sProjectReadability = stString.nextToken();
            mDetailsMap.put("projectName", sProjectName);
            mDetailsMap.put("collabSpace", sProjectReadability);
        }
        return mDetailsMap;
    }

    /**
     * this method will return true if the solution name is Team of NewTypingTeam.
     * 
     * Otherwise it returns whether the environment is a high end environment.
     * 
     * @param context_p
     * @return
     * @throws VPLMIntegException
     */
    public static boolean doCheckMultiCollabSpaceSync(Context context_p)
    throws VPLMIntegException {
        boolean bReturnValue = false;

        // The solution name must not be null, since it is compared with equalsIgnoreCase.
        String solutionName = VPLMIntegParamObject.getSolutionName(context_p);
        if (solutionName.equalsIgnoreCase("Team")
        || solutionName.equalsIgnoreCase("NewTypingTeam")) {
            return true;
        } else {
            bReturnValue = VPLMIntegrationEnvVariable.isHighEndEnvironemnt(context_p);

            return bReturnValue;
        }
    }

    /**
     * This method will verify if the collaborative space in which the context is for the sync and the collaborative space of the object are the same.
     * For a non public object, the projects must also be the same.
     * 
     * @param collaborationSession_p
     * @param busObj_p
     * @throws VPLMIntegException
     */
    public static void checkMultiCollabSpaceSync(VPLMIntegCollaborationSession collaborationSession_p, VPLMBusObject busObj_p)
    throws VPLMIntegException {
        // All checks are skipped when the multi-collab-space option is off, and also when either
        // detail map comes back empty. When the project data cannot be read, the sync continues.
        if (VPLMIntegrationEnvVariable.isMultiCollabSpaceSyncActive(collaborationSession_p.getContext()))
        {
            Map mObjectDetailsMap = getObjectDetails(collaborationSession_p.getContext(), busObj_p);
            Map mContextDetailsMap = getContextDetails(collaborationSession_p.getContext());

            if(!mObjectDetailsMap.isEmpty() && !mContextDetailsMap.isEmpty())
            {
                String sObjectCollabSpace = (String) mObjectDetailsMap.get("collabSpace");
                String sContextCollabSpace = (String) mContextDetailsMap.get("collabSpace");
                String sObjectProject = (String) mObjectDetailsMap.get("projectName");
                String sContextProject = (String) mContextDetailsMap.get("projectName");

                // For a public object only the collaborative space has to match. For other objects
                // the space is compared first and then the project, and each mismatch raises its
                // own message. All comparisons ignore case.
                if(sObjectCollabSpace.equalsIgnoreCase("Public"))
                {
                    // check if object is public like the context
                    if(!sContextCollabSpace.equalsIgnoreCase(sObjectCollabSpace))
                    {
                        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(
                        collaborationSession_p.getContext(), VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_SCOPE,
                        new Object[] {busObj_p}));
                    }
                }
                else
                {
                    if(!sContextCollabSpace.equalsIgnoreCase(sObjectCollabSpace))
                    {
                        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(
                        collaborationSession_p.getContext(), VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_SCOPE,
                        new Object[] {busObj_p}));
                    } else if(!sContextProject.equalsIgnoreCase(sObjectProject))
                    {
                        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(
                        collaborationSession_p.getContext(), VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_PROJECT,
                        new Object[] {busObj_p}));
                    }
                }
            }
        }
    }

    /**
     * Adds the relationship as super user
     * 
     * @param context_p
     * @param strRelName_p
     * @param busObjSource_p
     * @param busObjTarget_p
     * @throws VPLMIntegException
     */
    private static void addRelationshipAsSuperUser(Context context_p, String strRelName_p, VPLMBusObject busObjSource_p, VPLMBusObject busObjTarget_p)
    throws VPLMIntegException {
        // Used by addRelationship for superseded sources. The pop in finally restores the caller's
        // context even if the add fails.
        VPLMIntegSessionUtils.pushContextSuperUser(context_p);
        try
        {
            busObjSource_p.addOutgoingRelatedEntity(strRelName_p, busObjTarget_p, null, null);
        }
        finally
        {
            VPLMIntegSessionUtils.popContext(context_p);
        }
    }

    /**
     * Identifies the CLOUD environment through the "isCloud" custom data of the context
     * 
     * 
     * @param context
     * @return
     */
    public static boolean isCLOUDEnv(Context context)
    {
        boolean isCLOUDEnv = false;
        // Only a custom data value of "true", in any letter case, counts as cloud; a missing value
        // or any other value does not.
        String customData = context.getCustomData("isCloud");
        if(null != customData)
        {
            isCLOUDEnv = customData.equalsIgnoreCase("true");
        }
        return isCLOUDEnv;
    }

    /**
     * Checks whether the user has read/write access on the object of the given entity. Returns true if the access cannot be read.
     * 
     * @param context_p
     * @param vplmDefObj_p
     * @return
     */
    public static boolean hasAttrModifyAccess(Context context_p, PLMxEntityDef vplmDefObj_p)
    {
        // The default is true. Any exception while building the object or reading its access mask
        // also leaves true, so a failed lookup reports modification as allowed.
        boolean bAttributeModify = true;

        try
        {
            VPLMBusObject document = new VPLMBusObject(context_p, vplmDefObj_p, 0);

            // The access mask of the object's ADK handler for the context user is tested for read
            // and write access together.
            bAttributeModify = AccessUtil.hasReadWriteAccess(document.getHandlerForADK().getAccessMask(context_p));
        }
        catch(Exception e)
        {
            bAttributeModify = true;
        }

        return bAttributeModify;
    }

    /**
     * Returns the connections from the given reference to its related CAD Model objects
     */
    public static VPLMBusConnection[] getDECRefInstances(Context iContext_p, PLMxReferenceEntity iPLMxRef_p, VPLMIntegParamObject vplmParamObj_p)
    throws VPLMIntegException {
        List<VPLMBusConnection> iDECInstances = new ArrayList<VPLMBusConnection>();

        VPLMBusObject busRefVPMObj = new VPLMBusObject(iContext_p, iPLMxRef_p, 0);

        // Objects are read through the reference type's navigation relation, filtered to CAD model
        // objects. Each map value is treated as the set of connections to that object, and all of
        // them are gathered into one array.
        Map<?, ?> iDECRefSet = busRefVPMObj.getOutgoingRelatedObjects(
        vplmParamObj_p.getNavigationRelation(iContext_p, busRefVPMObj.getBasicTypeName()), null, DomainConstants.TYPE_CAD_MODEL,
        null);

        for(Map.Entry<?, ?> busDECEntry : iDECRefSet.entrySet())
        {
            Set<VPLMBusConnection> iDECConnset = (Set<VPLMBusConnection>) busDECEntry.getValue();
            for(VPLMBusConnection busDECRefConn : iDECConnset)
            {
                iDECInstances.add(busDECRefConn);
            }
        }

        // An empty array is returned when no CAD model is related.
        return iDECInstances.toArray(new VPLMBusConnection[iDECInstances.size()]);
    }

    /**
     * Retrieves the related object ID for a particular relationship
     * 
     * @param context
     *        the ENOVIA <code>Context</code> object
     * @return A vector of strings of business object IDs
     * @throws MatrixException
     */
    @Deprecated
    public static Vector<String> getRelatedObjectIds(Context context, String id, String relPattern, String whereClause, String objPattern)
    throws MatrixException
    {
        try
        {
            // whereClause only chooses the direction: "from" follows outgoing relations, and any
            // other value, including null, follows incoming ones.
            VPLMBusObject busObj = new VPLMBusObject(context, id);
            Set<VPLMBusObject> relBO;
            if("from".equals(whereClause))
            {
                relBO = (Set<VPLMBusObject>) (Set) busObj.getOutgoingRelatedObjects(relPattern, null, objPattern, null).keySet();
            }
            else
            {
                relBO = (Set<VPLMBusObject>) (Set) busObj.getIngoingRelatedObjects(relPattern, null, objPattern, null).keySet();
            }

            // Each related object contributes its ADK id, so the vector has exactly one entry per
            // related object.
            Vector<String> ids = new Vector<String>(relBO.size());
            for(VPLMBusObject rel : relBO)
            {
                ids.add(rel.getIdForADK());
            }
            return ids;
        }
        catch(VPLMIntegException mie)
        {
            // VPLMIntegException is converted so that the method keeps its MatrixException
            // signature.
            throw new MatrixException(mie);
        }
    }

    /**
     * Blocks the sync of the given object
     * 
     * Blocked if an object is related to it through VPLM Projection or, failing that, Product Specification
     */
    public static void blockFTRObjectSync(Context context_p, VPLMBusObject webObj_p)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context_p, ">> VPLMIntegVPMReferenceSynchronizer.blockPublication");

        // Projection carriers take precedence; Product Specification is checked only when no
        // incoming VPLM Projection exists.
        Set<VPLMBusObject> nonSyncedCarriers = (Set<VPLMBusObject>) (Set) webObj_p.getIngoingRelatedObjects("VPLM Projection", null, null, null).keySet();
        if(nonSyncedCarriers.isEmpty())
        {
            nonSyncedCarriers = (Set<VPLMBusObject>) (Set) webObj_p.getIngoingRelatedObjects("Product Specification", null, null, null).keySet();
        }
        Iterator<VPLMBusObject> nonSyncedCarriersIterator = nonSyncedCarriers.iterator();
        // Only the first carrier found is named in the message, with its name and basic type. With
        // no carrier the method returns and the sync goes on.
        if(nonSyncedCarriersIterator.hasNext())
        {
            VPLMBusObject carrier = nonSyncedCarriersIterator.next();
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context_p, "emxVPLMSynchroStringResource",
            "emxVPLMSynchro.Failed.VPLMRefPublishedFromMatrixSyncFailed",
            new Object[] { carrier.getSelectableValue("name"), carrier.getBasicTypeName() }));
        }

        VPLMIntegTraceUtil.trace(context_p, "<< VPLMIntegVPMReferenceSynchronizer.blockPublication");
    }

    /**
     * Get Application for rel by looking at the parameter db according to object direction
     * 
     * @param context
     * @param pObj
     * @param bdProjConnection
     * @return the name of the application NULL if relationship is not mapped
     * @throws VPLMIntegException
     */
    public static String getApplicationTypeForConnection(Context context, VPLMIntegParamObject pObj, VPLMBusConnection bdProjConnection)
    throws VPLMIntegException {
        String applicationName = null;
        // The WEB side is tried first: a mapping found with true makes the connection WEB.
        // Otherwise a mapping found with false, or a connection type that IRPCNaming recognises as
        // a VPLM relation, makes it VPLM. If neither applies, the result is null.
        String relToType = pObj.getMappedTypeForRel(context, bdProjConnection.getBasicTypeName(), true);
        if(null != relToType)
        {
            applicationName = "WEB";
        }
        else if(null == applicationName)
        {
            relToType = pObj.getMappedTypeForRel(context, bdProjConnection.getBasicTypeName(), false);
            if(null != relToType || IRPCNaming.isRelVPLMType(context, bdProjConnection.getBasicTypeName()))
            {
                applicationName = "VPLM";
            }
        }
        return applicationName;
    }

    /**
     * Return the mapped object of a Business Object.
     * 
     * @param context_p
     * @param boObj_p
     * @return
     * @throws VPLMIntegException
     */
    public static VPLMBusObject getMappedObjectBO(Context context_p, VPLMBusObject boObj_p)
    throws VPLMIntegException {
        // Null input returns null without loading the parameter object.
        if (null == boObj_p) {
            return null;
        }

        Set<VPLMBusObject> sMappedObjectsSet = null;

        // Get the parameter dictionnary
        VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context_p, "VPLMInteg-SynchParameters", "vplm");

        // For a WEB object, the mapped objects are outgoing through the type's mapping relation
        // and restricted to core references. For a VPLM object, they are incoming through the same
        // relation with no type filter. Any other application type, or null, finds no mapped
        // object.
        String sAppType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(paramObj, boObj_p);
        if (sAppType != null) {
            if (sAppType.equalsIgnoreCase("WEB")) {
                sMappedObjectsSet = (Set<VPLMBusObject>) (Set) boObj_p.getOutgoingRelatedObjects(paramObj.getMappingRelationForBus(context_p, boObj_p.getBasicTypeName()), null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
            } else if (sAppType.equalsIgnoreCase("VPLM")) {
                sMappedObjectsSet = (Set<VPLMBusObject>) (Set) boObj_p.getIngoingRelatedObjects(paramObj.getMappingRelationForBus(context_p,boObj_p.getBasicTypeName()), null, null, null).keySet();
            }
        }

        VPLMBusObject sOneMappedObject = null;

        // Only one mapped object is returned; with several, it is the first one the set's iterator
        // yields.
        if (null != sMappedObjectsSet && !sMappedObjectsSet.isEmpty()) {
            Iterator it = sMappedObjectsSet.iterator();
            if (it.hasNext()) {
                sOneMappedObject = (VPLMBusObject) it.next();
            }
        }

        return sOneMappedObject;
    }


    /**
     * Return the mapped objects of a Business Object.
     *
     * @param context_p
     * @param boObj_p
     * @return
     * @throws VPLMIntegException
     */
    public static Set<VPLMBusObject> getMappedObjectsBO(Context context_p, VPLMBusObject boObj_p)
            throws VPLMIntegException {
        if (null == boObj_p) {
            return null;
        }

        Set<VPLMBusObject> sMappedObjectsSet = null;

        // Get the parameter dictionnary
        VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context_p, "VPLMInteg-SynchParameters", "vplm");

        String sAppType = VPLMIntegSynchronizerObject.getApplicationTypeForObject(paramObj, boObj_p);
        if (sAppType != null) {
            if (sAppType.equalsIgnoreCase("WEB")) {
                sMappedObjectsSet = (Set<VPLMBusObject>) (Set) boObj_p.getOutgoingRelatedObjects(paramObj.getMappingRelationForBus(context_p, boObj_p.getBasicTypeName()), null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
            } else if (sAppType.equalsIgnoreCase("VPLM")) {
                sMappedObjectsSet = (Set<VPLMBusObject>) (Set) boObj_p.getIngoingRelatedObjects(paramObj.getMappingRelationForBus(context_p,boObj_p.getBasicTypeName()), null, null, null).keySet();
            }
        }

        // Returns null, not an empty set, when nothing is mapped, so callers have to test for
        // null.
        if (null != sMappedObjectsSet && !sMappedObjectsSet.isEmpty()) {
            return sMappedObjectsSet;
        }

        return null;
    }

    /**
     * Return the mapped Connection of a relationship Connection.
     * 
     * @param context_p
     * @param cnxObj_p
     * @return
     * @throws VPLMIntegException
     */
    public static VPLMBusConnection getMappedConnectionObj(Context context_p, VPLMBusConnection cnxObj_p)
    throws VPLMIntegException {
        if (null == cnxObj_p) {
            return null;
        }

        VPLMBusConnection mappedConnection = null;

        // Get the parameter dictionnary
        VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context_p, "VPLMInteg-SynchParameters", "vplm");

        String sAppType = getApplicationTypeForConnection(context_p, paramObj, cnxObj_p);
        if (null != sAppType) {
            // Builds a selectable that jumps from the connection to its mapped connection. For WEB
            // it goes through the relation starting on this connection to the connection at its
            // to-rel end; for VPLM it goes the reverse way. Relation R gives frommid[R].torel.id.
            // For any other application type the selectable stays empty.
            StringBuilder sMappingMid= new StringBuilder();
            if (sAppType.equalsIgnoreCase("WEB")) {
                // Get mapping relation from parameter dicitonnary
                final String sRelation = paramObj.getMappingRelationForRel(context_p, cnxObj_p.getBasicTypeName(), true);
                sMappingMid.append("frommid[").append(sRelation).append("].torel.id");
            } else if (sAppType.equalsIgnoreCase("VPLM")) {
                // Get mapping relation
                final String sRelation = paramObj.getMappingRelationForRel(context_p, cnxObj_p.getBasicTypeName(), false);
                sMappingMid.append("tomid[").append(sRelation).append("].fromrel.id");
            }

            // Get the id of the mapped connection
            String sMappingMidRequest =  cnxObj_p.getSelectableValue(sMappingMid.toString());

            // Several ids come back separated by '|'; only the first is used to build the mapped
            // connection.
            if (null != sMappingMidRequest && 0 != sMappingMidRequest.length()) {
                mappedConnection = new VPLMBusConnection(context_p, sMappingMidRequest.split("\\|")[0]);
            }
        }
        return mappedConnection;
    }

    /**
     * Return the mapped Connections of a relationship Connection
     *
     * @param context_p
     * @param cnxObj_p
     * @return
     * @throws VPLMIntegException
     */
    public static Set<VPLMBusConnection> getMappedConnectionsObj(Context context_p, VPLMBusConnection cnxObj_p)
            throws VPLMIntegException {
        if (null == cnxObj_p) {
            return null;
        }

        Set<VPLMBusConnection> mappedConnections = null;

        // Get the parameter dictionnary
        VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context_p, "VPLMInteg-SynchParameters", "vplm");

        String sAppType = getApplicationTypeForConnection(context_p, paramObj, cnxObj_p);
        if (null != sAppType) {
            StringBuilder sMappingMid = new StringBuilder();
            if (sAppType.equalsIgnoreCase("WEB")) {
                // Get mapping relation from parameter dicitonnary
                final String sRelation = paramObj.getMappingRelationForRel(context_p, cnxObj_p.getBasicTypeName(), true);
                sMappingMid.append("frommid[").append(sRelation).append("].torel.id");
            } else if (sAppType.equalsIgnoreCase("VPLM")) {
                // Get mapping relation
                final String sRelation = paramObj.getMappingRelationForRel(context_p, cnxObj_p.getBasicTypeName(), false);
                sMappingMid.append("tomid[").append(sRelation).append("].fromrel.id");
            }

            // Get the ids of the mapped connections
            String sMappingMidRequest = cnxObj_p.getSelectableValue(sMappingMid.toString());

            // Each non-empty id between '|' separators becomes a connection, so "id1||id2" gives
            // two connections. The set is created only when a first id is found, so null means
            // that no connection is mapped.
            if (!sMappingMidRequest.isEmpty()) {
                String[] sConnectionsIds = sMappingMidRequest.split("\\|");
                for (String sConnectionsId : sConnectionsIds) {
                    if (null != sConnectionsId && !sConnectionsId.isEmpty()) {
                        if (null == mappedConnections) {
                            mappedConnections = new HashSet<VPLMBusConnection>();
                        }
                        mappedConnections.add(new VPLMBusConnection(context_p, sConnectionsId));
                    }
                }
            }
        }
        return mappedConnections;
    }

    /**
     * Return if Business Object needs filtering types for children query
     * 
     * @param boObj_p
     * @return
     * @throws VPLMIntegException
     */
    public static String getChildrenTypeFilter(VPLMBusObject boObj_p)
    throws VPLMIntegException {
        String sTypeFilter = "";

        // Core references get a filter listing core references and CAD models, joined by a comma;
        // every other type gets an empty string.
        if (boObj_p.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
            sTypeFilter = IRPCNaming.TYPE_PLMCOREREFERENCE + "," + DomainConstants.TYPE_CAD_MODEL;
        }
        // No else required: default filter is empty

        return sTypeFilter;
    }

    /**
     * Returns a where clause that excludes connections whose to side is the catalog keyword
     * reference type, but only for catalog structures. For any other structure, or when the
     * structure type cannot be determined, it returns null.
     */
    public static String getstructureTypebasedcnxWhereclause(Context ctx_p, final VPLMIntegParamObject paramObj, final VPLMBusObject busObj_p)
    {
        String sFilteringCAIonStructure = null;

        try {
            VPLMIntegSynchronizerObject.StructureTypes structureType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(ctx_p, paramObj, busObj_p);
            if (structureType == VPLMIntegSynchronizerObject.StructureTypes.CATALOG){
                sFilteringCAIonStructure =  "to.type != const'"+IRPCNaming.TYPE_ENOCLG_KEYWORD_REF+"'";
            }
        } catch (VPLMIntegException e) {
            // A failure to determine the structure type is printed and not rethrown, so the caller
            // gets null, as for a non-catalog structure.
            e.printStackTrace();
        }
        return sFilteringCAIonStructure;
    }

    /**
     * Get Revisin sequence by type
     * 
     * @param ctx_p
     * @param sBusType_p
     * @return Configured Revision Sequence On this type
     */
    public static String getRevisionSequence(Context ctx_p, String sBusType_p)
    throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(ctx_p, "VPLMxIntegrationUtilities.getRevisionSequence");
        String sRevisionSequenceType = null;

        try {
            // ReleasePhaseManager is reached through reflection
            Class cReleasePhaseManager = Class.forName("com.calnera.apps.engineering.ReleasePhaseManager");
            // The method looked up must be static, take a Context and a String and return a
            // String, because invoke is called with a null target. A missing class or method, or
            // an exception raised inside it, is wrapped in VPLMIntegException.
            Class[] methodParameters = new Class[] { Context.class, String.class };
            Method methodGetRevisionSequenceForReleasePhase = cReleasePhaseManager.getDeclaredMethod(
            "getRevisionSequenceForReleasePhase", methodParameters);

            sRevisionSequenceType = (String) methodGetRevisionSequenceForReleasePhase.invoke(null, ctx_p, sBusType_p);
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }

        VPLMIntegTraceUtil.trace(ctx_p, "VPLMxIntegrationUtilities.getRevisionSequence");
        return sRevisionSequenceType;
    }

    /**
     * 
     * @param ctx_p
     * @return
     * @throws VPLMIntegException
     */
    public static boolean isAuthorizeCollaboration (Context ctx_p) throws VPLMIntegException {

        // Reads the flag from the synch parameter object loaded for this call.
        VPLMIntegParamObject param = VPLMIntegParamObject.getInstance(ctx_p, "VPLMInteg-SynchParameters", "vplm");
        return param.isAuthorizeCollaboration();
    }

    /**
     * Get the internal collaboration object modeler implementation
     * @param iContext Local context
     * @param iBusINavBusObject Business Object extending INavBusObject
     * @return The internal collaboration object modeler implementation
     * @throws VPLMIntegException
     */
    public static IInternalCollaborationModelerServicesAbstraction getInternalCollaborationServiceModelerINavBusImpl(Context iContext, INavBus iBusINavBusObject) throws VPLMIntegException {
        IInternalCollaborationModelerServicesAbstraction iCollabModelerImplementation = null;

        try {
            // Two lookups are chained: the access object for the navigation bus object, then from
            // it the implementation of the internal collaboration interface. Either one returning
            // null ends in an exception with its own message key.
            IModelerImplementationAccess iModImplAccess = InternalAuthoringServicesProvider.getIModelerImplementationAccess(iContext, iBusINavBusObject);

            if (null == iModImplAccess) {
                throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(iContext,
                "emxVPLMSynchroStringResource",
                "emxVPLMOperSynch.Error.MolderImplementationAccessNotPresent",
                new Object[] { }));
            }

            iCollabModelerImplementation = (IInternalCollaborationModelerServicesAbstraction)iModImplAccess.getModelerImplementation(iContext, iBusINavBusObject, IInternalCollaborationModelerServicesAbstraction.class);
            if (null == iCollabModelerImplementation) {
                throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(iContext,
                "emxVPLMSynchroStringResource",
                "emxVPLMOperSynch.Error.MolderImplementationNotFound",
                new Object[] { }));

            }

        } catch (Exception e) {

            // The catch also receives the VPLMIntegExceptions thrown just above, so callers get
            // them wrapped in another VPLMIntegException.
            throw new VPLMIntegException(e);
        }

        return iCollabModelerImplementation;
    }

    /**
     * Get the internal collaboration object modeler implementation
     * @param iContext Local context
     * @param iBusINavBusObjectType Business Object type extending INavBusObject
     * @param iCheckInheritance whether inheritance is checked when looking up the modeler implementation access
     * @return The internal collaboration object modeler implementation
     * @throws VPLMIntegException
     */
    public static IInternalCollaborationModelerServicesAbstraction getInternalCollaborationServiceModelerINavBusTypeImpl(Context iContext, String iBusINavBusObjectType, boolean iCheckInheritance) throws VPLMIntegException {
        IInternalCollaborationModelerServicesAbstraction iCollabModelerImplementation = null;

        try {
            // Same two-step lookup by type name. iCheckInheritance is passed only to the access
            // lookup; the implementation lookup uses the type name alone.
            IModelerImplementationAccess iModImplAccess = InternalAuthoringServicesProvider.getIModelerImplementationAccess(iContext, iBusINavBusObjectType, iCheckInheritance);

            if (null == iModImplAccess) {
                throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(iContext,
                "emxVPLMSynchroStringResource",
                "emxVPLMOperSynch.Error.MolderImplementationAccessNotPresent",
                new Object[] { }));
            }

            iCollabModelerImplementation = (IInternalCollaborationModelerServicesAbstraction)iModImplAccess.getModelerImplementationFromType(iContext, iBusINavBusObjectType, IInternalCollaborationModelerServicesAbstraction.class);
            if (null == iCollabModelerImplementation) {
                throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(iContext,
                "emxVPLMSynchroStringResource",
                "emxVPLMOperSynch.Error.MolderImplementationNotFound",
                new Object[] { }));

            }

        } catch (Exception e) {

            throw new VPLMIntegException(e);
        }

        return iCollabModelerImplementation;
    }
}
