package com.calnera.vplmintegrationitf.factory;

import com.lanvebex.vplmintegration.resolvedebom.VPLMAssemblyCollaborationAdapter;
import com.calnera.vplmintegrationitf.itf.IVPLMAssemblyCollaborationCallback;

/**
 * Factories of the callbacks the synchronization offers for customization.
 */
public final class VPLMSyncFactories {

    private VPLMSyncFactories() {
    }

    /** A new assembly collaboration callback on every call. */
    public static IVPLMAssemblyCollaborationCallback getAssemblySynchronizationCallback() {
        return new VPLMAssemblyCollaborationAdapter();
    }
}
