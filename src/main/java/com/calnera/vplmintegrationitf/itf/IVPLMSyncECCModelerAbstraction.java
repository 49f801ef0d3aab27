/*
 * Declares the configuration services that ECCSyncAbstractionFactory loads by class name. Since
 * that factory gives null when the platform has no such modeler, a caller must handle a missing
 * implementation before calling any of these methods.
 */
package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Map;

import matrix.db.Context;

/**
 * Engineering configuration services of the platform configuration modeler: configured parts and
 * the effectivities of the ENG connections.
 */
public interface IVPLMSyncECCModelerAbstraction {

    boolean isConfigured(Context context, VPLMBusObject part) throws VPLMIntegException;

    /**
     * The int mode is handed to the implementation as it is.
     */
    void storeEffectivityCurrent(Context context, VPLMBusObject object, int mode) throws VPLMIntegException;

    String[] getModelsWithEffectivityCurrent(Context context) throws VPLMIntegException;

    /**
     * An effectivity travels as a single key/value entry; setEffectivityValidated takes the same
     * shape that this method returns.
     */
    Map.Entry<String, String> getEffectivityValidated(Context context, VPLMBusConnection connection) throws VPLMIntegException;

    void setEffectivityValidated(Context context, VPLMBusConnection connection, Map.Entry<String, String> effectivity) throws VPLMIntegException;
}
