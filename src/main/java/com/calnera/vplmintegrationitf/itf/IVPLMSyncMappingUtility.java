package com.calnera.vplmintegrationitf.itf;

/**
 * Mapping between the objects of the two sides (implemented by VPLMSyncMappingUtility).
 */
public interface IVPLMSyncMappingUtility {

    /** The two sides: ENG (matrix) and VPM; a mapping goes from one realm to the other. */
    enum Realm { MATRIX, VPLM }
}
