/*
 * Asks the change action services from ChangeActionFactory about change control on VPLM entities.
 * The set method sends every physical id in one call and keeps the entities whose status is
 * neither "NA" nor "NONE"; the single-entity check is built on it. Other methods return the
 * controlling change value for one object and the change active on the context. Exceptions from
 * the services are rethrown as VPLMIntegException.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Class is use to common methods related to Change Control
 *
 */
public class VPLMIntegChangeUtil {
	
	/**
	 * Makes no service call and returns an empty set when the input is null or empty, or when
	 * unified change is not activated on the context.
	 */
	public static <T extends VPLMBusEntity> Set<T> getChangeControlStatusFromList(Context context, final Set<T> vplmBusBOList) throws VPLMIntegException {
		Set<T> returnList = new HashSet<>();
		if (vplmBusBOList != null && !vplmBusBOList.isEmpty() && VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context)) {

			// Entities are keyed by physical id so that the service's answers, which are keyed by
			// id, can be mapped back; two entries sharing a physical id leave only the later one
			// in the map.
			Map<String, T> vplmBusBOMap = new HashMap<>(vplmBusBOList.size());
			for (T vplmBO : vplmBusBOList) {
				vplmBusBOMap.put(vplmBO.getIdPhysical(), vplmBO);
			}
			try {
				IChangeActionServices ioChangeActionServices = ChangeActionFactory.CreateChangeActionFactory();
				Map<String, String> resmap = ioChangeActionServices.getChangeControlFromPidList(context, new ArrayList<>(vplmBusBOMap.keySet()));

				for (Map.Entry<String, String> entry : resmap.entrySet()) {
					boolean status = false;
					// Any status other than "NA" or "NONE" counts as controlled. For example,
					// "NONE" drops the entity, while any other string keeps it.
					switch (entry.getValue()) {
						case "NA": case "NONE":
							status = false;
							break;
						default:
							status = true;
					}
					if (status) {
						returnList.add(vplmBusBOMap.get(entry.getKey()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}
		return returnList;
	}
	
	/**
	 * Returns false for a null entity, and also when unified change is off, because the set method
	 * then returns an empty set.
	 */
	public static boolean isChangeControl(Context context, VPLMBusEntity vplmBusBO) throws VPLMIntegException {
		Set<VPLMBusEntity> vplmBusBOList = new HashSet<>();
		if (vplmBusBO != null) {
			vplmBusBOList.add(vplmBusBO);
		}
		Set<VPLMBusEntity> returnList = getChangeControlStatusFromList(context, vplmBusBOList);
		if(returnList.isEmpty()) {
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Unlike the set method, this one does not check whether unified change is activated.
	 */
	public static String getChangeControlPID(Context context, VPLMBusObject vplmBO) throws VPLMIntegException {
		String pidRes ="";
		
		try {
			IChangeActionServices ioChangeActionServices = ChangeActionFactory.CreateChangeActionFactory();
			
			List<String> listPID = new ArrayList<>(1);
			listPID.add(vplmBO.getIdPhysical());
			
			Map<String, String> resmap = ioChangeActionServices.getChangeControlFromPidList(context, listPID);
			
			for (Map.Entry<String, String> entry : resmap.entrySet()) {
				switch (entry.getValue()) {
					// "ANY" is skipped here as well. If several entries hold other values, the
					// last one iterated wins; if none do, the empty string is returned.
					case "NA": case "NONE":case "ANY":
						break;
					default:
						pidRes= entry.getValue();
				}
				
				
			}
		} catch (Exception e) {		
			throw new VPLMIntegException(e);
		}
		return pidRes;
		
	}
	
	public static String  getActiveChangeOnContext(Context context) throws VPLMIntegException {
		String PID = null;
		try {
			IChangeActionServices ioChangeActionServices = ChangeActionFactory.CreateChangeActionFactory();
			PID = ioChangeActionServices.getActiveChangeOnContext(context);
		}catch (Exception exe) {
			throw new VPLMIntegException(exe);
			
		}
		return PID;
	}
}
