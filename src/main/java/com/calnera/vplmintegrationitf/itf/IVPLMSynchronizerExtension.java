/*
 * Declares the same five hooks as IMatrixSynchronizerExtension for the VPM direction, in the same
 * three argument shapes. In the navigation-object forms here, the ENG object comes before the VPM
 * object.
 */
package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.Map;

import matrix.db.Context;

/**
 * Customer hooks run after a VPM object was published to, or synchronized with, the ENG side.
 * Messages put in the result map under "Report_Message" (a List of String) are reported.
 */
public interface IVPLMSynchronizerExtension extends ISynchronizerExtensionBase {

    /**
     * ENG object first and VPM object second, reversed from the matching overload of
     * IMatrixSynchronizerExtension, so a class implementing both must not swap them.
     */
    void publishPostProcessing(Context context, VPLMIntegParamObject params, INavBusObject engObject, INavBusObject vpmObject,
            Map attributes) throws VPLMIntegException;

    /**
     * Session form: the ENG object and the VPM reference come as VPLMBusObject and
     * PLMxReferenceEntity rather than as navigation objects.
     */
    void publishPostProcessing(Context context, PLMCoreModelerSession session, VPLMIntegParamObject params, VPLMBusObject engObject,
            PLMxReferenceEntity vpmReference, Map resultHash) throws VPLMIntegException;

    /**
     * Batch form covering several object pairs in one call, with one shared attribute map.
     */
    void syncPostProcessing(Context context, VPLMIntegParamObject params, Map<INavBusObject, INavBusObject> objects, Map attributes)
            throws VPLMIntegException;

    /**
     * Keeps the ENG-then-VPM order of the publish overload above.
     */
    void syncPostProcessing(Context context, VPLMIntegParamObject params, INavBusObject engObject, INavBusObject vpmObject,
            Map attributes) throws VPLMIntegException;

    /**
     * Session form of the sync hook, with the same arguments as the session publish hook.
     */
    void syncPostProcessing(Context context, PLMCoreModelerSession session, VPLMIntegParamObject params, VPLMBusObject engObject,
            PLMxReferenceEntity vpmReference, Map resultHash) throws VPLMIntegException;
}
