package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegrationitf.itf.IVPLMCollaborationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Resolves which Part mapped to a VPM product counts as the "right version" mapping. A Part
 * qualifies when its minor order matches the product's major order and the product is its own BSF
 * minor.
 */
public class VPLMIntegCollaborationMappingUtility implements IVPLMCollaborationUtilities{

	/**
	 * This method returns PartVersion id of Right Mapped Part.
	 * 
	 * @param		context
	 * @param		busIdContext PartMaster id
	 * @return		String
	 * @throws      Exception
	 */
	@Override
	public String getMappedRightVersionPartID(Context context, String busIdContext) throws Exception {

		VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

		VPLMBusObject inputBussObj = new VPLMBusObject(context, busIdContext);
		// The false flag selects the mapping entry whose relationship links Parts to this object
		// as incoming connections.
		String ENORel = paramObject.getMappedTypeRelationAndPolicyInfo(context, false, inputBussObj, null, null).get("RELATIONSHIP_NAME");

		// PartMasterList provides us the list of ENG PartMaster which are connected to VPM
		Set PartMasterList = inputBussObj.getIngoingRelatedObjects(ENORel, null, DomainObject.TYPE_PART, null).keySet();

		// The returned map always holds exactly one entry, even for an empty set. Its key is the
		// list of non-production parts and its value the list of production parts, so next() on
		// the key set never fails.
		Map<List<VPLMBusObject>,List<VPLMBusObject>> partType = filterDevAndproductionParts(context,PartMasterList);

		List<VPLMBusObject> listProdPart = partType.keySet().iterator().next();

		List<VPLMBusObject> listDevPart = partType.get(listProdPart);

		// Only when production parts exist are the non-production ones dropped. Otherwise every
		// connected Part stays a candidate.
		if(null != listDevPart && !listDevPart.isEmpty()){
			PartMasterList.removeAll(listProdPart);
		}

		Iterator<VPLMBusObject> iterator = PartMasterList.iterator();

		// The first candidate that passes the check wins, so with several passing Parts the result
		// depends on the set's iteration order. Null means none passed.
		while (iterator.hasNext()){

			VPLMBusObject ptMaster = iterator.next();
			String ptMasterID =  ptMaster.getIdForADK();

			if(isConnectedToRightVersion(context,ptMasterID)){
				
				return ptMasterID;
			}
		}
		
		return null;
	}

	/**
	 * This method checks if the Part is Mapped correctly to right version of VPM Product.
	 * 
	 * @param		context
	 * @param		busIdContext PartMaster/PartVersion id
	 * @return		boolean
	 * @exception   Exception
	 */
	public boolean isConnectedToRightVersion(Context context, String busIdContext) throws Exception{

		VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		VPLMBusObject inputBussObj = new VPLMBusObject(context, busIdContext);

		String ENORel = paramObject.getMappedTypeRelationAndPolicyInfo(context, true, inputBussObj, null, null).get("RELATIONSHIP_NAME");

		Set pcCoreReferences = inputBussObj.getOutgoingRelatedObjects(ENORel, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();

		// No mapped product means no mapping at all. More than one is treated as corrupt data and
		// aborts instead of guessing.
		if(pcCoreReferences.isEmpty())
			return false;
		else if(pcCoreReferences.size() > 1) {
			throw new Exception("Such Data is not possible where Part connected to multiple products");
		}
		else {

			VPLMBusObject coreRef = (VPLMBusObject) pcCoreReferences.iterator().next();

			VPLMBusObject partMaster = new VPLMBusObject(context, busIdContext);

			// Major order of the core reference is compared with the minor order of the part
			String coreMajor = coreRef.getSelectableValue("majororder");
			// The values are compared as strings, so "2" and "02" do not match.
			String PartMajor = partMaster.getSelectableValue("minororder");

			if(coreMajor.equals(PartMajor)){
				VPLMBusObject rootObject = coreRef.getBSFMinor();

				// A product that is not its own BSF minor cannot be the right version.
				if(!(coreRef.equals(rootObject)))
					return false;
				else{

					VPLMBusObject cloneObject = MatrixUtil.getCloneOriginalObject(partMaster);

					// A Part that is not a clone is accepted as is. A clone is accepted only when
					// it is the sole Part mapped to this product.
					if(null == cloneObject)
						return true;
					else{

						Set PartMasterList = coreRef.getIngoingRelatedObjects(ENORel, null, DomainConstants.TYPE_PART, null).keySet();

						if(PartMasterList.size() > 1)
							return false;
					}
				}

			}else
				return false;
		}
		return true;
	}

	/**
	 * This method filters the list of Dev Parts and Production parts of the received set.
	 * @param 		context
	 * @param 		setBusObj set of PartMaster objects
	 * @return		Map with the Dev Parts as key and the Production Parts as value
	 * @throws VPLMIntegException
	 */
	private Map<List<VPLMBusObject>,List<VPLMBusObject>> filterDevAndproductionParts(Context context,Set<VPLMBusObject> setBusObj) throws VPLMIntegException{

		List<VPLMBusObject> listProdPart = new ArrayList<VPLMBusObject>();
		List<VPLMBusObject> listDevPart = new ArrayList<VPLMBusObject>();

		Iterator<VPLMBusObject> iterator = setBusObj.iterator();

		while (iterator.hasNext()){

			VPLMBusObject busObj = iterator.next();

			boolean isProdPart = MatrixUtil.isENOTypeOfProductionPart(context,busObj);

			if(isProdPart)
				listProdPart.add(busObj);
			else
				listDevPart.add(busObj);
		}
		Map<List<VPLMBusObject>,List<VPLMBusObject>> map = new HashMap<List<VPLMBusObject>,List<VPLMBusObject>>();
		// Single-entry map: non-production list as key, production list as value.
		map.put(listDevPart, listProdPart);
		return (Map)map;
	}
}
