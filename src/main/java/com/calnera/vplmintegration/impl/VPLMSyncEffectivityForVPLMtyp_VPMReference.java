/*
 * Reads and writes effectivity expressions and attached configuration models for VPMReference
 * instances by handing each request to the configuration entity services. Each non-empty method
 * takes the modeler session from the ENOVIA context and opens it before any service call. Each
 * write then passes that session and the caller's option table to manageCommitSession. The factory
 * builds this class's name for both the VPMReference and the ENOSTProduct reference types.
 * Failures come back wrapped in MatrixException, except a VPLMIntegException while detaching,
 * which is only traced.
 */
package com.calnera.vplmintegration.impl;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMSyncEffectivityForVPLMtyp_VPMReference implements IVPLMCollabEffectivity
{
	@Override
	public String getEffectivity(Context iContext, String V_Id) throws MatrixException
	{
		String result = null;

		try
		{
			PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(iContext);
			aPLMCoreModelerSession.openSession();

			// The expression is read from the instance identified by V_Id, not from its parent
			// reference.
			result = VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance(iContext, aPLMCoreModelerSession, V_Id);
		}
		catch (Exception e)
		{
			// Checked and runtime exceptions from the session or the services reach the caller
			// only as MatrixException, so callers never see VPLMIntegException directly.
			throw new MatrixException(e);
		}

		return result;
	}

	@Override
	public void setEffectivity(Context iContext, String effExpr, String V_Id, Hashtable iHTOption) throws MatrixException
	{
		// A null or empty expression returns at once without opening a session or committing, so
		// this method cannot clear effectivity; unsetEffectivity is the path for that.
		if ((effExpr != null) && (!effExpr.isEmpty()))
		{			
			try
			{
				PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(iContext);
				aPLMCoreModelerSession.openSession();

				VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance(iContext, aPLMCoreModelerSession, V_Id, effExpr);

				// The commit step runs only after the expression has been set, with the same
				// session, so the write and its commit handling stay on one session.
				VPLMxIntegrationUtilities.manageCommitSession(iContext, aPLMCoreModelerSession, iHTOption);
			}
			catch (Exception e)
			{
				throw new MatrixException(e);
			}
		}
	}

	@Override
	public void unsetEffectivity(Context iContext, String V_Id, Hashtable iHTOption) throws MatrixException
	{
		try
		{
			PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(iContext);
			aPLMCoreModelerSession.openSession();

			VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance(iContext, aPLMCoreModelerSession, V_Id);

			VPLMxIntegrationUtilities.manageCommitSession(iContext, aPLMCoreModelerSession, iHTOption);
		}
		catch (Exception e)
		{
			throw new MatrixException(e);
		}
	}

	@Override
	public List<String> getAttachedModelIds(Context context, String V_Id) throws MatrixException
	{
		List<String> attachedModelPhysIdsList = new ArrayList<>();

		try
		{
			VPLMBusObject aEffObj = new VPLMBusObject(context, V_Id);
			// Objects without a configuration context return an empty list and never open a
			// modeler session.
			if (VPLMIntegSynchronizerObject.hasConfigurationContext(aEffObj))
			{
				PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
				aPLMCoreModelerSession.openSession();

				Set<String> attachedModelPLMIdsList = VPLMIntegConfigEntityServicesUtil.getAttachedModelPLMIds(context, aPLMCoreModelerSession, V_Id);

				for (String i : attachedModelPLMIdsList)
				{
					// Each PLM id is converted to a physical id, so callers get physical ids; the
					// list follows the returned set's iteration order, not any stored order.
					attachedModelPhysIdsList.add(VPMUtil.getPhysicalIdFromPLMID(i));
				}
			}

			return attachedModelPhysIdsList;
		}
		catch (Exception e)
		{
			throw new MatrixException(e);
		}
	}

	@Override
	public void attachModels(Context context, List<String> listModels, String _CxtId, Hashtable iHTOption) throws MatrixException
	{
		try
		{
			PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
			aPLMCoreModelerSession.openSession();

			// Copying into a HashSet drops duplicate model ids; a null listModels throws during
			// the loop and reaches the caller as MatrixException.
			Set<String> models = new HashSet<>();
			for (String model : listModels)
			{
				models.add(model);
			}

			VPLMIntegConfigEntityServicesUtil.attachContextModels(context, aPLMCoreModelerSession, models, _CxtId);

			// The attachment is handed to the commit step before any criterion is enabled, so the
			// criteria calls work on a context that already has its models.
			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			// Six criteria are enabled in a fixed order, units, features, states, global date,
			// contextual date and milestone, each followed by its own manageCommitSession call; an
			// exception stops the sequence, so the criteria after it are not enabled.
			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.UNITS);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.FEATURES);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.STATES);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.GLOBAL_DATE);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.CONTEXTUAL_DATE);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);

			VPLMIntegConfigEntityServicesUtil.enableCriteria(context, aPLMCoreModelerSession, _CxtId, ConfigurationConstants.Criteria.MILESTONE);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);
		}
		catch (Exception e)
		{
			throw new MatrixException(e);
		}
	}

	@Override
	public void detachModels(Context context, List<String> listModels, String _CxtId, Hashtable iHTOption) throws MatrixException
	{
		try
		{
			PLMCoreModelerSession aPLMCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
			aPLMCoreModelerSession.openSession();

			Set<String> models = new HashSet<>();
			for (String model : listModels)
			{
				models.add(model);
			}

			// Duplicates are removed here as in attachModels, but no criteria are touched after
			// detaching.
			VPLMIntegConfigEntityServicesUtil.detachContextModels(context, aPLMCoreModelerSession, models, _CxtId);

			VPLMxIntegrationUtilities.manageCommitSession(context, aPLMCoreModelerSession, iHTOption);
		}
		catch (VPLMIntegException e)
		{
			// A VPLMIntegException from detaching or from the commit step is only traced, so the
			// caller sees normal completion and cannot tell the models are still attached.
			VPLMIntegTraceUtil.trace(context, "Failed to detach the Model : "+e.toString());
		}
		catch (Exception e)
		{
			throw new MatrixException(e);
		}
	}

    public void manageEffectivity(Context context, String V_Id, String V_ParentId, String domainExpr, Hashtable iHTOption) throws MatrixException {

	}
}
