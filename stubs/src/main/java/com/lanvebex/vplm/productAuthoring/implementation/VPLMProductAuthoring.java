// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
// Configuration filters, in the plainest form: a filter reaches the expand as its query-language text
// "CONFIG_FILTER <plmid> COMPILED_FORM(x'<compiled form>')"; the compiled form is the physical ids of the models the
// filter selects, written one after the other (32 hex digits each). An instance with no effectivity is kept; an instance
// with an effectivity (ConfigData.effectivity) is kept when one of the models its expression refers to (ConfigData.models)
// is selected by every filter given. An instance left out is not expanded, nor what is under it.
package com.lanvebex.vplm.productAuthoring.implementation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.vplm.config.modeler.ConfigData;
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

    private static final Pattern COMPILED_FORM = Pattern.compile("COMPILED_FORM\\(x'([0-9A-Fa-f]*)'\\)");

    /** Expands to depth levels (-1: all); mode 1 follows reference instances only, otherwise representation instances too. */
    public PLMxJExpandSet expand(String plmid, int depth, int mode) throws PLMxModelerException {
        return expand(plmid, new ArrayList<>(), depth, mode);
    }

    /** The same through configuration filters (the rule at the top of the file). */
    public PLMxJExpandSet expand(String plmid, IPLMExpandFilter[] filters, int depth, int mode) throws PLMxModelerException {
        List<Set<String>> selected = new ArrayList<>();
        if (filters != null)
            for (IPLMExpandFilter f : filters) {
                Matcher m = COMPILED_FORM.matcher(f.toPLMQLFormat(new HashMap<>()));
                String form = m.find() ? m.group(1).toUpperCase() : "";
                Set<String> models = new HashSet<>();
                for (int i = 0; i + 32 <= form.length(); i += 32) models.add(form.substring(i, i + 32));
                selected.add(models);
            }
        return expand(plmid, selected, depth, mode);
    }

    private PLMxJExpandSet expand(String plmid, List<Set<String>> selected, int depth, int mode) throws PLMxModelerException {
        Store.Elem root = PLMIDService.elemOf(plmid);
        if (!(root instanceof Store.Obj)) throw new PLMxModelerException("No reference for " + plmid);
        PLMxExpandNode node = new PLMxExpandNode(PLMIDService.plmidOf(root), null, null, false);
        Set<String> path = new HashSet<>();
        path.add(root.id);
        expand(node, root.id, depth, mode, path, selected);
        return new PLMxJExpandSet(node);
    }

    /** True when every filter keeps the instance: it has no effectivity, or one of its models is selected. */
    private static boolean kept(Store.Conn c, List<Set<String>> selected) {
        String effectivity = ConfigData.effectivity(c);
        if (effectivity.isEmpty()) return true;
        for (Set<String> models : selected) {
            boolean any = false;
            for (String model : ConfigData.models(effectivity)) any |= models.contains(model.toUpperCase());
            if (!any) return false;
        }
        return true;
    }

    private void expand(PLMxExpandNode node, String id, int depth, int mode, Set<String> path, List<Set<String>> selected) {
        if (depth == 0) return;
        for (Store.Conn c : Store.db().connections(id, true)) {
            String core = PLMDictionaryServices.coreType(c.type);
            boolean rep = "PLMCoreRepInstance".equals(core);
            if (!"PLMCoreInstance".equals(core) && !(rep && mode != 1)) continue;
            Store.Elem child = Store.db().find(c.to);
            if (child == null || !kept(c, selected)) continue;
            Object name = PLMxEntityDef.of(c).getAttributes().get("PLM_ExternalID");
            PLMxExpandNode n = new PLMxExpandNode(PLMIDService.plmidOf(child), PLMIDService.plmidOf(c), name == null ? "" : name.toString(), rep);
            node.addChild(n);
            if (!rep && path.add(child.id)) {
                expand(n, child.id, depth < 0 ? depth : depth - 1, mode, path, selected);
                path.remove(child.id);
            }
        }
    }
}
