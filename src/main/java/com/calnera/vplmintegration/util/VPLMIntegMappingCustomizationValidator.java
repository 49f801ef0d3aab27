package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * The <code>VPLMIntegMappingCustomizationValidator</code> validates the
 * mapping attributes of a Synchronization Mapping Definition object: the
 * syntax of each mapping line, duplicate lines, the existence of the
 * dictionary artifacts referenced and the consistency between the maps.
 * <p>
 * The result is a map from the mapping attributes in error to the list of
 * messages describing the errors and warnings.
 */
public class VPLMIntegMappingCustomizationValidator {
    //
    // Constants
    //
    /** Map element type name for Type.  */
    private static final String                  TYPE = "Type";  //$NON-NLS-1$
    /** Map element type name for Attribute.  */
    private static final String                  ATTRIBUTE = "Attribute";  //$NON-NLS-1$
    /** Map element type name for Relationship.  */
    private static final String                  RELATIONSHIP = "Relationship";  //$NON-NLS-1$
    /** Map element type name for Policy.  */
    private static final String                  POLICY = "Policy";  //$NON-NLS-1$
    /** Map element type name for Revision.  */
    private static final String                  REVISION = "Revision";  //$NON-NLS-1$
    /** Map element type name for Extension.  */
    private static final String                  EXTENSION = "Interface";  //$NON-NLS-1$
    /** Map element type name for Class.  */
    private static final String                  CLASS = "Class";  //$NON-NLS-1$
    /** Map element type name for Vault.  */
    private static final String                  VAULT = "Vault";  //$NON-NLS-1$
    /** Map separator name for comma.  */
    private static final String                  SEPERATOR_COMMA = "Comma";  //$NON-NLS-1$
    /** Map separator name for pipe.  */
    private static final String                  SEPERATOR_PIPE = "Pipe";  //$NON-NLS-1$
    /** Map syntax name for continuation.  */
    private static final String                  ELLIPSIS = "...";  //$NON-NLS-1$
    /**
     * Hard coded seperators used when parsing
     */
    private static final char                    m_Seperators[] = { ',', '|' };

    //
    // Syntax Names
    //
    private static final String VPMToMXTypeAttrMappingSyntax[] =
    {
    	TYPE, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE, SEPERATOR_COMMA, ATTRIBUTE
    };
    /**
     * Every syntax array alternates element names at even slots with separator names at odd slots.
     * The parts list built from a line follows the same layout, so the third element is
     * parts.get(4): 'A|R,B' gives parts [A, |, R, ",", B].
     */
    private static final String VPMToMXTypeMapping[] =
    {
    	TYPE, SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, TYPE
    };
    private static final String VPMToMXRelationAttributeMapping[] =
    {
    	TYPE, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, ATTRIBUTE
    };
    private static final String VPMToMXRelationMapping[] =
    {
    	TYPE, SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, RELATIONSHIP
    };
    private static final String MXToVPMRelationMapping[] =
    {
    	RELATIONSHIP, SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, TYPE
    };
    private static final String TypeRelationToExpand[] =
    {
    	TYPE, SEPERATOR_PIPE, RELATIONSHIP
    };
    // Format: iType1|Class,[iType2[,iType3]]
    private static final String TypeClassMapping[] =
    {
    	TYPE, SEPERATOR_PIPE, CLASS, SEPERATOR_COMMA, ELLIPSIS
    };
    private static final String TypeDefaultPolicy[] =
    {
    	TYPE, SEPERATOR_PIPE, POLICY
    };
    private static final String MXToVPMTypeMapping[] =
    {
    	TYPE, SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, TYPE
    };
    private static final String TypeDefaultVault[] =
    {
    	TYPE, SEPERATOR_PIPE, VAULT
    };
    private static final String TypeDefaultRevision[] =
    {
    	TYPE, SEPERATOR_PIPE, REVISION
    };
    private static final String MXToVPMTypeAttrMapping[] =
    {
    	TYPE, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE, SEPERATOR_COMMA, ATTRIBUTE
    };
    private static final String MXToVPMRelationAttributeMapping[] =
    {
    	RELATIONSHIP, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE, SEPERATOR_COMMA, ATTRIBUTE
    };
    private static final String MxToVPMExtensionTypeMapping[] =
    {
    	TYPE, SEPERATOR_PIPE, EXTENSION
    };
    private static final String VPMtoMxExtensionTypeMapping[] =
    {
    	EXTENSION, SEPERATOR_PIPE, TYPE
    };
    private static final String VPMtoMxItfAttrMapping[] =
    {
    	EXTENSION, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE, SEPERATOR_COMMA, ATTRIBUTE
    };
    private static final String MxtoVPMItfAttrMapping[] =
    {
    	TYPE, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, EXTENSION, SEPERATOR_COMMA, ATTRIBUTE
    };
    
    //
    // Member Variables
    //
    /**
     * Session context used for the dictionary queries.
     */
    private Context m_context = null;
    
    /**
     * Map definition syntax table.  Find using card type name.
     */
    private final Map<String, String[]> m_mappingSyntax = new Hashtable<>();

    /**
     * Map validation methods table.  Find using card type name.
     */
    private final Map<String, String> m_methodNames = new Hashtable<>();
    
    /**
     * Map interaction validation (second pass) methods table.
     */
    private final Map<String, String> m_interAttrCheckMethods = new Hashtable<>();

    /**
     * ENOVIA system attribute table.  Ignore when checking attributes.
     */
    private final Map<String, Boolean> m_systemAttributes = new Hashtable<>();
    
    /**
     * All of the correct mappings by card type
     */
    private final Map<String, Map<String, List<String>>> m_allCorrectMaps = new Hashtable<>();
    	
    /**
     * VPLM Type alias to ENOVIA Type alias & Attribute and vice versa for Type Attribute mapping
     */
    
    private final Map<String, List<String>> m_vpm2mxTypeAttrTypeMaps = new Hashtable<>();
    
    /**
     * Like the other tables below, each entry is keyed by the first element of an accepted line,
     * with the value [line, mapped element]. A later line with the same first element replaces the
     * earlier entry, while both lines stay in the correct-line map.
     */
    private final Map<String, List<String>> m_mx2vpmTypeAttrTypeMaps = new Hashtable<>();
    
    /**
     * VPLM Type alias to ENOVIA Type alias and vice versa
     */
    
    private final Map<String, List<String>> m_vpm2mxTypeMaps = new Hashtable<>();
    
    private final Map<String, List<String>> m_mx2vpmTypeMaps = new Hashtable<>();

    /**
     * Relation attribute mappings, VPLM to ENOVIA and vice versa
     */
    
    private final Map<String, List<String>> m_vpm2mxRelAttrMaps = new Hashtable<>();
    
    private final Map<String, List<String>> m_mx2vpmRelAttrMaps = new Hashtable<>();
    
    /**
     * Relation mappings, VPLM to ENOVIA and vice versa
     */
    
    private final Map m_vpm2mxRelTypeMaps = new Hashtable();
    
    private final Map m_mx2vpmRelTypeMaps = new Hashtable();
    
    /**
     * ENOVIA Type to expand relationship table
     */
    
    private final Map<String, List<String>> m_typeRel2ExpandMaps = new Hashtable<>();
    
    /**
     * ENOVIA Type to classification table
     */
    
    private final Map<String, List<String>> m_typeSyncClassMaps = new Hashtable<>();
    
    /**
     * ENOVIA Type to default policy table
     */
    
    private final Map<String, List<String>> m_typePolicyMaps = new Hashtable<>();
    
    /**
     * ENOVIA Type to default vault table
     */
    
    private final Map<String, List<String>> m_typeVaultMaps = new Hashtable<>();
    
    /**
     * ENOVIA Type to default revision table
     */
    
    private final Map<String, List<String>> m_typeDefaultRevMaps = new Hashtable<>();
    
    /**
     * Validation error counter
     */
    int                         m_errorCount = 0;
    /**
     * Validation warning counter
     */
    int                         m_warningCount = 0;
    
	//
	// Methods
	//

	/**
	 * Initializes the syntax table, the system attribute table and the
	 * validation method tables used for each map definition attribute.
	 */
	public VPLMIntegMappingCustomizationValidator() {
		// The same attribute names key the syntax, method and inter-map tables. A name must equal
		// a key of the business object's attribute map for validate to route it.
		super();

		// Map Syntax
		m_mappingSyntax.put("VPLMInteg-VPMToMxTypeAttrMapping", VPMToMXTypeAttrMappingSyntax);  //$NON-NLS-1$
		// Element and separator names in these arrays are resolved as method names during parsing.
		// Changing a constant's value, for example EXTENSION's 'Interface', requires a method of
		// the new name.
		m_mappingSyntax.put("VPLMInteg-VPMToMxTypeMapping", VPMToMXTypeMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-VPMToMxRelationAttrMapping", VPMToMXRelationAttributeMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-VPMToMxRelationMapping", VPMToMXRelationMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-RelationMapping", MXToVPMRelationMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeRelationToExpand", TypeRelationToExpand);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeClassMapping", TypeClassMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeDefaultPolicy", TypeDefaultPolicy);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeMapping", MXToVPMTypeMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeDefaultVault", TypeDefaultVault);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeDefaultRevision", TypeDefaultRevision);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-TypeAttrMapping", MXToVPMTypeAttrMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-RelationAttrMapping", MXToVPMRelationAttributeMapping);  //$NON-NLS-1$
		// The four extension and interface maps have a syntax but no entry in the method table.
		// validate therefore gives them only the syntax and duplicate checks of mapCheckCommon.
		m_mappingSyntax.put("VPLMInteg-VPMtoMxExtensionTypeMapping", VPMtoMxExtensionTypeMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-MxToVPMExtensionTypeMapping", MxToVPMExtensionTypeMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-VPMtoMxItfAttrMapping", VPMtoMxItfAttrMapping);  //$NON-NLS-1$
		m_mappingSyntax.put("VPLMInteg-MxtoVPMItfAttrMapping", MxtoVPMItfAttrMapping);  //$NON-NLS-1$
		
		// Build Map normal check methods table
		m_methodNames.put("VPLMInteg-VPMToMxTypeAttrMapping", "VPMToMXTypeAttrMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		// Each value must equal the name of a private method below taking (String, String, Map).
		// The method is found by reflection, so a rename shows up as a 'Validation not
		// implemented' warning at run time, not as a compile error.
		m_methodNames.put("VPLMInteg-VPMToMxTypeMapping", "VPMToMXTypeMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-VPMToMxRelationAttrMapping", "VPMToMXRelationAttributeMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-VPMToMxRelationMapping", "VPMToMXRelationMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-RelationMapping", "MXToVPMRelationMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeRelationToExpand", "typeRelationToExpand");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeClassMapping", "typeClassMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeDefaultPolicy", "typeDefaultPolicy");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeMapping", "MXToVPMTypeMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeDefaultVault", "typeDefaultVault");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeDefaultRevision", "typeDefaultRevision");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-TypeAttrMapping", "MXToVPMTypeAttrMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		m_methodNames.put("VPLMInteg-RelationAttrMapping", "MXToVPMRelationAttributeMapping");  //$NON-NLS-1$  //$NON-NLS-2$
		
		// Build ENOVIA system attribute table
        m_systemAttributes.put("$$Owner$$", Boolean.TRUE);  //$NON-NLS-1$
        // Names listed here count as present on every type, interface and relationship, and no
        // dictionary query is made for them.
        m_systemAttributes.put("$$Description$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Name$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Modified$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Originated$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Vault$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Policy$$", Boolean.TRUE);  //$NON-NLS-1$
        m_systemAttributes.put("$$Revision$$", Boolean.TRUE);  //$NON-NLS-1$
		m_systemAttributes.put("$$Organization$$", Boolean.TRUE);  //$NON-NLS-1$
		m_systemAttributes.put("$$Project$$", Boolean.TRUE);  //$NON-NLS-1$
		m_systemAttributes.put("$$ObjectId$$", Boolean.TRUE);  //$NON-NLS-1$
	
		// Build Map inter-map check methods table
		m_interAttrCheckMethods.put("VPLMInteg-VPMToMxTypeAttrMapping", "VPMToMxTypeAttrInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
		// Only these six maps get a second-pass check. It runs after every attribute has been
		// parsed, because it reads the tables the first pass fills.
		m_interAttrCheckMethods.put("VPLMInteg-TypeAttrMapping", "MXToVPMTypeAttrInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
		m_interAttrCheckMethods.put("VPLMInteg-VPMToMxTypeMapping", "VPMToMXTypeInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
		m_interAttrCheckMethods.put("VPLMInteg-TypeMapping", "MXToVPMTypeInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
		m_interAttrCheckMethods.put("VPLMInteg-VPMToMxRelationAttrMapping", "VPMToMXRelationAttrInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
		m_interAttrCheckMethods.put("VPLMInteg-RelationMapping", "MXToVPMRelationMappingInterMapCheck");  //$NON-NLS-1$  //$NON-NLS-2$
	}
	//
	// Utility Routines
	//
	
    /**
    *
    * Translates a separator string to a separator char.
    * 
    * @param separator The input separator string.
    *
    * @return Returns the char.
    *
    */
    private static char getSeperatorChar(String separator) {
        char data = ' ';
        if (separator.equals(SEPERATOR_COMMA)) data = ',';
        if (separator.equals(SEPERATOR_PIPE)) data = '|';
        return (data);
    }
    
    /**
    *
    * Checks to see if a MQL Type contains a given MQL attribute.
    * 
    * @param typeName The MQL Type.
    * @param attributeName The MQL attribute.
    * @param checkBase Whether to check the parent type's attribute.
    *
    * @return Returns true if found, false otherwise.
    * @throws VPLMIntegException 
    *
    */
    private boolean typeContainsAttribute(String typeName, String attributeName, boolean checkBase) throws VPLMIntegException {
    	// A system attribute is answered from the table without a query, whatever the type.
    	Boolean isSysAttr = true;
        boolean result = false;
        // Is the attribute is system attribute
        isSysAttr = m_systemAttributes.get(attributeName);
        if (null != isSysAttr) {
            result = isSysAttr.booleanValue();
        } else {
            MQLCommand command = new MQLCommand();
            String realTypeName = "";  //$NON-NLS-1$
            
            // Ensure that the Type is VPLM prefixed
            if (!IRPCNaming.isNameMappingActive()) {
                // With name mapping inactive and checkBase set, a type that is not already a VPLM
                // type is queried under the 'VPLMtype/' prefix, so 'Part' is looked up as
                // 'VPLMtype/Part'.
                if (checkBase && !IRPCNaming.isVPLMType(m_context, typeName)) {
                    realTypeName = "VPLMtype/" + typeName;  //$NON-NLS-1$
                } else {
                    realTypeName = typeName;
                }
            } else {
                realTypeName = typeName;
            }
            try {
                // A failed query counts as not found. The attributes come back as one string
                // joined with commas.
                result = command.executeCommand(m_context, "print type $1 select $2 dump recordsep $3", new String[]{realTypeName, "attribute", ","});  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            } catch (MatrixException e) {
                result = false;
            }
            String answer = command.getResult();
            if (null != answer && !answer.isEmpty()) {
                // The test is a substring search over the joined list, not a per-entry comparison.
                if (answer.indexOf(attributeName) < 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return (result);
    }
    
    /**
    *
    * Checks to see if a MQL interface contains a given MQL attribute.
    * 
    * @param interfaceName The MQL interface.
    * @param attributeName The MQL attribute.
    *
    * @return Returns true if found, false otherwise.
    *
    */
    private boolean interfaceContainsAttribute(String interfaceName, String attributeName) {
    	// Same rules as typeContainsAttribute, without the VPLM prefix step: system attributes
    	// answer from the table, and a failed or empty query counts as not found.
    	Boolean isSystemAttr = true;
        boolean result = false;
        // Is the attribute is system attribute
        isSystemAttr = m_systemAttributes.get(attributeName);
        if (null != isSystemAttr) {
            result = isSystemAttr.booleanValue();
        } else {
            MQLCommand command = new MQLCommand();
            try {
                result = command.executeCommand(m_context, "print interface $1 select $2 dump recordsep $3", new String[]{interfaceName, "attribute", ","});  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            } catch (MatrixException e) {
                result = false;
            }
            String answer = command.getResult();
            if (null != answer && !answer.isEmpty()) {
                if (answer.indexOf(attributeName) < 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return (result);
    }

    /**
    *
    * Checks to see if a MQL relationship contains a given MQL attribute.
    * 
    * @param relationshipName The MQL relationship.
    * @param attributeName The MQL attribute.
    *
    * @return Returns true if found, false otherwise.
    *
    */
    private boolean relationshipContainsAttribute(String relationshipName, String attributeName) {
    	// Same rules as interfaceContainsAttribute, applied to the relationship's attribute list.
    	Boolean isSystemAttr = true;
        boolean result = false;
        // Is the attribute is system attribute
        isSystemAttr = m_systemAttributes.get(attributeName);
        if (null != isSystemAttr) {
            result = isSystemAttr.booleanValue();
        } else {
            MQLCommand command = new MQLCommand();
            try {
                result = command.executeCommand(m_context, "print relationship $1 select $2 dump recordsep $3", new String[]{relationshipName, "attribute", ","});  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            } catch (MatrixException e) {
                result = false;
            }
            String answer = command.getResult();
            if (null != answer && !answer.isEmpty()) {
                if (answer.indexOf(attributeName) < 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return (result);
    }

    /**
    *
    * Checks to see if a MQL relationship contains a given MQL Type.
    * 
    * @param relationshipName The MQL relationship.
    * @param typeName The MQL Type.
    * @param checkFrom Whether to check from or to.
    * @param checkBase Whether to check parent type.
    *
    * @return Returns true if found, false otherwise.
    * @throws VPLMIntegException 
    *
    */
    private boolean relationshipContainsType(String relationshipName, String typeName, boolean checkFrom, boolean checkBase) throws VPLMIntegException {
        boolean result = true;
        MQLCommand command = new MQLCommand();
        try {
            result = command.executeCommand(m_context, "print relationship $1 select $2 dump recordsep $3", new String[]{relationshipName, checkFrom ? "fromtype" : "totype", ","});  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$
        } catch (MatrixException e) {
            result = false;
        }
        if (result) {
            String answer = command.getResult();
            if (null != answer && !answer.isEmpty()) {
                // 'all' in the from or to list accepts any type. Otherwise the type must appear in
                // the list, or one listed type must be among its base types.
                if (answer.indexOf("all") < 0 && answer.indexOf(typeName) < 0) {  //$NON-NLS-1$
                    // Relationship doesn't contain actual type or wildcard, check base types
                    String realTypeName = "";  //$NON-NLS-1$

                    // Ensure that the Type is VPLM prefixed
                    if (!IRPCNaming.isNameMappingActive()) {
                        if (checkBase && !IRPCNaming.isVPLMType(m_context, typeName)) {
                            // The prefix applies only with name mapping inactive, and only on the
                            // side asked to check base types.
                            realTypeName = "VPLMtype/" + typeName;  //$NON-NLS-1$
                        } else {
                            realTypeName = typeName;
                        }
                    } else {
                        realTypeName = typeName;
                    }

                    // This is reset before scanning the listed types, and the early return below
                    // keeps the base-type answer.
                    result = false;
                    StringTokenizer tocken = new StringTokenizer(answer, ",");  //$NON-NLS-1$
                    while(tocken.hasMoreTokens()) {
                        if (isParentType(tocken.nextToken(), realTypeName)) {
                            result = true;
                            break;
                        }
                    }
                    return (result);
                }
            } else {
                result = false;
            }
        }
        return (result);
    }

    /**
    *
    * Checks to see if a MQL relationship contains a given MQL relationship.
    * 
    * @param relationshipName The MQL relationship.
    * @param other The other MQL relationship.
    * @param checkFrom Whether to check from or to.
    *
    * @return Returns true if found, false otherwise.
    *
    */
    private boolean relationshipContainsRelationship(String relationshipName, String other, boolean checkFrom) {
        boolean result = true;

        // Write the query
        String query = null;
        int argCount = -1;
        String header = "print relationship $1 select"; //$NON-NLS-1$
        List args = new ArrayList();
        // Check from or to ?
        if (checkFrom) {
            // The from query has no dump clause and takes one argument. The to query adds a comma
            // record separator as its second argument.
            query = "fromrel"; //$NON-NLS-1$
            args.add(relationshipName);
            argCount = 2;
        } else {
            query = "torel dump recordsep $2"; //$NON-NLS-1$
            args.add(relationshipName);
            args.add(",");  //$NON-NLS-1$
            argCount = 3;
        }
        header = header + ' ' + query;

        MQLCommand command = new MQLCommand();
        try {
            // argCount - 1 equals the number of arguments added above: 1 for from, 2 for to.
            result = command.executeCommand(m_context, header, (String[]) args.toArray(new String[argCount-1]));
        } catch (MatrixException e) {
            result = false;
        }
        if (result) {
            String answer = command.getResult();
            if (null != answer && !answer.isEmpty()) {
                // 'all' in the list accepts any relationship. Otherwise the other name must occur
                // in the answer.
                if (answer.indexOf("all") < 0 && answer.indexOf(other) < 0) {  //$NON-NLS-1$
                    result = false;
                }
                
                // Instance relationships are accepted with active name mapping or for VPLM interfaces
                if (IRPCNaming.isNameMappingActive() && answer.indexOf(IRPCNaming.REL_PLMINSTANCE) > -1) {
                    result = true;
                } else {
                    if (other.startsWith("VPLMitf") && answer.indexOf(IRPCNaming.REL_PLMINSTANCE) > -1) {  //$NON-NLS-1$
                        result = true;
                    }
                }
            } else {
                result = false;
            }
        }
        return (result);
    }
    
    /**
    *
    * Checks to see if a Policy governs the given type.
    * 
    * @param policyName The MQL Policy.
    * @param typeName The MQL Type.
    *
    * @return Returns true if found, false otherwise.
    * @throws VPLMIntegException 
    *
    */
    private boolean policyHasGovernedType(String policyName, String typeName) throws VPLMIntegException {
        boolean result = true;
        MQLCommand command = new MQLCommand();

        try {
            result = command.executeCommand(m_context, "print policy $1 select $2 dump recordsep $3", new String[]{policyName, "type", ","});  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
        } catch (MatrixException e) {
            result = false;
        }
        String answer = command.getResult();
        if (null != answer && !answer.isEmpty()) {
            // A policy that lists the type is accepted, and so is one that lists a base type of
            // it. A failed query with no output counts as not governed.
            if (answer.indexOf(typeName) < 0) {
                // Type not governed directly, check base types
                result = false;
                StringTokenizer tocken = new StringTokenizer(answer, ",");  //$NON-NLS-1$
                while(tocken.hasMoreTokens()) {
                    if (isParentType(tocken.nextToken(), typeName)) {
                        result = true;
                        break;
                    }
                }
                return (result);
            }
        } else {
            result = false;
        }
        return (result);
    }

    /**
    *
    * Checks to see if revision is the policy's first revision.
    * 
    * @param policyName The MQL Policy.
    * @param revisionName The MQL Revision.
    *
    * @return Returns true if found, false otherwise.
    * @throws VPLMIntegException 
    *
    */
    private boolean policyHasFirstRevision(String policyName, String revisionName) throws VPLMIntegException {
        boolean result = true;
        String answer;
		try {
			VPLMIntegTraceUtil.traceMethodCall(
					m_context,
					"VPLMIntegMappingCustomizationValidator.policyHasFirstRevision", //$NON-NLS-1$ 
					"MqlUtil.mqlCommand", //$NON-NLS-1$
					m_context, "print policy $1 select $2 dump recordsep $3", policyName, "revision", ","); //$NON-NLS-1$ //$NON-NLS-2$
			// Unlike the other dictionary checks, a query failure here is thrown as
			// VPLMIntegException, not taken as false.
			answer = MqlUtil.mqlCommand(m_context, "print policy $1 select $2 dump recordsep $3",new String[]{policyName, "revision", ","});  //$NON-NLS-1$  //$NON-NLS-2$
			VPLMIntegTraceUtil.traceMethodReturn(
					m_context,
					"VPLMIntegMappingCustomizationValidator.policyHasFirstRevision", //$NON-NLS-1$ 
					"MqlUtil.mqlCommand", answer );
		} catch (MatrixException e1) {
			throw new VPLMIntegException (e1); 
		}
		
        result = false;
        StringTokenizer tocken = new StringTokenizer(answer, ",");  //$NON-NLS-1$
        // Only the first revision in the policy's sequence counts, compared exactly.
        if (tocken.nextToken().equals(revisionName)) {
            result = true;
        }
        return (result);
    }
    
    /**
    *
    * Checks to see if a type is a base of some other type.
    * 
    * @param baseType The base MQL type.
    * @param typeName The child MQL type.
    *
    * @return Returns true if found, false otherwise.
    * @throws VPLMIntegException 
    *
    */
	private boolean isParentType(String baseType, String typeName) throws VPLMIntegException {
        boolean result = true;
        // This is true when baseType appears in the base type list of typeName. Argument order
        // matters: isParentType(base, child).
        List types = VPLMxIntegDictionaryUtilities.getBaseTypesList(m_context, typeName);
        result = types.contains(baseType);
        return (result);
    }
    
    /**
    *
    * Adds a error message to an error list for a line.
    * 
    * @param errorList The list of error message.
    * @param line The line being analyzed.
    * @param message The VPLMSynchroStringResource key for the message.
    * @param arguments The arguments used by the formatter.
    *
    * @return Returns the new error list.
    *
    */
    private List<String> addErrorMessage(List<String> errorList, String line, String message, final Object... arguments) {
        // The message is formatted from the emxVPLMSynchroStringResource resource first, then
        // counted by the overload below.
        return (addErrorMessage(errorList, line, VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", message, arguments)));  //$NON-NLS-1$
    }

    /**
    *
    * Adds a error message to an error list for a line.
    * 
    * @param errorList The list of error message.
    * @param line The line being analyzed.
    * @param message The error message.
    *
    * @return Returns the new error list.
    *
    */
    private List<String> addErrorMessage(List<String> errorList, String line, String message) {
    	// Classification rests on the text alone. Any message containing 'Warning'
    	// (case-sensitive) counts as a warning, and all others count as errors. Callers use the
    	// same substring test to decide whether to keep the line.
    	String warning = "Warning";	
        if (message.contains(warning)) {
            // Warning
        	m_warningCount++;
        } else {
        	m_errorCount++;
        }
        // Each entry is the offending line, a newline, then the message.
        errorList.add(new StringBuffer(line).append('\n').append(message).toString());
        return (errorList);
    }

    /**
    *
    * Checks to see if the character is a valid seperator character.
    * 
    * @param ch The character.
    *
    * @return Returns true if character is a separator, false otherwise.
    *
    */
    private static boolean isCharASeperator(char ch)
    {
        boolean result = false;
        char[] separators = m_Seperators;
        for (char ch2 : separators) {
            if (ch == ch2) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
    *
    * Return the canonical syntax string for the mapping syntax table.
    * 
    * @param syntax The map syntax string array.
    *
    * @return Returns the syntax string
    *
    */
    private static String getSyntaxString(String[] syntax) {
    	// Names are joined with no separator: TypeDefaultPolicy gives 'TypePipePolicy'.
    	StringBuffer syntaxString = new StringBuffer();
    	for (String el : syntax) {
    		syntaxString.append(el);
    	}
    	return (syntaxString.toString());
    }
    
    //
    // Syntax elements, called by name from validateSyntaxAndExistence: each checks one token and
    // returns the buffer with a message appended when the dictionary has no such element.
    //
    // A VPM type may also be an instance (relationship) type: the relationship mappings name the instance as their VPM type.
    private StringBuffer Type(String token, StringBuffer errorMsg) { return IRPCNaming.isRelVPLMType(m_context, token) ? errorMsg : checkExists("type", TYPE, token, errorMsg); }
    private StringBuffer Relationship(String token, StringBuffer errorMsg) { return checkExists("relationship", RELATIONSHIP, token, errorMsg); }
    private StringBuffer Policy(String token, StringBuffer errorMsg) { return checkExists("policy", POLICY, token, errorMsg); }
    private StringBuffer Interface(String token, StringBuffer errorMsg) { return checkExists("interface", EXTENSION, token, errorMsg); }
    private StringBuffer Vault(String token, StringBuffer errorMsg) { return checkExists("vault", VAULT, token, errorMsg); }
    private StringBuffer Attribute(String token, StringBuffer errorMsg) {
        return null != m_systemAttributes.get(token) ? errorMsg : checkExists("attribute", ATTRIBUTE, token, errorMsg);
    }
    // A revision and a synchronization class are free names: the policy and class checks come later.
    private StringBuffer Revision(String token, StringBuffer errorMsg) { return errorMsg; }
    private StringBuffer Class(String token, StringBuffer errorMsg) { return errorMsg; }
    private Boolean Comma(Character ch) { return ch.charValue() == getSeperatorChar(SEPERATOR_COMMA); }
    private Boolean Pipe(Character ch) { return ch.charValue() == getSeperatorChar(SEPERATOR_PIPE); }

    private StringBuffer checkExists(String kind, String element, String token, StringBuffer errorMsg) {
        boolean found;
        try {
            found = new MQLCommand().executeCommand(m_context, "print " + kind + " $1 select $2 dump", new String[] { token, "name" });  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        } catch (MatrixException e) {
            found = false;
        }
        if (!found) {
            errorMsg.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.notFound", new Object[] { element, token })).append('\n');  //$NON-NLS-1$  //$NON-NLS-2$
        }
        return errorMsg;
    }

    /**
    *
    * Validates all the syntax and the existence of any dictionary artifacts used.
    * 
    * @param line The mapping line.
    * @param syntax The map syntax expected.
    * @param parts The returned parts of the string passed in.
    *
    * @return Returns error messages if any errors.
    *
    */
    private StringBuffer validateSyntaxAndExistence(String line, String[] syntax, List<String> parts) {
        // Messages are returned one per line in the buffer. parts is filled as a side effect, and
        // callers read it even when the buffer is not empty.
        VPLMIntegTraceUtil.trace(
				m_context,
				"VPLMIntegMappingCustomizationValidator.validateSyntaxAndExistence - Analyzing map " + line); //$NON-NLS-1$
    	int syntaxIndex = -1;
        int syntaxLength = syntax.length;
        boolean paralist = syntax[syntaxLength -1].equals(ELLIPSIS) ? true : false;
        StringBuffer errorMsg = new StringBuffer();
        StringCharacterIterator it = new StringCharacterIterator(line);
        // Reserve enough room to store largest possible String
        StringBuffer token = new StringBuffer(it.getEndIndex() + 1);
        Method method = null;
        char ch = it.current();
        for (; ch != '\uffff'; ch = it.next()) {
            // Only ',' and '|' split tokens, and no trimming is done: 'A , B' yields the tokens 'A
            // ' and ' B'. Each separator closes the token before it, and that token is validated
            // against the element the syntax expects at the current slot.
            if (isCharASeperator(ch)) {
                // A separator beyond the last slot of the syntax ends the line with a message, but for
                // the comma of a default policy's release phase ("Policy,Phase").
                if (!paralist && syntaxIndex + 2 >= syntaxLength) { if (ch != ',' || !POLICY.equals(syntax[syntaxLength - 1])) errorMsg.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.unexpectedSeperator", new Object[] { ch + "", getSyntaxString(syntax) })).append('\n'); break; }  //$NON-NLS-1$  //$NON-NLS-2$
                Class<?> clazz = this.getClass();
                try {
                	String syntaxName  = "";
                    syntaxIndex++;
                    syntaxName  = syntax[syntaxIndex];
                    // An empty token is reported only from the third recorded part on. It is never
                    // reported at syntax slot 2 or for a Relationship element. So 'T|,T2' in a
                    // Type|Relationship,Type map passes with an empty relationship. The empty
                    // token is still added to parts below, so positions stay aligned.
                    if (token.length() < 1 && syntaxIndex != 2 && false == RELATIONSHIP.equals(syntaxName) && parts.size() > 2) {
                        errorMsg.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.notExpected", new Object[] { syntaxName, parts.get(parts.size() -1), getSyntaxString(syntax) })).append('\n');  //$NON-NLS-1$  //$NON-NLS-2$
                    } else {
                        // The element name, such as 'Type' or 'Attribute', is used as the name of
                        // a method on this class. That method takes (String, StringBuffer) and
                        // returns the buffer with any messages appended. getClass() gives the
                        // runtime class, and getDeclaredMethod does not search superclasses, so a
                        // subclass instance would find none of these methods.
                        if (syntaxName.equals(ELLIPSIS)) {
                            syntaxIndex--;
                            syntaxIndex--;
                            syntaxName = syntax[syntaxIndex];
                        }
                        method = clazz.getDeclaredMethod(syntaxName, String.class, StringBuffer.class);
                        Object[] arguments = { token.toString(), errorMsg };
                        VPLMIntegTraceUtil.trace(
							m_context,
							"VPLMIntegMappingCustomizationValidator.validate - Method1 = " + method //$NON-NLS-1$
									+ " Argument = " + token.toString()); //$NON-NLS-1$
                        errorMsg = (StringBuffer) method.invoke(this, arguments);
                    }
                    // parts mirrors the syntax layout: token, separator, token and so on. Callers
                    // read elements by position, such as 0, 2 and 4. Any exception caught below
                    // skips both this add and the separator add, and every later position shifts.
                    parts.add(token.toString());
                    // Advance to the separator slot. Its name, 'Comma' or 'Pipe', names a method
                    // that takes a Character and returns a Boolean accepting or rejecting this
                    // character.
                    syntaxIndex++;
                    // Process seperators
                    Class<?>[] paramTypes = { Character.class };
                    method = clazz.getDeclaredMethod(syntax[syntaxIndex], paramTypes);
                    Object[] arguments2 = { Character.valueOf(ch) };
                    VPLMIntegTraceUtil.trace(
							m_context,
							"VPLMIntegMappingCustomizationValidator.validate - Method2 = " + method //$NON-NLS-1$
									+ " Argument = " + ch); //$NON-NLS-1$
                    // A false answer means the character is a separator, but not the one the
                    // syntax expects at this slot, such as '|' where 'Comma' is due.
                    if (!((Boolean) method.invoke(this, arguments2)).booleanValue()) {
                        String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.unexpectedSeperator", new Object[] { ch + "", getSyntaxString(syntax) });  //$NON-NLS-1$  //$NON-NLS-2$
                        VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate - Error = " + errorString); //$NON-NLS-1$
                        errorMsg.append(errorString).append('\n');
                    }
                    parts.add("" + ch); //$NON-NLS-1$
                } catch (IllegalAccessException e) {
                    VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Access"); //$NON-NLS-1$
                    // Reflection failures are only traced. The line gets no message for them, and
                    // parsing goes on with the next character.
                    continue;
                } catch (IllegalArgumentException e) {
                	VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Argument"); //$NON-NLS-1$
                    continue;
                } catch (InvocationTargetException e) {
                	VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate: Method - Invocation Target Exception"); //$NON-NLS-1$
                    continue;
                } catch (NoSuchMethodException e) {
                	VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate: Method - Not Found"); //$NON-NLS-1$
                    continue;
                } catch (SecurityException e) {
                	VPLMIntegTraceUtil.trace(
								m_context,
								"VPLMIntegMappingCustomizationValidator.validate: Method - Security exception"); //$NON-NLS-1$
                    continue;
                } finally {
                    // The token is cleared on every path, including the caught ones, so characters
                    // of a failed element never reach the next one.
                    token.delete(0, token.length());
                }
            } else {
                token.append(ch);
            }
        }
        // The text after the last separator is the final element. It is checked here, outside the
        // loop, against the next slot.
        syntaxIndex++;
        try {
        	String syntaxName  = "";
            syntaxName = syntax[syntaxIndex];
            // A trailing ELLIPSIS makes the last element repeatable, so the index steps back two
            // slots to reuse the element before the last comma. For Type|Class,...: 'T|C,X' ends
            // on slot 4, which becomes slot 2 (Class) for X.
            if (syntaxName.equals(ELLIPSIS)) {
                syntaxIndex--;
                syntaxIndex--;
                syntaxName = syntax[syntaxIndex];
            }
            Class<?> clazz = this.getClass();
            Class<?>[] paramTypes = { String.class, StringBuffer.class };
            Object[] arguments3 = {token.toString(), errorMsg};
            method = clazz.getDeclaredMethod(syntaxName, paramTypes); // Syntax name based on mapping type
            errorMsg = (StringBuffer) method.invoke(this, arguments3);
            parts.add(token.toString());
            VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate - Method = " + method //$NON-NLS-1$
							+ " Argument = " + token.toString()); //$NON-NLS-1$
        } catch  (IllegalAccessException e) {
        	VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Access"); //$NON-NLS-1$
        } catch  (IllegalArgumentException e) {
        	VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Argument"); //$NON-NLS-1$
        } catch  (InvocationTargetException e) {
        	VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate: Method - Invocation Target Exception"); //$NON-NLS-1$
        } catch  (NoSuchMethodException e) {
        	VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate: Method - Not Found"); //$NON-NLS-1$
        } catch  (SecurityException e) {
        	VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate: Method - Security exception"); //$NON-NLS-1$
        }
        // The line is incomplete unless the last slot was reached. A repeatable list is also
        // complete at the slot of its first repeated element. Type|Policy needs slot 2, so 'T'
        // (slot 0) is incomplete. Type|Class,... accepts both 'T|C' and 'T|C,X', since each ends
        // at slot 2 (5 - 3).
        if (syntaxIndex < syntaxLength -1
            && (!paralist || syntaxIndex != syntaxLength -3))
        {
            String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.incomplete", new Object[] { });  //$NON-NLS-1$  //$NON-NLS-2$
            VPLMIntegTraceUtil.trace(
					m_context,
					"VPLMIntegMappingCustomizationValidator.validate - Error = " + errorString); //$NON-NLS-1$
            errorMsg.append(errorString).append('\n');
        }
        VPLMIntegTraceUtil.trace(
				m_context,
				"VPLMIntegMappingCustomizationValidator.validateSyntaxAndExistence"); //$NON-NLS-1$
        return (errorMsg);
    }

    /**
    *
    * Checks to see if the mapping is dupliacte.
    * 
    * @param line The mapping line.
    * @param parts The seperated elements by seperators.
    * @param otherMap The other map.
    *
    * @return Returns error message if any.
    *
    */
    private StringBuffer checkDuplicateMapping(String line, List<String> parts, Map<String, List<String>> otherMap) {
        StringBuffer errorMsg = new StringBuffer();
        // An identical trimmed line already accepted is a duplicate. Only lines accepted earlier
        // in the same attribute value are compared, so the first occurrence is kept and later ones
        // are reported.
        if (null != otherMap.get(line.trim())) {
            // Just check if the line is the same
            errorMsg.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.duplicate", new Object[] { }));  //$NON-NLS-1$  //$NON-NLS-2$
            return (errorMsg);
        }
        // Check if the definition is the same as any other correct line
        for (Iterator<List<String>> it = otherMap.values().iterator(); it.hasNext();) {
            List<String> otherLine = it.next();
            boolean duplicate = true;
            // With the same number of parts, a line is a duplicate only if every token and
            // separator matches in order.
            if (parts.size() == otherLine.size()) {
                for (int j = 0; j < parts.size(); j++ ) {
                	// if the other map definition is not match 
                    if (!otherLine.get(j).equals(parts.get(j))) {
                        duplicate = false;
                        break;
                    }
                }
            } else {
                // Do a deeper check, only check up to the first pipe separator
                String current = "";
                for (int j = 0; j < parts.size(); j++ ) {
                    current = otherLine.get(j);
                    // if the other map definition is not match 
                    if (!current.equals(parts.get(j))) {
                        duplicate = false;
                        break;
                    }
                    if ("|".equals(current)) {
                        boolean match = false;
                        for (int sepLoop = j + 1; sepLoop < parts.size(); sepLoop++) {
                            String keyword = otherLine.get(j);
                            for (int k = sepLoop; k < parts.size(); k++) {
                                if (parts.get(k).equals(keyword)) {
                                    match = true;
                                    break;
                                }
                            }
                            if (match) {
                                break;
                            }
                        }
                        if (!match) {
                            duplicate = false;
                        }
                        break;
                    }
                }
            }
            if (duplicate) {
                errorMsg.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.syntax.duplicate", new Object[] { }));  //$NON-NLS-1$  //$NON-NLS-2$
                break;
            }
        }
        return (errorMsg);
    }
    
    /**
    *
    * Checks the Type mapping for errors.
    * 
    * @param line The MQL type.
    * @param type The VPLM type.
    * @param isVPLMFirst Whether the VPLM element is first.
    *
    * @return Returns error message if any.
    * @throws VPLMIntegException 
    *
    */
    private StringBuffer checkTypeMapping(String line, String type, boolean isVPLMFirst) throws VPLMIntegException {
        StringBuffer errorMsg = new StringBuffer();
        // Check inheritance
        String errorString = null;
        // Mapping a type to one of its own base types, or to one of its children, is refused
        // before the prefix check.
        if (isParentType(type, line)) {
            errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.attrmap.mapToSelfBase", new Object[] { line, type });  //$NON-NLS-1$  //$NON-NLS-2$
            errorMsg.append(errorString);
            return (errorMsg);
        }
        // Check child type
        if (isParentType(line, type)) {
            errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.attrmap.mapToSelfChild", new Object[] { line, type });  //$NON-NLS-1$  //$NON-NLS-2$
            errorMsg.append(errorString);
            return (errorMsg);
        }
        // Check to prefix determines direction of map
        if (isVPLMFirst) {
            // isVPLMFirst selects which side must be a VPLM type. The message is a warning, so
            // callers that test for 'Warning' still keep the line.
            if (!IRPCNaming.isVPLMType(m_context, line)) {
                errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Warning.mapdefn.vplmTypNotPrefixed", new Object[] { line });  //$NON-NLS-1$  //$NON-NLS-2$
                errorMsg.append(errorString);
                return (errorMsg);
            }
        } else {
            if (!IRPCNaming.isVPLMType(m_context, type)) {
                errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Warning.mapdefn.vplmTypNotPrefixed", new Object[] { type });  //$NON-NLS-1$  //$NON-NLS-2$
                errorMsg.append(errorString);
                return (errorMsg);
            }
        }
        return (errorMsg);
    }
    
    /**
    *
    * Checks the Attribute mapping for errors.
    * 
    * @param parts The seperated elements by seperators.
    * @param isVPLMFirst Whether the VPLM element is first.
    *
    * @return Returns error message if any.
    * @throws VPLMIntegException 
    *
    */
    private StringBuffer checkAttributeMappingType(List<String> parts, boolean isVPLMFirst)
        throws
            VPLMIntegException
    {
        StringBuffer errorMsg = new StringBuffer();
        // Check for existence
        if (parts.size() > 6) {
            String firstType = parts.get(0);
            String firstAttr = parts.get(2);
            String secondType = parts.get(4);
            String secondAttr = parts.get(6);
            
            // Each side is queried with the base prefix only when it is the VPLM side, as given by
            // isVPLMFirst.
            if (!typeContainsAttribute(firstType, firstAttr, isVPLMFirst)) {
                String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound", new Object[] { firstType, firstAttr });  //$NON-NLS-1$  //$NON-NLS-2$
                errorMsg.append(errorString);
                return (errorMsg);
            }
            if (!typeContainsAttribute(secondType, secondAttr, !isVPLMFirst)) {
                String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound", new Object[] { secondType, secondAttr });  //$NON-NLS-1$  //$NON-NLS-2$
                errorMsg.append(errorString);
                return (errorMsg);
            }
            // Check to prefix determines direction of map
            if (isVPLMFirst) {
                if (!IRPCNaming.isVPLMType(m_context, firstType)) {
                    String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.vplmAttrNotPrefixed", new Object[] { firstAttr });  //$NON-NLS-1$  //$NON-NLS-2$
                    errorMsg.append(errorString);
                    return (errorMsg);
                }
            } else {
                if (!IRPCNaming.isVPLMType(m_context, secondType)) {
                    String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.vplmAttrNotPrefixed", new Object[] { secondAttr });  //$NON-NLS-1$  //$NON-NLS-2$
                    errorMsg.append(errorString);
                    return (errorMsg);
                }
            }
        }
        return (errorMsg);
    }

    /**
    *
    * Checks the Type Attribute mapping for errors.
    * 
    * @param parts The seperated elements by seperators.
    * @param isVPLMFirst Whether the VPLM element is first.
    *
    * @return Returns error message if any.
    * @throws VPLMIntegException 
    *
    */
    private StringBuffer checkTypeAttributeMapping(List<String> parts, boolean isVPLMFirst)
        throws
            VPLMIntegException
    {
        StringBuffer errorMsg = new StringBuffer();
        if (parts.size() > 4) {
            String firstType = parts.get(0);
            String secondType = parts.get(4);
            // Check for existence
            errorMsg.append(checkTypeMapping(firstType, secondType, isVPLMFirst));
            errorMsg.append(checkAttributeMappingType(parts, isVPLMFirst));
        }
        return (errorMsg);
    }
    
    /**
    *
    * Checks to see relationship participates with the type on the appropriate side.
    * 
    * @param line The MQL relationship.
    * @param first The first MQL Type on the passed in side.
    * @param second The second MQL Type on the other side.
    * @param isVPLMFirst Whether the VPLM element is first.
    *
    * @return Returns error message if any.
    * @throws VPLMIntegException 
    *
    */
    private StringBuffer checkRelationship(String line, String first, String second, boolean isVPLMFirst) throws VPLMIntegException {
        StringBuffer errorMsg = new StringBuffer();
        // An empty relationship is allowed by the syntax check and skips both participation
        // checks. Only the VPLM-side type gets the base-type lookup: the first type when
        // isVPLMFirst is set, the second otherwise.
        if (line.length() > 0) {
            // Check if type is expcted using this relationship
            if (!relationshipContainsType(line, first, true, isVPLMFirst)) {
                String errorString = VPLMIntegrationReporter.getMessage(m_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL, new Object[] { line, first });
                errorMsg.append(errorString);
                return (errorMsg);
            }
            // Check if type mapped actually participates in the mapping
            if (!relationshipContainsType(line, second, false, !isVPLMFirst)) {
                String errorString = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.typemap.rel.typeNotInTo", new Object[] { line, second });  //$NON-NLS-1$  //$NON-NLS-2$
                errorMsg.append(errorString);
                return (errorMsg);
            }
        }
        return (errorMsg);
    }

    /**
    *
    * Check the common map information.
    * 
    * @param line The mapping line.
    * @param mappingSyntax The map syntax expected.
    * @param otherCorrectLines The lines already accepted for this map.
    * @param parts The seperated elements by seperators.
    *
    * @return Returns error message if any.
    *
    */
    private StringBuffer checkMapInformationCommon(String line, String[] mappingSyntax, Map<String, List<String>> otherCorrectLines, List<String> parts) {
        StringBuffer problems = validateSyntaxAndExistence(line, mappingSyntax, parts);
        // Syntax problems end the check early, because the duplicate test compares parts position
        // by position.
        if (problems.length() > 0) {
            return (problems);
        }
        problems.append(checkDuplicateMapping(line, parts, otherCorrectLines));
        if (problems.length() > 0) {
            return (problems);
        }
        // A fresh empty buffer signals success; callers test only its length.
        return (new StringBuffer(0));
    }
    
    /**
    *
    * Check the type to type attribute mapping information against the type maps.
    * 
    * @param mapName The Map name.
    * @param typeAttrTypeMap The MQL Type Attribute to MQL Type Attribute map.
    * @param typeTypeMap The MQL Type to MQL Type map.
    * @param errorMapRegister The VPM Map to error list.
    *
    * @return Returns error map including errors with inter-map data conflicts.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "unused", "rawtypes" })
	private Map interMapCheckForTypeAttrMaps(String mapName, Map<String, List<String>> typeAttrTypeMap, Map typeTypeMap, Map errorMapRegister)
        throws VPLMIntegException
    {
        // Messages are appended to the list the first pass registered for this map, or to a new
        // one that is registered when it gets a message.
        List errorList = (List) errorMapRegister.getOrDefault(mapName, new ArrayList());
        // Navigate each type in the typeattrtype map to verify that an acceptable data type has been passed
        for (Map.Entry entry : typeAttrTypeMap.entrySet()) {
            String key = (String) entry.getKey();
            List data = (List) entry.getValue();
            String type = (String) data.get(1);
            List list = (List) typeTypeMap.get(key);
            // The entry is accepted when the type mapping for the same source type targets the
            // same type, or one related by inheritance either way.
            if (null != list) {
                String mappedValue = (String) list.get(1);
                if (type.equals(mappedValue)) {
                    continue;
                }
                if (isParentType(type, mappedValue) || isParentType(mappedValue, type)) {
                    continue;
                }
            }
            // Check all mappings to ensure one matches this data type
            boolean match = false;
            for (Iterator<?> it2 = typeTypeMap.keySet().iterator(); it2.hasNext();) {
                String next = (String) it2.next();
                if (isParentType(key, next) || isParentType(next, key)) {
                    String mappedValue = (String) ((List) typeTypeMap.get(next)).get(1);
                    if (type.equals(mappedValue) || isParentType(type, mappedValue) || isParentType(mappedValue, type)) {
                        // Found!
                        match = true;
                        break;
                    }
                }
            }
            // The message quotes the type-attribute line, which is element 0 of its table entry.
            if (!match) {
                errorList = addErrorMessage(errorList, (String)data.get(0), "emxVPLMSynchro.Error.mapdefn.attrmap.typemap.notFound", new Object[] { key, type }); //$NON-NLS-1$
            }
        }
        if (!errorList.isEmpty()) errorMapRegister.put(mapName, errorList);
        return (errorMapRegister);
    }
    
    /**
    *
    * Find the default map for a given type.
    * 
    * @param typeName The MQL Type.
    * @param defaultMap The default map be type map.
    *
    * @return Returns default type.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings("rawtypes")
    private String findDefaultMapForType(String typeName, Map defaultMap) throws VPLMIntegException {
        String result = null;
        // Table values are [line, value], so a direct hit returns the value. The result is null
        // when nothing matches.
        List list = (List) defaultMap.get(typeName);
        // Get the base type if it's there
        if (list == null || list.isEmpty()) {
            for (Iterator it = defaultMap.keySet().iterator(); it.hasNext();) {
                String nextType = (String) it.next();
                if (isParentType(typeName, nextType) || isParentType(nextType, typeName)) {
                    result = (String) ((List) defaultMap.get(nextType)).get(1);
                    break;
                }
            }
        } else {
            result = (String) list.get(1);
        }
        return (result);
    }
    
    /**
    *
    * Check the type to type mapping information against the type maps.
    * 
    * @param mapName The Map name.
    * @param typeTypeMap The MQL Type to MQL Type map.
    * @param errorMapRegister The VPM Map to error list.
    *
    * @return Returns error map including errors with inter-map data conflicts.
    * @throws VPLMIntegException 
     */
    @SuppressWarnings("rawtypes")
	private Map interMapCheckForTypeMaps(String mapName, Map<String, List<String>> typeTypeMap, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = (List) errorMapRegister.getOrDefault(mapName, new ArrayList());
        for (Iterator<String> it = typeTypeMap.keySet().iterator(); it.hasNext();) {
            String alias = it.next();
            List list = typeTypeMap.get(alias);
            // For each type mapping, defaults are looked up for both sides: the source alias and
            // the mapped type.
            String mxType = (String)list.get(1);
            // Default policy
            String policy = findDefaultMapForType(alias, m_typePolicyMaps);
            String mxPolicy = findDefaultMapForType(mxType, m_typePolicyMaps);
            
            // Default Revision
            String revision = findDefaultMapForType(alias, m_typeDefaultRevMaps);
            String mxRevision = findDefaultMapForType(mxType, m_typeDefaultRevMaps);
            
            // The default revision must be the first revision of the default policy
            if (null != policy && null != revision && !policyHasFirstRevision(policy, revision)) {
                // VPLM Side
                errorList = addErrorMessage(errorList, (String)list.get(0), "emxVPLMSynchro.Error.mapdefn.revmap.policyrev.notFirst", new Object[] { revision, alias, policy }); //$NON-NLS-1$
                // There is at most one revision message per mapping, and a revision problem also
                // skips the classification check.
                continue;
            }
            // MX Side
            if (null != mxPolicy && null != mxRevision && !policyHasFirstRevision(mxPolicy, mxRevision)) {
                errorList = addErrorMessage(errorList, (String)list.get(0), "emxVPLMSynchro.Error.mapdefn.revmap.policyrev.notFirst", new Object[] { mxRevision, mxType, mxPolicy }); //$NON-NLS-1$
                continue;
            }
            // Class type
            if (null == findDefaultMapForType (alias, m_typeSyncClassMaps)) {
                // Require that all types have a classification map, no default
                errorList = addErrorMessage(errorList, (String)list.get(0), "emxVPLMSynchro.Error.mapdefn.type.synchroclass.notDefined", new Object[] { alias }); //$NON-NLS-1$
            }
        }
        if (!errorList.isEmpty()) errorMapRegister.put(mapName, errorList);
        return (errorMapRegister);
    }

    /**
    *
    * Check the VPMToMx type to type mapping information against the VPMToMx type maps.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with inter-map data conflicts.
    * @throws VPLMIntegException 
     */
    @SuppressWarnings("rawtypes")
	private Map VPMToMXTypeInterMapCheck(String mapName, String mapValue, Map errorMapRegister) throws VPLMIntegException {
        return (interMapCheckForTypeMaps(mapName, m_vpm2mxTypeMaps, errorMapRegister));
    }
    
    /**
    *
    * Check the MxToVPM type to type mapping information against the MxToVPM type maps.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with inter-map data conflicts.
    * @throws VPLMIntegException 
     */
    @SuppressWarnings("rawtypes")
	private Map MXToVPMTypeInterMapCheck(String mapName, String mapValue, Map errorMapRegister) throws VPLMIntegException {
            return (interMapCheckForTypeMaps(mapName, m_mx2vpmTypeMaps, errorMapRegister));
    }

    /**
     *
     * Check the VPMToMx type attribute mapping information against the type and
     * type attribute to type maps.
     * 
     * @param mapName
     *            The Map name.
     * @param mapValue
     *            The Map value.
     * @param errorMapRegister
     *            The map of errors by map.
     *
     * @return Returns error map including errors with inter-map data conflicts.
     * @throws VPLMIntegException
     *
     */
	@SuppressWarnings("rawtypes")
	private Map VPMToMxTypeAttrInterMapCheck(String mapName, String mapValue, Map errorMapRegister)
					throws VPLMIntegException {
    return (interMapCheckForTypeAttrMaps(mapName, m_vpm2mxTypeAttrTypeMaps, m_vpm2mxTypeMaps, errorMapRegister));
}

	/**
	 * 
	 * Check the MxToVPM type attribute mapping information against the type and
	 * type attribute to type maps.
	 * 
	 * @param mapName
	 *            The Map name.
	 * @param mapValue
	 *            The Map value.
	 * @param errorMapRegister
	 *            The map of errors by map.
	 * 
	 * @return Returns error map including errors with inter-map data conflicts.
	 * @throws VPLMIntegException
	 * 
	 */
	@SuppressWarnings("rawtypes")
	private Map MXToVPMTypeAttrInterMapCheck(String mapName, String mapValue,
			Map errorMapRegister) throws VPLMIntegException {
		return (interMapCheckForTypeAttrMaps(mapName, m_mx2vpmTypeAttrTypeMaps,
				m_mx2vpmTypeMaps, errorMapRegister));
	}

    /**
    *
    * Check the VPMToMx relation attribute mapping information against the
    * relation mapping.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with inter-map data conflicts.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings("rawtypes")
	private Map VPMToMXRelationAttrInterMapCheck(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = (List) errorMapRegister.getOrDefault(mapName, new ArrayList());
        // Navigate each type in the relattrrel map to verify that an acceptable data relation has been passed
        for (Map.Entry entry : m_vpm2mxRelAttrMaps.entrySet()) {
            String key = (String) entry.getKey();
            List data = (List) entry.getValue();
            String rel = (String) data.get(1);
            List list = (List) m_vpm2mxRelTypeMaps.get(key);
            // The entry is accepted when the relation map entry for the same type names the same
            // relationship.
            if (null != list) {
                String mappedValue = (String) list.get(1);
                if (rel.equals(mappedValue)) {
                    continue;
                }
            }
            // Check all mappings to ensure one matches this data relation
            boolean match = false;
            for (Iterator it2 = m_vpm2mxRelTypeMaps.keySet().iterator(); it2.hasNext();) {
                String next = (String) it2.next();
                if (key.equals(next) || VPLMxIntegDictionaryUtilities.isKindOfRel(m_context, key, next) || VPLMxIntegDictionaryUtilities.isKindOfRel(m_context, next, key)) {
                    String mappedValue = (String) ((List) m_vpm2mxRelTypeMaps.get(next)).get(1);
                    if (rel.equals(mappedValue)) {
                        // Found!
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                errorList = addErrorMessage(errorList, (String)data.get(0), "emxVPLMSynchro.Error.mapdefn.attrmap.relmap.notFound", new Object[] { key, rel }); //$NON-NLS-1$
            }
        }
        if (!errorList.isEmpty()) errorMapRegister.put(mapName, errorList);
        return (errorMapRegister);
    }

    /**
     *
     * Check the MxToVPM relation to relation mapping information against the
     * relation mapping and relation to relation mapping.
     * 
     * @param mapName
     *            The Map name.
     * @param mapValue
     *            The Map value.
     * @param errorMapRegister
     *            The map of errors by map.
     *
     * @return Returns error map including errors with inter-map data conflicts.
     * @throws VPLMIntegException
     *
     */
    @SuppressWarnings("rawtypes")
	private Map MXToVPMRelationMappingInterMapCheck(String mapName, String mapValue, Map errorMapRegister) throws VPLMIntegException {
        List errorList = (List) errorMapRegister.getOrDefault(mapName, new ArrayList());
        // Navigate each type in the relattrrel map to verify that an acceptable data relation has been passed
        for (Iterator<Map.Entry<String, List<String>>> it = m_mx2vpmRelAttrMaps.entrySet().iterator(); it.hasNext();) {
            // First check the mapped relrel
            Map.Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List data = entry.getValue();
            String rel = (String) data.get(1);
            List list = (List) m_mx2vpmRelTypeMaps.get(key);
            if (null != list) {
                String mappedValue = (String) list.get(1);
                // Here the mapped values are also accepted when related by inheritance either way.
                if (rel.equals(mappedValue) || VPLMxIntegDictionaryUtilities.isKindOfRel(m_context, mappedValue, rel) || VPLMxIntegDictionaryUtilities.isKindOfRel(m_context, rel, mappedValue)) {
                    continue;
                }
            }
            // Check all mappings
            boolean match = false;
            for (Iterator it2 = m_mx2vpmRelTypeMaps.keySet().iterator(); it2.hasNext();) {
                String next = (String) it2.next();
                if (key.equals(next)) {
                    String mappedValue = (String) ((List) m_mx2vpmRelTypeMaps.get(next)).get(1);
                    if (rel.equals(mappedValue)) {
                        // Found!
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                errorList = addErrorMessage(errorList, (String)data.get(0), "emxVPLMSynchro.Error.mapdefn.attrmap.relmap.notFound", new Object[] { key, rel }); //$NON-NLS-1$
            }
        }
        if (!errorList.isEmpty()) errorMapRegister.put(mapName, errorList);
        return (errorMapRegister);
    }

    // VPLMInteg-VPMToMxTypeAttrMapping check
    /**
    *
    * Check the VPLMInteg-VPMToMxTypeAttrMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "rawtypes", "unused" })
	private Map VPMToMXTypeAttrMapping(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        VPLMIntegTraceUtil.trace(
				m_context,
				"VPLMIntegMappingCustomizationValidator.VPMToMXTypeAttrMapping - Attribute Name = " + attrName); //$NON-NLS-1$
        VPLMIntegTraceUtil.trace(
				m_context,
				"VPLMIntegMappingCustomizationValidator.VPMToMXTypeAttrMapping - Attribute Value = " + attrValue); //$NON-NLS-1$
        // Each line holds one mapping, and StringTokenizer drops empty lines.
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            	errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            
            errorString = checkTypeAttributeMapping(parts, true);
            if (errorString.length() > 0) {
            	errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            
            correctLines.put(line, parts);
            List list = new ArrayList(2);
            list.add(line);
            if (parts.size() > 4) {
            	list.add(parts.get(4));
            	m_vpm2mxTypeAttrTypeMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        // The attribute appears in the result only when it produced messages.
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-VPMToMxTypeMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings("rawtypes")
	private Map VPMToMXTypeMapping(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());  
                // Only an error message ends the line here; a warning lets it go on to the
                // dictionary checks.
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 4) {
                // Check for existence
                String firstType = (String) parts.get(0);
                String secondType = (String) parts.get(4);
                // Check for type mapping
                errorString = checkTypeMapping(firstType, secondType, true);
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                        continue;
                    }
                }
                errorString.setLength(0);
                String rel = (String) parts.get(2);
                // The relationship's to side must hold the first type, looked up with its base
                // prefix. Its from side must hold the second type.
                if (!relationshipContainsType(rel, firstType, false, true)) {
                    String errorValue = VPLMIntegrationReporter.getMessage(m_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL, new Object[] { rel, firstType });
                    errorString.append(errorValue).append('\n');
                }
                if (!relationshipContainsType(rel, secondType, true, false)) {
                    String errorValue = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.typemap.rel.typeNotInTo", new Object[] { rel, secondType });  //$NON-NLS-1$  //$NON-NLS-2$
                    errorString.append(errorValue).append('\n');
                }
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));
                // A later line with the same first type replaces this entry.
                m_vpm2mxTypeMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-VPMToMxRelationAttrMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    *
    */
    @SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	private Map VPMToMXRelationAttributeMapping(String mapName, String mapValue, Map errorMapRegister) {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 4) {
                // Check for existence
                String firstType = (String) parts.get(0);
                String firstAttr = (String) parts.get(2);
                // Check the attribute on the type's interface
                String typeInterfaceName = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(m_context, firstType, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreInstance);
                // If name mapping is inactive, switch this to ENOVIA interface instead
                if (!IRPCNaming.isNameMappingActive()) {
                    // replace changes every occurrence, so 'VPLMtyp/X' becomes 'VPLMitf/X'.
                    typeInterfaceName = typeInterfaceName.replace("VPLMtyp", "VPLMitf");  //$NON-NLS-1$
                }
                // The attribute is looked up on that interface, or with name mapping active on the
                // instance (relationship) type itself.
                if (!(IRPCNaming.isNameMappingActive() ? relationshipContainsAttribute(typeInterfaceName, firstAttr) : interfaceContainsAttribute(typeInterfaceName, firstAttr))) {
                
                errorList = addErrorMessage(errorList, line, "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound", new Object[] { typeInterfaceName, firstAttr }); //$NON-NLS-1$
                    continue;
                }
                String secondRel = (String) parts.get(4);
                String secondAttr = (String) parts.get(6);
                // Check for relation mapping
                if (!relationshipContainsAttribute(secondRel, secondAttr)) {
                
                errorList = addErrorMessage(errorList, line, "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound", new Object[] { secondRel, secondAttr }); //$NON-NLS-1$
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));
                // The key is the type at position 0, and the value is [line, relationship at
                // position 4].
                m_vpm2mxRelAttrMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-VPMToMxRelationMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "rawtypes", "unused" })
	private Map VPMToMXRelationMapping(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 4) {
                // Check for existence
                String firstType = (String) parts.get(0);
                // Both checks below run and their messages accumulate. The line is kept only when
                // neither fails.
                String secondRel = (String) parts.get(4);
                // Use the current specced relationship
                String firstRel = (String) parts.get(2);
                // Find rel or wildcard on from side
                if (!relationshipContainsType(firstRel, firstType, true, true)) {
                    String errorValue = VPLMIntegrationReporter.getMessage(m_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL, new Object[] { firstRel, firstType });
                    errorString.append(errorValue).append('\n');
                }
                // The first relationship's from-rel list must accept the second relationship. The
                // instance and 'all' cases of relationshipContainsRelationship apply.
                if (!relationshipContainsRelationship(firstRel, secondRel, true)) {
                    String errorValue = VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInFrom", new Object[] { firstRel, secondRel });  //$NON-NLS-1$  //$NON-NLS-2$
                    errorString.append(errorValue).append('\n');
                }
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));    
                m_vpm2mxRelTypeMaps.put(parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-RelationMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    *
    */
    private Map MXToVPMRelationMapping(String mapName, String mapValue, Map errorMapRegister) {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            // Syntax and duplicate problems here are added directly, not through addErrorMessage.
            // They are not counted, and a warning also drops the line.
            errorList.add(new StringBuffer(line).append('\n').append(errorString).toString());  
                continue;
            }
            if (parts.size() > 4) {
                // Check for existence
                String firstRel = (String) parts.get(0);
                String secondType = (String) parts.get(4);
                // Position 2 is the relationship whose sides are checked. The relationship at
                // position 0 must be on its from side, and the interface derived from the type at
                // position 4 must be on its to side.
                String lastRel = (String) parts.get(2);
                // Check from side
                if (!relationshipContainsRelationship(lastRel, firstRel, true)) {
                    errorString.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInFrom", new Object[] { lastRel, firstRel })).append('\n');  //$NON-NLS-1$  //$NON-NLS-2$
                }
                // Check to side
                String typeInterfaceName = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(m_context, secondType, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreInstance);
                // If name mapping is inactive, switch this to ENOVIA interface instead
                if (!IRPCNaming.isNameMappingActive()) {
                    typeInterfaceName = typeInterfaceName.replace("VPLMtyp", "VPLMitf");  //$NON-NLS-1$
                }
                if (!relationshipContainsRelationship(lastRel, typeInterfaceName, false)) {
                    errorString.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInTo", new Object[] { lastRel, typeInterfaceName })).append('\n');  //$NON-NLS-1$  //$NON-NLS-2$
                }
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));    
                m_mx2vpmRelTypeMaps.put(parts.get(0), list);
            }
            
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeRelationToExpand map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "unused", "unchecked" })
	private Map typeRelationToExpand(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 2) {
                // Check for existence
                String firstType = (String) parts.get(0);
                boolean isVPLMType = IRPCNaming.isVPLMType(m_context, firstType);
                String firstRel = (String) parts.get(2);
                if (!relationshipContainsType(firstRel, firstType, true, isVPLMType)) {
                
                errorList = addErrorMessage(errorList, line, VPLMIntegrationReporter.getMessage(m_context, VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL, new Object[] { firstRel, firstType })); 
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(2));    
                m_typeRel2ExpandMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeClassMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    *
    */
	@SuppressWarnings("unchecked")
	private Map typeClassMapping(String mapName, String mapValue, Map errorMapRegister) {
		List errorList = new ArrayList();
		List parts;
		StringBuffer errorString = null;
		String line = null;
		String attrName = mapName;
		String attrValue = mapValue;
		String syntax[] = m_mappingSyntax.get(attrName);
		StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());  
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            // There is no dictionary check: any line that passes the syntax and duplicate tests is
            // accepted.
            correctLines.put(line, parts);
            List list = new ArrayList(2);
            list.add(line);
            // Only the class at position 2 is stored. Types listed after the comma are not kept in
            // the table.
            if (parts.size() > 2) {
            	list.add(parts.get(2));
            	m_typeSyncClassMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeDefaultPolicy map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "unused", "unchecked" })
	private Map typeDefaultPolicy(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 2) {
                // Check for existence
                String type = (String) parts.get(0);
                String policy = (String) parts.get(2);
                // The policy must govern the type or one of its base types.
                if (!policyHasGovernedType(policy, type)) {
                
                errorList = addErrorMessage(errorList, line, "emxVPLMSynchro.Error.mapdefn.typemap.policy.typeNotGoverned", new Object[] { policy, type }); //$NON-NLS-1$
                    continue;
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(2));
                m_typePolicyMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private Map MXToVPMTypeMapping(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
        
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            if (parts.size() > 4) {
                // Check for existence
                String firstType = (String) parts.get(0);
                String secondInterface = (String) parts.get(4);
                // Switch to VPLM domain
                String domain = "";  //$NON-NLS-1$
                // The element at position 4 is turned into its VPLM reference type, and every
                // later check on this line uses that name. Any failure of the lookup is reported
                // as domain not found, and the line is skipped.
                try {
                    domain = VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName(m_context, secondInterface, VPLMxIntegDictionaryUtilities.coreTypes.PLMCoreReference);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Report the error and continue to next map def
                    errorString.append(VPLMIntegrationReporter.getMessage(m_context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.mapdefn.domainNotFound", new Object[] { firstType }));  //$NON-NLS-1$  //$NON-NLS-2$
                    
                errorList = addErrorMessage(errorList, line, errorString.toString());
                
                    continue;
                }
                // Check for type mapping
                errorString.append(checkTypeMapping(firstType, domain, false));
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                        continue;
                    }
                }
                errorString.setLength(0);
                // Check for relation mapping
                errorString.append(checkRelationship((String) parts.get(2), firstType, domain, false));
                // checkRelationship, appended just above, requires the MX type on the
                // relationship's from side and the VPLM type on its to side. An empty relationship
                // passes.
                if (errorString.length() > 0) {
                
                errorList = addErrorMessage(errorList, line, errorString.toString());
                    if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                        continue;
                    }
                }
                correctLines.put(line, parts);
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));
                m_mx2vpmTypeMaps.put((String) parts.get(0), list);
            }

        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeDefaultVault map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    *
    */
    @SuppressWarnings("unchecked")
	private Map typeDefaultVault(String mapName, String mapValue, Map errorMapRegister) {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
            
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            // The default vault gets no dictionary check; the line is accepted once syntax and
            // duplicate tests pass.
            correctLines.put(line, parts);
            List list = new ArrayList(); 
            list.add(line);
            if (parts.size() > 2) {
                list.add(parts.get(2)); 
                m_typeVaultMaps.put((String) parts.get(0), list);
                
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeDefaultRevision map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    *
    */
    @SuppressWarnings("unchecked")
	private Map typeDefaultRevision(String mapName, String mapValue, Map errorMapRegister) {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
        
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            // The default revision is not checked here. The second pass checks it against the
            // first revision of the type's default policy.
            correctLines.put(line, parts);
            List list = new ArrayList(2);   
            list.add(line);
            if (parts.size() > 2) {
                list.add(parts.get(2));
                m_typeDefaultRevMaps.put((String) parts.get(0), list);
                
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-TypeAttrMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * @throws VPLMIntegException 
    *
    */
    @SuppressWarnings("unchecked")
	private Map MXToVPMTypeAttrMapping(String mapName, String mapValue, Map errorMapRegister)
        throws VPLMIntegException
    {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
        
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            errorString = checkTypeAttributeMapping(parts, false);
            if (errorString.length() > 0) {
        
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            correctLines.put(line, parts);
            if (parts.size() > 4) {
                List list = new ArrayList(2);
                list.add(line);
                list.add(parts.get(4));
                m_mx2vpmTypeAttrTypeMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }
    
    /**
    *
    * Check the VPLMInteg-RelationAttrMapping map definition.
    * 
    * @param mapName The Map name.
    * @param mapValue The Map value.
    * @param errorMapRegister The map of errors by map.
    *
    * @return Returns error map including errors with syntax problems.
    * 
    */
    @SuppressWarnings({ "unchecked", "unused" })
	private Map MXToVPMRelationAttributeMapping(String mapName, String mapValue, Map errorMapRegister) {
        List errorList = new ArrayList();
        List parts;
        StringBuffer errorString = null;
        String line = null;
        String attrName = mapName;
        String attrValue = mapValue;
        String syntax[] = m_mappingSyntax.get(attrName);
        StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
        Map correctLines = new Hashtable(tocken.countTokens());
        while(tocken.hasMoreTokens()) {
            parts = new ArrayList();
            line = tocken.nextToken();
            errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
            if (errorString.length() > 0) {
        
            errorList = addErrorMessage(errorList, line, errorString.toString());
                if (errorString.toString().indexOf("Warning", 0) < 0) {  //$NON-NLS-1$
                    continue;
                }
            }
            // The relationship at position 0 must carry the attribute at position 2, the instance
            // type at position 4 the attribute at position 6.
            String firstRel = (String) parts.get(0);
            String firstAttr = (String) parts.get(2);
            if (!relationshipContainsAttribute(firstRel, firstAttr)) {
            
            errorList = addErrorMessage(errorList, line, "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound", new Object[] { firstRel, firstAttr }); //$NON-NLS-1$
                continue;
            }
            if (!relationshipContainsAttribute((String) parts.get(4), (String) parts.get(6))) {
        
            errorList = addErrorMessage(errorList, line, "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound", new Object[] { parts.get(4), parts.get(6) }); //$NON-NLS-1$
                continue;
            }
            correctLines.put(line, parts);
            List list = new ArrayList(2);
            list.add(line);
            if (parts.size() > 4) {
            	list.add(parts.get(4));
            	m_mx2vpmRelAttrMaps.put((String) parts.get(0), list);
            }
        }
        // Keep the correct lines
        if (!correctLines.isEmpty()) {
            m_allCorrectMaps.put(attrName, correctLines);
        }
        if (!errorList.isEmpty()) {
            errorMapRegister.put(attrName, errorList);
        }
        return (errorMapRegister);
    }

	// Simple map check, checks for seperators, syntax & duplication
	@SuppressWarnings({ "unused", "unchecked" })
	private Map mapCheckCommon(String mapName, String mapValue,Map errorMapRegister) {
		List errorList = new ArrayList();
		List parts;
		StringBuffer errorString = null;
		String line = null;
		String attrName = mapName;
		String attrValue = mapValue;
		String notImplemented = VPLMIntegrationReporter.getMessage(
				m_context, "emxVPLMSynchroStringResource",
				"emxVPLMSynchro.Warning.mapdefn.validationNotImpl",
				new Object[] {});
		// Every attribute handled here is reported with at least this warning, even when all lines
		// pass. It is added directly and not counted.
		errorList.add(notImplemented + '\n');
		String syntax[] = m_mappingSyntax.get(attrName);
		if (null != syntax) {
			StringTokenizer tocken = new StringTokenizer(attrValue, "\n"); //$NON-NLS-1$
			Map correctLines = new Hashtable(tocken.countTokens());
			while (tocken.hasMoreTokens()) {
				parts = new ArrayList();
				line = tocken.nextToken();
				errorString = checkMapInformationCommon(line, syntax, correctLines, parts);
				if (errorString.length() > 0) {
					errorList = addErrorMessage(errorList, line,
							errorString.toString());
					if (errorString.toString().indexOf("Warning", 0) < 0) { //$NON-NLS-1$
						continue; // Not a warning, skip to next map def
					}
				}
				correctLines.put(line, parts);
			}
			if (!correctLines.isEmpty()) {
				m_allCorrectMaps.put(attrName, correctLines);
			}
			if (!errorList.isEmpty()) {
				errorMapRegister.put(attrName, errorList);
			}
		} else {
			// No syntax is known for this attribute, so none of its lines is checked.
			String errorString2 = VPLMIntegrationReporter.getMessage(
					m_context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Warning.mapdefn.validationNotDone",
					new Object[] {});

			errorList.add(errorString2
					+ '\n');
			errorMapRegister.put(attrName, errorList);
		}
		return (errorMapRegister);
	}

	/**
	 * Validates the mapping attributes of the Synchronization Mapping
	 * Definition object. Each attribute is first checked by the validation
	 * method registered for it (or by the common syntax and duplicate checks),
	 * then the maps are checked against each other.
	 * 
	 * @param context
	 *            The ENOVIA context data object.
	 * @param object
	 *            The object containing the mapping attributes.
	 * @return A map from the attributes in error to the list of messages,
	 *         plus the warning and error counts.
	 */
	@SuppressWarnings("unchecked")
	public Map validate(Context context, VPLMBusObject object)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegMappingCustomizationValidator.validate"); //$NON-NLS-1$
		Map results = new Hashtable();

		VPLMIntegSessionUtils.setContextApplicationToVPM(context);
		
		// Every helper queries through m_context, so it must be set before the first pass. Before
		// validate runs it is null.
		m_context = context;
		// Walk the map and check mappings
		Map attributesValueMap = object.getAttributesValue(null);
		// First pass: each attribute is parsed on its own. Its method fills the per-direction
		// tables that the second pass reads.
		for (Iterator it = attributesValueMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String elemType = (String) entry.getKey();
			String attrValue = (String) entry.getValue();
			String methodName = m_methodNames.get(elemType);
			if (null != methodName && !methodName.isEmpty()) {
				try {
					// The method must be declared on this class with (String, String, Map) and
					// return the updated result map, which replaces results.
					Method method = getClass().getDeclaredMethod(methodName,
							String.class, String.class, Map.class);
					results = (Map) method
							.invoke(this, elemType, attrValue, results);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					// Any reflection failure replaces the attribute's entry with a single warning
					// text. An exception thrown by the check itself, which arrives wrapped in
					// InvocationTargetException, ends the validation instead. The text is added
					// directly and not counted.
					List errorList = new ArrayList();
					errorList.add("Warning: Validation not implemented. NoSuchMethodException");  //$NON-NLS-1$
					results.put(elemType, errorList);
					continue;
				} catch (SecurityException e) {
					e.printStackTrace();
					List errorList = new ArrayList();
					errorList.add("Warning: Validation not implemented. SecurityException");  //$NON-NLS-1$
					results.put(elemType, errorList);
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					List errorList = new ArrayList();
					errorList.add("Warning: Validation not implemented. IllegalAccessException");  //$NON-NLS-1$
					results.put(elemType, errorList);
					continue;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					List errorList = new ArrayList();
					errorList.add("Warning: Validation not implemented. IllegalArgumentException");  //$NON-NLS-1$
					results.put(elemType, errorList);
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					throw new VPLMIntegException(e.getCause());
				}
			} else {
				// No method to check map for syntax for this elem type
				// Common checks only
				results = mapCheckCommon(elemType, attrValue, results);
			}
		}

		// Walk the map again and check inter maps
		Map attributesValueMap2 = object.getAttributesValue(null);
		// Second pass: the cross-map checks can only run once all tables from the first pass are
		// filled.
		for (Iterator it = attributesValueMap2.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String elemType = (String) entry.getKey();
			String attrValue = (String) entry.getValue();
			String methodName = m_interAttrCheckMethods.get(elemType);
			if (null != methodName && !methodName.isEmpty()) {
				try {
					Method method = getClass().getDeclaredMethod(methodName,
							String.class, String.class, Map.class);
					results = (Map) method
							.invoke(this, elemType, attrValue, results);
				} catch (Exception e) {
					// Unlike the first pass, any failure here ends the whole validation, with the
					// cause wrapped in VPLMIntegException.
					throw new VPLMIntegException(e.getCause());
				}
			}
		}
		// The counts cover only messages routed through addErrorMessage. Neither the counters nor
		// the tables are reset, so reusing one instance adds to the previous run's counts and
		// entries.
		results.put("Validator Warning Count", m_warningCount);
		results.put("Validator Error Count", m_errorCount);
		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegMappingCustomizationValidator.validate"); //$NON-NLS-1$
		return results;
	}
}
