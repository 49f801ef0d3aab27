/*
 * Declares the effectivity and model operations that the start's "effectivity" job calls on an
 * instance or item, reading back the expression or the attached model ids after each change.
 */
package com.calnera.vplmcollaborationitf.itf;

import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Effectivity and model services of a VPM type (implementations are found by
 * VPLMSyncEffectivityFactory from the type name).
 */
public interface IVPLMCollabEffectivity {

    String getEffectivity(Context context, String id) throws MatrixException;

    /**
     * The expression comes before the id here; the start forms it by joining the remaining words
     * with spaces.
     */
    void setEffectivity(Context context, String effectivityExpression, String id, Hashtable options) throws MatrixException;

    void unsetEffectivity(Context context, String id, Hashtable options) throws MatrixException;

    List<String> getAttachedModelIds(Context context, String id) throws MatrixException;

    /**
     * The start passes the same id to getAttachedModelIds afterwards to read back the models.
     */
    void attachModels(Context context, List<String> models, String contextId, Hashtable options) throws MatrixException;

    void detachModels(Context context, List<String> models, String contextId, Hashtable options) throws MatrixException;
}
