package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParameters;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBusConnectionWrapperInfo;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;

/**
 * Authoring services of the modeler of an object or a type, used by the synchronization to write
 * the other side (implemented by the platform modelers; reached through
 * IModelerImplementationAccess). The settings tables carry the options of the operation.
 */
public interface IInternalCollaborationModelerServicesAbstraction {

    INavBusObject createObject(Context context, Hashtable settings, Hashtable attributes) throws VPLMIntegException, CommonWebException;

    List<INavBusObject> createObjects(Context context, List<IMdBusinessObjectInputParameters> inputs) throws VPLMIntegException, CommonWebException;

    List<INavBusObject> cloneObjects(Context context, List<INavBusObject> objects, Hashtable settings, Hashtable<String, String> attributes)
            throws VPLMIntegException, CommonWebException;

    /** New revisions of the objects, in the same order. */
    List<INavBusObject> reviseObjects(Context context, List<INavBusObject> objects, Hashtable settings) throws VPLMIntegException, CommonWebException;

    void modifyObject(Context context, INavBusObject object, Hashtable settings, Hashtable attributes) throws VPLMIntegException, CommonWebException;

    void modifyObject(Context context, INavBusObject object, Hashtable settings, Hashtable attributes, Hashtable systemAttributes)
            throws VPLMIntegException, CommonWebException;

    void deleteObject(Context context, Hashtable settings, List<INavBusObject> objects) throws VPLMIntegException, CommonWebException;

    /** Connects child under parent; a null relationship type takes the modeler's instance type. */
    INavBusConnection insert(Context context, INavBusObject parent, INavBusObject child, String relationshipType, String name,
            Hashtable attributes, Hashtable systemAttributes, Hashtable settings) throws VPLMIntegException, CommonWebException;

    List<INavBusConnection> insert(Context context, List<NavBusConnectionWrapperInfo> connections, Hashtable attributes, Hashtable settings)
            throws VPLMIntegException;

    /** Points the connection to newChild instead of its current child. */
    INavBusConnection replace(Context context, INavBusObject newChild, String relationshipType, INavBusConnection connection,
            Hashtable attributes, Hashtable systemAttributes, Hashtable settings) throws VPLMIntegException, CommonWebException;

    INavBusConnection duplicateRel(Context context, Hashtable<String, String> settings, INavBusConnection connection) throws VPLMIntegException, CommonWebException;

    void modifyRel(Context context, Hashtable settings, INavBusConnection connection, String attribute, String value) throws VPLMIntegException, CommonWebException;

    void delete(Context context, List<INavBusConnection> connections, Hashtable settings) throws VPLMIntegException, CommonWebException;
}
