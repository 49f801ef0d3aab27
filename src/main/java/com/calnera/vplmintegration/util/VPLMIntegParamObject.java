/*
 * Loads one synchronization parameter business object, reads all of its attributes at once, and
 * parses their newline-separated text into lookup maps for types, relationships, attributes,
 * extensions, policies, auto-name series and post-attachment matching, in both directions.
 * getInstance keys a static cache by solution name, which is also the revision it loads, and
 * builds an instance only when none is cached or when reload is enabled and the shared cache flag
 * is unset. The constructor runs every read* parser over attrMap, so attrMap, with any ODT
 * overrides merged, must be filled first. Public lookups such as getMappedTypeRelationAndPolicy,
 * getAttributeMappingForBus and getNavigationRelation walk the base types of the given type and
 * take the first or all matches. Static state is shared by every instance: the ODT overrides, the
 * post-attachment maps rebuilt by each construction, and the transfer-control sets; changing the
 * overrides clears the cache so the next getInstance rebuilds.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.CacheUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegRelAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMap;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapECCVPM;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapJPO;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncParamObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegParamObject implements IVPLMSyncParamObject, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Cache of built instances, keyed by solution name in getInstance and by parameter-object
     * revision in updateParamObjectTable; both ODT methods clear it so later lookups rebuild from
     * the database plus overrides.
     */
    private static final Map<String, VPLMIntegParamObject> paramObjectTable = new HashMap<String, VPLMIntegParamObject>();
    /**
     * getSolutionName returns one of these four revision names, and getInstance loads the
     * parameter object at that revision.
     */
    public static final String PARAM_OBJ_REV_VPM             = "VPM";
    public static final String PARAM_OBJ_REV_Team            = "Team";
    public static final String PARAM_OBJ_REV_NewTypingVPM    = "NewTypingVPM";
    public static final String PARAM_OBJ_REV_NewTypingTeam   = "NewTypingTeam";
    /**
     * Names for the mxToVplm booleans taken by the lookup methods: true is Matrix to VPLM, false
     * is VPLM to Matrix.
     */
    public static final boolean MX_TO_VPLM_DIRECTION = true;
    public static final boolean VPLM_TO_MX_DIRECTION = false;
    // Object Attributes
    private static final String ATTR_OBJECT_ATTR_MAPPING          = "VPLMInteg-TypeAttrMapping";
    /**
     * Attribute names on the parameter object; each is a key into attrMap. For attribute mappings
     * the name also decides, in VPLMIntegAttributeMapInfoFactory, whether a business-object or
     * relationship info class is built.
     */
    private static final String ATTR_REL_ATTR_MAPPING             = "VPLMInteg-RelationAttrMapping";
    // Relationship
    private static final String ATTR_TYPE_MAPPING                 = "VPLMInteg-TypeMapping";
    private static final String ATTR_REL_MAPPING                  = "VPLMInteg-RelationMapping";
    /**
     * Per-type value is either "policy" or "policy,release phase"; getMappedTypeRelationAndPolicy
     * reads it on demand through getMappedValue when the type mapping gives no policy.
     */
    public static final String ATTR_NEW_PART_POLICY               = "VPLMInteg-TypeDefaultPolicy";
    public static final String ATTR_NEW_PART_REVISION             = "VPLMInteg-TypeDefaultRevision";
    public static final String ATTR_NEW_PART_VAULT                = "VPLMInteg-TypeDefaultVault";
    public static final String ATTR_CLASS_MAPPING                 = "VPLMInteg-TypeClassMapping";
    /**
     * Lines "type|relationship", parsed by readMapping into typeNavRelMap for
     * getNavigationRelation.
     */
    private static final String ATTR_TYPE_REL_EXPAND_MAPPING      = "VPLMInteg-TypeRelationToExpand";

    /**
     * VPLM to Matrix counterparts of the attribute and type mappings above, parsed by the same
     * readers into the *VPLMtoM1 fields.
     */
    private static final String ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING  = "VPLMInteg-VPMToMxTypeAttrMapping";
    private static final String ATTR_VPM_TO_MX_REL_ATTR_MAPPING   = "VPLMInteg-VPMToMxRelationAttrMapping";
    private static final String ATTR_VPM_TO_MX_TYPE_MAPPING       = "VPLMInteg-VPMToMxTypeMapping";
    private static final String ATTR_VPM_TO_MX_REL_MAPPING        = "VPLMInteg-VPMToMxRelationMapping";

    /**
     * Values are comma lists of interface names that getMappedInterfacesName splits; the two
     * attribute variants are keyed by interface name.
     */
    public  static final String ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING = "VPLMInteg-VPMtoMxExtensionTypeMapping";
    public  static final String ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING = "VPLMInteg-MxToVPMExtensionTypeMapping";
    public  static final String ATTR_MX_TO_VPM_EXT_ATTR_MAPPING       = "VPLMInteg-MxtoVPMItfAttrMapping";
    public  static final String ATTR_VPM_TO_MX_EXT_ATTR_MAPPING       = "VPLMInteg-VPMtoMxItfAttrMapping";

    /**
     * Maps CAD types to comma lists of result product types, and result-product attribute names to
     * attribute infos.
     */
    private static final String ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING = "VPLMInteg-ResultProductTypeMapping";
    private static final String ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING = "VPLMInteg-ResultProductTypeAttrMapping";

    /**
     * Type to auto-name series, searched up the base types by getAutoNameSeriesValue.
     */
    public  static final String ATTR_VPM_TO_MX_AUTONAME_MAPPING       = "VPLMInteg-TypeDefaultAutoNameSeries";
    /**
     * Lines "3D type,3D attribute|BOM type,BOM attribute", parsed into the two static
     * post-attachment maps.
     */
    public  static final String ATTR_POST_ATTACHMENT_MAPPING          = "VPLMInteg-AttrMatchForPostAttachment";
    /**
     * Type to comma list of excluded types or values, checked by isTypeSynchronized.
     */
    public  static final String ATTR_TYPE_NOT_SYNCHRONIZED            = "VPLMInteg-TypesNotSynchronized";
    /**
     * Raw text parsed with Boolean.parseBoolean by isAuthorizeCollaboration.
     */
    public static final String ATTR_AUTHORIZE_COLLABORATION           = "VPLMInteg-AuthorizeCollaboration";

    /**
     * DEFAULT is the sub key used when a type-mapping line has no second comma token and when a
     * caller passes no relationPolicyKey; a line containing CONFIGURED produces a
     * VPLMIntegTypeMapECCVPM.
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String CONFIGURED = "CONFIGURED";

    /**
     * The loaded parameter business object; toString delegates to it.
     */
    private final VPLMBusObject paramBusObj;
    /**
     * Every attribute value of the parameter object keyed by attribute name, with ODT overrides
     * written over it; all parsers read from this map only.
     */
    private final Map<String, String> attrMap;

    // ODT (Out Of Database) mapping overrides
    private static Map<String, String> map_odtMapping = new HashMap<String, String>();

    /**
     * From-type name to attribute-mapping infos built by readAttributeMapping1, one field per
     * direction; the Ext fields are keyed by extension name and the ResProd field by
     * result-product attribute name.
     */
    private final Map<String, List<VPLMIntegAttributeMapInfo>> typeAttrMapM1toVPLM_1;
    private final Map<String, List<VPLMIntegAttributeMapInfo>> typeAttrMapVPLMtoM1_1;
    private final Map<String, List<VPLMIntegAttributeMapInfo>> typeMapExtM1toVPMResProd_1;
    private final Map<String, List<VPLMIntegAttributeMapInfo>> typeExtAttrMapM1toVPLM_1;
    private final Map<String, List<VPLMIntegAttributeMapInfo>> typeExtAttrMapVPLMtoM1_1;
    /**
     * Type name to the raw comma list of mapped extension names; getMappedInterfacesName splits
     * these on demand.
     */
    private final Map<String, String> typeMapExtM1toVPM;
    private final Map<String, String> typeMapExtVPMtoM1;
    // Mapping between CAD real Part types and CAD types to copy on BO Part to be create
    private final Map<String, String> typeMapExtM1toVPMResProd;

    /**
     * Relationship name to attribute infos; lookups use the exact relation name first, then
     * domain-based fallbacks for VPLM to Matrix.
     */
    private final Map<String, List<VPLMIntegAttributeMapInfo>> relAttrMapM1toVPLM_1;
    private final Map<String, List<VPLMIntegAttributeMapInfo>> relAttrMapVPLMtoM1_1;

    private final Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> typeMap; // Key: sub key - value key type_name, value VPLMIntegTypeMapInfo data with relation/Policy

    private final Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> typeMapVPLMtoM1; // Key: sub key - value key type_name, value VPLMIntegTypeMapInfo data with relation/Policy

    /**
     * Values are "mappingRelation,targetRelation" or "targetRelation"; relMap serves Matrix to
     * VPLM and relMapVPLMtoM1 the reverse, split by getMappedTypeForRel and
     * getMappingRelationForRel.
     */
    private final Map<String, String> relMap;
    private final Map<String, String> relMapVPLMtoM1;

    /**
     * Type to relationship used by getNavigationRelation, searched through base types starting at
     * the given type.
     */
    private final Map<String, String> typeNavRelMap;

    // Context
    private final Context _context;

    /**
     * Static sets shared by all instances; each constructor adds the same fixed entry to each, and
     * set semantics keep one copy.
     */
    private static final Set<String> typesNotTransferControl    = new HashSet<String>();
    private static final Set<String> instancesNotTransferControl= new HashSet<String>();
    /**
     * A non-empty map makes isAutoNameSeriesActive(false) return true.
     */
    private final Map<String, String> typeVPMtoBOMAutoNameSeries;

    // Attributes to match with attributes values on the main 3D Part
    private static final Map<String, List<Map<String,String>>> attrMapPostAttachVPMtoBOM = new HashMap<String, List<Map<String,String>>>();
    /**
     * Static post-attachment maps: VPMtoBOM is keyed by 3D type and BOMtoVPM by BOM type, each
     * holding single-entry maps from source attribute to target attribute.
     */
    private static final Map<String, List<Map<String,String>>> attrMapPostAttachBOMtoVPM = new HashMap<String, List<Map<String,String>>>();

    /**
     * Type to raw comma list of exclusions; isTypeSynchronized splits the value per call.
     */
    private final Map<String,String> typeMapNotSynchronized;
    /**
     * Holds one entry, the raw ATTR_AUTHORIZE_COLLABORATION text, which may be null when the
     * attribute is absent.
     */
    private final Map<String,String> authorizeCollaboration = new HashMap<String, String>();

    /**
     * paramBusRev is the solution name from getInstance or a found revision from
     * updateParamObjectTable; all mapping fields are filled here and not reassigned later.
     */
    private VPLMIntegParamObject(Context context, String paramBusType, String paramBusName, String paramBusRev) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");

        _context = context;

        // Collaboration object should be available in DB.
        try {
            // Opening the object fails with VPLMIntegException when it cannot be found, which is
            // rewrapped below.
            paramBusObj = new VPLMBusObject(_context, paramBusType, paramBusName, paramBusRev, null);
        } catch (VPLMIntegException iExp) {
            // Builds a localized message naming the type, name and revision; the original
            // exception stays as the cause.
            String diagnostic = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synch.Failed.CollaborateMappingObjectNotExist", new Object[] {paramBusType, paramBusName, paramBusRev});
            throw new VPLMIntegException(diagnostic, iExp);
        }

        // All parameter attribute values are grabbed at once
        attrMap = paramBusObj.getAttributesValue(null);

        // ODT (Out Of Database) overrides
        if (!map_odtMapping.isEmpty())
            {
            // Overrides replace database values that have the same attribute name before any
            // parser runs, so they affect every mapping built below; they are written into the map
            // getAttributesValue returned.
            attrMap.putAll(map_odtMapping);
            }

        // Each attribute is traced as key=value only when old-style tracing is active.
        if (VPLMIntegTraceUtil.isOldTracingActive(context)) {
            for (Map.Entry<String,String> attr4Dbg : attrMap.entrySet())
            {
                String key   = attr4Dbg.getKey();
                String value = attr4Dbg.getValue();

                VPLMIntegTraceUtil.trace(context, key+"="+value);
            }
        }

        // acquire mapping infos from parameters
        typeMap                   = readTypeMapping(ATTR_TYPE_MAPPING);
        // Each reader looks its attribute up in attrMap; an absent or empty attribute yields an
        // empty map, not null.
        typeMapVPLMtoM1           = readTypeMapping(ATTR_VPM_TO_MX_TYPE_MAPPING);
        typeMapExtVPMtoM1         = readMapping(ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING);
        typeMapExtM1toVPM         = readMapping(ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING);
        typeAttrMapM1toVPLM_1     = readAttributeMapping1(ATTR_OBJECT_ATTR_MAPPING);
        typeAttrMapVPLMtoM1_1     = readAttributeMapping1(ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING);
        typeExtAttrMapM1toVPLM_1  = readAttributeMapping1(ATTR_MX_TO_VPM_EXT_ATTR_MAPPING);
        typeExtAttrMapVPLMtoM1_1  = readAttributeMapping1(ATTR_VPM_TO_MX_EXT_ATTR_MAPPING);
        typeMapExtM1toVPMResProd  = readMapping(ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING);
        typeNavRelMap             = readMapping(ATTR_TYPE_REL_EXPAND_MAPPING);
        relMap                    = readMapping(ATTR_REL_MAPPING);
        relMapVPLMtoM1            = readMapping(ATTR_VPM_TO_MX_REL_MAPPING);
        typeMapExtM1toVPMResProd_1= readAttributeMapping1(ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING);
        relAttrMapM1toVPLM_1      = readAttributeMapping1(ATTR_REL_ATTR_MAPPING);
        relAttrMapVPLMtoM1_1      = readAttributeMapping1(ATTR_VPM_TO_MX_REL_ATTR_MAPPING);

        // Re-adding these fixed names on each construction is harmless because the targets are
        // sets.
        typesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordReference");
        instancesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordInstance");

        // Read through readMapping, so "TypeA,TypeB|series" gives both types the same series.
        typeVPMtoBOMAutoNameSeries = readMapping(ATTR_VPM_TO_MX_AUTONAME_MAPPING);

        // Initialize the Maps of Attributes to link BOM and VPM
        readPostAttachAttributeMapping(ATTR_POST_ATTACHMENT_MAPPING);

        // List of types not synchronized by this mapping object
        typeMapNotSynchronized        = readMapping(ATTR_TYPE_NOT_SYNCHRONIZED);

        // Stored unparsed; isAuthorizeCollaboration turns it into a boolean.
        authorizeCollaboration.put(ATTR_AUTHORIZE_COLLABORATION, this.getAttributeValueFromParamObject(ATTR_AUTHORIZE_COLLABORATION));

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");
    }


    /**
     * Shows the underlying business object, not the parsed mappings.
     */
    public String toString() {
        return paramBusObj.toString();
    }

    /**
     * Both the cache key and the revision to load come from getSolutionName, so each solution has
     * its own parameter object and instance; paramBusType and paramBusName only matter when an
     * instance is built.
     */
    public static VPLMIntegParamObject getInstance(Context context, String paramBusType, String paramBusName) throws VPLMIntegException {

        String keyType = getSolutionName(context);

        VPLMIntegParamObject returnVPLMIntegParamObject = null;

        returnVPLMIntegParamObject = paramObjectTable.get(keyType);

        // With reload enabled, a cached instance is rebuilt when the shared cache entry
        // "vplminteg_paramobject_isLoaded" is missing, empty or unreadable; after a rebuild the
        // entry is set to "true" so later calls reuse the cached instance.
        if(VPLMIntegrationEnvVariable.isReloadParamObjectEnabled(context)) {
            String isLoaded = "";
            try {
                isLoaded = (String)CacheUtil.getCacheObject(context, "vplminteg_paramobject_isLoaded");
                if(isLoaded==null) {
                    isLoaded = "";
                }
            } catch (FrameworkException e) {
                isLoaded="";
            }

            if(null == returnVPLMIntegParamObject || isLoaded.isEmpty()) {

                returnVPLMIntegParamObject = new VPLMIntegParamObject(context, paramBusType, paramBusName, keyType);

                paramObjectTable.put(keyType,  returnVPLMIntegParamObject);


                try{
                    // A failure here is only traced, so the flag stays unset and the next call
                    // rebuilds again.
                    CacheUtil.setCacheObject(context, "vplminteg_paramobject_isLoaded", "true");

                }catch(FrameworkException e){
                    VPLMIntegTraceUtil.trace(context,"VPLMIntegParamObject getInstance: ERROR on setting cache object vplminteg_paramobject_isLoaded"+e.getMessage());
                }

            }
        } else {
            // Without reload, an instance is built once per solution key and reused until an ODT
            // method clears the table.
            if (null == returnVPLMIntegParamObject) {

                returnVPLMIntegParamObject = new VPLMIntegParamObject(context, paramBusType, paramBusName, keyType);

                paramObjectTable.put(keyType,  returnVPLMIntegParamObject);
            }
        }

        return returnVPLMIntegParamObject;

    }

    /**
     * Returns the held map itself, so changes made through it affect every caller of this
     * instance.
     */
    public Map<String,String> getRelMap() {
        return relMap;
    }

    public Map<String,String> getRelMapVPLMtoM1() {
        return relMapVPLMtoM1;
    }
    /**
     * Outer key is the sub key (DEFAULT, CONFIGURED or another value from the line), inner key the
     * source type.
     */
    public Map<String,Map<String, List<VPLMIntegTypeMapInfo>>> getM1toVPLMTypeMap() {
        return typeMap;
    }

    public Map<String,Map<String, List<VPLMIntegTypeMapInfo>>> getVPLMtoM1TypeMap() {
        return typeMapVPLMtoM1;
    }
    /**
     * Derives the parameter-object revision from the SOLUTION property of the context's project
     * role and from whether new typing is active.
     */
    public static String getSolutionName(Context context) throws VPLMIntegException
    {
        String solName = VPLMIntegParamObject.PARAM_OBJ_REV_VPM;
        try {
            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegParamObject.getSolutionName", "MqlUtil.mqlCommand", "print context select $1 dump", true, "role.project.property[SOLUTION].value");
            // Any FrameworkException from the query is rethrown wrapped in VPLMIntegException.
            solName = MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[]{"role.project.property[SOLUTION].value"});

            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegParamObject.getSolutionName", "MqlUtil.mqlCommand", solName);
        } catch (FrameworkException exp) {
            throw new VPLMIntegException(exp);
        }

        // Only the emptiness test trims; the comparisons below use the untrimmed value and the
        // trimmed value is returned.
        if (solName.trim().isEmpty())
        {
            // Fix on empty SOLUTION data
            solName = PARAM_OBJ_REV_VPM;
        }

        // For example SOLUTION "Team" with new typing on becomes "NewTypingTeam", and "VPM" with
        // new typing off stays "VPM".
        final boolean bIsNTypingOn = isNewTypingActive(context);
        if (PARAM_OBJ_REV_VPM.equals(solName) && bIsNTypingOn )
        {
            solName = PARAM_OBJ_REV_NewTypingVPM;
        }

        if (solName.equals(PARAM_OBJ_REV_Team) && bIsNTypingOn)
        {
            solName = PARAM_OBJ_REV_NewTypingTeam;
        }

        // Any other value falls back, e.g. "Foo" gives "NewTypingTeam" with new typing on and
        // "VPM" with it off.
        if( solName.equals(PARAM_OBJ_REV_VPM) == false
            &&  solName.equals(PARAM_OBJ_REV_Team) == false
            &&  solName.equals(PARAM_OBJ_REV_NewTypingVPM) == false
            &&  solName.equals(PARAM_OBJ_REV_NewTypingTeam) == false
		  )
        {
            // Unknown solution: fall back to a default revision
	        if (bIsNTypingOn)
	        {
	            solName = PARAM_OBJ_REV_NewTypingTeam;
	        }
	        else
	        {
                solName = PARAM_OBJ_REV_VPM;
	        }
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject solName: " + solName );

        return solName.trim();
    }


    /**
     * Asks the PLM dictionary whether new typing is activated; a MatrixException is printed and
     * the result is then false.
     */
    public static boolean isNewTypingActive(Context context)
    {
        VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegParamObject.isNewTypingActive", "IPLMDictionaryPublicFactory.getDictionary");
        IPLMDictionaryPublicFactory dicPIF  = new IPLMDictionaryPublicFactory();
        IPLMDictionaryPublicItf dictionary = dicPIF.getDictionary();
        VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegParamObject.isNewTypingActive", "IPLMDictionaryPublicFactory.getDictionary", dictionary);
        boolean bNewTypingActivated = false;
        try
        {
            bNewTypingActivated = dictionary.isNewTypingActivated(context);
        }
        catch (MatrixException mtxExcp)
        {
            mtxExcp.printStackTrace();
        }
        return bNewTypingActivated;
    }

    /**
     * Returns null when the attribute is not in attrMap.
     */
    private String getAttributeValueFromParamObject(String attrName){
        return attrMap.get(attrName);
    }


    /**
     * Each line becomes key to info: the text before the first comma is the key and the rest goes
     * to the factory, so "TypeA,rest|more" adds an info built from "rest|more" under "TypeA";
     * repeated keys append to one list.
     */
    private Map<String, List<VPLMIntegAttributeMapInfo>> readAttributeMapping1(String attr) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readAttributeMapping");
        Map<String, List<VPLMIntegAttributeMapInfo>> map1 = new HashMap<String, List<VPLMIntegAttributeMapInfo>>();
        String fromString = null;
        String toString = null;
        String strAttrVal = getAttributeValueFromParamObject(attr);

        if(strAttrVal!=null && strAttrVal.length()>0){
            StringTokenizer str1 = new StringTokenizer(strAttrVal,"\n");
            while (str1.hasMoreElements()) {
                // Lines are trimmed here, unlike in readMapping, so surrounding spaces and a
                // trailing carriage return do not reach the key.
                String item = str1.nextToken().trim();
                int end = item.lastIndexOf('|');
                int ins1= item.indexOf(']');

                // A line is used only when it has a '|' past its first character and that last '|'
                // comes after the first ']'; with no ']' indexOf gives -1 and only the '|' test
                // matters.
                if ((end > 0) && (end > ins1)){
                    int ins2= item.indexOf(',');
                    // The split is at the first comma, so any further commas stay in the text
                    // given to the factory.
                    fromString = item.substring(0,ins2);
                    toString  = item.substring(ins2+1);

                    VPLMIntegTraceUtil.trace(_context,
                            new StringBuffer("L to R: fromSring:").append(fromString).append("  toString:").append(toString).toString());

                    VPLMIntegAttributeMapInfo attributeMapInfo = null;
                    List tmpList1 = map1.get(fromString);
                    // The factory picks the info class from the attribute name; every name this
                    // class passes here matches one of its two branches.
                    attributeMapInfo = VPLMIntegAttributeMapInfoFactory.getAttributeMapInfoObj(attr, toString, _context);

                    if(tmpList1==null){
                        tmpList1= new ArrayList();
                    }

                    tmpList1.add(attributeMapInfo);
                    map1.put(fromString, tmpList1);
                }else{
                    // Rejected lines are only traced, so a bad line drops that mapping silently.
                    VPLMIntegTraceUtil.trace(_context,"[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+item);
                }
            }
        }

        VPLMIntegTraceUtil.trace(_context,"VPLMIntegParamObject.readAttributeMapping");

        return map1;
    }

    /**
     * Parses lines "from|to" into from to to, where from may be a comma list sharing one value, so
     * "A,B|X" gives A to X and B to X; later lines overwrite earlier ones with the same key.
     */
    private Map<String, String> readMapping(String attr)
    {
        Map<String, String> map = new HashMap<String, String>();
        String fromString = null;

        String strAttrVal= getAttributeValueFromParamObject(attr);

        if((strAttrVal != null) && (!strAttrVal.isEmpty())){

            // Lines split on '\n' only and nothing is trimmed, so spaces or a '\r' around the
            // separators become part of keys and values.
            StringTokenizer str1 = new StringTokenizer(strAttrVal,"\n");
            while (str1.hasMoreElements()) {
                String item = str1.nextToken();

                StringTokenizer strRel = new StringTokenizer(item,"|");
                // A line is used only when StringTokenizer finds exactly two non-empty '|' tokens,
                // so "A|", "|X" and "A|B|C" are skipped.
                if(strRel.countTokens()==2){
                    int ins1 = item.indexOf('|');
                    fromString = item.substring(0,ins1);

                    StringTokenizer strType = new StringTokenizer(fromString,",");
                    // When the left side holds only commas, e.g. ",|X", no tokens are found and
                    // the raw left side "," becomes the key.
                    if(strType.countTokens()>0){
                        String tmpFromString = null;

                        while(strType.hasMoreTokens())
                        {
                            tmpFromString = strType.nextToken();
                            map.put(tmpFromString, item.substring(ins1+1));
                        }
                    }else{
                        map.put(fromString,item.substring(ins1+1));
                    }
                }

            }
        }
        return map;
    }

    /**
     * Return the list of interface found in Mapping for the set of type names
     * 
     * @param typeNames : list[type name]
     * @return list[interface name]
     */
    public Set<String> getMappedInterfacesName(final Collection<String> typeNames, boolean isMxtoVPMObj)
    {
        Set<String> interfaces = null;
        // A null or empty input gives an empty set; null entries in the collection are skipped.
        if( typeNames == null || typeNames.isEmpty() )
        {
            interfaces = new HashSet<String>(0);
        }
        else
        {
            interfaces = new HashSet<String>();
            for( String busTypeName : typeNames )
            {
                if( busTypeName != null )
                {
                    String cadAssocs = null;
                    // isMxtoVPMObj selects the Matrix-to-VPM extension map, otherwise the
                    // VPM-to-Matrix one; types without a mapping add nothing.
                    if( isMxtoVPMObj )
                        cadAssocs = typeMapExtM1toVPM.get(busTypeName);
                    else
                        cadAssocs = typeMapExtVPMtoM1.get(busTypeName);

                    if( cadAssocs != null )
                    {
                        // Empty pieces are dropped, so "I1,,I2" adds I1 and I2; the set removes
                        // duplicates across types.
                        final String [] cadNames = cadAssocs.split(",");
                        for( String cadName : cadNames )
                        {
                            if(cadName != null && (! cadName.isEmpty()) )
                            {
                                interfaces.add(cadName);
                            }
                        }
                    }
                }
            }
        }

        return interfaces;
    }

    /**
     * Re-parses the attribute text on every call instead of using a cached map, then resolves
     * through base types; a null input returns null without parsing.
     */
    public String getMappedValue(String inputValue, String attr) throws VPLMIntegException{

        String value = null;

        if(inputValue!=null){
            Map<String, String> map = readMapping(attr);
            value = getMappedValueforFromString(inputValue, map);
        }

        return value;
    }

    /**
     * Tries the exact key first, then each entry of the base-type list in order, returning the
     * first hit; e.g. with only "Part|P1" mapped, a subtype of Part resolves to P1 when Part is in
     * its base list.
     */
    public String getMappedValueforFromString(String curFromString, Map<String, String> map) throws VPLMIntegException{
        String toString = null;

        toString = map.get(curFromString);

        if(toString==null){
            List baseList = VPLMxIntegDictionaryUtilities.getBaseTypesList(_context, curFromString);

            for(int i=0;i<baseList.size();i++){
                toString = map.get(baseList.get(i));
                if(toString!=null){
                    return toString;
                }
            }
        }

        return toString;

    }

    /**
     * Uses TYPE_NAME from getMappedTypeRelationAndPolicy; when it is absent a localized
     * TypeNotMapped error naming busType is thrown instead of returning null.
     */
    public String getMappedTypeForBus(Context context, String busType, boolean mxToVplm, VPLMBusObject busObj, String relationPolicyKey) throws VPLMIntegException {

        String toType = null;
        Map<String, String> relPolicyInfo = getMappedTypeRelationAndPolicy(context, busType, mxToVplm, busObj, relationPolicyKey);
        toType = relPolicyInfo.get("TYPE_NAME");

        if (null == toType) {
            String diagnostic = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.TypeNotMapped", new Object[] {busType});
            throw new VPLMIntegException(diagnostic);
        }

        return toType;
    }

    /**
     * Returns the target relationship: for "R1,R2" it is R2, for "R2" it is R2, and with any other
     * token count the first token; null when no mapping exists.
     */
    public String getMappedTypeForRel(Context context, String fromRelType, boolean mxToVplm) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
        VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);

        String tmpStr = getRelToRelMapToSideString(context, fromRelType, mxToVplm);

        if(tmpStr!=null){
            StringTokenizer st = new StringTokenizer(tmpStr,",");
            if(st.countTokens()==2){
                st.nextToken();
                tmpStr= st.nextToken();
            }else{
                tmpStr= st.nextToken();
            }
        }
        return tmpStr;
    }

    /**
     * Direction comes from the type itself: a non-VPLM type is treated as Matrix to VPLM. Uses the
     * DEFAULT sub key and the first info found, returning "" when there is none.
     */
    public String getMappingRelationForBus(Context context, String fromType) throws VPLMIntegException {

        String mappingRel = "";
        List<VPLMIntegTypeMapInfo> mapInfoList = getTypeMappingData(context, fromType, !IRPCNaming.isVPLMType(context, fromType), "");
        if( ! mapInfoList.isEmpty() )
        {
            VPLMIntegTypeMapInfo mapInfo = mapInfoList.get(0);
            if( mapInfo != null )
            {
                mappingRel = mapInfo.getRelationshipName();
            }
        }

        return mappingRel;
    }

    /**
     * Returns the mapping relationship, the first of two comma tokens: "R1,R2" gives R1, while a
     * single-token value like "R2" gives null.
     */
    public String getMappingRelationForRel(Context context, String fromRelType, boolean mxToVplm) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
        VPLMIntegTraceUtil.trace(context, "[fromRelType]:"+fromRelType);

        String tmpStr = getRelToRelMapToSideString(context, fromRelType, mxToVplm);

        if(tmpStr!=null){
            StringTokenizer st = new StringTokenizer(tmpStr,",");
            if(st.countTokens()==2){
                tmpStr= st.nextToken();
                st.nextToken();
            }else{
                VPLMIntegTraceUtil.trace(context, "INFO: No mapping relation defined");
                tmpStr = null;
            }
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
        return tmpStr;
    }

    /**
     * Matrix to VPLM uses only an exact relMap lookup; VPLM to Matrix adds two fallbacks based on
     * the extension domains of the relation.
     */
    private String getRelToRelMapToSideString(Context context, String curFromString, boolean mxToVplm) throws VPLMIntegException {
        String curRel = null;

        if (!mxToVplm) {
            curRel = relMapVPLMtoM1.get(curFromString);

            if(curRel==null){
                // We need to go through domain list to check if a specific relationship has been defined with same extensions of that type
                List baseDomainList = getBaseRelDomainList(context, curFromString);
                // First fallback: a mapped relation whose VPLM name has a prefix before '/' (e.g.
                // "ExtA" in "ExtA/RelX") that is among the domains of the given relation; HashMap
                // iteration order decides which match wins when there are several.
                for (Iterator it = relMapVPLMtoM1.keySet().iterator(); it.hasNext(); ) {
                    String curMxRelType = (String)it.next();
                    String curVplmRelType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, curMxRelType);
                    String curExtensionId = null;

                    if( null != curVplmRelType && curVplmRelType.indexOf('/') > -1 )
                    {
                        curExtensionId = curVplmRelType.substring(0, curVplmRelType.indexOf('/'));
                    }

                    if(baseDomainList.contains(curExtensionId))
                    {
                        return relMapVPLMtoM1.get(curMxRelType);
                    }
                }

                // We go through super type definitions
                for(int i=0;i<baseDomainList.size();i++)
                {
                    // Second fallback: the domain names themselves used as keys of relMapVPLMtoM1,
                    // in inheritance-list order.
                    String curTmpRel = (String) baseDomainList.get(i);
                    VPLMIntegTraceUtil.trace(context, "curFromType:"+curTmpRel);

                    curRel = relMapVPLMtoM1.get(curTmpRel);
                    if(curRel!=null){
                        return curRel;
                    }
                }
            }

        }else if(mxToVplm){
            curRel = relMap.get(curFromString);
        }

        return curRel;
    }


    /**
     * Null-safe direct lookup with no base-type walk; returns the raw comma list.
     */
    private String getMappedResultProductType(String CADTypeName){

        String resultProductType = null;

        if(CADTypeName!=null){
            resultProductType = typeMapExtM1toVPMResProd.get(CADTypeName);
        }
        return resultProductType;
    }

    /**
     * the object attribute name(s) to lookup on map.
     */
    public List<VPLMIntegAttributeMapInfo> getResultProductAttributeMapping(String resObjAttrName){
        // Splits a comma list of attribute names and returns all infos for those names in list
        // order, e.g. "A1,A2" concatenates the lists for A1 and A2.
        final List<String> listNames = new ArrayList<String>();
        StringTokenizer str1 = new StringTokenizer(resObjAttrName,",");
        while (str1.hasMoreTokens())
        {
            listNames.add(str1.nextToken());
        }
        return getMapInfoAttr(this.typeMapExtM1toVPMResProd_1, listNames);
    }


    /**
     * Maps each comma-separated CAD type to its result product types and keeps first-seen order
     * without duplicates; e.g. "C1,C2" with C1 to "P1,P2" and C2 to "P2,P3" gives [P1, P2, P3].
     */
    public List<String> readResultProductMapping(String CADTypeName)
    {
        StringTokenizer str1 = new StringTokenizer(CADTypeName,",");
        List<String> typeList = new ArrayList<String>();

        while (str1.hasMoreTokens())
        {
    	
            String fromType = str1.nextToken();
    	
            String resultProductTypeString = getMappedResultProductType(fromType);
    	
            if(resultProductTypeString!=null){
                StringTokenizer productTypeStr = new StringTokenizer(resultProductTypeString,",");
                while (productTypeStr.hasMoreTokens()) {
    	
                    String resultProductType = productTypeStr.nextToken();
                    if( ! typeList.contains(resultProductType) )
                    {
                        typeList.add(resultProductType);
                    }
                }
            }
    	
        }
        return typeList;
    	
    }


    /**
     * Resolves relation and policy info for busObj1, or for busObj2 when that is a different
     * object; busObj1 must not be null because its id is always read.
     */
    public Map<String,String> getMappedTypeRelationAndPolicyInfo(Context context, boolean mxToVplm
                                                                 , VPLMBusObject busObj1
                                                                 , VPLMBusObject busObj2
                                                                 , String relationPolicyKey) throws VPLMIntegException
    {
        final Map<String, String> infoRelPolicy;
        // The duplicated object (busObj2) is used when it differs from the current one
        final String duplicatedId = ( busObj2 == null) ? null : busObj2.getIdForADK();
        final String currentId = busObj1.getIdForADK();
        // The second object is used only when it is non-null and its ADK id is non-null and
        // differs from busObj1's id.
        if( duplicatedId == null || duplicatedId.equals(currentId) || null == busObj2 )
        {
            infoRelPolicy = getMappedTypeRelationAndPolicy(context
                                                           , busObj1.getBasicTypeName(), mxToVplm, busObj1, relationPolicyKey);
        }
        else
        {
            infoRelPolicy = getMappedTypeRelationAndPolicy(context
                                                           , busObj2.getBasicTypeName(), mxToVplm, busObj2, relationPolicyKey);
        }
        return infoRelPolicy;
    }



    /**
     * Returns a map holding at least TYPE_NAME and possibly POLICY_NAME, RELEASE_PHASE and "Change
     * Controlled", or an empty map when fromType is null or nothing is mapped.
     */
    public Map<String, String> getMappedTypeRelationAndPolicy(Context context, String fromType, boolean mxToVplm, VPLMBusObject busObj, String relationPolicyKey) throws VPLMIntegException {

        Map<String, String> relPolicyInfo = null;

        if (fromType != null) {

            // Compute relation based on source type and compute policy based on alternativeValue
            //     DEFAULT when parameter is not set
            //     CONFIGURED
            //     [JPO to call

            boolean policyFound = false;

            // An empty or null key means the DEFAULT sub key, matching readTypeMapping's default
            // for lines without one.
            if( relationPolicyKey == null || relationPolicyKey.isEmpty() )
            {
                relationPolicyKey = DEFAULT;
            }

            List baseList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromType);

            // Each candidate is expanded through its own base types inside getTypeMappingData, so
            // the first candidate whose chain has any entry ends the loop, and get(0) comes from
            // the earliest type in that chain with entries.
            for(int i=0;i<baseList.size() && ! policyFound ;i++){

                List<VPLMIntegTypeMapInfo> listTypeMap = getTypeMappingData(context, (String) baseList.get(i), mxToVplm, relationPolicyKey);
                if( listTypeMap.isEmpty() == false )
                {
                    VPLMIntegTypeMapInfo typeMapInfo = listTypeMap.get(0);
                    VPLMIntegTraceUtil.trace(context, "fromType:"+fromType);

                    if(typeMapInfo!=null){

                        // The mapping info builds the type, relationship and policy values for
                        // this object; the entries below are added to the map it returns.
                        relPolicyInfo = typeMapInfo.getTypeRelationshipAndPolicyInfo(context, busObj);

                        String policy = relPolicyInfo.get("POLICY_NAME");

                        // When the type mapping gives no policy, the default policy attribute is
                        // looked up for the target type.
                        if (policy == null || policy.isEmpty()) {
                            String typeName  = relPolicyInfo.get("TYPE_NAME");

                            // For Matrix to VPLM without name mapping, the customized type name is
                            // turned into its VPLM type under PLMCoreReference before the lookup.
                            if (mxToVplm && !IRPCNaming.isNameMappingActive()) {
                                typeName = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(context, typeName, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
                            }
                            String toAttrValue = getMappedValue(typeName, ATTR_NEW_PART_POLICY);
                            if (null != toAttrValue && !toAttrValue.isEmpty()) {

                                // "P1,Design" sets POLICY_NAME=P1 and RELEASE_PHASE=Design; "P1"
                                // or any value with another token count becomes POLICY_NAME as a
                                // whole.
                                StringTokenizer st = new StringTokenizer(toAttrValue,",");
                                if (st.countTokens() == 2) {
                                    // Policy & Release phase are defined in the parameter
                                    relPolicyInfo.put("POLICY_NAME", st.nextToken());
                                    relPolicyInfo.put("RELEASE_PHASE", st.nextToken());
                                } else {
                                    // Only Policy is defined
                                    relPolicyInfo.put("POLICY_NAME", toAttrValue);
                                }
                            }
                        }

                        // With BGTP streamline, a reference in Production release phase is flagged as change controlled
                        if (VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(context)) {
                            String currentState = relPolicyInfo.get("RELEASE_PHASE");
                            // The phase test ignores case, so "production" also sets the flag.
                            if ((currentState != null) && (currentState.equalsIgnoreCase("Production"))) {
                                relPolicyInfo.put("Change Controlled", "True");
                            }
                        }
                        // Stops the base-type loop only when a non-null info was used; a null
                        // first entry lets the next candidate be tried.
                        policyFound = true;

                    }
                }
            }

        }

        // To prevent NullPointerException at destination side return an empty Map iso a null
        if( relPolicyInfo == null )
        {
            // An empty map instead of null lets callers call get without null checks; get on it
            // returns null.
            relPolicyInfo =  new Hashtable<String, String>(0);
        }

        return relPolicyInfo;
    }

    /**
     * Returns the navigation relationship of the type or of its nearest base type at or after it
     * in the base-type list, or null.
     */
    public String getNavigationRelation(Context context, String curFromString) throws VPLMIntegException {
        String curRel = null;

        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegParamObject.getNavigationRelation fromType:"+curFromString);

        if(curFromString==null)
        {
            return curRel;
        }

        List baseList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, curFromString);

        // The search starts at the given type's position, so entries listed before it are not
        // tested.
        int startIdx = baseList.indexOf(curFromString);
        for(int i=startIdx;i<baseList.size();i++){
            curFromString = (String) baseList.get(i);
            VPLMIntegTraceUtil.trace(context, "testing fromType:"+curFromString);

            curRel = typeNavRelMap.get(curFromString);
            if(curRel!=null){
                VPLMIntegTraceUtil.trace(context, "found Nav Rel:"+curRel);
                break;
            }
        }

        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegParamObject.getNavigationRelation");
        return curRel;
    }


    /**
     * Concatenates the info lists of the listed types in list order; types without entries add
     * nothing.
     */
    private static List<VPLMIntegTypeMapInfo> getMapInfoType(Map<String, List<VPLMIntegTypeMapInfo>> map, List<String> listType){

        final List<VPLMIntegTypeMapInfo> mapList = new ArrayList<VPLMIntegTypeMapInfo>();
        List tmpList1 = null;

        for( Iterator<String> i = listType.iterator(); i.hasNext(); )
        {
            tmpList1 = map.get(i.next());

            if( tmpList1 != null )
            {
                mapList.addAll(tmpList1);
            }
        }

        return mapList;
    }

    /**
     * Same concatenation for attribute infos; a null or empty type list gives an empty list.
     */
    private static List<VPLMIntegAttributeMapInfo> getMapInfoAttr(
    final Map<String, List<VPLMIntegAttributeMapInfo>> pMapOfAttributes
    , final Collection<String> targetTypesList) {

        final List<VPLMIntegAttributeMapInfo> listAttrInfos;
        if( targetTypesList == null || targetTypesList.isEmpty() )
        {
            listAttrInfos = new ArrayList<VPLMIntegAttributeMapInfo>(0);
        }
        else
        {
            listAttrInfos = new ArrayList<VPLMIntegAttributeMapInfo>(targetTypesList.size());
            for( String curType : targetTypesList )
            {
                final List<VPLMIntegAttributeMapInfo> list = pMapOfAttributes.get(curType);
                if( list != null )
                {
                    listAttrInfos.addAll(list);
                }
            }
        }

        return listAttrInfos;
    }

    /**
     * Collects attribute infos for several extension names in the chosen direction.
     */
    public List<VPLMIntegAttributeMapInfo> getExtensionTypeAttributeMapping(final Collection<String> extensionNames, boolean mxToVplm) {
        final List<VPLMIntegAttributeMapInfo> listAttrInfos;

        // Interface attributes mapping
        if( mxToVplm )
             listAttrInfos = getMapInfoAttr(this.typeExtAttrMapM1toVPLM_1, extensionNames);
        else
             listAttrInfos = getMapInfoAttr(this.typeExtAttrMapVPLMtoM1_1, extensionNames);
        return listAttrInfos;
    }

    public List<VPLMIntegAttributeMapInfo> getExtensionTypeAttributeMapping(final String extensionName, boolean mxToVplm) {
        final List<VPLMIntegAttributeMapInfo> listAttrInfos;

        // Interface attributes mapping
        if( mxToVplm )
            listAttrInfos = this.typeExtAttrMapM1toVPLM_1.get(extensionName);
        else
            listAttrInfos = this.typeExtAttrMapVPLMtoM1_1.get(extensionName);

        // The stored list itself is returned when found, so callers changing it change the
        // mapping; a missing name gives a new empty list.
        return ( listAttrInfos == null ) ? new ArrayList<VPLMIntegAttributeMapInfo>(0) : listAttrInfos;
    }

    /**
     * Collects the attribute infos of the type and all of its base types, in base-list order.
     */
    public List<VPLMIntegAttributeMapInfo> getAttributeMappingForBus(Context context, String fromTypeName,
                                                                     boolean mxToVplm) throws VPLMIntegException {

        final List<String> targetTypesList= VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromTypeName);

        final List<VPLMIntegAttributeMapInfo> listAttrInfos;
        if( mxToVplm )
            listAttrInfos = getMapInfoAttr(this.typeAttrMapM1toVPLM_1, targetTypesList);
        else
            listAttrInfos = getMapInfoAttr(this.typeAttrMapVPLMtoM1_1, targetTypesList);

        return listAttrInfos;
    }

    /**
     * Matrix to VPLM uses only the exact relation name; VPLM to Matrix tries the exact name, then
     * a mapped relation in one of its extension domains, then the domain names.
     */
    public List<VPLMIntegAttributeMapInfo> getAttributeMappingForRel(Context context, String fromRelType, boolean mxToVplm) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelationAttributeMapping");
        VPLMIntegTraceUtil.trace(context, "[fromRelType]:"+fromRelType);

        List<VPLMIntegAttributeMapInfo> listAttrInfos = new ArrayList(0);

        if (mxToVplm) {
            List<String> baseRelList = getBaseRelList(fromRelType);
            listAttrInfos = getMapInfoAttr(this.relAttrMapM1toVPLM_1, baseRelList);
        } else {
            // Try getting directly by the relation type
            List<String> baseRelList = getBaseRelList(fromRelType);
            // Exact-name hit returns at once, skipping the domain fallbacks.
            listAttrInfos = getMapInfoAttr(this.relAttrMapVPLMtoM1_1, baseRelList );
            if (listAttrInfos != null && !listAttrInfos.isEmpty()) {
                return listAttrInfos;
            }

            // Look for a mapped relationship defined with the same extension domain
            List<String> baseDomainList = getBaseRelDomainList(context, fromRelType);
            // Uses the first mapped relation whose VPLM prefix before '/' is one of the domains,
            // in HashMap iteration order.
            for (String curMxRelType : this.relAttrMapVPLMtoM1_1.keySet()) {
                String curVplmRelType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, curMxRelType);
                String curExtensionId = null;

                if( null != curVplmRelType && curVplmRelType.indexOf('/') > -1 )
                {
                    curExtensionId = curVplmRelType.substring(0, curVplmRelType.indexOf('/'));
                }

                if (baseDomainList.contains(curExtensionId)) {
                    return getMapInfoAttr(this.relAttrMapVPLMtoM1_1, getBaseRelList(curMxRelType));
                }
            }

            if (listAttrInfos != null && !listAttrInfos.isEmpty()) {
                return listAttrInfos;
            }

            // We go through the domain definitions
            listAttrInfos = getMapInfoAttr(this.relAttrMapVPLMtoM1_1, baseDomainList);
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelationAttributeMapping");

        return listAttrInfos;
    }

    /**
     * Finds the mapping whose target attribute is attributeName on toTypeName or one of its base
     * types, searching infos of fromTypeName and its base types; null when none matches.
     */
    public VPLMIntegAttributeMapInfo getMappedAttributeInfoForBus(Context context, String fromTypeName, String toTypeName, String attributeName) throws VPLMIntegException {

        final List<String>fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromTypeName);
        final List<String> toTypeList   = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, toTypeName);

        VPLMIntegAttributeMapInfo attrMapInfo = null;
        boolean result = false;

        List<VPLMIntegAttributeMapInfo> listAttrInfos = null;
        // Direction follows the source type: a VPLM type uses the VPLM-to-Matrix infos.
        if(IRPCNaming.isVPLMType(context, fromTypeName))
            listAttrInfos = getMapInfoAttr(this.typeAttrMapVPLMtoM1_1, fromTypeList);
        else
            listAttrInfos = getMapInfoAttr(this.typeAttrMapM1toVPLM_1, fromTypeList);

        for(int i=0;i<listAttrInfos.size();i++){
            attrMapInfo = listAttrInfos.get(i);

            // The first match in base-list order wins.
            if(toTypeList.contains(attrMapInfo.getToTypeName()) 
                    && attributeName.equals(attrMapInfo.getToAttributeName()) 
                    ){
                result = true;
                break;
            }
        }

        if(result) {
            return attrMapInfo;
        }else{
            return null;
        }
    }

    /**
     * Membership in static sets filled by constructors, so these return false before any instance
     * has been built.
     */
    public static boolean isTypeNotTransferControl(String fromTypeName) {

        return VPLMIntegParamObject.typesNotTransferControl.contains(fromTypeName);
    }

    public static boolean isInstancesNotTransferControl(String fromTypeName) {

        return VPLMIntegParamObject.instancesNotTransferControl.contains(fromTypeName);
    }

    /**
     * Relationships are not expanded through inheritance here; the list holds only the given name.
     */
    private static List<String> getBaseRelList(String fromRelType) {
        List<String> lst = new ArrayList<String>();
        lst.add(fromRelType);
        return lst;
    }

    /**
     * Returns the inheritance of the relation's extension, taken as the VPLM name prefix before
     * the first '/'; the extension id is null when the name has no '/'.
     */
    private static List<String> getBaseRelDomainList(Context context, String fromRelType) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegParamObject.getBaseRelDomainList");

        // Get all the domains of the relation
        List<String> relObjs = new ArrayList<String>();
        String vplmTypeName = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, fromRelType);

        String extensionId  = null;
        if( null != vplmTypeName && vplmTypeName.indexOf('/') > -1 )
        {
            extensionId = vplmTypeName.substring(0, vplmTypeName.indexOf('/'));
        }

        List<String> extBases = VPLMxIntegDictionaryUtilities.getModelerInheritance(context, extensionId);
        relObjs.addAll(extBases);

        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegParamObject.getBaseRelDomainList");
        return relObjs;
    }

    /**
     * Scans every sub key and type of the Matrix-to-VPLM type mapping, looking only at the first
     * info of each list.
     */
    public boolean isMappingRelation(String relationToCheck){

        Iterator keysIterator = null;
        boolean result=false;

        for (Iterator tmpIterator = this.typeMap.values().iterator(); tmpIterator.hasNext(); ) {
            if(result)
                break;
            Map<String,List<VPLMIntegTypeMapInfo>> policyrelMap = (Map<String,List<VPLMIntegTypeMapInfo>> )tmpIterator.next();
            if( policyrelMap != null )
            {
                keysIterator = policyrelMap.values().iterator();
                for (; keysIterator.hasNext(); ) {
                    List<VPLMIntegTypeMapInfo> mapList = (List) keysIterator.next();
                    if(mapList.isEmpty() == false )
                    {
                        String curRelInfo = mapList.get(0).getRelationshipName();
                        // Substring match, so "Rel" also matches a relationship named
                        // "MyRelation".
                        if(curRelInfo!=null && curRelInfo.indexOf(relationToCheck)>=0){
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Returns the last '/'-separated token of the VPLM reference
    public static String getPLMReferenceExtensionName(String vplmReference)
    {
        // "A/B/C" gives "C"; a string with no tokens, such as "" or "/", gives null.
        String extensionName = null;
        StringTokenizer extensionNames = new StringTokenizer(vplmReference, "/");
        while( extensionNames.hasMoreTokens() )
        {
            extensionName = extensionNames.nextToken();
        }
        return extensionName;
    }

    /**
     * Chooses the info class from the parameter name: type, extension and result-product mappings
     * get business-object infos, relation mappings get relationship infos, and any other name
     * gives null.
     */
    private static class VPLMIntegAttributeMapInfoFactory{
        public static VPLMIntegAttributeMapInfo getAttributeMapInfoObj(String attr, String toStringVal, Context context) throws VPLMIntegException{
            VPLMIntegAttributeMapInfo obj = null;

            if(attr.equals(ATTR_OBJECT_ATTR_MAPPING) || attr.equals(VPLMIntegParamObject.ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING)|| attr.equals(ATTR_MX_TO_VPM_EXT_ATTR_MAPPING)|| attr.equals(ATTR_VPM_TO_MX_EXT_ATTR_MAPPING)|| attr.equals(ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING)) {
                obj = new VPLMIntegBOAttributeMapInfo(toStringVal, context);
            }else if(attr.equals(ATTR_REL_ATTR_MAPPING) || attr.equals(VPLMIntegParamObject.ATTR_VPM_TO_MX_REL_ATTR_MAPPING)){
                obj = new VPLMIntegRelAttributeMapInfo(toStringVal, context);
            }
            return obj;
        }
    }

    // AutoName series lookup through the base types
    public String getAutoNameSeriesValue(Context context, String fromType) throws VPLMIntegException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation fromType:"+fromType);

        try {
            if(fromType==null)
            {
                return null;
            }

            List baseList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromType);
            String curRel = null;
            // Like getNavigationRelation, the search starts at the given type's index in its
            // base-type list and stops at the first hit.
            int startIdx = baseList.indexOf(fromType);

            for(int i=startIdx;i<baseList.size();i++){
                fromType = (String) baseList.get(i);
                VPLMIntegTraceUtil.trace(context, "testing fromType:"+fromType);

                curRel = typeVPMtoBOMAutoNameSeries.get(fromType);

                if(curRel!=null){
                    VPLMIntegTraceUtil.trace(context, "found Nav Rel:"+curRel);
                    break;
                }
            }

            return curRel;
        }
        finally
            {
            VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation");
            }
    }

    /**
     * Parses lines "type[,subKey]|rest" into subKey to type to infos, with DEFAULT as the sub key
     * when none is given; several lines for one type and sub key append to one list.
     */
    private Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> readTypeMapping(String attr) {
        List<VPLMIntegTypeMapInfo> list;
        String fromString = null;
        String toString = null;
        Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> map = new HashMap<String, Map<String, List<VPLMIntegTypeMapInfo>>>();

        VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readRelationTypeandPolicy");

        String strAttrVal = getAttributeValueFromParamObject(attr);

        if(strAttrVal!=null && strAttrVal.length()>0){
            StringTokenizer str1 = new StringTokenizer(strAttrVal,"\n");
            while (str1.hasMoreElements()) {
                String item = str1.nextToken();
                Map<String, List<VPLMIntegTypeMapInfo>> tmpMap = null;

                // The split is at the first '|'; the whole line picks the info class and only the
                // part after '|' is given to it.
                int ins1 = item.indexOf('|');
                fromString = item.substring(0,ins1);
                toString  = item.substring(ins1+1);

                VPLMIntegTraceUtil.trace(_context,
                        new StringBuffer("L to R: fromSring:").append(fromString).append("  toString:").append(toString).toString());

                VPLMIntegTypeMapInfo vplmIntegTypeMapInfo = getTypeMapInfoObj(item, toString);

                // Retrieve the optional sub key, DEFAULT when absent
                String subKey = DEFAULT;
                // Only the first two comma tokens are used, e.g. "Part,CONFIGURED|..." files the
                // info under sub key CONFIGURED and type Part.
                StringTokenizer str = new StringTokenizer(fromString,",");
                if(str.countTokens()>1){
                    fromString = str.nextToken();
                    subKey = str.nextToken();
                }else{
                    fromString = str.nextToken();
                }

                tmpMap = map.get(subKey);

                // A new sub key starts a new inner map; an existing one has its type list extended
                // or created.
                if(tmpMap == null) {
                    list = new ArrayList<VPLMIntegTypeMapInfo>();
                    tmpMap = new HashMap<String,List<VPLMIntegTypeMapInfo>>();
                }
                else {
                    list = (List)tmpMap.get(fromString);

                    if( list == null )
                    {
                        list = new ArrayList<VPLMIntegTypeMapInfo>();
                    }
                }
                list.add(vplmIntegTypeMapInfo);
                tmpMap.put(fromString, list);

                // Putting the inner map back is needed only for a new sub key but is harmless for
                // an existing one.
                map.put(subKey,tmpMap);

            }
        }

        VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readRelationTypeandPolicy");

        return map;
    }


    /**
     * Gathers infos for the type and its base types from the requested direction's map under the
     * given sub key; an absent sub key gives an empty list, and an empty key means DEFAULT.
     */
    private List<VPLMIntegTypeMapInfo> getTypeMappingData(Context context, String fromType, boolean mxToVplm, String baseKey) throws VPLMIntegException {


        List<String> baseList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromType);
        final List<VPLMIntegTypeMapInfo> mapList;
        if( baseKey == null || baseKey.isEmpty() )
        {
            baseKey = DEFAULT;
        }

        if (!mxToVplm) {
            mapList = typeMapVPLMtoM1.containsKey(baseKey) ? getMapInfoType(typeMapVPLMtoM1.get(baseKey), baseList) : new ArrayList<VPLMIntegTypeMapInfo>(0);
        } else {
            mapList = typeMap.containsKey(baseKey) ? getMapInfoType(typeMap.get(baseKey), baseList) : new ArrayList<VPLMIntegTypeMapInfo>(0);
        }

        return mapList;
    }

    /**
     * The test runs on the whole line: CONFIGURED is checked first, so a line holding both
     * CONFIGURED and "[JPO" gets the ECC class; otherwise the plain type map is used.
     */
    private static VPLMIntegTypeMapInfo getTypeMapInfoObj(String attr,String toString) {

        VPLMIntegTypeMapInfo obj = null;

        if( attr.indexOf(CONFIGURED) != -1 )
        {
            obj = new VPLMIntegTypeMapECCVPM(toString);
        }
        else
        {
            if( attr.indexOf("[JPO") != -1 )
            {
                obj = new VPLMIntegTypeMapJPO(toString);
            }
            else
            {
                obj = new VPLMIntegTypeMap(toString);
            }
        }

        return obj;
    }

    /**
     * Builds one instance per revision of every "VPLMInteg-SynchParameters" object, replacing
     * cached entries keyed by revision; it returns true whenever no exception is thrown.
     */
    public static boolean updateParamObjectTable(final Context context) throws VPLMIntegException
    {
        final Set<VPLMBusObject> listParams = getRevisionsOfSynchParamObject(context);
        for (VPLMBusObject obj : listParams)
        {
            // Objects with an empty revision are skipped.
            String revId =   obj.getSelectableValue("revision");
            if (revId.isEmpty() == false)
            {
                // Each construction rebuilds the static post-attachment maps, so after this loop
                // they hold the mappings of the last revision built.
                final VPLMIntegParamObject parObj = new VPLMIntegParamObject(context, "VPLMInteg-SynchParameters"
                                                                             , "vplm", revId);
                paramObjectTable.put(revId, parObj);

            }
        }

        return true;
    }

    private static Set<VPLMBusObject> getRevisionsOfSynchParamObject(final Context context) throws VPLMIntegException
    {
        // Finds every object of this type with no name, revision or other filter.
        return VPLMBusObject.findObjects(context, "VPLMInteg-SynchParameters", null, null, null, null, true);
    }

    /**
     * Get the attribute mapping from the type name to check among others attributes for a post-attachment configuration
     * @param context
     * @param fromTypeName
     * @return
     * @throws VPLMIntegException
     */
    public static List<Map<String,String>> getPostAttachAttributeMapping( final Context context, String fromTypeName
                                                                          , final boolean mxToVplm) throws VPLMIntegException
    {
        // Matrix to VPLM reads the BOM-keyed map, VPLM to Matrix the 3D-keyed map; each result
        // entry is a single-entry map from source attribute to target attribute.
        final List<String> targetTypesList= VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromTypeName);
        final List<Map<String,String>> listAttrInfos;
        if(mxToVplm)
            listAttrInfos = getMapInfoData(attrMapPostAttachBOMtoVPM, targetTypesList);
        else
            listAttrInfos = getMapInfoData(attrMapPostAttachVPMtoBOM, targetTypesList);

        return listAttrInfos;
    }

    /**
     * Concatenates the lists of all listed types in order; types without entries add nothing.
     */
    private static List<Map<String,String>> getMapInfoData(
    final Map<String, List<Map<String,String>>> pMapOfAttributes
    , final List<String> targetTypesList)
    {

        final List<Map<String,String>> listAttrInfos = new ArrayList<Map<String,String>>();
        List<Map<String,String>> list = null;
        for (final String curType : targetTypesList)
        {
            list = pMapOfAttributes.get(curType);
            if( list != null )
            {
                listAttrInfos.addAll(list);
            }
        }

        return listAttrInfos;
    }

    /**
     * Each line of the parameter has the form
     * 3D type,3D attribute|BOM type,BOM attribute
     */
    private void readPostAttachAttributeMapping(String attr)
    {
        String fromString = null;
        String toString = null;

        VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readPostAttachAttributeMapping");

        // Get the attribute from SynchParameter
        String strAttrVal = getAttributeValueFromParamObject(attr);

        // Cleanup
        attrMapPostAttachVPMtoBOM.clear();
        // The static maps are cleared before parsing, so the instance built last decides what
        // every caller sees.
        attrMapPostAttachBOMtoVPM.clear();

        // Split information to populate the mapping
        if(null!=strAttrVal && strAttrVal.length()>0)
        {
            StringTokenizer str1 = new StringTokenizer(strAttrVal,"\n");
            while (str1.hasMoreElements())
            {
                String item = str1.nextToken();

                // Acceptance uses the last '|' and the first ']', as in readAttributeMapping1,
                // while the split below uses the first '|'.
                int end = item.lastIndexOf('|');
                int ins1= item.indexOf(']');
                if ((end > 0) && (end > ins1))
                {
                    // Extract type and attribute
                    int ins1st= item.indexOf('|');

                    // From 3D Part type and attribute
                    fromString = item.substring(0,ins1st);
                    // To Core type and attribute
                    toString  = item.substring(ins1st+1);
                    VPLMIntegTraceUtil.trace(_context,
                                             new StringBuffer("L to R: fromSring:").append(fromString).append("  toString:").append(toString).toString());

                    // Extract type and attribute values
                    int ins2st= fromString.indexOf(',');
                    // Each side is split at its first comma, e.g. "VPMRef,V_Name|Part,Title" gives
                    // 3D type VPMRef, attribute V_Name, BOM type Part, attribute Title.
                    int ins2end= toString.indexOf(',');
                    // 3D Part
                    String fromType   = fromString.substring(0,ins2st);
                    String fromAttr   = fromString.substring(ins2st+1);
                    // Core Type
                    String toType     = toString.substring(0,ins2end);
                    String toAttr     = toString.substring(ins2end+1);

                    // 3D Part to Mx Core
                    List<Map<String,String>> list = attrMapPostAttachVPMtoBOM.get(fromType);
                    if(null==list)
                    {
                        list = new ArrayList<Map<String,String>>();
                    }

                    // The example line adds {V_Name=Title} under VPMRef here and {Title=V_Name}
                    // under Part below, so both directions come from one line.
                    Map<String,String> tmpmap = new HashMap(1);
                    tmpmap.put(fromAttr, toAttr);

                    list.add(tmpmap);
                    attrMapPostAttachVPMtoBOM.put(fromType, list);

                    // Mx Core to 3D Part
                    list = attrMapPostAttachBOMtoVPM.get(toType);
                    if(null==list)
                    {
                        list = new ArrayList<Map<String,String>>();
                    }
                    tmpmap = new HashMap(1);
                    tmpmap.put(toAttr, fromAttr);

                    list.add(tmpmap);
                    attrMapPostAttachBOMtoVPM.put(toType, list);

                }
                else
                {
                    VPLMIntegTraceUtil.trace(_context,"[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+item);
                }
            }
        }

        VPLMIntegTraceUtil.trace(_context,"VPLMIntegParamObject.readPostAttachAttributeMapping");
    }

    public static boolean isPostAttachmentActive()
    {
        // Both maps are filled from the same accepted lines, so this is true once any line was
        // accepted by the last construction.
        return ( null != attrMapPostAttachVPMtoBOM && null != attrMapPostAttachBOMtoVPM && !attrMapPostAttachVPMtoBOM.isEmpty() && !attrMapPostAttachBOMtoVPM.isEmpty() ) ? true : false ;
    }

    /**
     * With false, reports whether any auto-name series mapping exists; with true, reports whether
     * the multi-collaboration-space check succeeds.
     */
    public boolean isAutoNameSeriesActive(boolean autoNameSeriesActive) {

        boolean result = false;
        if( autoNameSeriesActive == false ) {
            result = null != typeVPMtoBOMAutoNameSeries && ! typeVPMtoBOMAutoNameSeries.isEmpty() ? true : false;
        }else{

            // Active only when the multi-collaboration space synchronization is on
            try {
                // A VPLMIntegException is printed and the result stays false.
                boolean isInstanceOfBOMMerged = VPLMxIntegrationUtilities.doCheckMultiCollabSpaceSync(_context);
                if(isInstanceOfBOMMerged) result=true;

            } catch (VPLMIntegException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public Map<String,String> getTypeMapNotSynchronized() {
        return typeMapNotSynchronized;

    }

    /**
     * Collaboration mapping to authorize the multi-collaboration
     * @return
     */
    public boolean isAuthorizeCollaboration() {
        String sAuthorizeCollaboration = authorizeCollaboration.get(ATTR_AUTHORIZE_COLLABORATION);
        boolean isAuthorizeCollaboration = false;
        // Boolean.parseBoolean accepts "true" in any case; anything else, including null, gives
        // false.
        if (null != sAuthorizeCollaboration && !sAuthorizeCollaboration.isEmpty())
            isAuthorizeCollaboration = Boolean.parseBoolean(sAuthorizeCollaboration);
        return isAuthorizeCollaboration;
    }

    /**
     * Returns false when the type is a kind of a listed key and either is a kind of one of that
     * key's excluded types or one of those entries equals synchrodata1 or synchrodata2 ignoring
     * case; otherwise true.
     */
    public boolean isTypeSynchronized(Context context, String type, String synchrodata1, String synchrodata2) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegParamObject.isTypeSynchronized");
        for( String tmpType : typeMapNotSynchronized.keySet() )
        {
            if( VPLMxIntegDictionaryUtilities.isKindOf(context, type, tmpType) )
            {
                // E.g. "Part|Doc,ECAD" with a Part subtype and synchrodata1 "ecad" returns false;
                // empty entries in the list are ignored.
                final String [] excludeSyncList = typeMapNotSynchronized.get(tmpType).split(",");
                for( String excludeSyncType : excludeSyncList )
                {
                    if( excludeSyncType != null && excludeSyncType.isEmpty() == false )
                    {
                        if( VPLMxIntegDictionaryUtilities.isKindOf(context, type, excludeSyncType)
                            || excludeSyncType.equalsIgnoreCase(synchrodata1)
                            || excludeSyncType.equalsIgnoreCase(synchrodata2)  )
                        {
                            VPLMIntegTraceUtil.trace(context, "isTypeSynchronized returns false");
                            return false;
                        }
                    }
                }
            }
        }
        VPLMIntegTraceUtil.trace(context, "isTypeSynchronized returns true");
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegParamObject.isTypeSynchronized");
        return true;
    }

    // ODT (Out Of Database) mapping override
    public static void updateParamObjectMappingFromODT(Context context, String attributeName, String fileName, String strAction)throws Exception{
        // Any action other than APPEND or REPLACE, compared ignoring case, stores an empty string
        // as the override.
        String odt_Mapping = "";

        if (strAction.equalsIgnoreCase("APPEND"))
            {
            // APPEND reads the current value through the cached or newly built instance, so it
            // already includes earlier overrides and appends to them.
            VPLMIntegParamObject vplmIntegParamObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
            String preOdt_Mapping = vplmIntegParamObject.getAttributeValueFromParamObject(attributeName);

            // The fileName argument itself is the appended text, joined with "\r\n".
            odt_Mapping = preOdt_Mapping+"\r\n"+fileName;
            }
        else if (strAction.equalsIgnoreCase("REPLACE"))
            {
            odt_Mapping = fileName;
            }

        // The override replaces any earlier one for the same attribute name.
        map_odtMapping.put(attributeName, odt_Mapping);
        // Clearing the cache makes the next getInstance build a new instance that merges this
        // override.
        paramObjectTable.clear();
    }

    /**
     * Drops every override and cached instance, so the next getInstance reads the database values
     * only.
     */
    public static void clearParamObjectMappingFromODT(Context context)throws Exception{
        map_odtMapping.clear();
        paramObjectTable.clear();
    }

}
