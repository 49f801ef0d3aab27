package com.lanvebex.vplmintegration.sdk;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Gathers several integration errors, each one with the object it is about, so that they are
 * reported together.
 */
public class VPLMIntegBulkException extends VPLMIntegException
{
	private static final long serialVersionUID = 1L;

	private final Map<VPLMIntegException, INavBusObject> exceptions = new LinkedHashMap<>();

	public VPLMIntegBulkException(Context context, VPLMIntegException exception, INavBusObject object)
	{
		super(exception.getMessage(), exception);
		addVPLMIntegException(context, exception, object);
	}

	public void addVPLMIntegException(Context context, VPLMIntegException exception, INavBusObject object)
	{
		exceptions.put(exception, object);
	}

	/** The gathered errors, in the order they were added, each with its object. */
	public Map<VPLMIntegException, INavBusObject> getExceptions()
	{
		return exceptions;
	}

	/** The messages of the given errors, one a line. */
	public String getLocalizedMessages(Set<VPLMIntegException> selected)
	{
		StringBuilder messages = new StringBuilder();
		for (VPLMIntegException exception : exceptions.keySet())
		{
			if (selected.contains(exception))
			{
				if (messages.length() > 0)
				{
					messages.append('\n');
				}
				messages.append(exception.getLocalizedMessage());
			}
		}
		return messages.toString();
	}
}
