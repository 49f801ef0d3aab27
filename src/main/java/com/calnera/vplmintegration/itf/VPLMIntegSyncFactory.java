package com.calnera.vplmintegration.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.itf.ISynchronizerExtensionBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Factory to instantiate the Synchronizer/Extension classes
 */
public final class VPLMIntegSyncFactory {
	public final static int BASE_FACTORY = 0;
	public final static int EXTENSION_FACTORY = 1;

    // Static factory, no instances
    private VPLMIntegSyncFactory() {
    	// Nothing to do
    }

    /**
     * Static caches keyed by basic type, never cleared, so a mapping change is seen only by types
     * not yet looked up.
     */
    private static final Map<String, String> baseCache = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> extCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Getter on the main synchronizer override from a dedicated one
     * @param context
     * @param rootObject
     * @return
     * @throws VPLMIntegException
     */
    public static IVPLMIntegSynchronizer getSynchronizer(Context context, VPLMBusObject rootObject) throws VPLMIntegException {
    	return (IVPLMIntegSynchronizer) getSynchronizer(context, rootObject, BASE_FACTORY);
    }

    public static ISynchronizerExtensionBase getSynchronizerExtension(Context context, VPLMBusObject rootObject) throws VPLMIntegException {
    	return (ISynchronizerExtensionBase) getSynchronizer(context, rootObject, EXTENSION_FACTORY);
    }

    /**
     * Generic getter on a given synchronizer type override from a dedicated one
     * Lookup sequence :
     * - search a dedicated synchronizer regarding the BO type
     * - if not found try parent's one
     * - if not found raise an Exception
     * @param context
     * @param rootObject
     * @param synchronizerType
     * @return
     * @throws VPLMIntegException
     */
    private static Object getSynchronizer(Context context, VPLMBusObject rootObject, int synchronizerType) throws VPLMIntegException {
    	VPLMIntegParamObject model = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        Object result = null;

        // A null root object skips the lookup and ends in the "no synchronizer" exception below.
        if (rootObject != null) {
            String bsType = rootObject.getBasicTypeName();
            List<String> bsTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, bsType);
            //The parent types follow the type in the List
            int i = bsTypes.indexOf(bsType);

            // Check if there is a synchronizer of the requested kind for this BO
            do {
            	try {
            		String className = getFactoryNameFromType(model, bsType, synchronizerType);
            		if (className != null) {
            			if (synchronizerType == BASE_FACTORY)
            				result = (IVPLMIntegSynchronizer) Class.forName(className).newInstance();
                		else
                			result = (ISynchronizerExtensionBase) Class.forName(className).newInstance();
            		} // else no synchronizer for that one except in parents...
            	} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            		// Not found try next one
            		result = null;
            	}

            	// Walks towards the parent types; a class that fails to load counts like no
            	// mapping and the walk continues.
            	if (result == null) { // Keep trying with parents
            		i++;
	            	if (i < bsTypes.size())
	            		bsType = bsTypes.get(i);
	            	else
	                	break;
            	}
            } while (result == null);
        }
        // Reached when no type in the chain maps to a loadable class of the requested kind.
        if (result == null)
        	throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.NoSynchronizer", new Object[] { rootObject });
        return result;
    }

    /**
     * Retrieve the FQCN of the factory from BO type (the part before the comma is the base synchronizer factory, the part after it the extension)
     *
     * @param params the parameters object
     * @param boType the bo type
     * @param synchronizerType flag stipulating if the needed factory is a synch factory of a synch extension one
     * @return the FQCN
     */
    private static String getFactoryNameFromType(VPLMIntegParamObject params, String boType, int synchronizerType) throws VPLMIntegException {
    	String className = null;

    	if (synchronizerType == BASE_FACTORY) {
    		className = baseCache.get(boType);
    	} else {
    		className = extCache.get(boType);
    	}

    	if (className == null) {
    		// The mapped value is "BaseClass,ExtClass", e.g. "a.B,a.C" gives base "a.B" and
    		// extension "a.C"; with no comma the whole value is the base and the extension is
    		// null.
    		className = params.getMappedValue(boType, "VPLMInteg-TypeClassMapping");
            if (className != null) {
            	int index = className.indexOf(',');
            	if (synchronizerType == BASE_FACTORY) {
            		if (index > 0)
            			className = className.substring(0, index);
                	baseCache.put(boType, className);
            	} else {
            		if (index > 0)
            			className = className.substring(index+1);
            		else
            			className = null;
                	// A null extension is stored as null, which the cache lookup cannot tell from
                	// a miss, so the mapping is read again next time.
                	extCache.put(boType, className);
            	}

            }
    	}

    	return className;
    }
}
