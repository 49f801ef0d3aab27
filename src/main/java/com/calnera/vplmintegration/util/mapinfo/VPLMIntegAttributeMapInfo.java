package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Holds one "source|type,attribute" mapping entry and, for bracketed sources, its parsed
 * concatenation tree. Subclasses supply the actual attribute updates.
 */
public abstract class VPLMIntegAttributeMapInfo {
    // Syntaxically speaking expression is like [attrName+"str1"+attrName+"str2"]
    // where + concatenates its operands.
    // the string uses " to detect strings.

    private static final String m_operators = "+\"[]";

    private static final String m_SeperatorOperator = "\"";

    private static final String m_ArithmeticOperator = "+";

    private static final String m_openingComputationBound = "[";

    private static final String m_closingComputationBound = "]";

    private String _mappingString = null;

    protected String _fromAttribute = null;

    protected String _toAttribute = null;

    protected String _toType = null;

    // if the source is an expression to compute
    protected boolean _toCompute = false;

    /**
     * Root of the parsed expression, filled only while the constructor runs; _tree is the last
     * top-level operator node, where the next operand is attached.
     */
    protected ExpressionTree _treeRoot = null;

    ExpressionTree _tree = null;

    //To keep trace of nesting switch active tree root for nested expression
    int _nesting = -1;

    /**
     * a structure of tree, each node may have only two childs
     * 
     * 
     */
    private class ExpressionTree {
        /**
         * Binary node. Operator nodes hold "+" and two children; leaves hold an attribute name or,
         * when isSepeartor is set, a quoted literal.
         */
        private ExpressionTree leftChild = null;

        private ExpressionTree rightChild = null;

        private Object value = null;

        private boolean isLeaf = false;

        private boolean isSepeartor = false;

        ExpressionTree() {
        }

        /**
         * Null or empty strings are ignored, so no leaf ever holds an empty value.
         */
        void appendAsLeftChild(String val) {
            if ((null != val) && (val.length() > 0)) {
                ExpressionTree child = new ExpressionTree();
                child.isLeaf = true;
                child.value = val;
                this.leftChild = child;
            }
        }

        void appendAsRightChild(String val) {
            if ((null != val) && (val.length() > 0)) {
                ExpressionTree child = new ExpressionTree();
                child.isLeaf = true;
                child.value = val;
                this.rightChild = child;
            }
        }

        /**
         * A null argument is ignored, so these setters can never clear a child.
         */
        void assignLeftChild(ExpressionTree leftChild) {
            if (null != leftChild) {
                this.leftChild = leftChild;
            }
        }

        ExpressionTree getLeftChild() {
            return this.leftChild;
        }

        void assignRightChild(ExpressionTree rightChild) {
            if (null != rightChild) {
                this.rightChild = rightChild;
            }
        }

        ExpressionTree getRightChild() {
            return this.rightChild;
        }

        void assignValue(Object val) {
            if (null != val) {
                this.value = val;
            }
        }

        Object getValue() {
            return this.value;
        }

        void setIsLeaf(boolean isLeaf) {
            this.isLeaf = isLeaf;
        }

        boolean isLeaf() {
            return this.isLeaf;
        }

        void setIsSeperator(boolean isSepeartor) {
            this.isSepeartor = isSepeartor;
        }

        boolean isSeperator() {
            return this.isSepeartor;
        }
    }

    /**
     * Constructor
     * 
     * @param map
     * @param context
     *            : context
     */
    public VPLMIntegAttributeMapInfo(String map, Context context) throws VPLMIntegException {
        _mappingString = map;

        // lastIndexOf is used, so the part after the last '|' is the target "type,attribute" and
        // any earlier '|' stays in the source. Example: "[a+\"-\"+b]|Part,V_Name" gives from
        // "[a+\"-\"+b]", type "Part", attribute "V_Name".
        int separator = _mappingString.lastIndexOf('|');

        // Without '|' all three names stay null and nothing is parsed.
        if (separator > -1) {
            _fromAttribute = _mappingString.substring(0, separator);

            // The comma is searched only after '|'. If none follows, commaIndex is -1 and
            // substring throws StringIndexOutOfBoundsException.
            int commaIndex = _mappingString.indexOf(',', separator);
            _toType = _mappingString.substring(separator + 1, commaIndex);
            _toAttribute = _mappingString.substring(commaIndex + 1, _mappingString.length());

            int startExpr = _fromAttribute.indexOf('[');
            int endExpr = _fromAttribute.lastIndexOf(']');
            // Only a source that starts with '[' and ends with ']' is parsed as an expression.
            // Anything else is treated as a plain attribute name.
            if ((startExpr == 0) && (endExpr == _fromAttribute.length() - 1)) {
                this._toCompute = true;
                parseExpression(context, _fromAttribute);
            }

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return _mappingString;
    }

    /**
     * returns name of to attribute
     * 
     * @return name of to attribute
     */
    public String getToAttributeName() {
        return _toAttribute;
    }

    /**
     * returns name of from attribute
     * 
     * @return name of from attribute
     */
    public String getFromAttributeName() {
        return _fromAttribute;
    }

    /**
     * returns to kind name
     * 
     * @return to kind name
     */
    public String getToTypeName() {
        return _toType;
    }

    /**
     * returns true is char is on of the operators in m_operators
     * 
     * @param test
     *            : char to test
     * @return true if char is an operator
     */
    private static boolean isCharAnOperator(char test) {
        if (m_operators.indexOf(test) >= 0)
            return true;
        return false;
    }

    /**
     * returns true is char is seperator operator
     * 
     * @param test
     *            : char to test
     * @return true if char is seperator operator
     */
    private static boolean isCharASeperatorOperator(char test) {
        if (m_SeperatorOperator.indexOf(test) >= 0)
            return true;
        return false;
    }

    /**
     * returns true is char is arithmetic operator
     * 
     * @param test
     *            : char to test
     * @return true if char is arithmetic operator
     */
    private static boolean isCharAnArithmeticOperator(char test) {
        if (m_ArithmeticOperator.indexOf(test) >= 0)
            return true;
        return false;
    }

    /**
     * returns true is char is an opening computation bound
     * 
     * @param test
     *            : char to test
     * @return true is char is an opening computation bound
     */
    private static boolean isCharAnOpeningComputationBound(char test) {
        if (m_openingComputationBound.indexOf(test) >= 0)
            return true;
        return false;
    }

    /**
     * returns true is char is an closing computation bound
     * 
     * @param test
     *            : char to test
     * @return true if char is an closing computation bound
     */
    private static boolean isCharAnClosingComputationBound(char test) {
        if (m_closingComputationBound.indexOf(test) >= 0)
            return true;
        return false;
    }

    /**
     * iterates over the vector v and concatenates all string elements in a new string buffer
     * 
     * @param v
     *            vertor to create a string from
     * @return string contained by vector
     */
    private static String concatenateStringsInVector(List<String> v) {
        // Joins the fragments in order. An empty list gives "".
        StringBuffer sb = new StringBuffer();
        String str;

        int lastIndex = v.size();

        for (int cpt = 0; cpt < lastIndex; cpt++) {
            str = v.get(cpt);
            sb.append(str);
        }

        return sb.toString();
    }

    /**
     * Creates a tree
     * 
     * @param context
     *            : context
     * @param expressionItr
     *            : expression string iterator
     * @return expression tree
     */
    private ExpressionTree createExpressionTree(Context context, StringCharacterIterator expressionItr) throws VPLMIntegException {
        // One call handles one bracket level and recurses for each nested '['. The outermost call
        // also fills _treeRoot and _tree.
        int len = expressionItr.getEndIndex();
        char currChar = Character.UNASSIGNED;
        List<String> leafStringBuffer = new ArrayList<String>();
        StringBuffer nodeStringBuffer = new StringBuffer(len + 1);

        ExpressionTree parentTree = null; // points to the latest parent node
        ExpressionTree prevParentTree = null; // points to the possible parent node less to lower level parent
        ExpressionTree localRootTree = null;
        ExpressionTree separatorLeafTree = null;

        currChar = expressionItr.current();

        while (currChar != CharacterIterator.DONE) {
            if (isCharAnOperator(currChar)) {
                //Check if there is some string before current operator
                if (nodeStringBuffer.length() > 0) {
                    leafStringBuffer.add(nodeStringBuffer.toString());
                    nodeStringBuffer.delete(0, nodeStringBuffer.length());
                }

                //Depending on operator type perform various operations
                if (isCharASeperatorOperator(currChar)) {
                    // If any leaf string is there before the seperator operator-then error.
                    if (!leafStringBuffer.isEmpty()) {
                        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Expression.Error.SeperatorNotAtStartAndPrecededByOperator", new Object[] { _mappingString }));
                    }

                    // If there is a separator operator, then everything is a branch-leaf
                    // between it's previous and next occurances of " is a token
                    currChar = expressionItr.next();
                    // Everything up to the next '"' is taken verbatim, including spaces, '+', '['
                    // and ']'.
                    while (!isCharASeperatorOperator(currChar) && (currChar != CharacterIterator.DONE)) {
                        nodeStringBuffer.append(currChar);
                        currChar = expressionItr.next();
                    }

                    // If there are zero chars enclosed by "" or the closing " is missing then
                    // it is mal-formed expression
                    if ((currChar == CharacterIterator.DONE) || (nodeStringBuffer.length() <= 0)) {
                        String errKey = "emxVPLMSynchro.Expression.Error.SeperatorsMissingSeratorChars";

                        String errMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", errKey,
                                new Object[] { _mappingString });
                        throw new VPLMIntegException(errMsg);
                    }

                    // Create tree leaf for string
                    separatorLeafTree = new ExpressionTree();
                    separatorLeafTree.assignValue(nodeStringBuffer.toString());
                    separatorLeafTree.setIsLeaf(true);
                    separatorLeafTree.setIsSeperator(true);

                    nodeStringBuffer.delete(0, nodeStringBuffer.length());
                }
                // When an arithmetic operator is met, attach it with appropriate children
                else if (isCharAnArithmeticOperator(currChar)) {
                    // Create an arithmetic tree
                    ExpressionTree operatorTree = new ExpressionTree();
                    operatorTree.assignValue("" + currChar);

                    // Check for malformed expression
                    if (((!leafStringBuffer.isEmpty()) && (null != localRootTree))
                            || ((!leafStringBuffer.isEmpty()) && (null != separatorLeafTree)) || ((null != separatorLeafTree) && (null != localRootTree))) {
                        String errMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Expression.Error.MissingLeftOperand", new Object[] { _mappingString });
                        throw new VPLMIntegException(errMsg);
                    }

                    //Attach left child properly
                    if (!leafStringBuffer.isEmpty()) {
                        // Gathered text becomes the left operand, trimmed of trailing spaces. Only
                        // one kind of pending operand can exist here, because of the check above.
                        operatorTree.appendAsLeftChild(concatenateStringsInVector(leafStringBuffer).trim());
                        leafStringBuffer.clear();
                    }
                    // If local branch tree is there as left child?
                    else if (null != localRootTree) {
                        operatorTree.assignLeftChild(localRootTree);
                        localRootTree = null;
                    }
                    // If local string branch leaf is there as left child?
                    else if (null != separatorLeafTree) {
                        operatorTree.assignLeftChild(separatorLeafTree);
                        separatorLeafTree = null;
                    }
                    // No left operand: malformed expression
                    else {
                        String errMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Expression.Error.MissingLeftOperand", new Object[] { _mappingString });
                        throw new VPLMIntegException(errMsg);
                    }

                    //Attach this newly created tree with valid parent tree
                    if (this._nesting < 0) {
                        if (_treeRoot == null) {
                            this._treeRoot = operatorTree;
                        } else {
                            // Top-level operators form a right-leaning chain, with each new
                            // operator becoming the right child of the previous one. For "a+b+c"
                            // the tree is +(a, +(b, c)). Concatenation keeps the left-to-right
                            // order either way.
                            this._tree.assignRightChild(operatorTree);
                        }
                        this._tree = operatorTree;
                    } else {
                        // Inside brackets the first operator becomes the subtree root returned at
                        // ']'. Each later one is hung as the right child of the previous operator,
                        // the same chain shape as at top level.
                        if (parentTree == null) {
                            parentTree = operatorTree;
                        } else {
                            if (null != prevParentTree) {
                                prevParentTree.assignRightChild(operatorTree);
                            }
                        }
                        prevParentTree = operatorTree;
                    }
                }
                //When an opening bound is encountered
                else if (isCharAnOpeningComputationBound(currChar)) {
                    // _nesting is raised before the recursive call so that operator nodes built
                    // inside the brackets chain onto the local parentTree rather than onto
                    // _treeRoot. It is lowered afterwards so the enclosing level attaches to
                    // _treeRoot again. If the call throws, the constructor throws too, so the
                    // unrestored counter is never seen.
                    this._nesting++;
                    // Step past '[' before recursing. Otherwise the inner call would see the same
                    // '[' and recurse again without end.
                    currChar = expressionItr.next();
                    localRootTree = createExpressionTree(context, expressionItr);
                    this._nesting--;
                }
                // When a closing bound is encountered
                else if (isCharAnClosingComputationBound(currChar)) {
                    // Check for malformed expression
                    if (((!leafStringBuffer.isEmpty()) && (null != localRootTree))
                            || ((!leafStringBuffer.isEmpty()) && (null != separatorLeafTree)) || ((null != separatorLeafTree) && (null != localRootTree))) {
                        String errMsg = VPLMIntegrationReporter.getMessage(context,
                                VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT, new Object[] { _mappingString });
                        throw new VPLMIntegException(errMsg);
                    }

                    // ']' or end of input with no pending operand means an operator had no right
                    // operand, as in "[a+]".
                    if (leafStringBuffer.isEmpty() && (null == localRootTree) && (null == separatorLeafTree)) {
                        String errMsg = VPLMIntegrationReporter.getMessage(context,
                                VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT, new Object[] { _mappingString });
                        throw new VPLMIntegException(errMsg);
                    }

                    //Localize expression tree
                    if (null == prevParentTree) {
                        if (!leafStringBuffer.isEmpty()) {
                            ExpressionTree localLeaf = new ExpressionTree();
                            localLeaf.assignValue(concatenateStringsInVector(leafStringBuffer).trim());
                            localLeaf.setIsLeaf(true);
                            parentTree = localLeaf;
                        } else if (null != localRootTree) {
                            parentTree = localRootTree;
                            localRootTree = null;
                        } else if (null != separatorLeafTree) {
                            String errMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                    "emxVPLMSynchro.Expression.Error.IndependentSeperator", new Object[] { _mappingString });
                            throw new VPLMIntegException(errMsg);
                        }
                    } else {
                        //Attach right child properly
                        if (!leafStringBuffer.isEmpty()) {
                            prevParentTree.appendAsRightChild(concatenateStringsInVector(leafStringBuffer).trim());
                            leafStringBuffer.clear();
                        }
                        // If local branch tree is there as right child?
                        else if (null != localRootTree) {
                            prevParentTree.assignRightChild(localRootTree);
                            localRootTree = null;
                        }
                        // If local string branch leaf is there as right child?
                        else if (null != separatorLeafTree) {
                            prevParentTree.assignRightChild(separatorLeafTree);
                            separatorLeafTree = null;
                        }
                    }
                    // The iterator is left on ']'. The caller's next() below steps over it, so the
                    // enclosing level resumes right after the closing bracket.
                    return parentTree;
                }
                currChar = expressionItr.next();
                while (currChar <= 32) {
                    currChar = expressionItr.next();
                }

            } else {
                // Leading whitespace of a token is dropped, but once a token has started, inner
                // spaces are kept, so "Part Number" stays one name. Trailing spaces are removed
                // later by trim().
                if ((currChar > 32) || (nodeStringBuffer.length() >= 1)) {
                    nodeStringBuffer.append(currChar);
                }
                currChar = expressionItr.next();
            }
        }

        if (nodeStringBuffer.length() > 0) {
            leafStringBuffer.add(nodeStringBuffer.toString());
            nodeStringBuffer.delete(0, nodeStringBuffer.length());
        }

        if (((!leafStringBuffer.isEmpty()) && (null != localRootTree)) || ((!leafStringBuffer.isEmpty()) && (null != separatorLeafTree))
                || ((null != separatorLeafTree) && (null != localRootTree))) {
            String errMsg = VPLMIntegrationReporter.getMessage(context,
                    VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT, new Object[] { _mappingString });
            throw new VPLMIntegException(errMsg);
        }

        if (leafStringBuffer.isEmpty() && (null == localRootTree) && (null == separatorLeafTree)) {
            String errMsg = VPLMIntegrationReporter.getMessage(context,
                    VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT, new Object[] { _mappingString });
            throw new VPLMIntegException(errMsg);
        }

        // This is reached in the outermost call at end of input. A null _tree means no top-level
        // operator was seen, so the single operand becomes the root.
        if (null == this._tree) {
            if (!leafStringBuffer.isEmpty()) {
                this._tree = new ExpressionTree();
                this._tree.assignValue(leafStringBuffer);
                this._treeRoot = this._tree;
            } else if (null != localRootTree) {
                this._tree = localRootTree;
                this._treeRoot = localRootTree;
            } else if (null != separatorLeafTree) {
                String errMsg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Expression.Error.IndependentSeperator", new Object[] { _mappingString });
                throw new VPLMIntegException(errMsg);
            }
        } else {
            //Attach right child properly
            if (!leafStringBuffer.isEmpty()) {
                String temp = concatenateStringsInVector(leafStringBuffer).trim();
                this._tree.appendAsRightChild(temp);
                leafStringBuffer.clear();
            }
            // If local branch tree is there as right child?
            else if (null != localRootTree) {
                this._tree.assignRightChild(localRootTree);
                localRootTree = null;
            }
            // If local string branch leaf is there as right child?
            else if (null != separatorLeafTree) {
                this._tree.assignRightChild(separatorLeafTree);
                separatorLeafTree = null;
            }
        }

        return this._tree;
    }

    /**
     * parse expression string of "compute" attribute into the expression tree
     * 
     * @param context
     *            : context
     * @param expression
     *            : expression string
     */
    private void parseExpression(Context context, String expression) throws VPLMIntegException {
        // The iterator starts on the leading '[', so the outermost call immediately recurses for
        // the whole bracketed source.
        StringCharacterIterator expressionItr = new StringCharacterIterator(expression);
        createExpressionTree(context, expressionItr);
    }

    /**
     * returns a Business Object attribute value
     * 
     * @param context
     *            : context
     * @param businessObject
     *            : VPLMBusObject business object
     * @param attrname
     *            : String attribute name
     * @return String attribute value
     */
    public static String getBOAttributeValue(Context context, VPLMBusObject businessObject, String attrname) throws VPLMIntegException {
        String value = null;
        // Any name containing "$$", such as "$$Name$$", is read as a system attribute. Everything
        // else is read through MQL as a regular attribute.
        if (attrname.indexOf("$$") > -1) {
            VPLMIntegTraceUtil.trace(context, "treating system attr");
            value = getSystemAttributeValue(context, businessObject, attrname);
        } else {
            VPLMIntegTraceUtil.trace(context, "treating regular attr");

            value = mqlGetSingleBasicAttribute(context, businessObject, attrname);
        }
        return value;
    }

    /**
     * get attribute value of this BO from pid
     * 
     * @param businessObject
     *            : BusinessObject
     * @param attrname
     *            : attribute name
     * @return attribute value
     */
    protected static String mqlGetSingleBasicAttribute(Context context, VPLMBusObject businessObject, String attrname) throws VPLMIntegException {
        String value = null;
        try {
            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegAttributeMapInfo.mqlGetSingleBasicAttribute", "MqlUtil.mqlCommand", context,
                    "print bus $1 select $2 dump;", businessObject.getIdPhysical(), "attribute[" + attrname + "]");
            // $1 and $2 are filled from the array, so the id and selectable are passed as
            // parameters. All newlines are removed, so a multi-line value "ab\ncd" comes back as
            // "abcd".
            value = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump;", new String[]{businessObject.getIdPhysical(), "attribute["+attrname+"]"} ).replaceAll("\n", "");
            
            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegAttributeMapInfo.mqlGetSingleBasicAttribute", "MqlUtil.mqlCommand", value);
        } catch (MatrixException e) {
            throw new VPLMIntegException(context, e, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed", new Object[] {
                    attrname, businessObject });
        }

        return value;
    }

    /**
     * parses string value of date attribute and change its format
     * 
     * @param date
     *            : date
     * @return the formated date
     */
    protected static String parseDateFormat(Date date) {
        if (null != date) {
            // Milliseconds become whole seconds, truncated toward zero. Example: 1500 ms gives "1"
            // and -1500 ms gives "-1". A null date gives "".
            long val = date.getTime();
            val /= 1000l;
            return Long.toString(val);
        } else {
            return "";
        }
    }

    /**
     * returns name of given Business Object System Attribute
     * 
     * @param context
     *            : context
     * @param attrName
     *            : attribute name
     * @return String system attribute name
     */
    public static String getSystemAttributeName(Context context, String attrName) throws VPLMIntegException {
        String sysAttrName = "";

        // Names are matched ignoring case here, while getSystemAttributeValue and
        // setSystemAttributeValue match exactly. "$$owner$$" is therefore accepted by this method
        // but rejected by the other two. The returned name has no "$$" marks.
        if ("$$Owner$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Owner";
        } else if ("$$Description$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Description";
        } else if ("$$Name$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Name";
        } else if ("$$MarketingName$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "MarketingName";
        } else if ("$$Modified$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Modified";
        } else if ("$$Originated$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Originated";
        } else if ("$$Vault$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Vault";
        } else if ("$$Policy$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Policy";
        } else if ("$$Revision$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Revision";
        } else if ("$$Organization$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Organization";
        } else if ("$$Project$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Project";
        } else if ("$$ObjectId$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "ObjectId";
        } else if ("$$Current$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Current";
        } else if ("$$CriterionStatus$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "CriterionStatus";
        } else if ("$$Type$$".equalsIgnoreCase(attrName)) {
            sysAttrName = "Type";
        } else {
            // An unknown system attribute name is an error, not an empty result.
            String errKey = "emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr";
            throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", errKey, new Object[] { attrName });
        }
        return sysAttrName;
    }

    /**
     * returns value of given Business Object System Attribute
     * 
     * @param context
     *            : context
     * @param businessObject
     *            : Enovia business object
     * @param attrName
     *            : attribute name
     * @return String system attribute value
     */

    public static String getSystemAttributeValue(Context context, VPLMBusObject businessObject, String attrName) throws VPLMIntegException {
        String value = null;
        if ("$$Owner$$".equals(attrName)) {
            value = businessObject.getSelectableValue("owner");
        } else if ("$$Description$$".equals(attrName)) {
            // For types IRPCNaming recognises, the description is read from its description
            // attribute; otherwise the basic description is used.
            if (IRPCNaming.isVPLMType(businessObject)) {
                value = businessObject.getAttributeValue(IRPCNaming.ATTRIB_V_DESCRIPTION);
            } else {
                value = businessObject.getSelectableValue("description");
            }
        } else if ("$$Name$$".equals(attrName)) {
            value = businessObject.getSelectableValue("name");
        } else if ("$$MarketingName$$".equals(attrName)) {
            value = businessObject.getAttributeValue("Marketing Name");
        } else if ("$$Modified$$".equals(attrName)) {
            value = businessObject.getSelectableValue("modified");
        } else if ("$$Originated$$".equals(attrName)) {
            value = businessObject.getSelectableValue("originated");
        } else if ("$$Vault$$".equals(attrName)) {
            value = businessObject.getSelectableValue("vault");
        } else if ("$$Policy$$".equals(attrName)) {
            value = businessObject.getSelectableValue("policy");
        } else if ("$$Revision$$".equals(attrName)) {
            value = businessObject.getSelectableValue("revision");
        } else if ("$$Organization$$".equals(attrName)) {
            value = businessObject.getSelectableValue("organization");
        } else if ("$$Project$$".equals(attrName)) {
            value = businessObject.getSelectableValue("project");
        }
        else if ("$$ObjectId$$".equals(attrName)) {
            // ObjectId returns getIdForADK, not the physical id used for MQL reads.
            value = businessObject.getIdForADK();
        } else if ("$$Current$$".equals(attrName)) {
            value = businessObject.getStateCurrentValue();
        }

        else if ("$$CriterionStatus$$".equals(attrName)) {
            value = businessObject.getStateCurrentValue();
        } else if ("$$Type$$".equals(attrName)) {
            value = businessObject.getBasicTypeName();
        } else {
            String errKey = "emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr";
            throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", errKey, new Object[] { attrName, businessObject });
        }
        return value;
    }

    /**
     * Sets value of given Business Object System Attribute
     * 
     * @param context
     *            : context
     * @param businessObject
     *            : business Object whose system attribute needs to be set
     * @param attrName
     *            : attribute name
     * @param attrValue
     *            : attribute value to be set
     * @return String system attribute value
     */
    public static String setSystemAttributeValue(Context context, VPLMBusObject businessObject, String attrName, String attrValue)
            throws VPLMIntegException {

        // Only Owner, Name, Organization, Project and Description can be written. Any other name,
        // including readable ones such as $$Revision$$, throws.
        if ("$$Owner$$".equals(attrName)) {
            businessObject.setBasicOwnerName(attrValue);
        } else if ("$$Name$$".equals(attrName)) {
            // Name and Description are checked for invalid characters before being set, so a
            // rejected value leaves the object unchanged.
            VPLMIntegBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(context, attrName, attrValue, businessObject);
            businessObject.setBasicName(attrValue);
        } else if ("$$Organization$$".equals(attrName)) {
            businessObject.setBasicOrganizationName(attrValue);
        } else if ("$$Project$$".equals(attrName)) {
            businessObject.setBasicProjectName(attrValue);
        } else if ("$$Description$$".equals(attrName)) {
            VPLMIntegBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(context, attrName, attrValue, businessObject);
            businessObject.setBasicDescription(attrValue);
        }

        else {
            String errKey = "emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr";
            throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", errKey, new Object[] { attrName, businessObject });
        }

        // The input value is returned as given.
        return attrValue;
    }

    // *************************************
    // Utilities for Expression parsing
    // *************************************

    /**
     * iterates over map m of String,String elements and replaces in expression string all String key with the associated value String element
     * 
     * @param root
     *            : expression tree
     * @param m
     *            : attribute name, value map
     * @return String string
     */
    protected String analyseExpressionTree(ExpressionTree root, Map<String, String> m) {
        String returned = null;

        // Operator nodes evaluate both children first, left before right. Leaves either return
        // their literal text or look their name up in m.
        if (!root.isLeaf()) {
            String leftChild = analyseExpressionTree(root.getLeftChild(), m);
            String rightChild = analyseExpressionTree(root.getRightChild(), m);

            // Operator nodes hold a one-character string. Only '+' nodes are ever built, so the
            // fall-through that leaves null is not reached for parsed trees.
            char operator = ((String) root.getValue()).charAt(0);
            if ('+' == operator) {
                returned = add(leftChild, rightChild);
            }
        } else {
            String key = (String) root.getValue();
            // Check if it is just a seperator leaf
            if (root.isSeperator()) {
                // A quoted literal is used as written and never looked up in m.
                returned = key;
            } else {
                returned = m.get(key);
            }
        }
        return returned;
    }

    /**
     * method to add two strings
     * 
     * @param p1
     *            : String 1
     * @param p2
     *            : String 2
     * @return concatenation of two strings
     */
    private static String add(String p1, String p2) {
        // Plain concatenation: "ab" and "cd" give "abcd".
        StringBuffer sb = new StringBuffer(p1);
        sb.append(p2);
        return sb.toString();
    }

    /**
     * update attribute method
     * 
     * @param context
     *            : context
     * @param relationship
     *            : relationship
     * @param childBusinessObject
     *            : child Business Object
     * @return true if updated
     */
    public abstract boolean updateAttribute(Context context, VPLMBusEntity relationship, VPLMBusEntity childBusinessObject) throws VPLMIntegException;

    /**
     * update attribute method
     * 
     * @param context
     *            : context
     * @param relationship
     *            : relationship
     * @param childBusinessObject
     *            : child Business Object
     * @param attrValuesDejaUpToDate
     *            : list of attributes values already updated
     * @return true if updated
     */
    public abstract boolean updateAttribute(Context context, VPLMBusEntity relationship, VPLMBusEntity childBusinessObject, List<String> attrValuesDejaUpToDate)
            throws VPLMIntegException;

    public abstract boolean updateExtAttribute(Context context, VPLMBusEntity object, VPLMBusEntity businessObject, PLMxEntityDef entityDef) throws VPLMIntegException;

    public abstract boolean updateExtAttribute(Context context, VPLMBusEntity object, VPLMBusEntity businessObject, PLMxEntityDef entityDef, List<String> attrValuesDejaUpToDate)
            throws VPLMIntegException;

    /**
     * update attribute method
     * 
     * @param context
     *            : context
     * @param sourceObject
     *            : Relationship/Business Object
     * @param destinationBO
     *            : Business Object to be mapped
     * @return true if updated
     */
    public abstract boolean updateAttribute(Context context, VPLMBusEntity sourceObject, VPLMBusEntity destinationBO, PLMxEntityDef entityDef) throws VPLMIntegException;

    /**
     * update attribute method
     * 
     * @param context
     *            : context
     * @param sourceObject
     *            : Relationship/Business Object
     * @param destinationBO
     *            : Business Object to be mapped
     * @param mappedToValues
     *            : list of attributes values already updated
     * @return true if updated
     */
    public abstract boolean updateAttribute(Context context, VPLMBusEntity sourceObject, VPLMBusEntity destinationBO, PLMxEntityDef entityDef, List<String> mappedToValues)
            throws VPLMIntegException;

    /**
     * gets attribute value
     * 
     * @param context
     *            : context
     * @param businessObject
     *            : business Object
     * @return an attribute value
     */
    public abstract String getMappedValue(Context context, VPLMBusEntity businessObject) throws VPLMIntegException;
}
