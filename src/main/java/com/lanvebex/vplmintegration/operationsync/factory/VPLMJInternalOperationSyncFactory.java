/*
 * Creates the internal operation-sync modeler by loading VPLMJInternalOperationSyncModeler by name
 * and calling its no-argument constructor through reflection, so each call returns a new instance.
 * Instantiation and access failures are rethrown wrapped in VPLMIntegException.
 */
package com.lanvebex.vplmintegration.operationsync.factory;

import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

public final class VPLMJInternalOperationSyncFactory {

	private VPLMJInternalOperationSyncFactory() {}
	
	public static IVPLMJInternalOperationSyncModeler getInternalOperationSyncAbstraction() throws VPLMIntegException {
		
		IVPLMJInternalOperationSyncModeler operationSyncMod = null;
		
		try {
			// If the loaded class does not implement the interface, the cast throws a
			// ClassCastException, which is not caught or wrapped here.
			operationSyncMod = (IVPLMJInternalOperationSyncModeler) 
					(Class.forName("com.lanvebex.vplmintegration.operationsync.VPLMJInternalOperationSyncModeler")).newInstance();
			
		} catch (InstantiationException e) {
			throw new VPLMIntegException(e);
		} catch (IllegalAccessException e) {
			throw new VPLMIntegException(e);
		} catch (ClassNotFoundException error) {}
			
		return operationSyncMod;
		
	}
}
