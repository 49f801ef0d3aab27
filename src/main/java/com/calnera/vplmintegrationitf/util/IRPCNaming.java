package com.calnera.vplmintegrationitf.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;

import matrix.db.Context;

/**
 * Schema names of the VPM side (types, relationships, attributes as "Owner.Attribute") and
 * predicates telling VPM-side names from ENG-side ones.
 */
public interface IRPCNaming {

    String TYPE_PLMCOREREFERENCE               = "PLMCoreReference";
    String TYPE_PLMCORE_REP_REF                = "PLMCoreRepReference";
    String TYPE_VPMREFERENCE                   = "VPMReference";
    String TYPE_VPM_REP_REF                    = "VPMRepReference";
    String TYPE_ENOSTPRODUCT_REF               = "ENOSTProductReference";
    String TYPE_ENOFLD_CORE_REF                = "ENOFLD_CoreReference";
    String TYPE_ENOCLG_KEYWORD_REF             = "ENOCLG_KeywordReference";
    String TYPE_PLMDERIVED_OBJ_REPRESENTATION  = "PLMDerivedObjRepresentation";

    String REL_PLMINSTANCE                     = "PLMInstance";
    String REL_VPM_INSTANCE                    = "VPMInstance";
    String REL_PLMCORE_REP_INSTANCE            = "PLMCoreRepInstance";

    String ATTRIB_PLMENTITY_PLM_EXTERNALID       = "PLMEntity.PLM_ExternalID";
    String ATTRIB_PLMENTITY_V_DISCIPLINE         = "PLMEntity.V_discipline";
    String ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE   = "PLMEntity.V_CustoDiscipline";
    String ATTRIB_PLMENTITY_V_USAGE              = "PLMEntity.V_usage";
    String ATTRIB_V_NAME                         = "PLMEntity.V_Name";
    String ATTRIB_V_DESCRIPTION                  = "PLMEntity.V_description";
    String ATTRIB_V_DERIVED_FROM                 = "PLMEntity.V_DerivedFrom";
    String ATTRIB_PLMREF_V_ISVPLMCONTROLLED      = "PLMReference.V_isVPLMControlled";
    String ATTRIB_PLMREF_V_HASCONFIGCONTEXT      = "PLMReference.V_hasConfigContext";
    String ATTRIB_PLMINSTANCE_PLM_EXTERNALID     = "PLMInstance.PLM_ExternalID";
    String ATTRIB_PLMINSTANCE_V_TREEORDER        = "PLMInstance.V_TreeOrder";
    String ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED = "PLMInstance.V_isVPLMControlled";
    String ATTRIB_PLMINSTANCE_V_EFFECTIVITYCOMPLIEDFORM = "PLMInstance.V_EffectivityCompliedForm";
    String ATTRIB_PLMINSTANCE_V_HASCONFIGEFFECTIVITY    = "PLMInstance.V_hasConfigEffectivity";
    String ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER = "SynchroEBOMExt.V_InEBOMUser";
    String ATTRIB_V_INEBOM_APPLICATIVE           = "SynchroEBOMExt.V_InEBOMApplicative";
    String ATTRIB_V_WCG_DEC_MASS                 = "WCGDeclaredMassExt.V_WCG_DEC_MASS";

    /**
     * True when the schema names are the VPM type names themselves; false for the legacy naming
     * where they carry the "VPLMtyp/" prefix. Platform setting VPLM_NAME_MAPPING (default true).
     */
    static boolean isNameMappingActive() {
        return VPLMIntegrationEnvVariable.readFlag(null, "VPLM_NAME_MAPPING", true);
    }

    /**
     * True when the type or relationship type belongs to the VPM side: object types derive from
     * PLMCoreReference or PLMCoreRepReference, relationship types from PLMInstance or
     * PLMCoreRepInstance.
     */
    static boolean isVPLMType(Context context, String typeName) {
        if (null == typeName || typeName.isEmpty())
            return false;
        try {
            for (String root : new String[] { TYPE_PLMCOREREFERENCE, TYPE_PLMCORE_REP_REF })
                if (VPLMxIntegDictionaryUtilities.isKindOf(context, typeName, root))
                    return true;
        } catch (VPLMIntegException e) {
            // not a business type: it may be a relationship type
        }
        return isRelVPLMType(context, typeName);
    }

    /** True when the object or connection is of a VPM-side type. */
    static boolean isVPLMType(VPLMBusEntity entity) {
        if (null == entity)
            return false;
        try {
            for (String root : new String[] { TYPE_PLMCOREREFERENCE, TYPE_PLMCORE_REP_REF })
                if (entity.matchWithTypes(root))
                    return true;
            for (String root : new String[] { REL_PLMINSTANCE, REL_PLMCORE_REP_INSTANCE })
                if (entity.matchWithTypes(root))
                    return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** True when the relationship type is an instance type of the VPM side. */
    static boolean isRelVPLMType(Context context, String relTypeName) {
        for (String root : new String[] { REL_PLMINSTANCE, REL_PLMCORE_REP_INSTANCE })
            if (isKindOfRel(context, relTypeName, root))
                return true;
        return false;
    }

    /** True when the relationship type is a representation instance type. */
    static boolean isRelVPLMCoreRepresentationType(Context context, String relTypeName) {
        return isKindOfRel(context, relTypeName, REL_PLMCORE_REP_INSTANCE);
    }

    private static boolean isKindOfRel(Context context, String relTypeName, String root) {
        if (null == relTypeName || relTypeName.isEmpty())
            return false;
        if (relTypeName.equals(root))
            return true;
        try {
            return VPLMxIntegDictionaryUtilities.isKindOfRel(context, relTypeName, root);
        } catch (VPLMIntegException e) {
            return false;
        }
    }
}
