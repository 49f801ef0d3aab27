package com.calnera.vplmintegration.util;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncAdapterDEC;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * Core utility class, providing all services to manipulate the core dictionary.
 * 
 */
public final class VPLMxIntegDictionaryUtilities implements
		IVPLMSyncDictionaryUtilities {
	/**
	 * The constant names are compared through toString() against dictionary core type strings in
	 * getPLMType, so renaming a constant stops it matching.
	 */
	public enum coreTypes {PLMCoreReference, PLMCoreInstance, PLMCoreRepReference, PLMCoreRepInstance, PLMConnection, PLMPort};

	/** <modeler> -> <type list from modeler to root modeler> */
	private static final Map<String, List<String>> modelerInheritanceCache = 
		new HashMap<String, List<String>>(); 

	/** matrix type -> plm type */
	private static final Map<String, String> matrixTypeToVPLMTypeCache =
		new HashMap<String, String>();

	/**
	 * Convert given matrix attribute name to a VPLM attribute name.
	 * 
	 * @param szMatrixAttrName
	 *            name of attribute to convert
	 * @return name of converted attribute
	 */
	public static String convertMatrixAttrToVPLMAttr(final String szMatrixAttrName) {
		
		int iPosDot = -1;
		// With name mapping active, '/' still wins when the name holds one, and '.' is the
		// separator only when no '/' is present. With mapping inactive, only '/' counts.
		if(IRPCNaming.isNameMappingActive()){ 
			if (szMatrixAttrName.indexOf('/')>-1)
				iPosDot = szMatrixAttrName.lastIndexOf('/');
			else
				iPosDot = szMatrixAttrName.lastIndexOf('.');
		}
		else {
			iPosDot = szMatrixAttrName.lastIndexOf('/');
		}
		
		
		String szVPLMAttrName;
		// The test is > 0, not >= 0, so a separator in the first position leaves the name whole.
		// For example, "VPLMtyp/V_Name" gives "V_Name", but "/V_Name" is returned unchanged.
		if (iPosDot > 0)
			szVPLMAttrName = szMatrixAttrName.substring(iPosDot + 1);
		else
			szVPLMAttrName = szMatrixAttrName;
		return szVPLMAttrName;
	}

	/**
	 * Convert given matrix type to a VPLM type.
	 * 
	 * @param context
	 *            valid context
	 * @param szMatrixTypeName
	 *            name of matrix type to convert
	 * @return type as a MODELER/TYPE string, or null if type does not have a
	 *         dico mapping
	 */
	public static String convertMatrixTypeToVPLMType(Context context,
			String szMatrixTypeName) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");
		
		String strVPLMType = matrixTypeToVPLMTypeCache.get(szMatrixTypeName);
		// Only non-null results are cached, so a type with no dictionary mapping is looked up
		// again on every call. The key is the full matrix name as given, even when the lookup uses
		// the stripped name.
		if (null == strVPLMType) {
			if(!IRPCNaming.isNameMappingActive()){				
				// With no '/' present, lastIndexOf returns -1, so substring(0) keeps the whole
				// name.
				strVPLMType=szMatrixTypeName.substring(szMatrixTypeName.lastIndexOf('/')+1);
				strVPLMType = getDicoModelerAndTypeAsString(context, strVPLMType);
			}
			else{
				strVPLMType = getDicoModelerAndTypeAsString(context, szMatrixTypeName);				
			}
			if (null != strVPLMType)
				matrixTypeToVPLMTypeCache.put(szMatrixTypeName, strVPLMType);
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");		
		return strVPLMType;
	}

	/**
	 * Return inheritance hierarchy of a given modeler.
	 * 
	 * @param context
	 *            valid context
	 * @param szModeler
	 *            name of modeler to handle
	 * @return inheritance of modeler from given to root modeler
	 */
	public static List<String> getModelerInheritance(Context context, String szModeler) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getModelerInheritance");
		List<String> modelerHierarchy = modelerInheritanceCache.get(szModeler);
		if (null == modelerHierarchy) {
			modelerHierarchy = new ArrayList<String>(10);
			VPLMCoreDictionaryFactory dictionaryFactory;
			
			VPLMIntegTraceUtil.traceMethodCall(null,
					"VPLMxIntegDictionaryUtilities.getModelerInheritance",
					"VPLMCoreDictionaryFactory.createInstance"
					);
			dictionaryFactory = VPLMCoreDictionaryFactory.createInstance();
			VPLMIntegTraceUtil.traceMethodReturn(null,
					"VPLMxIntegDictionaryUtilities.getModelerInheritance",
					"VPLMCoreDictionaryFactory.createInstance",
					dictionaryFactory
					);			

			IVPLMCoreDictionary mxDico;
			VPLMIntegTraceUtil.traceMethodCall(null,
					"VPLMxIntegDictionaryUtilities.getModelerInheritance",
					dictionaryFactory.getClass().getSimpleName() + ".getDictionary" 
					);			
			
			mxDico = dictionaryFactory.getDictionary();
			
			VPLMIntegTraceUtil.traceMethodReturn(null,
					"VPLMxIntegDictionaryUtilities.getModelerInheritance",
					dictionaryFactory.getClass().getSimpleName() + ".getDictionary",
					mxDico
					);			
			
			IVPLMCoreDictionaryModeler modeler;
			// The walk starts at the given modeler and follows super-modeler names. It stops at
			// the first null name or unresolvable modeler, so element 0 is the given modeler and
			// the last element is the root.
			for (String szModelerName = szModeler;szModelerName!=null;) {
				VPLMIntegTraceUtil.traceMethodCall(null,
						"VPLMxIntegDictionaryUtilities.getModelerInheritance",
						mxDico.getClass().getSimpleName() + ".getModeler",
						szModelerName 
						);			
				modeler = mxDico.getModeler(context, szModelerName);
				VPLMIntegTraceUtil.traceMethodReturn(null,
						"VPLMxIntegDictionaryUtilities.getModelerInheritance",
						mxDico.getClass().getSimpleName() + ".getModeler",
						modeler 
						);			
				
				if (null == modeler)
					break;
				VPLMIntegTraceUtil.trace(null, "Adding modeler:" + modeler.getName(context));
				modelerHierarchy.add(modeler.getName(context));
				szModelerName = modeler.getSuperModelerName(context);
			}
			// An empty hierarchy is not cached, so an unknown modeler is looked up again on every
			// call. A cached list is the same instance handed to every caller.
			if (!modelerHierarchy.isEmpty())
				modelerInheritanceCache.put(szModeler, modelerHierarchy);
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getModelerInheritance");		
		return modelerHierarchy;
	}

	/**
	 * Returns the dictionary type of the given type (handles subscripted types)
	 * 
	 * @param context
	 *            valid context
	 * @param szTypeName
	 *            type name
	 * @return the dictionary Type
	 * @throws VPLMIntegException 
	 */

	public static IVPLMCoreDictionaryType getDicoType(Context context,
			String szTypeName) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getDicoType");
		
		VPLMCoreDictionaryFactory dictionaryFactory;
		
		VPLMIntegTraceUtil.traceMethodCall(
				context,
				"VPLMxIntegDictionaryUtilities.getDicoType",
				"VPLMCoreDictionaryFactory.createInstance"
				);
		dictionaryFactory = VPLMCoreDictionaryFactory.createInstance();
		VPLMIntegTraceUtil.traceMethodReturn(
				context,
				"VPLMxIntegDictionaryUtilities.getDicoType",
				"VPLMCoreDictionaryFactory.createInstance",
				dictionaryFactory
				);			

		IVPLMCoreDictionary mxDico;
		VPLMIntegTraceUtil.traceMethodCall(
				context,
				"VPLMxIntegDictionaryUtilities.getDicoType",
				dictionaryFactory.getClass().getSimpleName() + ".getDictionary"
				);			
		
		mxDico = dictionaryFactory.getDictionary();
		
		VPLMIntegTraceUtil.traceMethodReturn(
				context,
				"VPLMxIntegDictionaryUtilities.getDicoType",
				dictionaryFactory.getClass().getSimpleName() + ".getDictionary",
				mxDico
				);			

		IVPLMCoreDictionaryType ret;
		String szShortTypeName;
		// The prefix is stripped only when IRPCNaming recognises the name as a VPLM type. The
		// separator is '/' without mapping and '.' with mapping. If the separator is absent, the
		// full name is used.
		if (!IRPCNaming.isNameMappingActive()) {
			szShortTypeName = IRPCNaming.isVPLMType(context, szTypeName) ? szTypeName
					.substring(szTypeName.lastIndexOf('/') + 1)
					: szTypeName;
			ret = mxDico.getType(context, szShortTypeName);
		}
		else {
			szShortTypeName = IRPCNaming.isVPLMType(context, szTypeName) ? szTypeName
					.substring(szTypeName.lastIndexOf('.') + 1)
					: szTypeName;
			ret = mxDico.getType(context, szShortTypeName);

		}

		// This fallback is tried only when the short-name lookup found nothing and hybrid instance
		// creation is on. The dictionary is queried with the text before the first '/' of the
		// adapter's type. If that text holds no '/', substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		if (VPLMIntegrationEnvVariable
				.isHybridInstanceCreationEnabled(context) && null == ret) {
			final String sFormaType = VPLMIntegObjectSyncAdapterDEC
					.getVplmType(szTypeName);
			ret = mxDico.getType(context, sFormaType.substring(0, sFormaType
					.indexOf('/')));

		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getDicoType");		
		return ret;
	}

	/**
	 * Returns the MODELER/TYPE string of the dictionary type matching DEC
	 * subscripted N/V.
	 * 
	 * @param context
	 *            valid context
	 * @param szDecSubscript
	 *            Matrix value of DEC subscript
	 * @return MODELER/TYPE string
	 * @throws VPLMIntegException 
	 */
	public static String getDicoModelerAndTypeAsString(Context context,
			String szDecSubscript) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
		String szTypeNameOnly;
		
		// With mapping active, a name containing '/' is still split on '/', matching
		// convertMatrixAttrToVPLMAttr.
		if(!IRPCNaming.isNameMappingActive() || szDecSubscript.indexOf('/')>-1){
			szTypeNameOnly = IRPCNaming.isVPLMType(context, szDecSubscript) ? szDecSubscript
					.substring(szDecSubscript.lastIndexOf('/') + 1)
					: szDecSubscript;
		}
		else{			
			szTypeNameOnly = IRPCNaming.isVPLMType(context, szDecSubscript) ? szDecSubscript
					.substring(szDecSubscript.lastIndexOf('.') + 1)
					: szDecSubscript;
		}
			
		
		final IVPLMCoreDictionaryType dicoType = getDicoType(context,
				szTypeNameOnly);
		IVPLMCoreDictionaryModeler modeler = null;
		String szTypeName = "";
		// A regular dictionary type is preferred. The extension type is consulted only when no
		// type matched. If neither matches, modeler stays null and the method returns null.
		if (null != dicoType) {
			modeler = dicoType.getModeler(context);
			szTypeName = dicoType.getName(context);
		} else {
			IVPLMCoreDictionary mxDico;
			
			VPLMIntegTraceUtil.traceMethodCall(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					"VPLMCoreDictionaryFactory.createInstance"
					);
			
			VPLMCoreDictionaryFactory dictionaryFactory;
			dictionaryFactory = VPLMCoreDictionaryFactory.createInstance();
			
			VPLMIntegTraceUtil.traceMethodReturn(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					"VPLMCoreDictionaryFactory.createInstance",
					dictionaryFactory
					);			
			
			VPLMIntegTraceUtil.traceMethodCall(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					dictionaryFactory.getClass().getSimpleName() + ".getDictionary"
					);
			
			mxDico = dictionaryFactory.getDictionary();
			
			VPLMIntegTraceUtil.traceMethodReturn(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					dictionaryFactory.getClass().getSimpleName() + ".getDictionary",
					mxDico
					);			
			
			VPLMIntegTraceUtil.traceMethodCall(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					mxDico.getClass().getSimpleName() + ".getExtensionType",
					szTypeNameOnly
					);
			
			IVPLMCoreDictionaryExtensionType dicoExtensionType = mxDico
					.getExtensionType(context, szTypeNameOnly);
			
			VPLMIntegTraceUtil.traceMethodReturn(
					context,
					"VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString",
					mxDico.getClass().getSimpleName() + ".getExtensionType",
					dicoExtensionType
					);
			
			if (null != dicoExtensionType) {
				modeler = dicoExtensionType.getModeler(context);
				szTypeName = dicoExtensionType.getName(context);
			}
		}
		String szDicoModelerAndType = null;
		if (null != modeler) {
			// The result has the form MODELER/TYPE, for example "M1/T1" for type T1 in modeler M1.
			szDicoModelerAndType = new StringBuffer(modeler.getName(context)).append('/').append(szTypeName).toString();
			VPLMIntegTraceUtil.trace(null, "{MODELER/TYPE}:" + szDicoModelerAndType);
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
		return szDicoModelerAndType;
	}

	/**
	 * 
	 * @param context
	 *            a valid Matrix Context
	 * @param attribute
	 *            the attribute for which the name is needed.
	 * 
	 * @return The attribute name as it is stored in the Dictionary.
	 *         null if the input attribute is null.
	 */
	public static String getDictionaryAttributeName(Context context,
			IVPLMCoreDictionaryAttribute attribute) {
		// A null attribute yields null instead of an exception.
		String szDictionaryAttributeName = null;
		if (null != attribute)
		{
			szDictionaryAttributeName = attribute.getName(context);
		}
		
		return szDictionaryAttributeName;
	}
	
	/**
	 * 
	 * @param context
	 *           A valid Matrix Context
	 * @param customType
	 *           The "Customer Synonyme" name of the type.
	 * 
	 * @param rMetier
	 *           Core type used to select the PLM type
	 * 
	 * @return The Internal PLM Type associated to this synonyme.
	 * */
	public static String getVPLMTypeFromCustoName(final Context context, final String customType, final coreTypes rMetier){
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName");
		String plmType=getPLMType(context, customType, rMetier);

		String buffer="VPLMtyp/";
		// indexOf, not lastIndexOf, drops only the part up to the first '/'. A name without '/'
		// gives index -1 + 1 = 0 and stays whole, so "Foo" becomes "VPLMtyp/Foo" when mapping is
		// inactive.
		if(!IRPCNaming.isNameMappingActive())
			plmType = buffer.concat(plmType.substring(plmType.indexOf('/')+1));
		else
			plmType = plmType.substring(plmType.indexOf('/')+1);
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName");
		return plmType;
		
	}
	
	/**
	 * 	Method to obtain the PLM type to create an object from a matrix type
	 * 
	 *   @param context
	 *           A valid Matrix Context
	 *   @param NameType
	 * 			 Customer synonym type name
	 * 	 @param rMetier
	 * 			 Business rule relative to the type
	 * @return the matching PLM type, or the given name if none matches
	 */
	public static String getPLMType(final Context context,final String NameType,final coreTypes rMetier){
		String PlmType=null;
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getPLMType");
		VPLMIntegTraceUtil.traceMethodCall(
				null,
				"VPLMxIntegDictionaryUtilities.getPLMType",
				"VPLMCoreDictionaryFactory.createInstance"
				);			
		
		VPLMCoreDictionaryFactory dictionaryFactory;
		dictionaryFactory= VPLMCoreDictionaryFactory.createInstance();
		
		VPLMIntegTraceUtil.traceMethodReturn(
				null,
				"VPLMxIntegDictionaryUtilities.getPLMType",
				"VPLMCoreDictionaryFactory.createInstance",
				dictionaryFactory
				);			
		
		VPLMIntegTraceUtil.traceMethodCall(
				null,
				"VPLMxIntegDictionaryUtilities.getPLMType",
				dictionaryFactory.getClass().getSimpleName() + ".getDictionary"
				);			
		
		IVPLMCoreDictionary mxDico = dictionaryFactory.getDictionary();
		
		VPLMIntegTraceUtil.traceMethodReturn(
				null,
				"VPLMxIntegDictionaryUtilities.getPLMType",
				dictionaryFactory.getClass().getSimpleName() + ".getDictionary",
				mxDico
				);			

		VPLMIntegTraceUtil.traceMethodCall(
				null,
				"VPLMxIntegDictionaryUtilities.getPLMType",
				mxDico.getClass().getSimpleName() + ".getModelers"
				);			
		
		// The customer synonym is looked up as a modeler name, not as a type name. Its types are
		// then filtered by core type.
		IVPLMCoreDictionaryModeler PLMCoreModeler=mxDico.getModeler(NameType);
		
		if(null != PLMCoreModeler){
			List types= PLMCoreModeler.getTypes();
			Iterator itrLst = types.iterator();
			IVPLMCoreDictionaryType type;
			String transCoreType;
			while(itrLst.hasNext()){
				type = (IVPLMCoreDictionaryType)itrLst.next();
				transCoreType=type.getCoreType(context);
				boolean isEqual;
				// Both sides are trimmed but compared case-sensitively, so the coreTypes constant
				// names must spell the dictionary core type strings exactly.
				isEqual=transCoreType.trim().equals(rMetier.toString().trim());
				// Among types whose core type equals rMetier, a type named exactly like NameType
				// wins and ends the scan. Otherwise the first match in list order is kept, because
				// later matches do not overwrite PlmType.
				if(isEqual){
					if(type.getName(context).equals(NameType)){
						PlmType=type.getName(context);
						break;
					}else if(PlmType==null){
						PlmType=type.getName(context);
					}
				}
			}
		}
		//pas de match, un directe
		if(PlmType==null)
			PlmType=NameType;
		
		VPLMIntegTraceUtil.trace(null, "<<  VPLMxIntegDictionaryUtilities.getPLMType");
		return PlmType;
	}
	
	
	
	/**
	 * Returns the TypeName converted from MQL to PLM
	 *
	 * @param context MQL context
	 * @param szTypeName MQL or PLM name
	 * @param sTypeId Type ID
	 * @return String object
	 */
	public static String getPLMTypeName(Context context, String szTypeName, int sTypeId){
		return PLMDictionaryServices.getPLMType(context, szTypeName, sTypeId);
	}
	
	/**
	 * Returns the types list from given type to root type.
	 *
	 * @param context MQL context
	 * @param szTypeName MQL or PLM type name
	 * @return list of types
	 */
	public static List<String> getBaseTypesList(Context context, String szTypeName) throws VPLMIntegException {
		// Null or empty input gives an empty list without touching the database.
		if (null == szTypeName || szTypeName.isEmpty())
			return new ArrayList<String>(0);
		
		BusinessType type = new BusinessType(szTypeName, new Vault(""));
		try {
			// Recursion is depth-first: the given type comes first, then each parent's full chain
			// in parent order. A type reached through two parents appears more than once.
			final List<String> parents = type.getParents(context);
			// The capacity counts the type and its direct parents only; deeper ancestors grow the
			// list.
			final List<String> typesList = new ArrayList<String>(parents.size() + 1);
			typesList.add(szTypeName);
			
			for (String szParentType : parents)
				typesList.addAll(getBaseTypesList(context, szParentType));
			
			return typesList;
			
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * Returns the relationship types list from given type to root type.
	 *
	 * @param context MQL context
	 * @param szRelTypeName MQL or PLM type name
	 * @return list of types
	 */
	public static List<String> getBaseRelTypesList(Context context, String szRelTypeName) throws VPLMIntegException {
		RelationshipType type = new RelationshipType(szRelTypeName);
		try {
			// There is no null or empty guard here, unlike getBaseTypesList.
			final List<String> parents = type.getParents(context);
			final List<String> typesList = new ArrayList<String>(parents.size() + 1);
			typesList.add(szRelTypeName);
			
			for (String szParentType : parents)
				typesList.addAll(getBaseRelTypesList(context, szParentType));
			
			return typesList;
			
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * Checks if the type is an instance of the specified type. 
	 *
	 * @param context MQL context
	 * @param szTypeName MQL or PLM type name
	 * @param szBaseTypeName Base type name
	 * @return true if the type is an instance of the specified type, false otherwise
	 */
	public static boolean isKindOf(Context context, String szTypeName, String szBaseTypeName) throws VPLMIntegException {
		// Null or empty names on either side always give false.
		if (null == szTypeName || szTypeName.isEmpty() || null == szBaseTypeName || szBaseTypeName.isEmpty())
			return false;
		
		// Equal names return true without a database lookup, even if the type does not exist.
		if (szTypeName.equals(szBaseTypeName))
			return true;
		
		return getBaseTypesList(context, szTypeName).contains(szBaseTypeName);
	}
	
	/**
	 * Checks if the relationship type is the specified one or derives from it.
	 */
	public static boolean isKindOfRel(Context context, String szRelName, String szBaseRelName) throws VPLMIntegException {
		return getBaseRelTypesList(context, szRelName).contains(szBaseRelName);
	}

	/**
	 * Checks if the navigation object or connection is of the specified type or derived from it.
	 */
	public static boolean isNavBusKindOf(Context context, IOxIdentifiable navBus, String szType) throws VPLMIntegException {
		return isPIdKindOf(context, navBus.getOxid().getPhysicalid(), szType);
	}

	/**
	 * Return true if the type inherit from the associated base type
	 * 
	 * @param sType the type
	 * @param sBaseType the base type to check.
	 * @param context, valid context
	 * 
	 * @return boolean
	 */
	public static boolean inheritsFromType(final Context context, final String sType, final String sBaseType) {
        return PLMDictionaryServices.inheritFromType(context, sType, sBaseType);
    }
	
	
	// Looks up the attribute on the dictionary type, falling back to the extension type
	private static IVPLMCoreDictionaryAttribute getDictionaryAttribute(Context context, String sType, String sAttribute) {
		VPLMIntegTraceUtil.traceMethodCall(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				"VPLMCoreDictionaryFactory.createInstance"
				);			
		
		VPLMCoreDictionaryFactory vplmDictionnaryHelper;
		vplmDictionnaryHelper = VPLMCoreDictionaryFactory.createInstance();
		VPLMIntegTraceUtil.traceMethodReturn(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				"VPLMCoreDictionaryFactory.createInstance",
				vplmDictionnaryHelper
				);			

		VPLMIntegTraceUtil.traceMethodCall(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				vplmDictionnaryHelper.getClass().getSimpleName() + ".getDictionary"
				);			
		
		IVPLMCoreDictionary vplmDictionnary = vplmDictionnaryHelper.getDictionary();
		VPLMIntegTraceUtil.traceMethodReturn(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				vplmDictionnaryHelper.getClass().getSimpleName() + ".getDictionary",
				vplmDictionnary
				);			

		// Everything up to the last '/' is dropped, so a MODELER/TYPE string and a bare type name
		// resolve the same way.
		sType = sType.substring(sType.lastIndexOf('/') + 1);
		
		IVPLMCoreDictionaryType type;
		
		VPLMIntegTraceUtil.traceMethodCall(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				vplmDictionnary.getClass().getSimpleName() + ".getType",
				sType
				);			
		
		type = vplmDictionnary.getType(context, sType);
		
		VPLMIntegTraceUtil.traceMethodReturn(null,
				"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
				vplmDictionnary.getClass().getSimpleName() + ".getType",
				type
				);			
		
		// The extension type is searched only when no regular type has this name. If neither
		// exists the method returns null. A found type that lacks the attribute yields whatever
		// getAttribute returns.
		if (null == type)
		{
			IVPLMCoreDictionaryExtensionType extensionType;			
		
			VPLMIntegTraceUtil.traceMethodCall(null,
					"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
					vplmDictionnary.getClass().getSimpleName() + ".getExtensionType",
					sType
					);			
			
			extensionType = vplmDictionnary.getExtensionType(context, sType);
			
			VPLMIntegTraceUtil.traceMethodReturn(null,
					"VPLMxIntegDictionaryUtilities.getDictionaryAttribute",
					vplmDictionnary.getClass().getSimpleName() + ".getExtensionType",
					extensionType
					);			
					
			if (null != extensionType)
				return extensionType.getAttribute(context, sAttribute);
		}
		else
			return type.getAttribute(context, sAttribute);
		
		return null;
	}
	
	/**
	 * Returns maximum length of the given attribute of the given type.  
	 *
	 * @param context MQL context
	 * @param sType MQL or PLM type
	 * @param sAttribute Given attribute
	 * @return maximum length of the given attribute
	 */
	public static int getAttribteMaxLength(Context context, String sType, String sAttribute) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getAttribteMaxLength");		
		
		int iMaxLength = -1;
		
		IVPLMCoreDictionaryAttribute attribute = getDictionaryAttribute(context, sType, sAttribute);
		// An attribute that cannot be resolved and non-String attributes return -1. A non-numeric
		// max length makes parseInt throw NumberFormatException.
		if (null != attribute && attribute.getAttributeType(context).equalsIgnoreCase("String"))
			iMaxLength = Integer.parseInt(attribute.getMaxLength(context));
		
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getAttribteMaxLength");		
		return iMaxLength;
	}
	
	/**
	 * Returns true if the given attribute of the given type is a Date type. 
	 *
	 * @param context MQL context
	 * @param sType MQL or PLM type
	 * @param sAttribute Given attribute
	 * @return true if the given attribute is a Date type
	 */
	public static boolean isDateAttribute(Context context, String sType, String sAttribute) {
		IVPLMCoreDictionaryAttribute attribute = getDictionaryAttribute(context, sType, sAttribute);
		// An attribute that cannot be resolved is not a Date. The comparison ignores case.
		return null != attribute && attribute.getAttributeType(context).equalsIgnoreCase("Date");
	}
	
	/**
	 * Returns true if the given attribute is an enum. 
	 *
	 * @param context MQL context
	 * @param sType MQL or PLM type
	 * @param sAttribute Given attribute
	 * @return true if the given attribute is an enum, false otherwise
	 */
	public static boolean isEnumAttribute(Context context, String sType, String sAttribute) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.isEnumAttribute");		
		
		boolean bIsEnum = false;
		
		IVPLMCoreDictionaryAttribute attribute = getDictionaryAttribute(context, sType, sAttribute);
		// An attribute that cannot be resolved counts as not an enum.
		if (null != attribute)
			bIsEnum = attribute.isEnumType(context);

		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.isEnumAttribute");		
		return bIsEnum;
	}
	
	/**
	 * Maps a display value to its numeric enum value through PLMDictionaryServices. The reverse
	 * mapping is the overload below.
	 */
	public static int getEnumValue(Context context, String szType, String szAttributeName, String szValue) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getEnumValue");
		int iEnumValue = PLMDictionaryServices.getEnumValue(context, szType, szAttributeName, szValue);
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
		return iEnumValue;
	}
	
	public static String getEnumValue(Context context, String szType, String szAttributeName, int iEnumValue) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getEnumValue");
		String szEnumValue = PLMDictionaryServices.getEnumValue(context, szType, szAttributeName, iEnumValue);
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
		return szEnumValue;
	}
	
	/**
	 * Returns dictionary MODELER/TYPE string for a given type.
	 * 
	 * @param szType type on which the dictionary MODELER/TYPE string is required
	 *  
	 * @return a list with a {szTypeName} string containing dictionary MODELER/TYPE for a given type, and
	 * 	         the CoreType of the Matrix Type relative to {szTypeName}
	 */
	@Deprecated
	public List<String> getDicoModelerTypeAndCoreType(String szType) {
		VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
		List<String> dicoModelerTypeAndCoreType = null;
		
		String szTypeName = getDicoModelerAndTypeAsString(szType);

		final IVPLMCoreDictionaryType dicoType = getDicoType(szType);
		
		//récupération du CoreType
		final String coreType = null != dicoType ? dicoType.getCoreType() : null;
		VPLMIntegTraceUtil.trace(null, "{coreType}:" + coreType);
		
		// Null is returned unless both parts are known. Otherwise index 0 holds MODELER/TYPE and
		// index 1 holds the core type.
		if(null != szTypeName && null != coreType){
			dicoModelerTypeAndCoreType = new Vector<String>(2);
			dicoModelerTypeAndCoreType.add(szTypeName);
			dicoModelerTypeAndCoreType.add(coreType);
		}
		VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
		return dicoModelerTypeAndCoreType;		
	}

	/**
	 * Returns the type of the given type (handles subscripted types)
	 * @param szTypeName type name
	 * @return the dictionary Type
	 */
	private static IVPLMCoreDictionaryType getDicoType(String szTypeName) {
		VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");
		IVPLMCoreDictionary mxDico = VPLMCoreDictionaryFactory.createInstance()
				.getDictionary();
		// Only names starting with "VPLMtyp" are stripped after the last '/'. Other names,
		// including MODELER/TYPE strings, are looked up unchanged.
		final IVPLMCoreDictionaryType ret = mxDico
				.getType(szTypeName.startsWith("VPLMtyp") ? szTypeName.substring(szTypeName
						.lastIndexOf('/') + 1)
						: szTypeName);

		VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");
		return ret;
	}

	/**
	 * Returns the dictionary MODELER/TYPE string of the dictionary type matching DEC
	 * (handles subscripted N/V)
	 * 
	 * @return MODELER/TYPE string
	 */
	private static String getDicoModelerAndTypeAsString(String szTypeName) {
		VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
		String szTypeNameOnly;
		String szDicoModelerAndType = null;
		
		// The stripped name no longer starts with "VPLMtyp", so getDicoType's own stripping leaves
		// it unchanged.
		szTypeNameOnly = szTypeName.startsWith("VPLMtyp") ? szTypeName
				.substring(szTypeName.lastIndexOf('/') + 1)
				: szTypeName;
			
		final IVPLMCoreDictionaryType dicoType = getDicoType(szTypeNameOnly);
		IVPLMCoreDictionaryModeler modeler = null;
		String szTypeName2 = "";

		if (null != dicoType) {
			modeler = dicoType.getModeler();
			szTypeName2 = dicoType.getName();
			
		} else {
			IVPLMCoreDictionary mxDico = VPLMCoreDictionaryFactory
					.createInstance().getDictionary();
			final IVPLMCoreDictionaryExtensionType dicoExtensionType = mxDico
					.getExtensionType(szTypeNameOnly);
			if (null != dicoExtensionType) {
				modeler = dicoExtensionType.getModeler();
				szTypeName2 = dicoExtensionType.getName();
			}
		}

		if (null != modeler) {			
			szDicoModelerAndType = new StringBuffer(
					modeler.getName()).append('/').append(szTypeName2).toString();
			VPLMIntegTraceUtil.trace(null, "{MODELER/TYPE}:" + szDicoModelerAndType);
		}
		
		VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");		
		return szDicoModelerAndType;
	}

	/**
	 * Determine whether an object designated by a PhysicalID is the specified type or derived from the specified type.
	 *
	 * @param context MQL context
	 * @param szPID PID of a given object 
	 * @param szType given type
	 * @return true if the type is the given type or derived from this type, false otherwise
	 * @throws VPLMIntegException if the lookup or the type check fails
	 */
	public static boolean isPIdKindOf(Context context, String szPID, String szType) throws VPLMIntegException {
		boolean bIsKindOf = false;
		
		Oxid oxid = null;
		try {
			oxid = IdentificationServicesProvider.getOxidService().getOxidFromPid(context, szPID);
		} catch (RuntimeException e) {
			throw new VPLMIntegException(e);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		try {
			// A PID that resolves to no object gives false rather than an error.
			if (null == oxid)
				return bIsKindOf;
			
			boolean bBO = oxid.getKind().equals(BaseKind.businessobject);
			boolean bConn = oxid.getKind().equals(BaseKind.connection);
			// Business objects go through isKindOf. Connections are matched against their
			// relationship chain, which includes the type itself. Any other kind yields false.
			if (bBO) {
				bIsKindOf = isKindOf(context, oxid.getType(), szType);
			} else if (bConn) {
				List<String> baseTypes = getBaseRelTypesList(context, oxid.getType());
				if (baseTypes.contains(szType))
					return true;
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
			
		return bIsKindOf;
	}
	
	/**
	 * Return true if an attribute is an extension attribute
	 * 
	 * @param szType the type
	 * @param szAttributeName the attribute name to check.
	 * @param context, valid context
	 * 
	 * @return boolean
	 */
	public static boolean isExtensionAttribute(final Context context, String szType, final String szAttributeName){
		IVPLMCoreDictionaryAttribute attribute = getDictionaryAttribute(context, szType, szAttributeName);
		// The attribute must resolve. The result is true only when it belongs to an extension
		// type.
		return null != attribute.getExtensionType(context);
	}
	
}
