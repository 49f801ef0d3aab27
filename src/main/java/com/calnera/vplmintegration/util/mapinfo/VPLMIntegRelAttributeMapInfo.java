/*
 * Copies one mapped attribute value from a source relationship connection, either onto a target
 * connection or into a reference-instance extension entity. The copy happens only when the
 * target's basic type equals the map's target type. getMappedValue produces the source value,
 * either by evaluating the parsed expression tree over the source attributes or by reading one
 * source attribute. The updateAttribute overloads compare that value with the target attribute's
 * current value and write only when they differ. Each write appends the new value and then the old
 * value to the caller's list.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegRelAttributeMapInfo extends VPLMIntegAttributeMapInfo {

	public VPLMIntegRelAttributeMapInfo(String mapString, Context context)
			throws VPLMIntegException {
		super(mapString, context);
	}

	@Override 
	public boolean updateAttribute(Context context, VPLMBusEntity p_fromObject, VPLMBusEntity p_toObject) throws VPLMIntegException {
		// Delegates with a fresh list, so the caller of this overload sees only the boolean result
		// and not the recorded new and old values.
		return updateAttribute(context, p_fromObject, p_toObject, new ArrayList<String>());		
	}
	
	@Override 
	public boolean updateExtAttribute(Context context, VPLMBusEntity p_fromObject, VPLMBusEntity p_toObject, PLMxEntityDef p_fromExtAttributes,
			List<String> p_updatedAttributes) throws VPLMIntegException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    @Override 
    public boolean updateAttribute(Context context, VPLMBusEntity p_fromObject, VPLMBusEntity p_toObject, PLMxEntityDef p_fromExtAttributes) throws VPLMIntegException {
    	// Routes to the five-argument updateAttribute with a fresh list, so the recorded changes
    	// are not visible to the caller of this overload.
    	return updateAttribute(context, p_fromObject, p_toObject, p_fromExtAttributes, new ArrayList<String>());
    }
	 
	@Override
	public String getMappedValue(Context context,
			VPLMBusEntity p_fromObject) throws VPLMIntegException {
		

		// On a connection only
		if (!(p_fromObject instanceof VPLMBusConnection)) return null; 

		// --- Get the mapped value depending on the value type
		// ----------------------------------------------
		String fromValue = null;
		
		// For a computed mapping, the map returned by getAttributesValue with a null argument is
		// handed to analyseExpressionTree. Otherwise the single mapped source attribute is read
		// directly.
		if (this._toCompute)
		{
			java.util.Map<String,String> fromAttributes = p_fromObject.getAttributesValue(null);
			fromValue = analyseExpressionTree(this._treeRoot,fromAttributes);
		}
		else 
		{
			fromValue = p_fromObject.getAttributeValue(this._fromAttribute);				
		}			
		return fromValue;
	} 
	
	@Override 
	public boolean updateAttribute(Context context, VPLMBusEntity p_fromObject, VPLMBusEntity p_toObject,
			List<String> p_updatedAttributes) throws VPLMIntegException {
		
			        if (p_fromObject instanceof VPLMBusConnection &&
		            p_toObject instanceof VPLMBusConnection) {	
		                boolean returnVal = false;
		                // A target whose basic type differs from the mapped target type is left
		                // untouched, and the method returns false without reading the source
		                // value.
		                if (_toType.equals(p_toObject.getBasicTypeName())) {

		                String fromValue = getMappedValue(context, p_fromObject);
		                //--- Check if the from value is different from the current value of the to attribute
		                //--------------------------------------
		                String currentValue = p_toObject.getAttributeValue(this._toAttribute);
		                // Example: current value "A", mapped value "B": the bad-character check
		                // runs, the target is set to "B", the list gets "B" then "A", and the
		                // method returns true. Equal values add nothing and return false.
		                if (fromValue.equals(currentValue)==false){
		                	// The check runs before the write, so a rejected value leaves the
		                	// target attribute unchanged.
		                	checkInvalidCharsInCnxObjAttributes(context, fromValue, (VPLMBusConnection)p_fromObject);
		                    p_toObject.setAttributeValue(this._toAttribute, fromValue);
		                    // An empty value is recorded as two double-quote characters rather
		                    // than an empty entry, so every successful update adds exactly two
		                    // entries in new-then-old order.
		                    if (fromValue.equals("")) 
			                	p_updatedAttributes.add("\"\"");
			                else 
			                	p_updatedAttributes.add(fromValue);
			                
			                             
		                    if (currentValue.equals("")) 
		                    	p_updatedAttributes.add("\"\"");
		                    else 
		                    	p_updatedAttributes.add(currentValue);
		                 
		                    returnVal = true;
		                }
		             }
		            return returnVal;
			        } return false;
    }
	
    @Override 
    public boolean updateExtAttribute(Context context, VPLMBusEntity p_fromObject, VPLMBusEntity p_toObject,PLMxEntityDef p_fromExtAttributes) throws VPLMIntegException {
					return false;
    }
    
	@Override
	public boolean updateAttribute(Context context, VPLMBusEntity p_fromObject,
			VPLMBusEntity p_toObject, PLMxEntityDef p_fromExtAttributes,
			List<String> p_updatedAttributes) throws VPLMIntegException {
		  // This path needs both connections plus a PLMxRefInstanceEntity extension. Any other
		  // combination returns false.
		  if (p_fromObject instanceof VPLMBusConnection &&
		            p_toObject instanceof VPLMBusConnection &&
		            p_fromExtAttributes instanceof PLMxRefInstanceEntity ) {
				// the effectivity attribute is not updated
				if ("$$EFFECTIVITY$$".equals(this._fromAttribute)) return false;
				
		        boolean returnVal = false;
				 if (_toType.equals(p_toObject.getBasicTypeName()))
		     {
		           String fromValue = getMappedValue(context, p_fromObject);
		                //--- Check if the from value is different from the current value of the to attribute
		                //--------------------------------------
		                String currentValue = p_toObject.getAttributeValue(this._toAttribute);
		                if (fromValue.equals(currentValue)==false){
		                	try {
			                	// The value goes to the extension entity under the converted
			                	// attribute name, not to p_toObject. Unlike the other path, no
			                	// bad-character check is made first.
			                	p_fromExtAttributes.updateAttribute(VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(this._toAttribute), fromValue);
			         			 if (fromValue.equals("")) 
						                	p_updatedAttributes.add("\"\"");
						                else 
						                	p_updatedAttributes.add(fromValue);
						                
						                             
			                    if (currentValue.equals("")) 
			                    	p_updatedAttributes.add("\"\"");
			                    else 
			                    	p_updatedAttributes.add(currentValue);
			                    returnVal = true;
		                	}catch(Exception e){
		                		// Any exception in the write or the list updates is rethrown as a
		                		// VPLMIntegException naming the target attribute and the source
		                		// connection's backside object.
		                		VPLMBusObject aBackSideTo = ((VPLMBusConnection)p_fromObject).getBacksideObject();
		                		throw new VPLMIntegException(context,
									e,"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefSetAttrFailed",new Object[] {this._toAttribute,aBackSideTo});                		
		                	}
		                }
		     }
		            return returnVal;
		  } 
		return false;
	}

	/**
	 * Method to  check if Attributes have any invalid chars which are configured at server level using props
	 * 
	 * @param fromValue
	 * @param p_fromObject
	 * @throws VPLMIntegException
	 */
	public static void checkInvalidCharsInCnxObjAttributes(Context context,String fromValue,VPLMBusConnection p_fromObject) throws VPLMIntegException{
				try{
	            String charsToBeChecked = FrameworkProperties.getProperty(context,
	                    "emxFramework.Javascript.BadChars");  
				// A missing or empty property turns the check off, and every value passes.
				if ((charsToBeChecked != null) && (false == charsToBeChecked.isEmpty()))
				{
					int lengthVal =  fromValue.length();
					for (int i = 0; i < lengthVal; i++) {
						char charToCheck = fromValue.charAt(i);
						// Whitespace characters are skipped, so whitespace listed in the property
						// never rejects a value. Example: bad characters "<>" and value "a<b": '<'
						// is found at index 1, and the exception reports the bad-character list
						// and both end objects of the connection.
						if (Character.isWhitespace(charToCheck) == true)
							continue;
						if (-1 < charsToBeChecked.indexOf(charToCheck))
							throw new VPLMIntegException(context,null,
									"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.InvalidCharinRelAttrValue",
									new Object[] {charsToBeChecked, p_fromObject.getBacksideObject(),p_fromObject.getForesideObject()});
					}
				}
				}catch (MatrixException e) {
					// Failures in reading the property are surfaced as VPLMIntegException.
					throw new VPLMIntegException(e);
				}
}
}
