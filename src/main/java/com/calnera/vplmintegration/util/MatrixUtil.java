package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.JPO;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A set of static tools manipulating Matrix business objects
 */
public final class MatrixUtil
{
    /** A list of illegal BO name characters. */
    static final String s_IllegalNameChars = "@,*?[]#${}\\\"<>|%;";
    
    /** ENOVIA entity filters namespace */
    public static class ENOEntityFilters
    {
    	/**
    	 * @return an entity filter selecting only the entities which are sourced from the given entity<br/>
    	 * i.e.: in the case of ENOP objects, it selects only the source objects
    	 */
    	public static VPLMBusEntityFilter isNotCloneOfObject()
    	{
        	// Keeps an entity when it has no Derived source, or when its Derived source shares its
        	// versionid. Entities derived from another version are dropped.
        	return new VPLMBusEntityFilter.MultiSelectsFilter("versionid","to[Derived].from.versionid")
        	{
				@Override
				public boolean keep(Map<String, String> selectsMap)
				{
        			String versionId = selectsMap.get("versionid");
    				String derivedId = selectsMap.get("to[Derived].from.versionid");
    				return derivedId.isEmpty() || versionId.equals(derivedId);
				}
        	};
    	}
    	
    	/**
    	 * @param kindofTypes the list of kindof types allowed
    	 * @param ifADK true for ADK types (Part Specifications, File Versions...)
    	 * @return a filter on the provided kindof type(s), depending on the ADK property of these types
    	 */
    	public static VPLMBusEntityFilter isKindOfTypes(String kindofTypes, boolean ifADK)
    	{
    		return new VPLMBusEntityFilter.SingleSelectFilter("type.kindof["+kindofTypes+"]",ifADK)
   			{
				@Override
				protected boolean keep(String value)
				{
					// Anything other than a literal "false", in any case, keeps the entity,
					// including an empty value.
					return !"false".equalsIgnoreCase(value);
				}
   			};
    	}
    	
    	/**
    	 * @param ifADK true for ADK entities (Part Specifications, Attribute values, File Versions...)<br/> 
    	 * set to true if entities are for instance connected by an Part Specification
    	 * @return a filter that keeps only the VPM visible entities
    	 */
    	public static VPLMBusEntityFilter isENOEntityVisibleInVPM(boolean ifADK)
    	{
    		return new VPLMBusEntityFilter.SingleSelectFilter(VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE, ifADK)
   			{
				@Override
				protected boolean keep(String value)
				{
					// Only a literal "false", in any case, drops the entity; an empty or missing
					// value keeps it.
					return !"false".equalsIgnoreCase(value);
				}
   			};
    	}
    }
    
    /**
     * Synchronizes an object attributes with another one, using mapping of provided bus.
     * @param cso
     * @param ENOObject
     * @param updatedEntity entity to synchronize instead of ENOObject when it differs from it
     * @param topObject
     * @param fromBus if true, synchronizes from the provided business object to the connected BO<br/>
     * Else, synchronizes from the connected BO to the provided bus.
     * Sync from Bus to connected BO should be typically used even while ENOVIA attribute is not modifiable, as the attribute claims can forced.
     * Sync from connected BO to bus should be typically used only when ENOVIA attribute is modifiable, as there is here simply an update.
     * @param displayResults Boolean value -- if true, displays the result
     * @return a list of updated attribute names
     * @throws VPLMIntegException 
     */
    public static List<String> synchronizeAttributes(VPLMIntegCollaborationSession cso, VPLMBusObject ENOObject, VPLMBusObject updatedEntity, VPLMBusObject topObject, boolean fromBus, boolean displayResults) throws VPLMIntegException
    {
		VPLMIntegTraceUtil.trace(cso.getContext(),">> MatrixUtil.synchronizeAttributes");
		List<String> updatedAttributes = new ArrayList<String>();
    	// When updatedEntity is null or equals ENOObject, both the type mapping and the extension
    	// mappings of ENOObject are applied. Otherwise only the type mapping of updatedEntity is
    	// applied and extensions are skipped. All names go into one list in the order applied.
    	if ((updatedEntity == null) || ENOObject.equals(updatedEntity))
    	{	    	
	    	MatrixUtil.updateObjectAttributes(cso, ENOObject, topObject, fromBus, updatedAttributes, displayResults);
	    	MatrixUtil.updateExtensionAttributes(cso, ENOObject, topObject, fromBus, updatedAttributes, displayResults);
    	}
    	else
    	{
    		MatrixUtil.updateObjectAttributes(cso, updatedEntity, topObject, fromBus, updatedAttributes, displayResults);
    	}
		VPLMIntegTraceUtil.trace(cso.getContext(),"<< MatrixUtil.synchronizeAttributes");
	    return updatedAttributes;
    }
    
    private static void updateObjectAttributes(VPLMIntegCollaborationSession cso, VPLMBusObject ENOObject, VPLMBusObject topObject, boolean fromBus, List<String> updatedAttributes, boolean displayResults) throws VPLMIntegException
    {
    	Collection<VPLMIntegAttributeMapInfo> attributesMap = cso.getParamObject().getAttributeMappingForBus(cso.getContext(), ENOObject.getBasicTypeName(), fromBus);
    	for (VPLMIntegAttributeMapInfo currentAttribute : attributesMap)
    	{
    		updateAttribute(cso, currentAttribute, ENOObject, topObject, updatedAttributes, displayResults);
    	}
    }

    private static void updateExtensionAttributes(VPLMIntegCollaborationSession cso, VPLMBusObject ENOObject, VPLMBusObject topObject, boolean fromBus, List<String> updatedAttributes, boolean displayResults) throws VPLMIntegException
    {
    	Set<String> extensions = ENOObject.getInterfaces();
    	List<String> baseExtensions = VPLMxIntegDictionaryUtilities.getBaseTypesList(cso.getContext(),ENOObject.getBasicTypeName());
    	// Base types are added to the interfaces so that mappings declared on an ancestor type are
    	// also applied as extension mappings.
    	extensions.addAll(baseExtensions);
		Collection<VPLMIntegAttributeMapInfo> attributesMap = cso.getParamObject().getExtensionTypeAttributeMapping(extensions, fromBus);
        for (Iterator<VPLMIntegAttributeMapInfo> iterator = attributesMap.iterator(); iterator.hasNext();)
        {
            VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = iterator.next();
            updateAttribute(cso, vplmIntegAttributeMapInfo, ENOObject, topObject, updatedAttributes, displayResults);
        }
    }
    
    private static void updateAttribute(VPLMIntegCollaborationSession cso, VPLMIntegAttributeMapInfo currentAttribute, VPLMBusObject ENOObject, VPLMBusObject topObject, List<String> updatedAttributes, boolean displayResults) throws VPLMIntegException
    {
    	List<String> listFromToAttrList = new ArrayList<String>();
    	if (currentAttribute.updateAttribute(cso.getContext(), ENOObject, topObject, listFromToAttrList))
    	{
    		// The name is recorded whenever the update reports a change, whether or not a message
    		// is reported.
    		updatedAttributes.add(currentAttribute.getToAttributeName());
    		// When filled, listFromToAttrList must hold at least two entries. Entry 1 is passed before
    		// entry 0 in the message arguments.
    		if (displayResults && !listFromToAttrList.isEmpty())
    		{
    			AttributeType attType = new AttributeType(currentAttribute.getToAttributeName());
    			cso.getReporter().addMessageToReport(cso.getContext(),
    					cso.getResultHash(),
    					"emxVPLMSynchroStringResource",
    					"emxVPLMSynchro.Success.AttributeUpdate",
    					new Object[] { topObject, attType, listFromToAttrList.get(1), listFromToAttrList.get(0)});
    		}
    	}
    }
    
    /**
     * Synchronizes an object attributes with another one, using mapping of provided bus.
     * @param context
     * @param paramObj
     * @param cso
     * @param object
     * @param bus
     * @param fromBus if true, synchronizes from the provided business object to the connected BO<br/>
     * Else, synchronizes from the connected BO to the provided bus.
     * Sync from Bus to connected BO should be typically used even while ENOVIA attribute is not modifiable, as the attribute claims can forced.
     * Sync from connected BO to bus should be typically used only when ENOVIA attribute is modifiable, as there is here simply an update.
     * @return a list of updated attribute names
     * @throws VPLMIntegException 
     */
    public static List<String> synchronizeAttributes(Context context, VPLMIntegParamObject paramObj, VPLMBusObject cso, VPLMBusObject object, VPLMBusObject bus, boolean fromBus) throws VPLMIntegException
    {
		VPLMIntegTraceUtil.trace(context,">> MatrixUtil.synchronizeAttributes");
		List<String> updatedAttributes = new ArrayList<String>();
    	// Same branching as the session overload, with values read through bus. A null object
    	// applies both the type and the extension mappings of cso.
    	if ((object == null) || cso.equals(object))
    	{	    	
	    	Collection<VPLMIntegAttributeMapInfo> attributesMap = paramObj.getAttributeMappingForBus(context, cso.getBasicTypeName(), fromBus);
	    	for (VPLMIntegAttributeMapInfo currentAttribute : attributesMap)
	    	{
	    		if (currentAttribute.updateAttribute(context, cso, bus))
	    		{
	    			updatedAttributes.add(currentAttribute.getToAttributeName());
	    		}
	    	}
	    	
	    	Set<String> extensions = cso.getInterfaces();
	    	List<String> baseExtensions = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, cso.getBasicTypeName());
	    	extensions.addAll(baseExtensions);
			attributesMap = paramObj.getExtensionTypeAttributeMapping(extensions, fromBus);
	        for (Iterator<VPLMIntegAttributeMapInfo> iterator = attributesMap.iterator(); iterator.hasNext();)
	        {
	            VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = iterator.next();
	        	if (vplmIntegAttributeMapInfo.updateAttribute(context, cso, bus))
	    		{
	    			updatedAttributes.add(vplmIntegAttributeMapInfo.getToAttributeName());
	    		}
	        	
	        } 		    			    	
    	}
    	else
    	{
			Collection<VPLMIntegAttributeMapInfo> attributesMap = paramObj.getAttributeMappingForBus(context, object.getBasicTypeName(), fromBus);
			for (VPLMIntegAttributeMapInfo attInfo : attributesMap)
			{
				if (attInfo.updateAttribute(context, object, bus))
				{
					updatedAttributes.add(attInfo.getToAttributeName());
				}
			}
    	}
		VPLMIntegTraceUtil.trace(context,"<< MatrixUtil.synchronizeAttributes");
	    return updatedAttributes;
    }
    
    /**
     * Dummy constructor, not to be used.
     */
    private MatrixUtil()
    {
    }
    
    static public boolean isENOLocalObject(Context context, VPLMBusObject physicalObject, VPLMBusConnection rootCxn) throws VPLMIntegException
    {
		VPLMIntegTraceUtil.trace(context,">> Matrixutil.isENOLocalObject");
		// Only the case where both are null returns early; with just one of them null, the checks
		// below still run.
		if (physicalObject==null && rootCxn==null)
		{
			VPLMIntegTraceUtil.trace(context,"isENOLocalObject returns false");
			VPLMIntegTraceUtil.trace(context,"<< Matrixutil.isENOLocalObject");
			return false;
		}
		// An object is local when it is VPM-controlled and the root connection is not VPM-visible.
		boolean support = VPMUtil.isVPMControlledObject(context, physicalObject) && !isENOEntityVisibleInVPM(rootCxn);
    	VPLMIntegTraceUtil.trace(context,"isENOLocalObject returns " + support);
		VPLMIntegTraceUtil.trace(context,"<< Matrixutil.isENOLocalObject");
    	return support;
    }
    
    static public boolean isENOTypeOfProductionPart(Context context, VPLMBusObject physicalObject) throws VPLMIntegException
    {
    	boolean isENOProductionPart = false;
    	
        // With BGTP streamline active, the Release Phase attribute decides, and an empty or
        // missing phase means not production. Otherwise the policy's PolicyClassification property
        // must be "Production", in any case.
        if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(context))
        {
    	    //attribute "Release Phase"
        	String releasePhase = physicalObject.getAttributeValue("Release Phase");
        	if (null!=releasePhase && !releasePhase.isEmpty())
        		isENOProductionPart = releasePhase.equalsIgnoreCase("Production");
        }
        else
        {
            //Policy classification property
        	String oldestObjectPolicy = physicalObject.getSelectableValue("policy");
        	try
        	{
				VPLMIntegTraceUtil.traceMethodCall(context, "MatrixUtil.isENOTypeOfProductionPart", "PropertyUtil.getAdminProperty", context, "Policy", oldestObjectPolicy, "PolicyClassification");
        		String policyClassification =  PropertyUtil.getAdminProperty(context, "Policy", oldestObjectPolicy, "PolicyClassification");
				VPLMIntegTraceUtil.traceMethodReturn(context, "MatrixUtil.isENOTypeOfProductionPart", "PropertyUtil.getAdminProperty", policyClassification);
        		isENOProductionPart = policyClassification.equalsIgnoreCase("Production");
        	}
        	catch (Exception e)
        	{
        		// Any failure of the lookup or the comparison is rethrown wrapped.
        		throw new VPLMIntegException(e);
        	}

        }
    	return isENOProductionPart;
    }
    
    static public boolean isReleasedPart(Context context, VPLMBusObject physicalObject) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context,">> MatrixUtil.isReleasedPart");
		boolean res =false;
        com.calnera.apps.domain.util.MapList queryResult = null;
        
        VPLMIntegTraceUtil.trace(context,"Part " + physicalObject + " current state: " + physicalObject.getSelectableValue("current"));
        // The release state name comes from the policy's state_Release property, falling back to
        // state_Complete. If neither is set, the part is not released; otherwise its current state
        // must equal that name.
        String statePhysicalValue = physicalObject.getSelectableValue("policy.property[state_Release].value");
        if (null == statePhysicalValue || statePhysicalValue.isEmpty())
        	statePhysicalValue = physicalObject.getSelectableValue("policy.property[state_Complete].value");
        
        if (null!=statePhysicalValue && !statePhysicalValue.isEmpty())
        	res = physicalObject.matchWith("current == " + statePhysicalValue);
        	
        VPLMIntegTraceUtil.trace(context,"<< MatrixUtil.isReleasedPart");
        return res;
	}
    
    static public boolean isFirstRevProductionPart(Context context, VPLMBusObject physicalObject) throws VPLMIntegException
    {
        if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(context))
        {
    	    //attribute "Release Phase"
        	String releasePhase = physicalObject.getAttributeValue("Release Phase");
        	if (null!=releasePhase && !releasePhase.isEmpty())
        	{
        		// A non-Production phase returns false at once. A Production phase returns whether
        		// the previous revision's phase is Development. When either phase is empty, the
        		// policy-based checks below decide instead.
        		if (!releasePhase.equalsIgnoreCase("Production"))
        			return false;
        		
        		VPLMBusObject prevRev = physicalObject.getRevisionPreviousObject();
            	String prevReleasePhase = prevRev == null ? null : prevRev.getAttributeValue("Release Phase");
            	if (null!=prevReleasePhase && !prevReleasePhase.isEmpty())
            		return prevReleasePhase.equalsIgnoreCase("Development");
        	}
        }
    	String oldestObjectPolicy = physicalObject.getSelectableValue("policy");
    	String ri  = physicalObject.getSelectableValue("revision");

		Policy policy = new Policy(oldestObjectPolicy);
		try 
		{
			// The revision must be the first in the policy's sequence. If the sequence cannot be
			// read, this check is skipped and the classification alone decides.
			String psr = policy.getFirstInSequence(context);
			if (!psr.equalsIgnoreCase(ri))
				return false;
		}
		catch (MatrixException e) {}
        try
        {
			VPLMIntegTraceUtil.traceMethodCall(context, "MatrixUtil.isENOTypeOfProductionPart", "PropertyUtil.getAdminProperty", context, "Policy", oldestObjectPolicy, "PolicyClassification");
        	String policyClassification =  PropertyUtil.getAdminProperty(context, "Policy", oldestObjectPolicy, "PolicyClassification");
			VPLMIntegTraceUtil.traceMethodReturn(context, "MatrixUtil.isENOTypeOfProductionPart", "PropertyUtil.getAdminProperty", policyClassification);
        	return policyClassification.equalsIgnoreCase("Production");
        }
        catch (Exception e)
        {
        	throw new VPLMIntegException(e);
        }
    }
    /**
     * Checks if an ENO Entity is publicly visible in VPLM
     * @param entity the ENO entity whose "IS_VPMVISIBLE" attribute is checked
     * @return true if the ENO Entity is visible in VPLM
     * @throws VPLMIntegException 
     */
    static public boolean isENOEntityVisibleInVPM(VPLMBusEntity entity) throws VPLMIntegException
    {

		String ENOVisibleAttributeValue = entity.getSelectableValue(VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE);

        // Only a literal "false", in any case, hides the entity; an empty or missing value counts
        // as visible.
        if ("false".equalsIgnoreCase(ENOVisibleAttributeValue))
			return false;
		
		return true;
    }

    /**
     * Checks if an ENO instance has any production part revision
     * @param context
     * @param instance
     * @return true if one of the revisions of the instance is a production part
     * @throws VPLMIntegException 
     */
	static public boolean hasAProductionPartRevision(Context context, VPLMBusObject instance) throws VPLMIntegException
    {
    	// Walks from the last revision back to the first, stopping at the first production
    	// revision found.
    	VPLMBusObject theRevision = instance.getRevisionLastObject();
    	while (theRevision!=null)
    	{
    		if (MatrixUtil.isENOTypeOfProductionPart(context, theRevision))
    			return true;
    		theRevision=theRevision.getRevisionPreviousObject();
    	}
    	return false;
    }
   
    /*
	 * Returns the desired Name of the Matrix Business Objects to be created:
	 * the given default name, else the value mapped to the "Name" attribute,
	 * else an auto-generated name.
	 */
    public static String getNewMatrixBOName(VPLMIntegCollaborationSession cso, VPLMBusObject boPLM,
            VPLMBusObject boDownStream, String defName, String relName) throws VPLMIntegException
    {
        // Retrieve the name of the Matrix Business Object to be created.
        String newName = null;

        // Checks if a "Name" attribute mapping exists
        String typeENO = cso.getParamObject().getMappedTypeRelationAndPolicyInfo(cso.getContext(), false, boPLM, boDownStream, relName).get("TYPE_NAME");
        VPLMIntegAttributeMapInfo currentAttribute = cso.getParamObject().getMappedAttributeInfoForBus(cso.getContext(), boPLM.getBasicTypeName(), typeENO, "$$Name$$");
        
        // Precedence is a non-empty defName, then the value mapped to "$$Name$$", then an
        // autoname. A defName of only blanks passes this length check and becomes an empty name
        // after trim.
        if ( defName != null && defName.length() > 0)
        {
        	// Predefined name
        	newName = defName.trim();
        }
        else if (currentAttribute != null)
        {
            newName = currentAttribute.getMappedValue(cso.getContext(), boPLM).trim();
        }
        else if (toUseAutoName(cso, typeENO))
        {
	        	// Use Matrix object auto name depending on the Object type.
	        	String series_name  = cso.getParamObject().getAutoNameSeriesValue(cso.getContext(), typeENO);
	        	// toUseAutoName either returns true or throws, so this branch runs only when an
	        	// autoname series exists. With no name, no mapping and no series, the method
	        	// throws instead of returning null.
	        	String typeENOAdmin = null;
	        	try { 
				 	// A failed alias lookup is rethrown wrapped.
				 	typeENOAdmin = FrameworkUtil.getAliasForAdmin(cso.getContext(),  "type", typeENO, true );
				 } catch (FrameworkException e) { throw new VPLMIntegException(e); }
			
	            newName = getAutoNameForM1BO(cso.getContext(), typeENOAdmin, series_name).trim();
	            // The generator output is '|' separated and its second token becomes the name; for
	            // example "x|N-01|y" gives "N-01". Output with no tokens leaves the trimmed whole
	            // output as the name.
	            StringTokenizer stNewName = new StringTokenizer( newName, "|") ;
	            if (stNewName.hasMoreElements() )
	            {
	            	stNewName.nextElement();
	            	newName = stNewName.nextElement().toString() ;	            	
	            	newName = newName.trim();
	            }
	            	
        }
        return newName;
    }
            
    
	private static String getAutoNameForM1BO(Context context, String strTypeAdminName, String strSymbolicSeriesName  ) throws VPLMIntegException
	{
		String strAutoName = null ;
	
	    StringBuffer sbCommand = new StringBuffer( 100 );
	
	    java.util.List<String>  programArguments = new ArrayList<String>();
	    programArguments.add( "eServicecommonNumberGenerator.tcl" );
	    programArguments.add(strTypeAdminName);
	    programArguments.add(strSymbolicSeriesName);
	    programArguments.add("");
	    programArguments.add("NULL");
	    programArguments.add("");
	    programArguments.add("_");
	    programArguments.add("");
	    programArguments.add("Yes");

	    sbCommand.append( "execute program " );
	
	    // The nine arguments are bound to $1 through $9, giving "execute program $1 $2 ... $9 ".
	    // The values reach MqlUtil as parameters and are not spliced into the command text.
	    for( int mi = 0; mi < programArguments.size(); mi++ )
	    {
	        sbCommand.append( "$" + ( mi + 1 ) );
	        sbCommand.append( " ");
	    }
	    try
	    {
	        // returns a '|' separated string whose second token is used as the new name
	        strAutoName = MqlUtil.mqlCommand( context, sbCommand.toString(), programArguments );
	    }
	    catch( MatrixException e )
	    {
	    	// A failure is rethrown wrapped.
	    	throw new VPLMIntegException(e);
	    }
	    return strAutoName;
	}
	
	/**
	 * Returns the object from which the cloned object is cloned, that is the object related to the
	 * clone object by a relationship "Derived".
	 * The relationship "Derived" links the new object to the one from which it has been
	 * copied.
	 * @param clone : "To" object of the Clone element (the entity copy).
	 * @return The original object (the entity copied)
	 * @throws VPLMIntegException 
	 */
	public static VPLMBusObject getCloneOriginalObject(VPLMBusObject clone) throws VPLMIntegException
	{
		VPLMBusObject res = null;
		// Sources sharing the clone's own versionid are excluded, so a Derived link within the
		// same version never counts as an origin. With several origins, whichever the set yields
		// first is returned; with none, null is returned.
		Set<VPLMBusObject> entities = clone.getIngoingRelatedObjects("Derived", "from.versionid != const'"+clone.getSelectableValue("versionid")+"'", null, null).keySet();
		if (!entities.isEmpty())
			res = entities.iterator().next();

		return res;
	}

	/**
	 * <p>Returns the list of all the objects belonging to a clone chain which starts at the cloned
	 * object passed as parameter.</p>
	 *
	 * <p>A clone chain is a list of objects referenced by the original ENOP
	 * and all the objects cloned from it.</p>
	 *
	 * <p>
	 *    A clone chain can have the following form:<br>
	 *    <br>
	 *    origin ENOP ---> derived object ---> derived object ---> ...
	 * </p>
	 *
	 * <p>This method returns a list holding only the object passed as parameter
	 * if this object is not derived.</p>
	 *
	 * @param cloneObject
	 * @return list of the clone chain objects
	 * @throws VPLMIntegException 
	 */
	public static List<VPLMBusObject> getSourceCloneChainObjects(VPLMBusObject cloneObject) throws VPLMIntegException
	{
		java.util.List<VPLMBusObject> res = new ArrayList<VPLMBusObject>();
		res.add(cloneObject);
		VPLMBusObject wrkObject = MatrixUtil.getCloneOriginalObject(cloneObject);
		while (wrkObject != null)
		{
			res.add(wrkObject);
			VPLMBusObject nextWrkObject = MatrixUtil.getCloneOriginalObject(wrkObject);
			// Stops when the next original is null or already listed, which ends cyclic Derived
			// links. For example, A derived from B and B derived from A yields [A, B].
			boolean alreadyIn = res.contains(nextWrkObject);
			if (!alreadyIn)
			{
				wrkObject = nextWrkObject;
			}
			else
			{
				wrkObject = null;
			}
		}
		return res;
	}
	
   	/**
   	 * Calls a JPO in super user mode
   	 * @param context
   	 * @param program
   	 * @param method
   	 * @param args
   	 * @param argsTypes
   	 * @throws VPLMIntegException 
   	 */
	public static void callJPOasSuperUser(Context context, String program, String method, String[] args, String[] argsTypes) throws VPLMIntegException
	{
		// The context is popped in finally, so the super-user context never outlives the call even
		// when the JPO fails. Failures are rethrown wrapped.
		VPLMIntegSessionUtils.pushContextSuperUser(context);
		try
		{
			JPO.invoke(context, program, args, method, argsTypes);
		}
		catch (Exception e) 
		{
			throw new VPLMIntegException(e);
		}
		finally
		{
			VPLMIntegSessionUtils.popContext(context);
		}
	}

    /**
     * This method returns the quantity attribute from a relation
     * @param cnx VPLMBusConnection of the relation
     * @return quantity value
     * @throws VPLMIntegException 
     */
    public static int getQuantityFromRelation(VPLMBusConnection cnx) throws VPLMIntegException
    {
        int iQuantity = 0;
        
        // A null connection or an empty Quantity yields 0.
        if (cnx!=null)
        {
	    	String strQuantity = cnx.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
	    	if (strQuantity != null && !strQuantity.isEmpty())
	    	{
		        try
		        {
		        	// The value is parsed as a double and truncated toward zero: "2.7" gives 2 and
		        	// "-1.5" gives -1. Values beyond the int range saturate at Integer.MAX_VALUE
		        	// or Integer.MIN_VALUE. Non-numeric text is rethrown wrapped.
		        	double dQuantity = Double.parseDouble(strQuantity);
		        	iQuantity = (int)dQuantity;
		        }
		        catch (NumberFormatException nfe)
		        {
		        	throw new VPLMIntegException(nfe);
		        }
	    	}
        }
        	
        return iQuantity;
    }
	
	/**
     * <p>A helper to conveniently access document files in the format specified in a temporary folder.</p>
     * <p>It checks out the files of the specified format into the context workspace,
     * or, for CGR files with ODT variables set, into a temporary file of the ADL_ODT_OUT folder.
     * 
	 * @param context
	 * @param projComponent
	 * @param formatName
	 * @param file
	 * @return the paths of the checked out files
	 * @throws VPLMIntegException 
	 */
	public static List<String> projectFormatToTempFiles(Context context, VPLMBusObject projComponent , String formatName, FileList file) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.projectFormatToTempFile");
		
		List<String> filesArray = new ArrayList<String>();
		// A null or empty file list returns an empty list and checks nothing out.
		if (file!=null && !file.isEmpty())
		{
			try
			{
				//ADL_ODT_IN & ADL_ODT_OUT
				String in=VPLMIntegrationEnvVariable.isODTIN(context);
				String out=VPLMIntegrationEnvVariable.isODTOUT(context);

				File[] files = null;

				// ODT checkout is used only for the CGR format, in any case, and only when
				// ADL_ODT_IN or ADL_ODT_OUT is set. Only the first file of the list is checked
				// out, into a new temp file "ODTCGR*.cgr" in the ADL_ODT_OUT folder, or in the
				// default temp folder when ADL_ODT_OUT is unset.
				if ((in!=null || out!=null) && formatName.equalsIgnoreCase("CGR"))
				{
					VPLMIntegTraceUtil.trace(context, "===============================");
					VPLMIntegTraceUtil.trace(context, "Creating files for ODT checkout");
					VPLMIntegTraceUtil.trace(context, "ADL_ODT_IN="+in);
					VPLMIntegTraceUtil.trace(context, "ADL_ODT_OUT="+out);
					
					// Backslashes become forward slashes and a separator is appended; for example,
					// "C:\odt" becomes "C:/odt/".
					String master = (out + '\\').replace('\\', '/');
					try 
					{
						File tmp = File.createTempFile("ODTCGR",".cgr",out == null ? null : new File(master));
						VPLMIntegTraceUtil.trace(context, "temp file path:"+tmp.getPath());
						FileOutputStream stream = new FileOutputStream(tmp);
						try 
						{	
							BusinessObject core = projComponent.getHandlerForADK();
							core.checkoutFile(context, false, formatName, ((matrix.db.File) file.firstElement()).getName(), stream);							
						}
						finally 
					    {
							// The stream is closed even when checkout fails. The temp file path is
							// added only after a successful checkout.
							stream.close();
					    }
						filesArray.add(tmp.getPath());
					}
					catch (IOException e)
					{
						throw new VPLMIntegException(e);
					}

					VPLMIntegTraceUtil.trace(context, "===============================");				
				}
				else
				{
					String contextSpace = context.createWorkspace().replace('\\', '/');
					// The checkout root is the part of the created workspace path before the
					// context's workspace path, with both using forward slashes. For example,
					// "/data/ws/u1" with workspace path "ws/u1" gives "/data/". Returned paths are
					// that root plus each checked-out name.
					String checkoutSpace = contextSpace.substring(0, contextSpace.indexOf(context.getWorkspacePath().replace('\\', '/')));
	
					BusinessObject core = projComponent.getHandlerForADK();
					//Editing mode can be activated syntax parameter set to true	
					StringList checkedoutFiles = core.checkoutFilesForView(context, false, formatName, file, checkoutSpace);
					for (int i=0; i < checkedoutFiles.size(); i++)
					{
						String currFile = (String) checkedoutFiles.elementAt(i);
						filesArray.add(checkoutSpace + currFile);
						// filesArray is empty on entry to this branch, so index i is the path just
						// added.
						VPLMIntegTraceUtil.trace(context,"URL:" + filesArray.get(i));
					}
				}
			}
			catch (Exception eModel)
			{
				throw new VPLMIntegException(eModel);
			}
			VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.projectFormatToTempFile");
		}
	    
	    return filesArray;
	}

    
	/**
	 * Both enopObjectList and the origin set are narrowed in place, so the caller's list keeps
	 * only the chain members connected to bo. With more than one such origin, the second-to-last
	 * remaining chain entry is returned. For example, chain [C, B, A] with bo linked from C and A
	 * narrows to [C, A] and returns C. With zero or one origin the result is null.
	 */
	public static VPLMBusObject findFarthestDuplicate(Context context, List<VPLMBusObject> enopObjectList, VPLMBusObject bo, String part_specification_relationship) throws VPLMIntegException
	{
        if (bo == null)
        	return null;
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.findFarthestDuplicate");

		// get all part origin from value duplicated
        Map<VPLMBusObject, String> mapOfOrigins = (Map) bo.getIngoingRelatedObjects(part_specification_relationship, null, null, null);
        Set<VPLMBusObject> tmpOrigins = mapOfOrigins.keySet();
        
        // filter result by keeping only origin from cloned chain to reduce scan in next loops
        tmpOrigins.retainAll(enopObjectList);
		enopObjectList.retainAll(tmpOrigins);
        
        VPLMBusObject duplicateParent = null;
        if (tmpOrigins.size()>1)
        {
        	int duplicateIndex = enopObjectList.size()-2;
	        if (duplicateIndex>=0)
	        	duplicateParent = enopObjectList.get(duplicateIndex);
        }
        	
		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.findFarthestDuplicate");
        return duplicateParent;
	}
	
	public static VPLMBusObject findFarthestDuplicate(Context context, VPLMBusObject objectFrom, VPLMBusObject bo, String part_specification_relationship) throws VPLMIntegException
	{
		if (bo==null)
			return null;
		
		// The clone chain is built from objectFrom and starts with objectFrom itself.
		List<VPLMBusObject> cloneChain = MatrixUtil.getSourceCloneChainObjects(objectFrom);
        return findFarthestDuplicate(context, cloneChain, bo, part_specification_relationship);
	}
	
   
    /**
     * Test whether Matrix BO autoname can be used
     * @param cso Collaboration session object
     * @param typeENO type name
     * @return true if an autoname series exists for the type
     * @throws VPLMIntegException if no autoname series exists for the type
     */
    static public boolean toUseAutoName(VPLMIntegCollaborationSession cso, String typeENO) throws VPLMIntegException
    {
        // This never returns false. With no autoname series it throws, reporting that neither a
        // name mapping nor an autoname exists.
        boolean isAutoNameAllowed = false;
        
        // Check that an autoname series exists
        String autoNameSeries = cso.getParamObject().getAutoNameSeriesValue(cso.getContext(), typeENO);
        if (null != autoNameSeries)
        // Case when the attribute name is NOT mapped but the auto name option is NOT disabled.
        {
        	isAutoNameAllowed = true;
        }
        else // Stop processing when no name can be created i.e. Matrix object autoname not allowed and no attribute mapped to name.
        {
        	throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(cso.getContext(), "emxVPLMSynchroStringResource",
        			"emxVPLMSynchro.Failed.NoMappingNoAutonameExists", new Object[] { typeENO }));
        }
        return isAutoNameAllowed;
    }
    

    /**
     * Get the DEC object from a part or part spec
     * @param context
     * @param physicalObject
     * @return DEC object
     * @throws VPLMIntegException 
     */
    static public VPLMBusObject getConnectedDECObject(Context context, VPLMBusObject physicalObject) throws VPLMIntegException
    {
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.getConnectedDECObject");
    	VPLMBusObject DEC = null;
    	// Only CAD Model kinds connected by Part Specification are considered. The first one
    	// iterated is returned, or null when there is none.
    	Map<VPLMBusObject, String> reps = (Map) physicalObject.getOutgoingRelatedObjects(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to.type.kindof["+DomainConstants.TYPE_CAD_MODEL+"]", null, null);
    	
    	Set<Map.Entry<VPLMBusObject,String>> entry = reps.entrySet();
    	
    	for(Iterator<Map.Entry<VPLMBusObject,String>> iterator = entry.iterator(); iterator.hasNext();) 
    	{
    		Map.Entry<VPLMBusObject,String> me = iterator.next();
    		DEC = me.getKey();
    		break;
    	}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.getConnectedDECObject");
    	return DEC;
    	
    }
    

	/**
	 * The relationship mapped from the first connection's basic type is used for every connection,
	 * so all of them are expected to share that type. With an empty set nothing is deleted, but
	 * the super-user context is still pushed and popped.
	 */
	static public void removeRelToRelasSuperUser(Context context, VPLMIntegParamObject paramObj, Set<VPLMBusConnection> connections) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPMUtil.removeRelToRelConn");

		// Popped in finally, so the super-user context ends even when a deletion fails.
		VPLMIntegSessionUtils.pushContextSuperUser(context);
		try
		{
			if (!connections.isEmpty())
			{
				VPLMBusConnection mainCnx = connections.iterator().next();
				String sInstanceRelName = paramObj.getMappingRelationForRel(context, mainCnx.getBasicTypeName(), true);
				
				for(Iterator<VPLMBusConnection> iterator = connections.iterator(); iterator.hasNext();) {
					VPLMBusConnection currentObj = iterator.next();
					Set<VPLMBusConnection> conns = (Set<VPLMBusConnection>) (Set) currentObj.getOutgoingConnections(sInstanceRelName, null);
					for (VPLMBusConnection currentCnx : conns) {
						currentCnx.delete();
					}
				}
			}
		}
		finally
		{
			VPLMIntegSessionUtils.popContext(context);
		}
		VPLMIntegTraceUtil.trace(context, "<< VPMUtil.removeRelToRelConn");
	}
	
	static public void remapWebCxnsWithAutoCreatedInstances(VPLMIntegCollaborationSession cso, VPLMBusObject physicalObject, Set<VPLMBusConnection> connections) throws VPLMIntegException
	{
		remapWebCxnsWithAutoCreatedInstances(cso.getContext(), cso.getParamObject(), physicalObject, connections);
	}

	/**
	 * Collects, for each given connection, the PLM instance connections to link back to it, then
	 * deletes the existing relationship-to-relationship links and recreates them from what was
	 * collected. Collection must come first because the logical ids it matches against are read
	 * from the links that the removal step deletes.
	 */
	static public void remapWebCxnsWithAutoCreatedInstances(Context context, VPLMIntegParamObject paramObj, VPLMBusObject physicalObject, Set<VPLMBusConnection> connections) throws VPLMIntegException
	{
		BusinessObject userPlmInstance = null;
		
		// Keep valid Web Context relationship between TOP CONNECTION and PLM INSTANCE
		Map<VPLMBusConnection,ArrayList<VPLMBusConnection>> mapNEWCnxNeedCtxRemapped = new HashMap<VPLMBusConnection,ArrayList<VPLMBusConnection>>();
		String sInstanceRelNameCtx = "";
		for (VPLMBusConnection currentCxn : connections) 
		{
			sInstanceRelNameCtx = paramObj.getMappingRelationForRel(context, currentCxn.getBasicTypeName(), true);

			Set<VPLMBusConnection> conns = currentCxn.getOutgoingRelatedConnections(sInstanceRelNameCtx, null, null, null ).keySet();
			
			// Optimization to speed-up
			Set<String> setIdToConnectList = new HashSet<String>();
			if (conns!=null)
			{	
				for (VPLMBusConnection subcxn : conns)
				{
					setIdToConnectList.add(subcxn.getSelectableValue("logicalid"));			
				}
			}

			// only the first connection is processed
			Iterator<VPLMBusConnection> iter = conns.iterator();
			if (iter.hasNext())
			{

				VPLMBusConnection cxn  = iter.next();	
				VPLMBusObject front = cxn.getForesideObject();
				
				Set<VPLMBusConnection> cxnPLMInstance = (Set<VPLMBusConnection>) (Set) front.getIngoingConnections(IRPCNaming.REL_PLMINSTANCE, null);
				Iterator<VPLMBusConnection> itCnxInstance = cxnPLMInstance.iterator();
				
				while (itCnxInstance.hasNext())
				{
					boolean alreadyMappedFunc = false;
					VPLMBusConnection cxnInstance = itCnxInstance.next();
					
					VPLMBusObject backSide = cxnInstance.getBacksideObject();
					List<VPLMBusObject> listBacksideObject = new ArrayList<VPLMBusObject>();
					
					// A phantom backside object is replaced by its non-phantom parents, and each
					// parent is checked in its place.
					if (VPLMIntegSynchronizerObject.isPhantomInVPLM(backSide))
					{
						VPMUtil.getNonPhantomParent(backSide, listBacksideObject);
					}
					else
						listBacksideObject.add(backSide);
						
					for (VPLMBusObject currentObj : listBacksideObject) 
					{
						
						Set<VPLMBusObject> instancesBacksideObject_SET = currentObj.getIngoingRelatedObjects(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, null, "Part", null).keySet();

						if (instancesBacksideObject_SET!=null && !instancesBacksideObject_SET.isEmpty())
						{
							// Only the first Part connected by Part Specification is compared with
							// physicalObject.
							VPLMBusObject instancesBacksideObject_becauseOne2One = instancesBacksideObject_SET.iterator().next();

							if (physicalObject.equals(instancesBacksideObject_becauseOne2One))
							{
								ArrayList<VPLMBusConnection> ctxMapped = mapNEWCnxNeedCtxRemapped.get(currentCxn);
								if (ctxMapped == null)
									ctxMapped = new ArrayList<VPLMBusConnection>();

								// check if cxnInstance is already mapped to another contexte
								for (ArrayList<VPLMBusConnection> alreadyMapped : mapNEWCnxNeedCtxRemapped.values())
								{
									for (VPLMBusConnection valM : alreadyMapped)
									{
										if (valM.equals(cxnInstance))
											alreadyMappedFunc = true;
									}
								}

								// An instance is taken only if no other connection has already
								// claimed it, if this connection holds fewer instances than it had
								// sub-connections, and if its logical id was among those
								// sub-connections. So each connection gets back at most as many
								// links as it had.
								if (!alreadyMappedFunc && ctxMapped.size()<conns.size())
								{
									String cxnInstanceValue = cxnInstance.getSelectableValue("logicalid");
									if (setIdToConnectList.contains(cxnInstanceValue))
									{
										ctxMapped.add(cxnInstance);								
										mapNEWCnxNeedCtxRemapped.put(currentCxn, ctxMapped);
									}
								}
							}
						}
					}
				}
			}
		}

		removeRelToRelasSuperUser(context, paramObj, connections);
		
		BusinessObject plmInstance = null;
		BusinessObject plmCQInstance = null;
		for (Map.Entry<VPLMBusConnection, ArrayList<VPLMBusConnection>> mapNewCnxCtxList : mapNEWCnxNeedCtxRemapped.entrySet())
		{
			VPLMBusConnection newCnx = mapNewCnxCtxList.getKey();
			ArrayList<VPLMBusConnection> instances = mapNewCnxCtxList.getValue();
			for (VPLMBusConnection currentInstance : instances) 
			{								
				// Every link is recreated with the relationship mapped for the last connection
				// seen in the first loop, so all connections are expected to map to the same
				// relationship.
				VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, sInstanceRelNameCtx, newCnx, currentInstance);
			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param ENOObject
	 * @param paramObject
	 * @return true if the type of the part is one we want to synchronize and the VPLM visible attribute is not set to false
	 * @throws VPLMIntegException 
	 */
	static public boolean isPartTriggerNeedToBeExecuted(Context context, VPLMBusObject ENOObject, VPLMIntegParamObject paramObject) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context,">> MatrixUtil.isPartTriggerNeedToBeExecuted");

		boolean toExecutePartTrigger = true;
		// A hidden object skips the type check entirely.
		if (!isENOEntityVisibleInVPM(ENOObject))
		{
			toExecutePartTrigger = false;
			VPLMIntegTraceUtil.trace(context,"VPM Visible for " + ENOObject.toString() + " = FALSE");
		}
		else
		{
			// With no parameter object, the default "VPLMInteg-SynchParameters" set is loaded.
			if (paramObject == null)
				paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			String objectType = ENOObject.getSelectableValue("type");
			toExecutePartTrigger = paramObject.isTypeSynchronized(context, objectType, null, null);
		}

		VPLMIntegTraceUtil.trace(context,"toExecutePartTrigger = " + toExecutePartTrigger);
		VPLMIntegTraceUtil.trace(context,"<< MatrixUtil.isPartTriggerNeedToBeExecuted");
		return toExecutePartTrigger;
	}
	
	/**
	 * 
	 * @param context
	 * @param rootCxn
	 * @param childPartObject
	 * @return true if the attribute VPM visibility of the connection is true and the type of the connected object is synchronized  
	 * @throws VPLMIntegException 
	 */
	static public boolean isEBOMTriggerNeedToBeExecuted(Context context, VPLMBusConnection rootCxn, VPLMBusObject childPartObject) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context,">> MatrixUtil.isEBOMTriggerNeedToBeExecuted");

		boolean toExecEBOMTriggerType = true;
		// Connection visibility is checked first; the child part check runs only when the
		// connection is visible.
		if (!isENOEntityVisibleInVPM(rootCxn) || !isPartTriggerNeedToBeExecuted(context, childPartObject, null))
		{
			toExecEBOMTriggerType = false;
		}

		VPLMIntegTraceUtil.trace(context,"isTriggerNeedToExecute = " + toExecEBOMTriggerType);
		VPLMIntegTraceUtil.trace(context,"<< MatrixUtil.isEBOMTriggerNeedToBeExecuted");
		return toExecEBOMTriggerType;
	}
	
	/**
	 * 
	 * @param context
	 * @param source
	 * @param target mapped object, searched from source when null
	 * @param paramObj
	 * @return		1 if the mapped product can be accessed, 0 otherwise
	 * @throws VPLMIntegException 
	 */
	static public int getMappedProductAccessStatus(Context context, VPLMBusObject source, VPLMBusObject target, VPLMIntegParamObject paramObj) throws VPLMIntegException
	{
		// Returns 1 in two cases. In the first, exactly one Part maps to the product and the
		// product is not in a modify state. In the second, several Parts map to it, the source's
		// minororder equals the product's majororder, and the source either is not a clone or is a
		// clone with no farthest duplicate and an unmodifiable product. Every other path,
		// including a null source or no mapped product, returns 0.
		int res = 0;

		if (source!=null)
		{
			String ENORefMappingName = paramObj.getMappingRelationForBus(context, source.getBasicTypeName());
			VPLMBusObject correpondingBO = null;
			
			
			if (target!=null)
			{
				correpondingBO = target;
			}
			else
			{
				Set<VPLMBusObject> connectedCoreEntity_SET = source.getOutgoingRelatedObjects(ENORefMappingName, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
				if (!connectedCoreEntity_SET.isEmpty())
				{
					VPLMBusObject connectedCoreEntity = connectedCoreEntity_SET.iterator().next();
					correpondingBO = connectedCoreEntity;
				}
			}

			if (correpondingBO!=null)
			{
				Set<VPLMBusObject> correpondingBOObjects_SET = correpondingBO.getIngoingRelatedObjects(ENORefMappingName, null,"Part",null).keySet();
				
				if (correpondingBOObjects_SET!=null)
				{
					if (correpondingBOObjects_SET.size()>1)
					{
						String globalbackRev = correpondingBO.getSelectableValue("majororder");
						String thisMinorOrder = source.getSelectableValue("minororder");

						// The source's minor order is compared with the product's major order,
						// ignoring case.
						if ( thisMinorOrder.equalsIgnoreCase(globalbackRev))
						{	
							if (MatrixUtil.getCloneOriginalObject(source)!=null)
							{
								// Do not return a resulting status if there is a better way
								VPLMBusObject farthestDupl = MatrixUtil.findFarthestDuplicate(context, source, correpondingBO, "Part Specification");
								// For a clone, access needs no farther duplicate in its clone
								// chain and a product not in a modify state.
								if (farthestDupl==null && !VPMUtil.isModifyStateProduct(context, correpondingBO))
								{	
									res = 1;
								}
							}
							else
							{
								// In this branch the modify state of the product is not checked.
								res = 1;
							}
						}
					}
					else if (correpondingBOObjects_SET.size()==1 && !VPMUtil.isModifyStateProduct(context, correpondingBO))
					{
						res = 1;
					}
				}
			}
		}
		
		return res;
	}
	
	
}
