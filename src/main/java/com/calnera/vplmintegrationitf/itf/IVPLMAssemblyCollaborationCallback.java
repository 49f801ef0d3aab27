/*
 * Declares three callbacks of the resolved assembly collaboration, each acting on sets of strings.
 */
package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Callback of the resolved assembly collaboration (implemented by VPLMAssemblyCollaborationAdapter).
 */
public interface IVPLMAssemblyCollaborationCallback {

    /**
     * Takes the input set and a separate set for the objects to leave out of the clone; unlike the
     * other two callbacks, it may also throw MatrixException.
     */
    void fetchInstancesToExcludeFromClone(Context context, Set<String> inputObjects, Set<String> objectsToExclude)
            throws MatrixException, VPLMIntegException;

    /**
     * Counterpart of the unrelease callback below; both take the whole set in one call.
     */
    void applyMaturityTransitionToReleaseState(Context context, Set<String> objects) throws VPLMIntegException;

    void applyMaturityTransitionToUnreleaseState(Context context, Set<String> objects) throws VPLMIntegException;
}
