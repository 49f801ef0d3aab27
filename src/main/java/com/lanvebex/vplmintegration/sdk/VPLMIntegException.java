/*
 * A checked exception whose text is either given directly, through the usual Exception
 * constructors, or looked up in a message bundle with VPLMIntegrationReporter.getMessage.
 */
package com.lanvebex.vplmintegration.sdk;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import matrix.db.Context;

/**
 * Checked exception of the integration. The localized constructors take their text from the
 * message bundles through VPLMIntegrationReporter.
 */
public class VPLMIntegException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VPLMIntegException()
	{
		super();
	}

	public VPLMIntegException(String message)
	{
		super(message);
	}

	public VPLMIntegException(Throwable cause)
	{
		super(cause);
	}

	public VPLMIntegException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public VPLMIntegException(Context context, Throwable cause, String bundle, String key, Object[] args)
	{
		// When the bundle or key is missing, the message is the key itself; a null key gives an
		// empty message, and args fill {0}, {1} and so on.
		super(VPLMIntegrationReporter.getMessage(context, bundle, key, args), cause);
	}

	public VPLMIntegException(Context context, Throwable cause, VPLMIntegrationConstants.NlsKey key, Object[] args)
	{
		// The constant's name is the key in the synchronization bundle; a null key throws
		// NullPointerException when its name is read.
		super(VPLMIntegrationReporter.getMessage(context, key, args), cause);
	}
}
