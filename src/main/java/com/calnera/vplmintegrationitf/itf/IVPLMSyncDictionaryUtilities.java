package com.calnera.vplmintegrationitf.itf;

/**
 * Dictionary services of the synchronization (implemented by VPLMxIntegDictionaryUtilities).
 */
public interface IVPLMSyncDictionaryUtilities {
}
