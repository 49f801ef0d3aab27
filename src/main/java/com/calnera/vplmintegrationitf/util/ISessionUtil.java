package com.calnera.vplmintegrationitf.util;

/**
 * Session services of the integration (implemented by VPLMIntegSessionUtils).
 */
public interface ISessionUtil {
}
