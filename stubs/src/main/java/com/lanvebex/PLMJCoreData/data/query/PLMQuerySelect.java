// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.PLMJCoreData.data.query;

import java.util.ArrayList;
import java.util.List;

/** What a navigation selects: entities of a customised type (and VPM type) of a modeler package, and their attributes.
 * The stand-in's navigation takes the types from the navigate relations and returns all attributes. */
public class PLMQuerySelect {
    private final String custoType, modelerPackage, baseType;
    private String vpmType;
    private final List<String> attributes = new ArrayList<>();

    public PLMQuerySelect(String custoType, String modelerPackage, String baseType) {
        this.custoType = custoType; this.modelerPackage = modelerPackage; this.baseType = baseType;
    }

    public void setVPMType(String vpmType) { this.vpmType = vpmType; }

    public void addAttribute(String attribute) { if (!attributes.contains(attribute)) attributes.add(attribute); }
}
