package com.calnera.vplmintegrationitf.util;

/**
 * VPM-side services of the integration (implemented by VPMUtil).
 */
public interface IVPMUtil {
}
