// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changedependencies.servicesimpl;

import java.util.*;

import com.lanvebex.enovia.changedependencies.interfaces.*;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Dependencies between changes, read from the connections of the data: "Change Stacking" from one change to
 * another (a stacking link), "Change Breakdown" from a change order to the changes it is decomposed into.
 */
public class ChangeDependenciesGraph implements IChangeDependenciesGraph {

    static final String REL_STACKING = "Change Stacking";
    static final String REL_DECOMPOSITION = "Change Breakdown";

    private final Map<String, IChangeDependenciesGraphNode> nodes = new LinkedHashMap<>();
    private final Map<String, List<String>> children = new HashMap<>();

    public static IChangeDependenciesGraph retrieve(Context context, String changeId, int depth) throws Exception {
        Store db = Store.db();
        Store.Obj start = db.obj(changeId);
        if (start == null) throw new Exception("No change " + changeId);
        ChangeDependenciesGraph g = new ChangeDependenciesGraph();
        Map<String, Integer> level = new HashMap<>(Map.of(start.physicalid, 0));
        Deque<Store.Obj> todo = new ArrayDeque<>(List.of(start));
        while (!todo.isEmpty()) {
            Store.Obj o = todo.poll();
            Map<String, IChangeDependencyLink> stacking = new LinkedHashMap<>();
            List<Store.Conn> links = new ArrayList<>(db.connections(o.id, true));
            links.addAll(db.connections(o.id, false));
            for (Store.Conn c : links) {
                boolean stack = db.isKindOf(c.type, REL_STACKING), decomp = db.isKindOf(c.type, REL_DECOMPOSITION);
                Store.Obj from = db.obj(c.from), to = db.obj(c.to);
                if (!stack && !decomp || from == null || to == null) continue;
                if (stack) stacking.put(c.physicalid, new Link(from.physicalid, to.physicalid));
                else if (from == o) g.children.computeIfAbsent(o.physicalid, k -> new ArrayList<>()).add(to.physicalid);
                Store.Obj other = from == o ? to : from;
                int l = level.get(o.physicalid) + 1;
                if (!level.containsKey(other.physicalid) && (depth <= 0 || l <= depth)) {
                    level.put(other.physicalid, l);
                    todo.add(other);
                }
            }
            g.nodes.put(o.physicalid, () -> stacking);
        }
        return g;
    }

    public Map<String, IChangeDependenciesGraphNode> getNodes() { return nodes; }

    public List<String> getAllChgDecompositionLeafsPidFromId(String changeId) {
        Store.Obj o = Store.db().obj(changeId);
        List<String> leaves = new ArrayList<>();
        if (o != null) leaves(o.physicalid, leaves, new HashSet<>());
        return leaves;
    }

    private void leaves(String pid, List<String> out, Set<String> seen) {
        if (!seen.add(pid)) return;
        List<String> below = children.getOrDefault(pid, List.of());
        if (below.isEmpty() && !out.contains(pid)) out.add(pid);
        for (String c : below) leaves(c, out, seen);
    }

    private record Link(String from, String to) implements IChangeDependencyLink {
        public String getLinkFromId() { return from; }
        public String getLinkToId() { return to; }
    }
}
