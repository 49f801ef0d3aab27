/*
 * Copies one mapped attribute value from a source business object to a destination, either onto
 * the destination object itself or onto a VPLM entity definition. Each update path requires both
 * entities to be VPLMBusObject and the destination's base types or interfaces to contain the
 * target type. It then computes the source value with getMappedValue and writes only when that
 * value differs from the current destination value, appending the new and old values to a
 * caller-supplied report list. getMappedValue either evaluates an expression tree over system
 * ("$$...$$") and regular attribute values or reads one attribute, translating enum values on the
 * way. A mass attribute is rescaled by a multiplier taken from the legacy environment flag or from
 * an MQL dimension query.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Holds no state of its own; it reads the inherited mapping fields _fromAttribute, _toAttribute,
 * _toType, _toCompute and _treeRoot.
 */
public class VPLMIntegBOAttributeMapInfo extends VPLMIntegAttributeMapInfo {

	/**
	 * All mapping parsing is left to the superclass, which receives the raw line and the context.
	 */
	public VPLMIntegBOAttributeMapInfo(String l_aline, Context Ictx) throws VPLMIntegException {
		super(l_aline, Ictx);

	}

	@Override
	public boolean updateAttribute(Context Ictx, VPLMBusEntity src_bo, VPLMBusEntity dest_bo) throws VPLMIntegException {
		// The report list is a throwaway ArrayList, so the recorded old and new values are
		// discarded and only the returned flag reaches the caller.
		return updateAttribute(Ictx, src_bo, dest_bo, new ArrayList());
	}

	@Override
	public boolean updateExtAttribute(Context Ictx, VPLMBusEntity src_bo, VPLMBusEntity dest_bo, PLMxEntityDef vplm)
			throws VPLMIntegException {
		// Delegates with a discarded report list, as the other short overloads do.
		return updateExtAttribute(Ictx, src_bo, dest_bo, vplm, new ArrayList());
	}

	@Override
	public boolean updateAttribute(final Context ictx, final VPLMBusEntity srcBO, final VPLMBusEntity destBO, final PLMxEntityDef vplmRefObj)
			throws VPLMIntegException {
		// Same delegation as above, keeping the VPLM reference object for the write.
		return updateAttribute(ictx, srcBO, destBO, vplmRefObj, new ArrayList());
	}

	@Override
	public boolean updateAttribute(Context Ictx, VPLMBusEntity src_bob, VPLMBusEntity dest_bob, List<String> listFromToAttrList) throws VPLMIntegException {

		// A source or destination that is not a VPLMBusObject counts as "nothing updated" rather
		// than as an error.
		if (!(src_bob instanceof VPLMBusObject) || !(dest_bob instanceof VPLMBusObject))
			return false;

		VPLMIntegTraceUtil.trace(Ictx, "From Attribute: " + _fromAttribute);
		VPLMIntegTraceUtil.trace(Ictx, "To Attribute: " + _toAttribute);

		VPLMBusObject src_bo = (VPLMBusObject) src_bob;
		VPLMBusObject dest_bo = (VPLMBusObject) dest_bob;
		boolean isUpdate = false;

		// call of get value only on synchronisable attributes
		List l_base = VPLMxIntegDictionaryUtilities.getBaseTypesList(Ictx, dest_bo.getBasicTypeName());
		Set l_interface = dest_bob.getInterfaces();

		// The base type list is matched by a substring test on its toString() form, while the
		// interface set needs an exact member.
		if (!l_base.toString().contains(_toType) && !l_interface.contains(_toType))
			return false;

		String val = getMappedValue(Ictx, src_bob);
		
		//to manage synchro of attribute "V_WCG_DEC_MASS". The value is converted with a mass multiplier (Engineering ==> Weight Collaboration)
		if(_fromAttribute.equalsIgnoreCase(IRPCNaming.ATTRIB_V_WCG_DEC_MASS)) {
			// The mass conversion runs before the comparison below, so the destination is compared
			// with the scaled value, not the raw one.
			val = managedAttributeDecMass(Ictx , val , _toAttribute);
		}
		

		// Keeps the destination value from before the write so it can be reported as the old
		// value.
		String currentVal = "";

		// managmeent des valeurs physique d'attribut
		if (_toAttribute.indexOf("$$") == 0) {
			// on recupere la valeur en mode no convert (c a d, que l'on doit pas convertir la date en mode client!)
			currentVal = getSystemAttributeValue(Ictx, dest_bo, _toAttribute);
			// la valeur n a pas changee
			if (val.equals(currentVal))
				return false;
			// The character check runs before the write, so a value it rejects throws
			// VPLMIntegException and leaves the destination untouched.
			checkInvalidCharsInBusObjAttributes(Ictx, _toAttribute, val, src_bo);
			setSystemAttributeValue(Ictx, dest_bo, _toAttribute, val);
			// new and old values are added for the execution report
			if(val.equals(""))
				listFromToAttrList.add("\"\"");
			else
				listFromToAttrList.add(val);
			
			// The old value is appended after the new one, so each update adds exactly two entries
			// in the order new, old; an empty value is recorded as two quote characters so it
			// stays visible in the report.
			if(currentVal.equals(""))
				listFromToAttrList.add("\"\"");
			else
				listFromToAttrList.add(currentVal);

			isUpdate = true;

		} else {
			// Names without a leading "$$" are ordinary attributes, read and written directly on
			// the object.
			currentVal = dest_bo.getAttributeValue(_toAttribute);
			// val ne change pas, pas de modif
			if (val.equals(currentVal))
				return false;

			checkInvalidCharsInBusObjAttributes(Ictx, _toAttribute, val, src_bo);
			dest_bo.setAttributeValue(_toAttribute, val);
			// new and old values are added for the execution report
			if(val.equals(""))
				listFromToAttrList.add("\"\"");
			else
				listFromToAttrList.add(val);
			
			if(currentVal.equals(""))
				listFromToAttrList.add("\"\"");
			else
				listFromToAttrList.add(currentVal);

			isUpdate = true;
		}
		// True only when a write happened; an unchanged value has already returned false.
		return isUpdate;
	}
	
	/**
	 * Method to get dimension at ENG Attribute level
	 * @param Ictx
	 * @param attributeName
	 * @return the dimension of the attribute, or null if the query failed
	 * @throws VPLMIntegException 
	 */
	private static String getDimensionForMassAttribute(Context Ictx , String attributeName) throws VPLMIntegException {
		String	dimension = null;
		int		status    = 0;

		// The query uses $1 and $2 placeholders filled from param, so the attribute name is passed
		// as an argument rather than spliced into the MQL text.
		MQLCommand mlq = new MQLCommand();
		// query template to use
		String query = "print attribute $1 select $2 dump;";

		// attribute to print in select parameter
		String[] param = new String[] { attributeName, "dimension" };

		// execute the query using syntax pattern mentioned above
		try {
			// A false result from executeCommand leaves status at 0, and the method then returns
			// null instead of a dimension.
			status = (mlq.executeCommand(Ictx, query, param) ? 1 : 0);
		}
		catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}


		// check status
		if (status == 1) {
			// get the dimension on the attribute
			dimension = mlq.getResult().trim();
		}
		
		return dimension;
	}
	
	/**
	 * Method to get the multiplier at dimension level for a unit
	 * @param Ictx
	 * @param dimensionLabel
	 * @param unitName
	 * @return the multiplier of the unit, 1 if the query failed
	 * @throws VPLMIntegException 
	 */
	private static double getMultiplierInDimensionForUnit(Context Ictx , String dimensionLabel , String unitName) throws VPLMIntegException {
		// Starts at 1, so a failed query leaves the caller's value unscaled.
		double multiplier = 1;
		
		String	value     = null;
		int		status    = 0;
		
		// attribute to print
		String attribute = "unit[" + unitName + "].multiplier";

		// query template to use
		String query = "print dimension $1 select $2 dump;";

		// attribute to print in select parameter
		String[] param = new String[] { dimensionLabel, attribute };

		// instanciate MQLCommand object
		MQLCommand mlq = new MQLCommand();

		// execute the query using syntax pattern mentioned above
		try {
			// The select asks for the multiplier of the named unit inside the dimension; for
			// example, dimension D and unit "kg" select unit[kg].multiplier on D.
			status = (mlq.executeCommand(Ictx, query, param) ? 1 : 0);
		}
		catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}


		// check status
		if (status == 1) {
			// actual value as string
			value = mlq.getResult();

			// get the multiplier in dimension for the unit
			multiplier = Double.valueOf(value);
		}
		
		// On success the raw result was parsed with Double.valueOf, so a result of "1000" gives
		// 1000.0, and a non-numeric result throws NumberFormatException.
		return multiplier;
	}

	@Override
	public boolean updateExtAttribute(Context Ictx, VPLMBusEntity src_bob, VPLMBusEntity dest_bob, PLMxEntityDef vplm,
			List<String> strListSrcDestNoArr) throws VPLMIntegException {
		if (!(src_bob instanceof VPLMBusObject) || !(dest_bob instanceof VPLMBusObject))
			return false;

		// we do not manage V_M1ReqId
		if (_toAttribute.indexOf("V_M1ReqId") > 0)
			return false;

		VPLMBusObject src_bo = (VPLMBusObject) src_bob;
		VPLMBusObject dest_bo = (VPLMBusObject) dest_bob;
		
		boolean isUpdate = false;

		List l_base = VPLMxIntegDictionaryUtilities.getBaseTypesList(Ictx, dest_bo.getBasicTypeName());
		// Here the interface set is checked first and the base type list second, still by
		// substring on its string form.
		boolean l_interface = dest_bob.getInterfaces().contains(_toType);

		if (!l_interface && !l_base.toString().contains(_toType))
			return false;

		String l_aStrVal = getMappedValue(Ictx, src_bob);
		String dest_val = dest_bo.getAttributeValue(_toAttribute);
		// The truncation suffix comes from the resource bundle and is fetched even when no
		// truncation is needed.
		String truncatedTemplate = VPLMIntegrationReporter.getMessage(Ictx,
				"emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[0]);
		
		String l_strDestType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(Ictx, _toType);
		String l_strDestAtr = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);
		
		// The length limit is looked up under the VPLM names of the target type and attribute; a
		// limit of zero or less means no truncation.
		int maxlength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(Ictx, l_strDestType, l_strDestAtr);
		// The kept prefix leaves room for the suffix and one space; for example, with a limit of
		// 10 and a 3-character suffix, 6 characters are kept and the result is 9 characters long.
		if (maxlength > 0 && l_aStrVal.length() > maxlength)
			l_aStrVal = l_aStrVal.substring(0, maxlength - truncatedTemplate.length() -1) + truncatedTemplate; //-1 to count -> ' ' (space)

		try {
			// The possibly truncated value is compared with the raw destination value before any
			// date conversion, so date values are compared in their unconverted form.
			if (!l_aStrVal.equals(dest_val)) {
				// l_strDestAtr = Desp, Title, ...,
				// l_strDestType = VPMVirtualDocument, PLMCkgReference,...
				String destType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(Ictx, _toType);
				// Builds the "Ext(type).attribute" form, which is used only when the dictionary
				// marks the attribute as an extension.
				StringBuffer buf = new StringBuffer();
				
				buf.append("Ext(");
				buf.append(destType);
				buf.append(").");
				buf.append(l_strDestAtr);
				
				//We check if toAttribute is a DateType, if Yes We Update it with a timestamp
				if (VPLMxIntegDictionaryUtilities.isDateAttribute(Ictx, destType, l_strDestAtr)) {
					// The timestamp replaces the value after the comparison, so both the write and
					// the report use the converted text.
					l_aStrVal = VPMUtil.convertDateToTimestamp(Ictx, l_aStrVal);
				}
				
				//Here we check if the attribute is standard or extension: an extension attribute is passed as Ext(type).attribute,
				//a standard attribute is passed directly by its name.
				boolean isExtensionAtrribute = VPLMxIntegDictionaryUtilities.isExtensionAttribute(Ictx, destType, l_strDestAtr);
				String AttributeNameToPass;
				
				// A standard attribute is passed by its bare VPLM name.
				if(isExtensionAtrribute == false) {
					AttributeNameToPass = l_strDestAtr;
				}else {
					AttributeNameToPass = buf.toString();
				}
				
				// The write goes to the VPLM entity; dest_bo only supplies the current value and
				// the type check.
				vplm.updateAttribute(AttributeNameToPass, l_aStrVal);
				
				if(l_aStrVal.equals(""))
					strListSrcDestNoArr.add("\"\"");
				else
					strListSrcDestNoArr.add(l_aStrVal);
				
				if(dest_val.equals(""))
					strListSrcDestNoArr.add("\"\"");
				else
					strListSrcDestNoArr.add(dest_val);
				
				isUpdate = true;
			}
		}
		catch (PLMxModelerException e) {
			// A modeler failure is rethrown with a message naming the source attribute and source
			// object.
			throw new VPLMIntegException(Ictx, e, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", new Object[] { _fromAttribute, src_bo });
		}
		
		return isUpdate;
	}

	/**
	 * Unlike the directly-written variant, this path writes through the VPLM entity and runs no
	 * invalid-character check.
	 */
	@Override
	public boolean updateAttribute(Context Ictx, VPLMBusEntity src_bob, VPLMBusEntity dest_bob, PLMxEntityDef vplm,
			List<String> sourceDestNondefReq) throws VPLMIntegException {

		if (!(src_bob instanceof VPLMBusObject) || !(dest_bob instanceof VPLMBusObject))
			return false;

		// we do not manage V_M1ReqId
		if (_toAttribute.indexOf("V_M1ReqId") > 0)
			return false;

		VPLMBusObject src_bo = (VPLMBusObject) src_bob;
		VPLMBusObject dest_bo = (VPLMBusObject) dest_bob;
		boolean isUpdate = false;

		List l_base = VPLMxIntegDictionaryUtilities.getBaseTypesList(Ictx, dest_bo.getBasicTypeName());
		Set l_interface = dest_bob.getInterfaces();

		if (!l_base.toString().contains(_toType) && !l_interface.contains(_toType))
			return false;

		String l_aStrVal = getMappedValue(Ictx, src_bob);

		String dest_val = "";

		// managmeent des valeurs physique d'attribut
		boolean isSetSystemAttributeValue = _toAttribute.indexOf("$$") == 0;

		// A "$$" target is read as a system value and skips length truncation entirely.
		if (isSetSystemAttributeValue) {
			dest_val = getSystemAttributeValue(Ictx, dest_bo, _toAttribute);
		} else {
			dest_val = dest_bo.getAttributeValue(_toAttribute);
			
			String truncatedTemplate = VPLMIntegrationReporter.getMessage(Ictx,
					"emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis", new Object[0]);
			
			String l_strDestAtr = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);
			// The length limit uses the entity's own PLM type, not the converted _toType as the
			// extension path does.
			int maxlength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(Ictx, vplm.getPLMType(), l_strDestAtr);
			if (maxlength > 0 && l_aStrVal.length() > maxlength)
				l_aStrVal = l_aStrVal.substring(0, maxlength - truncatedTemplate.length() -1) + truncatedTemplate; //-1 to count -> ' '(space)
		}

		try {
			if (!l_aStrVal.equals(dest_val)) {
				// Only the part after the last '/' (or the last '.' when name mapping is active)
				// is passed; for example, "A/B/Title" gives "Title". A name without the separator
				// yields lastIndexOf -1, so the whole name is passed.
				if (!IRPCNaming.isNameMappingActive()) {
					vplm.updateAttribute(_toAttribute.substring(_toAttribute.lastIndexOf('/') + 1), l_aStrVal);
				} else {
					vplm.updateAttribute(_toAttribute.substring(_toAttribute.lastIndexOf('.') + 1), l_aStrVal);
				}

				if(l_aStrVal.equals(""))
					sourceDestNondefReq.add("\"\"");
				else
					sourceDestNondefReq.add(l_aStrVal);
				
				if(dest_val.equals(""))
					sourceDestNondefReq.add("\"\"");
				else
					sourceDestNondefReq.add(dest_val);
				
				isUpdate = true;
			}
		}
		catch (PLMxModelerException e) {
			throw new VPLMIntegException(Ictx, e, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", new Object[] { _fromAttribute, src_bo });
		}
		
		return isUpdate;
	}

	@Override
	public String getMappedValue(final Context Ictx, final VPLMBusEntity bo) throws VPLMIntegException {

		// A non-business-object yields null, not an empty string.
		if (!(bo instanceof VPLMBusObject))
			return null;

		// value comes from map
		String l_val = "";
		// For a computed mapping, system values are loaded first and every regular attribute is
		// then added over them, so a regular attribute with the same key replaces the system entry
		// before the expression tree is evaluated.
		if (_toCompute) {
			Map<String, String> mapValATR = getSystemAttributeValues(Ictx, (VPLMBusObject) bo);
			Map mapATR = bo.getAttributesValue(null);

			Iterator<Entry> it = mapATR.entrySet().iterator();
			String itkey;
			while (it.hasNext()) {
				Entry entry = it.next();
				itkey = (String) entry.getKey();
				// Each regular value passes through the enum translation before it enters the map.
				mapValATR.put(itkey, getAttributeValue(Ictx, (VPLMBusObject) bo, itkey, (String) entry.getValue()));
			}
			l_val = analyseExpressionTree(_treeRoot, mapValATR);
		} else // case _fromAttribute.
		{
			// A leading "$$" marks a system value such as name or owner rather than a stored
			// attribute.
			if (_fromAttribute.indexOf("$$") == 0)
				l_val = getSystemAttributeValue(Ictx, (VPLMBusObject) bo, _fromAttribute);
			else {
				String currentVal = bo.getAttributeValue(_fromAttribute);
				l_val = getAttributeValue(Ictx, (VPLMBusObject) bo, _fromAttribute, currentVal);
			}

		}
		return l_val;
	}
	
	/**
	 * The direction of the enum translation depends on the source object. For a VPLM-typed object,
	 * an integer stored under the source type and attribute becomes its label. Otherwise a label
	 * is looked up under the destination type and attribute and returned as its integer, in text
	 * form.
	 */
	private String getAttributeValue(final Context ctx, VPLMBusObject bo, final String attr, final String value) throws VPLMIntegException
	{
		String attrValue = value;
		
		if (IRPCNaming.isVPLMType(bo)) {
			String type = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(ctx, bo.getBasicTypeName());
			String attribute = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(attr);
			
			if (VPLMxIntegDictionaryUtilities.isEnumAttribute(ctx, type, attribute)) {
				// Integer.parseInt throws NumberFormatException if the stored enum value is not a
				// number.
				attrValue = VPLMxIntegDictionaryUtilities.getEnumValue(ctx, type, attribute, Integer.parseInt(value));
			}
		} else {
			String type = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(ctx, _toType);
			String attribute =  VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);

			
			if (VPLMxIntegDictionaryUtilities.isEnumAttribute(ctx, type, attribute)) {
				attrValue = Integer.toString(VPLMxIntegDictionaryUtilities.getEnumValue(ctx, type, attribute, value));
			}
		}
		
		return attrValue;
	}

	/**
	 * Hashtable rejects null values, so any getter below that returns null makes put throw
	 * NullPointerException. The initial capacity matches the 12 entries stored.
	 */
	public static Map<String, String> getSystemAttributeValues(final Context Ictx, final VPLMBusObject bo) throws VPLMIntegException {
		Map<String, String> attrmap = new Hashtable<String, String>(12);

		String desc = "";
		// VPLM-typed objects take the description from their V_description attribute; other
		// objects use the basic description selectable.
		if (IRPCNaming.isVPLMType(bo)) {
			desc = bo.getAttributeValue(IRPCNaming.ATTRIB_V_DESCRIPTION);
		}
		else
			desc = bo.getSelectableValue("description");

		attrmap.put("$$Description$$", desc);

		attrmap.put("$$Name$$", bo.getSelectableValue("name"));

		// Dates are read as selectables, converted to Date and then formatted by parseDateFormat,
		// so these entries follow that format rather than the raw selectable text.
		attrmap.put("$$Modified$$", parseDateFormat(VPLMBusEntity.getSelectableValueAsDate(Ictx, bo.getSelectableValue("modified"))));
		attrmap.put("$$Originated$$", parseDateFormat(VPLMBusEntity.getSelectableValueAsDate(Ictx, bo.getSelectableValue("originated"))));

		attrmap.put("$$Vault$$", bo.getSelectableValue("vault"));

		attrmap.put("$$Policy$$", bo.getSelectableValue("policy"));

		attrmap.put("$$Revision$$", bo.getSelectableValue("revision"));

		attrmap.put("$$Owner$$", bo.getSelectableValue("owner"));

		// Organization and project are read through a separate MQL helper rather than
		// getSelectableValue.
		attrmap.put("$$Organization$$", mqlGetSingleBasicAttribute(Ictx, bo, "organization"));

		attrmap.put("$$Project$$", mqlGetSingleBasicAttribute(Ictx, bo, "project"));

		attrmap.put("$$ObjectId$$", bo.getIdForADK());

		attrmap.put("$$Type$$", bo.getBasicTypeName());

		return attrmap;
	}

	/**
	 * Picks the forbidden-character list by destination: the name list for "$$Name$$" and the
	 * general list for everything else. A missing or empty property turns the check off,
	 * whitespace characters are never rejected, and the first forbidden character throws.
	 */
	public static void checkInvalidCharsInBusObjAttributes(Context ctx, final String matrixDestInvalidAtr,
			final String sourceAtrVal, VPLMBusObject sourceBO) throws VPLMIntegException {
		String vplmDestInvalidAtr;
		try {
			if (matrixDestInvalidAtr.equalsIgnoreCase("$$Name$$")) {
				String invalidNameChars = FrameworkProperties.getProperty(ctx, "emxFramework.Javascript.NameBadChars");
				if ((invalidNameChars == null) || (invalidNameChars.isEmpty()))
					return;
				for (int i = 0; i < sourceAtrVal.length(); i++) {
					char currentChar = sourceAtrVal.charAt(i);
					if (!Character.isWhitespace(currentChar)) {
						if (invalidNameChars.indexOf(currentChar) > -1) {
							// The bad characters and the object's name and revision are wrapped in
							// CDATA markers inside the message.
							throw new VPLMIntegException(
									VPLMIntegrationReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Failed.InvalidCharInName", new Object[] {
													"<![CDATA[ SPS " + invalidNameChars + " SPE ]]>",
													"<![CDATA[ SPS " + sourceBO.getSelectableValue("name") + ' '
															+ sourceBO.getSelectableValue("revision") + " SPE ]]>" }));
						}
					}
				}
			} else if (matrixDestInvalidAtr.equalsIgnoreCase("$$Description$$")) {
				String invalidDescriptionChars = FrameworkProperties.getProperty(ctx, "emxFramework.Javascript.BadChars");
				if ((invalidDescriptionChars == null) || (invalidDescriptionChars.isEmpty()))
					return;
				for (int i = 0; i < sourceAtrVal.length(); i++) {
					char currentChar = sourceAtrVal.charAt(i);
					if (!Character.isWhitespace(currentChar)) {
						if (invalidDescriptionChars.indexOf(currentChar) > -1) {
							throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ctx,
									"emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharInDesp",
									new Object[] { invalidDescriptionChars, sourceBO }));
						}
					}
				}
			} else {
				String invalidChars = FrameworkProperties.getProperty(ctx, "emxFramework.Javascript.BadChars");
				if ((invalidChars == null) || (invalidChars.isEmpty()))
					return;
				for (int i = 0; i < sourceAtrVal.length(); i++) {
					char currentChar = sourceAtrVal.charAt(i);
					if (!Character.isWhitespace(currentChar)) {
						if (invalidChars.indexOf(currentChar) > -1) {
							// The VPLM attribute name is computed only for the error message.
							vplmDestInvalidAtr = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(matrixDestInvalidAtr);
							throw new VPLMIntegException(ctx, null, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Failed.InvalidCharinAttrValue", new Object[] { invalidChars,
											vplmDestInvalidAtr, sourceBO });
						}
					}
				}
			}
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Uses 1000 in the legacy weight environment. Otherwise it uses the "kg" multiplier of the
	 * destination attribute's dimension, and falls back to 1 when no dimension is found.
	 */
	public static String managedAttributeDecMass(Context Ictx, String sourceAtrVal, String vToAttributeInternalName)
			throws VPLMIntegException {
		double Multiplier = 1;

		String value=sourceAtrVal;
		try {
			if (VPLMIntegrationEnvVariable.isLegacyWeightCollaborationActive(Ictx)) {
				Multiplier = 1000;
				
				VPLMIntegTraceUtil.trace(Ictx, "We are in Legacy Weight Collaboration Environment: Multiplier = " + Multiplier);
			}
			else {
				String dimension = getDimensionForMassAttribute(Ictx, vToAttributeInternalName);
		
				if (null == dimension || dimension.isEmpty()) {
					VPLMIntegTraceUtil.trace(Ictx, "Dimension not found on ENG attribute. Copy value as it is. Multiplier used is: " +  Multiplier);
				}
				else {
					VPLMIntegTraceUtil.trace(Ictx, "Dimension on ENG Weight Attribute: " +  dimension);
					
					// A dimension that exists but cannot be queried leaves the multiplier at its
					// default of 1.
					Multiplier = getMultiplierInDimensionForUnit(Ictx, dimension, "kg");
		
					VPLMIntegTraceUtil.trace(Ictx, "Multiplier on " + dimension + " for kg: " +  Multiplier);
				}
			}
		} catch (VPLMIntegException e) {
			// Any lookup failure is rewrapped in a new VPLMIntegException.
			throw new VPLMIntegException(e);
		}
	
		// Double.valueOf throws NumberFormatException on an empty or non-numeric source value. For
		// example, "2.5" with multiplier 1000 gives 2500.0.
		double weightAttributeValueToAssign = Double.valueOf(value) * Multiplier;
		// Double.toString always gives decimal or exponent form, so an input of "3" comes back as
		// "3.0" even with multiplier 1.
		value = Double.toString(weightAttributeValueToAssign);
		
		VPLMIntegTraceUtil.trace(Ictx, "Weight Attribute value to assign to ENG(before conversion): " +  sourceAtrVal);
		VPLMIntegTraceUtil.trace(Ictx, "Weight Attribute value to assign to ENG(after conversion): " +  value);

		return value;
	}
}
