package com.calnera.vplmintegrationitf.itf;

/**
 * Collaboration services of a platform modeler, loaded by VPLMJCollaborationModelerFactory.
 */
public interface ICollaborationModelerAbstraction {
}
