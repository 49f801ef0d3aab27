package com.calnera.vplmintegrationitf.itf;

/**
 * Synchronization parameters (implemented by VPLMIntegParamObject).
 */
public interface IVPLMSyncParamObject {
}
