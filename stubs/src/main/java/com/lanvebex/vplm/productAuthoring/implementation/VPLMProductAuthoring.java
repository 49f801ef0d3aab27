// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.productAuthoring.implementation;

import java.util.HashSet;
import java.util.Set;

import com.lanvebex.vplm.data.PLMxExpandNode;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.interfaces.IPLMExpandFilter;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Store;

/** The product structure modeler: expands a reference through its instances. */
public class VPLMProductAuthoring extends PLMCoreAbstractModeler implements IPLMCoreExpand {

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        return PLMxMxIntSecurityToken.token;
    }

    @Override
    public String getModelerPackageName() {
        return "PRODUCTCFG";
    }

    @Override
    public String getModelerName() {
        return "VPLMProductAuthoring";
    }

    /** Expands to depth levels (-1: all); mode 1 follows reference instances only, otherwise representation instances too. */
    public PLMxJExpandSet expand(String plmid, int depth, int mode) throws PLMxModelerException {
        Store.Elem root = PLMIDService.elemOf(plmid);
        if (!(root instanceof Store.Obj)) throw new PLMxModelerException("No reference for " + plmid);
        PLMxExpandNode node = new PLMxExpandNode(PLMIDService.plmidOf(root), null, null, false);
        Set<String> path = new HashSet<>();
        path.add(root.id);
        expand(node, root.id, depth, mode, path);
        return new PLMxJExpandSet(node);
    }

    /** The filters are configuration filters; the stand-in keeps every instance (no configuration data to evaluate). */
    public PLMxJExpandSet expand(String plmid, IPLMExpandFilter[] filters, int depth, int mode) throws PLMxModelerException {
        return expand(plmid, depth, mode);
    }

    private void expand(PLMxExpandNode node, String id, int depth, int mode, Set<String> path) {
        if (depth == 0) return;
        for (Store.Conn c : Store.db().connections(id, true)) {
            String core = PLMDictionaryServices.coreType(c.type);
            boolean rep = "PLMCoreRepInstance".equals(core);
            if (!"PLMCoreInstance".equals(core) && !(rep && mode != 1)) continue;
            Store.Elem child = Store.db().find(c.to);
            if (child == null) continue;
            Object name = PLMxEntityDef.of(c).getAttributes().get("PLM_ExternalID");
            PLMxExpandNode n = new PLMxExpandNode(PLMIDService.plmidOf(child), PLMIDService.plmidOf(c), name == null ? "" : name.toString(), rep);
            node.addChild(n);
            if (!rep && path.add(child.id)) {
                expand(n, child.id, depth < 0 ? depth : depth - 1, mode, path);
                path.remove(child.id);
            }
        }
    }
}
