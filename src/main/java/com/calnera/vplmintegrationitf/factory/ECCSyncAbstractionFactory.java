package com.calnera.vplmintegrationitf.factory;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;

/**
 * Gives the engineering configuration services of the platform configuration modeler.
 */
public final class ECCSyncAbstractionFactory {

    private static final String ECC_MODELER_CLASS = "com.lanvebex.plm.config.sync.ECCSyncModelerAbstraction";

    private ECCSyncAbstractionFactory() {
    }

    /**
     * Loads the configuration modeler by class name and creates a new instance on every call;
     * null when the platform has no such modeler. Other failures are wrapped in
     * VPLMIntegException.
     */
    public static IVPLMSyncECCModelerAbstraction getECCSyncAbstraction() throws VPLMIntegException {
        try {
            return (IVPLMSyncECCModelerAbstraction) Class.forName(ECC_MODELER_CLASS).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new VPLMIntegException(e);
        }
    }
}
