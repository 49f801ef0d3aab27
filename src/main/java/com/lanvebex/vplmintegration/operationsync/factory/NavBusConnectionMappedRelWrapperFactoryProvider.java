/*
 * Builds a NavBusConnectionMappedRelWrapperInfo from two business objects, a set of absolute ids,
 * an attribute table keyed by dictionary attributes, a set of connections and one associated
 * connection. Every argument goes to the constructor in the same order with no checks, so nulls
 * reach the wrapper as given.
 */
package com.lanvebex.vplmintegration.operationsync.factory;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.operationsync.impl.NavBusConnectionMappedRelWrapperInfo;

import java.util.Hashtable;
import java.util.Set;

public class NavBusConnectionMappedRelWrapperFactoryProvider {
	
	public static NavBusConnectionMappedRelWrapperInfo getNavBusConnectionMappedRelWrapperInfo(INavBusObject businessObject1, INavBusObject businessObject2, 
			Set<String> absoluteIds, Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes, Set<INavBusConnection> relIdList,INavBusConnection associatedRel) {
		return new NavBusConnectionMappedRelWrapperInfo(businessObject1, businessObject2, 
				absoluteIds, attributes, relIdList, associatedRel);
	}

}
