package com.calnera.vplmintegrationitf.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Message keys, selectables and the type to modeler mapping of the integration.
 */
public final class VPLMIntegrationConstants {

    private VPLMIntegrationConstants() {
    }

    /** Message keys; each one is looked up as its name in the synchronization message bundle. */
    public enum NlsKey {
        SYN_ERR_MAP_MAPPING_FAILED,
        SYN_ERR_MQL_TYPE_NOT_FROM_REL,
        SYN_ERR_CTX_MISMATCH_OBJ_SCOPE,
        SYN_ERR_CTX_MISMATCH_OBJ_PROJECT,
        SYN_ERR_EXP_MISS_OP_RIGHT,
        SYN_ERR_VPM_SYNC_UPDATE_ATTR
    }

    public static final String SEL_ATT_ITG_IS_VPMVISIBLE     = "attribute[isVPMVisible]";
    public static final String SEL_ATT_VPM_IS_INBOM_USR      = "attribute[" + IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER + "]";
    public static final String SEL_ATT_VPM_PLMEXTERNALID_REL = "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_PLM_EXTERNALID + "]";
    public static final String SEL_ATT_VPM_TREEORDER         = "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER + "]";
    public static final String SEL_ATT_VPM_REP_DERIVED_OF    = "attribute[PLMDerivedObjRepresentation.V_DerivedOf]";

    /** VPM type -> class of the platform modeler implementing IVPLMModelerAbstraction for it. */
    public static final Map<String, String> staticTypeModelerMapping;

    static {
        final String productModeler = "com.lanvebex.vplm.productAuthoring.implementation.VPLMProductModelerAbstraction";
        Map<String, String> m = new HashMap<String, String>();
        for (String type : new String[] { IRPCNaming.TYPE_PLMCOREREFERENCE, IRPCNaming.TYPE_PLMCORE_REP_REF,
                IRPCNaming.TYPE_VPMREFERENCE, IRPCNaming.TYPE_VPM_REP_REF }) {
            m.put(type, productModeler);
            m.put("VPLMtyp/" + type, productModeler);
        }
        staticTypeModelerMapping = Collections.unmodifiableMap(m);
    }
}
