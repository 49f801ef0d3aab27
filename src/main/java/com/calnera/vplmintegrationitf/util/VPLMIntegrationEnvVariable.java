/*
 * Reads integration switches from platform environment settings. Each public method names one
 * setting and either turns it into a flag through readFlag or returns its text through readValue.
 * readValue trims the value and turns an unset, blank or unreadable setting into null, so readFlag
 * can fall back to the caller's default. Each call reads the setting again through
 * Environment.getValue, and the class keeps no state. readFlag is package-private and is also used
 * by IRPCNaming with a null context.
 */
package com.calnera.vplmintegrationitf.util;

import matrix.db.Context;
import matrix.db.Environment;

/**
 * Switches of the integration. Each one reads one platform setting (environment value) and
 * falls back to its default when the setting is not set.
 */
public final class VPLMIntegrationEnvVariable {

    /**
     * Private constructor: every member is static.
     */
    private VPLMIntegrationEnvVariable() {
    }

    /** The setting's value, or null when it is not set or cannot be read. */
    static String readValue(Context context, String name) {
        // A failure of any exception type while reading becomes null, so a setting that cannot be
        // read behaves like an unset one and the switch takes its default.
        try {
            String value = Environment.getValue(context, name);
            // Trimming happens before both the blank test and the return: "  " gives null, and "
            // on " gives "on".
            return (null == value || value.trim().isEmpty()) ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** "true", "yes", "on" or "1" (any case) read as true, any other value as false. */
    static boolean readFlag(Context context, String name, boolean defaultValue) {
        String value = readValue(context, name);
        // Only an unset, blank or unreadable setting takes the default; a set but unrecognized
        // value such as "enabled" reads as false even when the default is true.
        if (null == value)
            return defaultValue;
        // The value is already trimmed, so " Yes " reads as true, while "0", "no" or "2" read as
        // false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on")
                || value.equals("1");
    }

    /**
     * The only switch in this class that defaults to true: auto sync stays on unless
     * VPLM_AUTO_SYNC holds a value other than the true words.
     */
    public static boolean isAutoSyncActive(Context context) {
        return readFlag(context, "VPLM_AUTO_SYNC", true);
    }

    /**
     * Defaults to false, like every flag below: the behavior stays off until its setting holds one
     * of the true words.
     */
    public static boolean isUnifiedChangeActivated(Context context) {
        return readFlag(context, "VPLM_UNIFIED_CHANGE", false);
    }

    public static boolean isStackingChangeCollaborationEnabled(Context context) {
        return readFlag(context, "VPLM_STACKING_CHANGE_COLLAB", false);
    }

    public static boolean isSyncDebugActivate(Context context) {
        return readFlag(context, "VPLM_SYNC_DEBUG", false);
    }

    public static boolean isReloadParamObjectEnabled(Context context) {
        return readFlag(context, "VPLM_RELOAD_PARAM_OBJECT", false);
    }

    public static boolean isUnConfiguredBOMModeInstance(Context context) {
        return readFlag(context, "VPLM_UNCONFIGURED_BOM_MODE_INSTANCE", false);
    }

    public static boolean isUOMQuantityBehaviourActive(Context context) {
        return readFlag(context, "VPLM_UOM_QUANTITY", false);
    }

    public static boolean isQuantityModeChangeInTreeOrderBehaviorActive(Context context) {
        return readFlag(context, "VPLM_QUANTITY_MODE_CHANGE_IN_TREEORDER", false);
    }

    public static boolean isLWCMigrationEnabledForOperationSync(Context context) {
        return readFlag(context, "VPLM_LWC_MIGRATION_OPERATION_SYNC", false);
    }

    public static boolean isPhantomReviseWithParentActive(Context context) {
        return readFlag(context, "VPLM_PHANTOM_REVISE_WITH_PARENT", false);
    }

    public static boolean isPhantomConfig(Context context) {
        return readFlag(context, "VPLM_PHANTOM_CONFIG", false);
    }

    public static boolean isNewSyncConfig(Context context) {
        return readFlag(context, "VPLM_NEW_SYNC_CONFIG", false);
    }

    public static boolean isNewCommonModelerAPIActive(Context context) {
        return readFlag(context, "VPLM_NEW_COMMON_MODELER_API", false);
    }

    public static boolean isThumbnailCompareBeforeUpdate(Context context) {
        return readFlag(context, "VPLM_THUMBNAIL_COMPARE_BEFORE_UPDATE", false);
    }

    public static boolean isBGTPStreamlineActivate(Context context) {
        return readFlag(context, "VPLM_BGTP_STREAMLINE", false);
    }

    public static boolean isBGTPLegacyProcessVarActive(Context context) {
        return readFlag(context, "VPLM_BGTP_LEGACY_PROCESS", false);
    }

    public static boolean isStopSyncOnReleasedCouple(Context context) {
        return readFlag(context, "VPLM_STOP_SYNC_ON_RELEASED_COUPLE", false);
    }

    public static boolean isDisconnectBeforeDelete(Context context) {
        return readFlag(context, "VPLM_DISCONNECT_BEFORE_DELETE", false);
    }

    public static boolean isHybridInstanceCreationEnabled(Context context) {
        return readFlag(context, "VPLM_HYBRID_INSTANCE_CREATION", false);
    }

    public static boolean isPhysicalReplaceActive(Context context) {
        return readFlag(context, "VPLM_PHYSICAL_REPLACE", false);
    }

    public static boolean isSyncCloneAsNewEvolution(Context context) {
        return readFlag(context, "VPLM_SYNC_CLONE_AS_NEW_EVOLUTION", false);
    }

    public static boolean isHighEndEnvironemnt(Context context) {
        return readFlag(context, "VPLM_HIGH_END_ENVIRONMENT", false);
    }

    public static boolean isMultiCollabSpaceSyncActive(Context context) {
        return readFlag(context, "VPLM_MULTI_COLLABSPACE_SYNC", false);
    }

    public static boolean isLegacyWeightCollaborationActive(Context context) {
        return readFlag(context, "VPLM_LEGACY_WEIGHT_COLLAB", false);
    }

    public static boolean isEnvirPUEECOSync(Context context) {
        return readFlag(context, "VPLM_PUEECO_SYNC", false);
    }

    /**
     * Reads a setting with the RSLV_ prefix instead of VPLM_, as does the next switch.
     */
    public static boolean isSkelReuseActivate(Context context) {
        return readFlag(context, "RSLV_VPLM_SKEL_REUSE", false);
    }

    public static boolean isResolvedProductNewAlgoActivate(Context context) {
        return readFlag(context, "RSLV_VPLM_NEW_ALGO", false);
    }

    /** Name of the child reference attribute a new instance takes its name from; null when unset. */
    public static String getInitInstanceNameAttribute(Context context) {
        // Returns the trimmed text rather than a flag; a blank setting gives null, the same as an
        // unset one.
        return readValue(context, "VPLM_INIT_INSTANCE_NAME_ATTRIBUTE");
    }

    /** Name of the EBOM attribute holding the id of the instance it derives from; null when unset. */
    public static String getCustomDerivedFromAttribute(Context context) {
        return readValue(context, "VPLM_CUSTOM_DERIVED_FROM_ATTRIBUTE");
    }

    /** Suffix of the XML effectivity implementations; null when unset. */
    public static String isXMLEffectivityActivate(Context context) {
        // Returns text, not a boolean; null means the setting is unset, blank or could not be
        // read.
        return readValue(context, "VPLM_XML_EFFECTIVITY");
    }

    /** Folder of the ODT input files; null when unset. */
    public static String isODTIN(Context context) {
        // Both ODT folders come from settings with the ADL_ prefix and are null when unset, so
        // each must be tested for null before it is used as a path.
        return readValue(context, "ADL_ODT_IN");
    }

    /** Folder of the ODT output files; null when unset. */
    public static String isODTOUT(Context context) {
        // Read independently of ADL_ODT_IN, so one folder may be set without the other.
        return readValue(context, "ADL_ODT_OUT");
    }
}
