/*
 * Chooses the synchronizer implementation from the application type of the object's structure
 * type: "WEB" gives the ENG adapter and "VPLM" the VPM adapter, compared ignoring case. Any other
 * value returns null, so callers must check the result.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import matrix.db.Context;

public final class VPLMIntegObjectSynchronizerFactory
{
    /**
     * The private constructor keeps this static-only factory from being instantiated.
     */
    private VPLMIntegObjectSynchronizerFactory(){}

    public static VPLMIntegObjectSynchronizerInterface getObjectSynchronizer(
            Context context,
            VPLMIntegParamObject paramObject,
            VPLMBusObject vplmObject) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");
        VPLMIntegObjectSynchronizerAdapter builder = null;
        // The structure type is taken from the parameter object together with the VPLM object.
        VPLMIntegSynchronizerObject.StructureTypes sType = VPLMIntegSynchronizerObject.StructureTypes.getStructureType(context, paramObject, vplmObject);
        
        String str = sType.getApplicationType();
        if (str.equalsIgnoreCase("WEB"))
        {
            builder = new VPLMIntegObjectSynchronizerAdapterENG();
        }
        else if (str.equalsIgnoreCase("VPLM"))
        {
            builder = new VPLMIntegObjectSynchronizerAdapterVPM();
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");
        return builder;
    }
}
