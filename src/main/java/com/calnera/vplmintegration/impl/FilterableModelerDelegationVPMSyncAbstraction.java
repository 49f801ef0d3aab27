/*
 * Wraps one PLM reference-instance entity, together with the modeler session it came from, behind
 * the filterable modeler delegation adapter. To clone, it maps the owner's PLM identifier to a
 * VPLM type and looks up the modeler abstraction registered for that type. That abstraction clones
 * the instance, and the result is wrapped in a new delegation that shares the same session. The
 * physical id is derived from the instance's own PLM identifier.
 */
package com.calnera.vplmintegration.impl;

import com.lanvebex.vplm.config.modeler.adapters.FilterableModelerDelegationAdapterVPM;
import com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FilterableModelerDelegationVPMSyncAbstraction extends FilterableModelerDelegationAdapterVPM {

	private final PLMCoreModelerSession m_Session;
	private final PLMxRefInstanceEntity m_Instance;

	public FilterableModelerDelegationVPMSyncAbstraction(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) {
		m_Session = session;
		m_Instance = instance;
	}

	/**
	 * The abstraction is picked by the owner's type, resolved under the PLMCoreReference core
	 * type, not by the instance's own type. The instance type appears only in the error message.
	 */
	@Override
	public IFilterableModelerDelegation performClone(Context context) throws Exception {

		//get vplm type
		String vplmtype = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(context, VPMUtil.getTypefromPLMID(m_Instance.getOwnerPLMIdentifier()),
				VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);

		//get abstraction
		IVPLMModelerAbstraction abstraction = VPLMxIntegrationUtilities.getModelerAbstraction(context, vplmtype);
		// A missing abstraction raises an error, while a null clone from the abstraction makes
		// this method return null.
		if (null == abstraction) {
			throw new MatrixException("no registered IVPLMModelerAbstraction for instance type " + m_Instance.getPLMType() + " with owner type " + vplmtype);
		}

		//perform clone
		PLMxRefInstanceEntity newInstance = abstraction.cloneRefInstance(m_Session, m_Instance);

		//return clone
		return null != newInstance ? new FilterableModelerDelegationVPMSyncAbstraction(m_Session, newInstance) : null;
	}

	@Override
	public String getPhysicalId(Context context) throws Exception {
		// Uses the instance's own identifier here, unlike performClone, which reads the owner's
		// identifier.
		return VPMUtil.getPhysicalIdFromPLMID(m_Instance.getPLMIdentifier());
	}

	@Override
	public PLMxRefInstanceEntity getPLMInstanceEntity() throws Exception {
		return m_Instance;
	}
}
