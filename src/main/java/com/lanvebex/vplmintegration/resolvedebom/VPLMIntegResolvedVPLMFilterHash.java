package com.lanvebex.vplmintegration.resolvedebom;

import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/*
 *   This class manages the VPLM filters from the DS EBOM compiled Filter crossed with the PLM links
 *   
 *   The keys of the filter map are filter paths: "." for the root filter, followed by "/"-separated
 *   evolved instance ids for the nested filters ("./xxx/xxx").
 *   
 *   The value of the filter map is the filter object id; each filter id is then mapped to its compiled form.
 *   
 *   The pseudo code is :
 *   
 *   Start with the root filter, put it in the map with key = "."
 *   If the object is not a filter type, stop
 *   Get the design object through the "Part Specification" link
 *   For each EBOM with the design object as "From"
 *  	Expand from extended "VPLMInteg-VPLMProjection" to get the PLM ids
 *  	Get the "To" spec object through the "Part Specification" link
 *  	If there are PLM ids and the "To" object type is a filter type then
 *  		Create the keys using the current sub keys and the PLM ids
 *  		Put the filter in the map with these keys
 *  		Call recursively this function with the "To" filter
 *  
 *   Finally read the compiled form of every distinct filter.
 */
public class VPLMIntegResolvedVPLMFilterHash {
	/**
	 * Type of the spec objects treated as filters; mapping stops at any object of another type.
	 */
	private static final String VPLM_FILTER_TYPE = "VPLMtyp/AssemblyPartSpecReference";
	private static final String REL_EBOM = "EBOM";
	private static final String REL_PART_SPECIFICATION = "Part Specification";
	private static final String ITF_INTEG_PROJECTION = "VPLMInteg-VPLMProjection";	
	private static final String sAttExtID = "attribute[VPLMatt/PLMEntity/PLM_ExternalID]";
	private static final String sAttCompForm = "attribute[VPLMatt/AssemblyPartSpecReference/V_FilterCompiledForm]";
	private Context context;
	private Map<String, String> expandAssmMultiLevelFilterMapTable;
	private Map<String, String> expandFilterToCFMapTable;
	private Set<String> hsEvolvedInstances;
	
	/**
	 * Builds the whole path map and the compiled forms up front, so the getters below only read
	 * the maps.
	 */
	VPLMIntegResolvedVPLMFilterHash(Context context, String filterId) throws MatrixException{
		this.context = context;
		expandAssmMultiLevelFilterMapTable = new HashMap<String, String>();
		expandFilterToCFMapTable = new HashMap<String, String>();
		hsEvolvedInstances = new HashSet<>();
		mapAssemblyFilters(filterId);
	}
	
	/**
	 * @param filterPath instance ids of the path
	 * @return compiled form of the filter mapped to this path
	 */
	public String getCompiledFormFilterM1ID (String[] filterPath){
		return getCompiledFormFilterM1ID(getMappedFilter(filterPath));
	}
	/**
	 * @param filterPath filter object id
	 * @return compiled form of this filter
	 */
	public String getCompiledFormFilterM1ID (String filterPath){
		return expandFilterToCFMapTable.get(filterPath);
	}
	
	/**
	 * Ids never recorded as evolved instances are skipped, so only levels that carry a filter make
	 * up the key. For example, with a and c recorded, {x, a, y, c} gives "./a/c". Returns null
	 * when no filter is mapped to that key.
	 */
	public final String getMappedFilter(String[] filterPath) {
		String filterId = ".";
		for (String id : filterPath) {
			if(hsEvolvedInstances.contains(id))
				filterId += ("/" + id) ;
		}
		return expandAssmMultiLevelFilterMapTable.get(filterId);
	}
	
	
	/**
	 * This function dumps the expand map with the GF human readable IDs
	 * @return Formatted ID map
	 */
	@Override
	public String toString() {
		String sResultHumanIDs = new String();
		
		Set<String> hmKeySet = expandAssmMultiLevelFilterMapTable.keySet();
		sResultHumanIDs = "ResolvedVPLMFilterHash: contains "+hmKeySet.size()+"element(s).";
		
		for(String keyValue :hmKeySet){
			String[] values = keyValue.split("/");
			String keyValueHumanIDs = "";
			for (String id : values) {
				if(!id.isEmpty()){
					if(!id.contentEquals(".")){
						// For connections, the value at index 1 is taken as the external id. A
						// failed query returns only its error message, so the length check sends
						// it to the placeholder.
						String[]  attrExtIDs = GetIdSetAttrFromM1ID(id, true, sAttExtID);
						if (attrExtIDs != null && (attrExtIDs.length >1)){
							keyValueHumanIDs += ("/"+attrExtIDs[1]) ;
						}else{
							keyValueHumanIDs += ("/"+"Inst_ErrGetAtt") ;
						}

					}else{
						keyValueHumanIDs += id; 
					}					
				}
			}
			
			// The business object dump starts with type, name and revision, hence the check for
			// more than two fields.
			String[]  filterAtt = GetIdSetAttrFromM1ID(expandAssmMultiLevelFilterMapTable.get(keyValue), false);
			if (filterAtt != null && (filterAtt.length >2)){
				sResultHumanIDs += ("\n\nKey: "+keyValueHumanIDs+"\n Value: Type: "+filterAtt[0] + " ExtID: "+filterAtt[1] + " Rev: " + filterAtt[2]);
			}else{
				sResultHumanIDs += ("/"+"Flt_ErrGetAtt") ;
			}
		}
			
		//Add the map in ID M1
		sResultHumanIDs += "\n";
		for(String keyValue :hmKeySet){
			String sTempoRealKey="Key: "+keyValue.replaceAll("::", "\n");
			sResultHumanIDs += ( "\n\n\n"+sTempoRealKey+"\n\n Value: "+ expandAssmMultiLevelFilterMapTable.get(keyValue));
		}
		
		
		return sResultHumanIDs ;
	}
	
	
	

	private void mapAssemblyFilters(String filterId) throws MatrixException{
		BusinessObject filterM1 = new BusinessObject(filterId);
		String[] pathTemp ={"."};
		// The root is stored under "." even if it is not a filter type; in that case the recursion
		// adds nothing beneath it.
		expandAssmMultiLevelFilterMapTable.put(".", filterM1.getObjectId()); // Add the current filter        
		mapAssemblyFilters(filterM1, pathTemp);
		// Must run after the recursion, since it reads the filter ids collected in the path map.
		getCompiledForms();
	}



	/**
	 * Remove duplicated filters and populate expandFilterToCFMapTable with their CF M1 
	 */
	private void getCompiledForms() throws MatrixException{
		Set<String> keySet = expandAssmMultiLevelFilterMapTable.keySet();
		Set<String> setFilterTemp = new HashSet<>();
		// The same filter can sit under many paths, so the set makes each one selected only once.
		for(String keyValue: keySet) 
			setFilterTemp.add(expandAssmMultiLevelFilterMapTable.get(keyValue));
		
		String [] sFilters = setFilterTemp.toArray(new String[setFilterTemp.size()]);
        
        if (sFilters.length == 0) return;
        
        StringList slSelectList = new StringList();
        slSelectList.addElement(sAttCompForm);
	
        BusinessObjectWithSelectList busWithSelectList = BusinessObject.getSelectBusinessObjectData(context, sFilters, slSelectList);
		
        int iCountFilter = busWithSelectList.size();
        // Results are matched to sFilters by position, so a count mismatch leaves the compiled
        // form map empty and every compiled form lookup returns null.
        if(sFilters.length != iCountFilter){
        	return ; // results cannot be matched to the filters
        }
        
        for (int i = 0; i < iCountFilter; i++) {
        	BusinessObjectWithSelect busObjectWithSelect = (BusinessObjectWithSelect) busWithSelectList.elementAt(i);
        	String  compilFormFilter = busObjectWithSelect.getSelectData(sAttCompForm);
        	
        	expandFilterToCFMapTable.put(sFilters[i],compilFormFilter);
		}
	}
	
	
	/**
	 * pSubKey holds every path that reaches pEBOMInstance. Each projection id extends every one of
	 * them, so the number of keys multiplies level by level.
	 */
	private void mapAssemblyFilters(BusinessObject pEBOMInstance,String[] pSubKey) throws MatrixException{
		
		StringList slSelectList = new StringList();
        slSelectList.addElement("physicalid");
        slSelectList.addElement("type");
        
       	BusinessObjectWithSelect busMaster = pEBOMInstance.select(context,slSelectList);
       	String sTypeMaster = busMaster.getSelectData("type");
       	boolean isAssemblyPartSpecReference = sTypeMaster.equalsIgnoreCase(VPLM_FILTER_TYPE);
       	if (!isAssemblyPartSpecReference) return;

       	 // The filter is the "to" end of Part Specification. At least one such link is required,
       	 // otherwise indexing element 0 throws.
       	 Relationship[] semRels = getRelationshipsFromBOWS(busMaster, REL_PART_SPECIFICATION, false); //should have only one
       	
         BusinessObjectWithSelect busDesign =  semRels[0].getFrom().select(context,slSelectList);
        
         Relationship[] relEBOMList = getRelationshipsFromBOWS(busDesign, REL_EBOM, true);
        
        int iSubKeysLength = pSubKey.length ;
        
		for(Relationship relEBOM : relEBOMList){
			String[] sExtensionProjectionRelIDList = getRelatedRelIds(ITF_INTEG_PROJECTION, relEBOM.toString(), "from");
		
            BusinessObjectWithSelect busSlave = relEBOM.getTo().select(context, slSelectList);
            // Same rule on the child side: its first Part Specification link gives the child spec.
            Relationship[] relSemList = getRelationshipsFromBOWS(busSlave, REL_PART_SPECIFICATION, true);
            
            BusinessObject boSlave =  relSemList[0].getTo();
            String sTypeSlave = boSlave.getTypeName();
          
            VPLMIntegTraceUtil.trace(context, "[getAssemblyMultilevelFilterMapping] --> Current Rel EBOM toString : "+relEBOM.toString()+" \"To\" BO Type: "+sTypeSlave);
            
	        // An EBOM link without a projection, or whose child spec is not a filter, adds no key
	        // and is not descended.
	        if((sExtensionProjectionRelIDList != null) && (sExtensionProjectionRelIDList.length >0)){//there is a Projection link
	        	if(sTypeSlave.equals(VPLM_FILTER_TYPE)){
		        	
		            String sBOSlaveID = boSlave.getObjectId();		            
			           
        			int ikeyPath = 0;
		            int iSizeProjID = sExtensionProjectionRelIDList.length;
		            // One key per (projection id, parent path) pair. For example, parents {"./a",
		            // "./b"} and projection c give "./a/c" and "./b/c".
		            String[] hmCurrentPath = new String[iSubKeysLength*iSizeProjID];
		            String sEvolvedInstanceIDFromExtension ="";
	        	    for(int i =0; i<iSizeProjID; i++){
	    	        	sEvolvedInstanceIDFromExtension = sExtensionProjectionRelIDList[i];
	    	        	//build the map keys:
	    	        	hsEvolvedInstances.add(sEvolvedInstanceIDFromExtension);
	    	        	for(int j =0; j<iSubKeysLength; j++){
	    	        		String sKeyTempo = pSubKey[j] +"/"+sEvolvedInstanceIDFromExtension;
	    	        		hmCurrentPath[ikeyPath++] = sKeyTempo;
	    	        		//Put filter in this path
	    	        		expandAssmMultiLevelFilterMapTable.put(sKeyTempo, sBOSlaveID); // Add the current filter
	    	        	}
	    	        }
	    	        mapAssemblyFilters(boSlave, hmCurrentPath);
				}
	        }

		}
	}
	

	/**
	 * isFrom true returns links leaving the object, false returns links arriving at it. Type names
	 * are compared ignoring case.
	 */
	private Relationship[] getRelationshipsFromBOWS(BusinessObjectWithSelect bows, String sRelation, boolean isFrom) throws MatrixException {
		List<Relationship> relList = new ArrayList<>();
		
		try{
			RelationshipList rels = null;
			Relationship tempR = null;
			if (isFrom) {
				rels  =bows.getFromRelationship(this.context);
			} else {
				rels = bows.getToRelationship(this.context);
			}
			for (int i = 0; i < rels.size(); i++) {
				tempR = (Relationship)rels.get(i);
				String rel = tempR.getTypeName();
				if (rel.equalsIgnoreCase(sRelation)) {
					relList.add(tempR);
				}
			}
			
		} catch (MatrixException e){
			throw new MatrixException("Problem getting " + sRelation + " Relationship. " + e.getMessage());
		}
		return  relList.toArray(new Relationship[relList.size()]);
	}

	/**
	 * With "from", selects the ids of relationships attached to this connection's midpoint. The
	 * result is split on "|", and an empty result gives an empty array.
	 */
	private String[] getRelatedRelIds(String relType, String uid, String fromto) throws MatrixException {
		MQLCommand mqlcommand = new MQLCommand();

		String sExpand =  "print connection $1 select $2 dump $3";

		boolean result = mqlcommand.executeCommand(context, sExpand,
					new String[] { uid, (fromto.equalsIgnoreCase("from")) ? "frommid.torel.id" : "tomid.fromrel.id", "|" });

		if (!result) {
					MatrixException MatrixException = new MatrixException("ERROR: Expand failed.");
					MatrixException.addMessage(mqlcommand.getError());
					// Throws instead of returning, so a failed expand stops the whole mapping.
					throw MatrixException;
		}

		String res = mqlcommand.getResult().trim();
		 if (!res.isEmpty()) {
			 return res.split("\\|");
		 }else{
			 return new String[0];
		 }
	}
	
	
	
	

	/**
	 *  Return the set of SELECTABLE in version String for the given object id, using a tempo query with where.
	 * 1- Build the ATTRIBUTE EXPRESSIONS
	 * 2- CREATE THE TEMPO QUERY WITH EXPRESSIONS
	 * @param sId ID of the object (or connection) to get Attributes 
	 * @param isConnection true to query a connection, false to query a business object
	 * @param sAttributeNames Attribute or symbolic name of the Attribute to get the value; "id" if none
	 * @return Array of String of the selected values, an empty array if the result is empty,
	 * 			or the error message as only element if the query failed
	 */
	private String[] GetIdSetAttrFromM1ID(String sId, boolean isConnection, String ... sAttributeNames){
			
	    try {
	        //*******1 BUILD THE ATTRIBUTE EXPRESSIONS ****
			String oContent = "";  

			if(sAttributeNames != null && sAttributeNames.length != 0){
				for (String sAttr : sAttributeNames) {
				  oContent += sAttr +" ";
				}
			}else{
				oContent += "id";
			}
			String sOID = "";  
			// Quotes the id inside the where clause of the query.
			sId="id==\""+sId+"\"";
	        //*******2 CREATE THE TEMPO QUERY WITH EXPRESSIONS **** 
	                  

	        MQLCommand mqlCmd = new MQLCommand();
	        boolean result =false;
	        if(isConnection){
			    final String MQL_EXPAND_REL = 
			                                    "query connection type $1 where '$2' select $3 dump $4";
	        	result = mqlCmd.executeCommand(context, MQL_EXPAND_REL, new String[]{"*",sId,oContent,"|"});
	        }else{
	        	 final String MQL_EXPAND_TEMP =  "temp query bus  $1 $2 $3 where '$4' select $5 dump $6";
			     result = mqlCmd.executeCommand(context, MQL_EXPAND_TEMP, new String[]{"*","*","*",sId,oContent,"|"});
	        }
	                  
	                  
	        if (!result){
	           return new String[]{mqlCmd.getError()};
	        }
	        else {
	            sOID = mqlCmd.getResult().trim();
	            if (!sOID.isEmpty()) {
	            	return sOID.split("\\|");
	            }
	        }
		} catch (MatrixException e) {
	        return new String[]{ e.getMessage()};
		}
        // Reached only when the query succeeds with an empty result.
        return new String[]{};
	}
}
