package com.lanvebex.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Shared base for the object synchronizers. It holds the filter keys and the static checks used to
 * classify an object before it is synchronized in either direction.
 */
public abstract class VPLMIntegSynchronizerObject {

	// FILTER
	public static final String	BUSINESS_OBJECT						= "BUSINESS_OBJECT";						// VPLM object
	public static final String	MAPPED_BUSINESS_OBJECT				= "MAPPED_BUSINESS_OBJECT";
	public static final String	MAPPED_REFERENCE_OBJECT				= "MAPPED_REFERENCE_OBJECT";
	public static final String	NAVIGATION_RELATIONSHIPS			= "NAVIGATION_RELATIONSHIPS";
	public static final String	PHANTOM_OBJECT						= "PHANTOM_OBJECT";							// ENO
																												// phantom
																												// objet
	public static final String	CHANGE_CONTROLLED_OBJECT			= "CHANGE_CONTROLLED_OBJECT";
	public static final String	VPLM_CONTROLLED_OBJECT				= "VPLM_CONTROLLED_OBJECT";					// objet
																												// ENO
																												// avec
																												// reference
																												// VPM
	public static final String	CLONE_OR_REVISION					= "CLONE_OR_REVISION";

	/**
	 * Source names compared case-insensitively in getStructureType. getApplicationTypeForObject
	 * only ever returns VPLM or WEB, never DEC.
	 */
	public static final String	SOURCE_VPLM							= "VPLM";
	public static final String	SOURCE_DEC							= "DEC";
	public static final String	SOURCE_WEB							= "WEB";

	public static final String	NAV_REL								= "NAV_REL";

	public static final String	MODEL_IDS_TO_ATTACH_MAP				= "MODEL_IDS_TO_ATTACH_MAP";
	public static final String	MODEL_IDS_TO_DETACH_MAP				= "MODEL_IDS_TO_DETACH_MAP";
	public static final String	EFFECTIVITY_TO_UPDATE_MAP			= "EFFECTIVITY_TO_UPDATE_MAP";
	public static final String	REFERENCED_MODEL_IDS				= "REFERENCED_MODEL_IDS";
	public static final String	FROM_TO_IDS_LIST_REL				= "FROM_TO_IDS_LIST_REL";
	public static final String	FROM_TO_IDS_LIST_BO					= "FROM_TO_IDS_LIST_BO";
	public static final String	CONTROL_STATUS						= "CONTROL_STATUS";
	public static final String	CONTROLLING_BO						= "CONTROLLING_BO";

	/**
	 * Type names listed by the CHANGE_OBJECT, FTR and LIBRARY entries of StructureTypes below and
	 * tested with matchWithTypes.
	 */
	public static final String	LIBRARIES							= "Libraries";
	public static final String	CLASSIFICATION						= "Classification";
	public static final String	LOGICAL_STRUCTURES					= "LOGICAL STRUCTURES";
	public static final String	PRODUCTS							= "Products";
	public static final String	PUEECO								= "PUE ECO";
	public static final String	CHANGEACTION						= "Change Action";
	public static final String	CHANGEORDER							= "Change Order";

	/**
	 * This enum is used to determine the business type of an object. This is necessary because the configuration of the common business
	 * objects between the VPLM Application and the EnoviaV6 MyBOM tabs is different,
	 * which requires the capacity to differentiate each type of objects handled by the Collaboration Framework.
	 *
	 */
	public enum StructureTypes
	{
		/**
		 * Constants built with no type (ECC, PRODUCTION, DEFAULT_VPM, DEFAULT_WEB) are never found
		 * by the type scan. They are reached only through the ENG refinement or the DEFAULT
		 * mapping fallback.
		 */
		ENG(
		DomainConstants.TYPE_PART),
		ECC,
		PRODUCTION,
		VPM_PS(
		IRPCNaming.TYPE_VPMREFERENCE),
		CHANGE_OBJECT(
		PUEECO, CHANGEACTION, CHANGEORDER),
		DEC(
		DomainConstants.TYPE_CAD_MODEL),
		FTR(
		LOGICAL_STRUCTURES, PRODUCTS),
		LIBRARY(
		LIBRARIES, CLASSIFICATION),
		CATALOG(
		IRPCNaming.TYPE_ENOFLD_CORE_REF),
		DEFAULT_VPM,
		DEFAULT_WEB;

		/**
		 * Held on the enum constant itself, so a value set by one call is shared by every later
		 * caller resolving to the same constant, and it is never reset.
		 */
		private String				m_applicationType	= null;
		private final Set<String>	m_types				= new HashSet<>();
		/**
		 * Keyed by basic type name and filled lazily. It stores only the type-scan result, before
		 * the ENG refinement, so a cached ENG is still refined for each object.
		 */
		private static final Map<String, StructureTypes> m_structureTypeCache = Collections.synchronizedMap(new HashMap<>());

		/**
		 * With no arguments the set stays empty.
		 */
		private StructureTypes(String... types)
		{
			m_types.addAll(Arrays.asList(types));
		}

		private void setApplicationType(String applicationType)
		{
			m_applicationType = applicationType;
		}

		public String getApplicationType()
		{
			return m_applicationType;
		}

		/**
		 * This method analyzes the business object in parameter to find out the type of business type it belongs to.
		 *
		 * @param context
		 *            User context.
		 * @param paramObject
		 *            The data structure containing all properties of the collaboration.
		 * @param busObj
		 *            The business object to inspect.
		 * @return structureType The structure type enum the business object belong to.
		 * @throws VPLMIntegException
		 */
		public static StructureTypes getStructureType(Context context, VPLMIntegParamObject paramObject, VPLMBusObject busObj)
				throws VPLMIntegException
		{
			StructureTypes structureType = null;

			// Step 1: We check with a hashmap to determine if the type was already found
			// to save time.
			structureType = m_structureTypeCache.get(busObj.getBasicTypeName());

			if(null == structureType)
			{
				// If not found, we loop on all structure types as beforehand defined and
				// retrieve the enum type containing at least one type name mapped to
				// the business object.
				for (StructureTypes tmpStrType : StructureTypes.values())
				{
					// The break leaves only this inner loop while the outer scan goes on. If
					// several constants match, the last one in declaration order wins and
					// overwrites the cache entry.
					for (String strType : tmpStrType.m_types)
					{
						if(busObj.matchWithTypes(strType))
						{
							structureType = tmpStrType;
							m_structureTypeCache.put(busObj.getBasicTypeName(), structureType);
							break;
						}
					}
				}
			}

			// An ENG part may be one of the following styles:
			// ENG (product engineering), PRODUCTION (EC part policy), ECC (Engineering
			// Central Configuration mode)
			if(structureType == StructureTypes.ENG)
			{
				try
				{
					// Configured status is tested before the policy, so a configured part is ECC
					// even under the EC Part policy. This refinement comes after the cache lookup
					// because it depends on the individual object, not on its type.
					if(isPartConfigured(context, busObj))
					{
						structureType = StructureTypes.ECC;
					}
					else if(busObj.getHandlerForADK().getPolicy(context).getName().equals(DomainConstants.POLICY_EC_PART))
					{
						structureType = StructureTypes.PRODUCTION;
					}
				}
				catch (MatrixException e)
				{
					throw new VPLMIntegException(e);
				}
			}

			// If the structure type is still undefined, the business mappings of both sides
			// of the collaboration decide between DEFAULT_VPM and DEFAULT_WEB.
			String applicationType = null;
			// The mapping lookup runs only when nothing matched yet or the constant has no
			// application type. Once a constant has one, later objects reuse it without checking
			// their own mappings.
			if((null != structureType && (structureType.getApplicationType() == null)) || (null == structureType))
			{
				applicationType = getApplicationTypeForObject(paramObject, busObj);
			}

			if((null == structureType) && (null != applicationType))
			{
				// Only VPLM and WEB lead to a default constant, compared ignoring case.
				if(applicationType.equalsIgnoreCase(SOURCE_VPLM))
				{
					structureType = StructureTypes.DEFAULT_VPM;
				}
				else if(applicationType.equalsIgnoreCase(SOURCE_WEB))
				{
					structureType = StructureTypes.DEFAULT_WEB;
				}
			}

			// Set only while still null. A null applicationType keeps it unset, so a later call
			// can still fill it.
			if((null != structureType) && (null == structureType.getApplicationType()))
			{
				structureType.setApplicationType(applicationType);
			}

			return structureType;// note that Application may not be define !!
		}
	}

	/**
	 * True only for a Part type when the factory returns an ECC modeler abstraction and that
	 * abstraction reports the object as configured. With no abstraction the result is false.
	 */
	public static boolean isPartConfigured(Context context, VPLMBusObject busObj) throws VPLMIntegException
	{
		boolean status = false;

		if(busObj.matchWithTypes(DomainConstants.TYPE_PART))
		{
			IVPLMSyncECCModelerAbstraction abstraction = ECCSyncAbstractionFactory.getECCSyncAbstraction();

			if(null != abstraction)
			{
				status = abstraction.isConfigured(context, busObj);
			}
		}

		return status;
	}

	public static boolean isPartFamily(Context context, VPLMBusObject busObj) throws VPLMIntegException
	{
		boolean bIsFamily = false;
		if (busObj.matchWithTypes(DomainConstants.TYPE_PART_FAMILY))
		{
			bIsFamily = true;
		}
		return bIsFamily;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any case. A missing attribute or any
	 * other value reads as having no configuration context.
	 */
	public static boolean hasConfigurationContext(VPLMBusObject config) throws VPLMIntegException
	{
		return Boolean.parseBoolean(config.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_HASCONFIGCONTEXT));
	}

	/**
	 * Call this util method to find out if the object or connection is a local object on the ENOVIA side.
	 *
	 * @param context
	 *            the Context of the logged user
	 * @param obj
	 *            Input Business object.
	 * @param conn
	 *            Input Relationship object.
	 * @return Boolean.
	 * @throws VPLMIntegException
	 */
	protected static boolean isLocalObjectInENG(Context context, VPLMBusObject obj, VPLMBusConnection conn) throws VPLMIntegException
	{
		return MatrixUtil.isENOLocalObject(context, obj, conn);
	}

	/**
	 * Retrieve the status indicating if the ENOVIA object is a phantom,
	 * i.e. it is not visible on the VPLM side.
	 *
	 * @param busObj
	 *            The object to be checked
	 * @return boolean true if the object is an ENOVIA Phantom
	 * @throws VPLMIntegException
	 */
	public static boolean isPhantomInENG(VPLMBusObject busObj) throws VPLMIntegException
	{
		return !MatrixUtil.isENOEntityVisibleInVPM(busObj);
	}

	/**
	 * Call this util method to find out if the object is not VPLM controlled while its connection is.
	 *
	 * @param context
	 *            the Context of the logged user
	 * @param paramObj
	 *            Input overall collaboration object.
	 * @param obj
	 *            Input Business object.
	 * @param conn
	 *            Input Connection object.
	 * @return Boolean.
	 * @throws VPLMIntegException
	 */
	protected static boolean isLocalObjectInVPLM(Context context, VPLMIntegParamObject paramObj, VPLMBusObject obj, VPLMBusConnection conn)
			throws VPLMIntegException
	{
		boolean result = false;

		// Both null gives false. Otherwise the object must be outside VPLM control while its
		// connection is under it.
		if((obj != null) || (conn != null))
		{
			result = !VPMUtil.isVPMControlledObject(context, obj) && VPMUtil.isVPMControlledConnection(context, paramObj, conn);
		}

		return result;
	}

	/**
	 * Retrieve the status indicating if the object is a phantom coming from VPLM side
	 * This phantom are not visible in BOM
	 *
	 * @param obj
	 *            The object to be checked
	 * @return boolean true if the object is VPLM Phantom
	 * @throws VPLMIntegException
	 */
	public static boolean isPhantomInVPLM(VPLMBusObject obj) throws VPLMIntegException
	{
		return !VPMUtil.isVPMEntityVisibleInBOM(obj);
	}

	/**
	 * Call this util method to find out if the relationship is a N:1 sync direction.
	 * If it is a N to 1 we may need to test if the object is already part a Config context
	 *
	 * @param context
	 *            the Context of the logged user
	 * @param paramObj
	 *            collaboration object.
	 * @param relVPLM
	 *            Input Relationship object.
	 * @return Boolean.
	 * @throws VPLMIntegException
	 */

	public static boolean isManyToOneSync(Context context, VPLMIntegParamObject paramObj, String relVPLM) throws VPLMIntegException
	{
		// Defaults to many-to-one, so a null or non-VPLM relationship type returns true.
		boolean result = true;

		if(relVPLM != null && IRPCNaming.isRelVPLMType(context, relVPLM))
		{
			try
			{
				// An unconfigured BOM mode instance, or a relationship with more than one mapped
				// attribute, makes the sync not N:1.
				if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context)){
					result = false;
				}
				else if(paramObj.getAttributeMappingForRel(context, relVPLM, false).size() > 1)
				{
					result = false;
				}
			}
			catch (VPLMIntegException e)
			{
				throw new VPLMIntegException(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Both type maps must hold a "DEFAULT" entry that is a Map keyed by type name. Returns null
	 * when the object matches neither.
	 */
	public static String getApplicationTypeForObject(VPLMIntegParamObject paramObj, VPLMBusObject busObj) throws VPLMIntegException
	{
		String applicationType = null;

		// The web-side map is checked first, so a type present in both DEFAULT maps is reported as
		// WEB. Scanning every entry gives the same result as stopping at the first match.
		for (Map.Entry entry : (Set<Map.Entry>) ((Map) paramObj.getM1toVPLMTypeMap().get("DEFAULT")).entrySet())
		{
			if(busObj.matchWithTypes((String) entry.getKey()))
			{
				applicationType = SOURCE_WEB;
			}
		}

		// The VPLM-side map is consulted only when no web-side type matched.
		if(null == applicationType)
		{
			for (Map.Entry entry : (Set<Map.Entry>) ((Map) paramObj.getVPLMtoM1TypeMap().get("DEFAULT")).entrySet())
			{
				if(busObj.matchWithTypes((String) entry.getKey()))
				{
					applicationType = SOURCE_VPLM;
				}
			}
		}

		return applicationType;
	}
}
