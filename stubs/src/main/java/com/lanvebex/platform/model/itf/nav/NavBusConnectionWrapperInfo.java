// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;

import java.util.Hashtable;
import java.util.Set;

/** What is needed to create a connection between two objects: ends, relationship names (none: the modeler's), attribute values. */
public class NavBusConnectionWrapperInfo {
    private final INavBusObject from, to;
    private final Set<String> relNames;
    private final Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes;

    public NavBusConnectionWrapperInfo(INavBusObject from, INavBusObject to, Set<String> relNames,
                                       Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes, Set<INavBusConnection> connections) {
        this.from = from; this.to = to; this.relNames = relNames; this.attributes = attributes;
    }

    public INavBusObject getiConnectionFrom() { return from; }
    public INavBusObject getiConnectionTo() { return to; }
    public Set<String> getRelNames() { return relNames; }
    public Hashtable<IPLMDictionaryPublicAttributeItf, Object> getAttributes() { return attributes; }
}
