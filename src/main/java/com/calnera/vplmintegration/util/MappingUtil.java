package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public final class MappingUtil {
	private MappingUtil()
    {
        // no constructor required.
    }


	/**
	 * Extracts the attribute map values for synchronized connections 
	 * Those values are put into a Map to be assigned later on to the connections.
	 * 
	 * @param context : ENOVIA Context
	 * @param pConnection : ENOVIA Connection
	 * @param attrMapList : Table of attributes mapping
	 * @return attributes mapping table
	 * 
	 */
	public static Map<String, String> getAttributeValueTableForRel(matrix.db.Context context, VPLMBusConnection pConnection, List<VPLMIntegAttributeMapInfo> attrMapList) throws VPLMIntegException
	{
		// No mapping, or a mapping of only the tree order attribute, yields an empty table, so
		// nothing is assigned.
		if (null == attrMapList)
			return new Hashtable<>(0);

		if (attrMapList.size() == 1 && attrMapList.get(0).getFromAttributeName().equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER))
			return new Hashtable<>(0);


		// Keys are destination attribute names, so two entries with the same destination keep the
		// last value. Hashtable rejects null, so a null attribute value throws
		// NullPointerException.
		Map<String, String> attributeValueTable = new Hashtable<>(attrMapList.size());
		Iterator<VPLMIntegAttributeMapInfo> iterator = attrMapList.iterator();

		while (iterator.hasNext())
		{
			VPLMIntegAttributeMapInfo attributeMapInfo = iterator.next();
			try {
				String name = attributeMapInfo.getFromAttributeName();

				String valueTmp = pConnection.getAttributeValue(name);
				attributeValueTable.put(attributeMapInfo.getToAttributeName(), valueTmp);
			}
			catch(VPLMIntegException e)
			{
				// One failed attribute aborts the whole table. The error is reported against the
				// backside object.
				VPLMBusObject obj = pConnection.getBacksideObject();
				throw new VPLMIntegException(context, e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Operation.AttrMapping.Failed", new Object[] {obj});
			}
		}

		return attributeValueTable;
	}



	/**
	 * This method creates the relation ship between connections based on the type mapping info.
	 * 
	 * @param context : ENOVIA Context
	 * @param paramObj : Integration parameters object
	 * @param pProjectedConnection : ENOVIA Projection Connection
	 * @param pProjectingConnection : ENOVIA Projecting Connection
	 * 
	 */
	public static void createProjectionConnectionIfNecessary(Context context, VPLMIntegParamObject paramObj, VPLMBusConnection pProjectedConnection, 
			VPLMBusConnection pProjectingConnection) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MappingUtil.createProjectionConnectionIfNecessary");

		String projectedType = pProjectedConnection.getBasicTypeName();

		// Creates only one relation, in direction V_project -> V_ToProject

		try
		{
			String mappingRelType = paramObj.getMappingRelationForRel(context, projectedType, true);
			String PIDTo = pProjectingConnection.getIdPhysical();

			StringBuilder selectRelStatement = new StringBuilder(100); 
			// This matches an existing relation of the mapping type from this connection whose
			// target has the projecting connection's physical id.
			selectRelStatement.append("frommid["+mappingRelType+"|torel.physicalid == '"+PIDTo+"']");

			// The dump output is parsed with parseBoolean, which ignores case, so only "true"
			// counts as connected. Any other output leads to adding a relation. The check keeps
			// repeated calls from creating a second relation.
			boolean isConnected = Boolean.parseBoolean(MqlUtil.mqlCommand(context,"print connection $1 select $2 dump",pProjectedConnection.getIdPhysical(),selectRelStatement.toString()));

			if(!isConnected)
				pProjectedConnection.addOutgoingRelatedEntity(mappingRelType, pProjectingConnection,null,null);
		}
		catch (FrameworkException e)
		{
			throw new VPLMIntegException(e);
		}
	}



}
