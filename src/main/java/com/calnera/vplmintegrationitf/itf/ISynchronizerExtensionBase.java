package com.calnera.vplmintegrationitf.itf;

/**
 * Common type of the synchronizer extensions a customer registers for a type
 * (VPLMIntegSyncFactory.getSynchronizerExtension).
 */
public interface ISynchronizerExtensionBase {
}
