package com.calnera.vplmintegration.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.List;

import matrix.db.Context;

/**
 * VPLMSyncEffectivityFactory : Effectivity and Variant Factory to retrieve effectivity capable objects
 */
public final class VPLMSyncEffectivityFactory
{
	/**
	 * VPLMSyncEffectivityFactory Constructor
	 */
	private VPLMSyncEffectivityFactory()
	{

	}

	/**
	 * method getSyncEffectivityAbstraction
	 * @param context : ENOVIA Context
	 * @param iEnoEntity : Input Enovia Object or Relationship
	 * @return IVPLMCollabEffectivity effectivity capable object
	 * @throws VPLMIntegException : standard exception plus potential exception thrown by Business entity methods.
	 */
	public static IVPLMCollabEffectivity getSyncEffectivityAbstraction(Context context,VPLMBusEntity iEnoEntity) throws VPLMIntegException
	{
		// Anything that is not a VPLMBusObject is treated as a relationship. That choice decides
		// which base-type list is used for the fallback.
		Boolean isRel = true;
		if(iEnoEntity instanceof VPLMBusObject)
			isRel = false;
		
		return retrieveImplementedType(context,iEnoEntity.getBasicTypeName(),isRel);
	}

	/**
	 * method retrieveImplementedType
	 * @param context : ENOVIA Context
	 * @param type : Input Enovia Object or Relationship type
	 * @param isRel  : boolean Is object , or a relation
	 * @return IVPLMCollabEffectivity : an instance of the implementing class for the type or its nearest base type, or null if none
	 * @throws VPLMIntegException : standard exception plus error about impl type.
	 */
	private static IVPLMCollabEffectivity retrieveImplementedType(Context context,String type,boolean isRel) throws VPLMIntegException
	{
		String classFactoryName = getFactoryNameFromType(context,type);
		IVPLMCollabEffectivity result = null;
		try
		{
			// The implementing class needs an accessible no-argument constructor and must
			// implement IVPLMCollabEffectivity. Otherwise the call ends in a VPLMIntegException
			// that carries only the message.
			result = (IVPLMCollabEffectivity)Class.forName(classFactoryName).getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException ex1)
		{
			List<String> baseTypesList;
			if(isRel)
				baseTypesList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context,type);
			else
				baseTypesList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,type);

			// The fallback takes the entry after type in the base list, which is the nearest base
			// type. It recurses until a class is found or the list runs out, and then returns null
			// after a trace. If type is missing from the list, indexOf gives -1 and the walk
			// starts at the first entry.
			int iTypeId = baseTypesList.indexOf(type);

			if (baseTypesList.size() > (iTypeId + 1))
			{
				result = retrieveImplementedType(context,baseTypesList.get(iTypeId + 1),isRel);
			}
			else
			{
				VPLMIntegTraceUtil.trace(context, "IVPLMCollabEffectivity not implemented for type " + classFactoryName);
			}
		}
		catch (Exception e)
		{
			throw new VPLMIntegException("SyncEffAbstractionFactory.getSyncEffAbstraction Exception: " + " " + e.getMessage());
		}

		return result;
	}
	
	

	/**
	 * method getFactoryNameFromType
	 * @param context : ENOVIA Context
	 * @param type : Enovia Object type
	 * @return String : the name of the implemented class
	 */
	private static String getFactoryNameFromType(Context context,String type)
	{
		String typeClean = null;

		if (type.equals(IRPCNaming.TYPE_VPMREFERENCE) || type.equals(IRPCNaming.TYPE_ENOSTPRODUCT_REF))
		{
			// Both reference types share one implementation and never take the XML suffix.
			typeClean = "VPLMtyp_VPMReference";
		}
		else
		{
			// For example, type "Ab Cd/Ef" becomes "Ab_Cd_Ef". The suffix is then appended when it
			// is set and the type is not Part, giving "VPLMSyncEffectivityForAb_Cd_Ef" plus the
			// suffix.
			typeClean = type.replace(' ', '_');
			typeClean = typeClean.replace('/', '_');
			
			String suffixe = VPLMIntegrationEnvVariable.isXMLEffectivityActivate(context);

			if (suffixe != null && !type.equals(DomainConstants.TYPE_PART))
				typeClean += suffixe;
		}
		return "com.calnera.vplmintegration.impl.VPLMSyncEffectivityFor" + typeClean;
	}
}
