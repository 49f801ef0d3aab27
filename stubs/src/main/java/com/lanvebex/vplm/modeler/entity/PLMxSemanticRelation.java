// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

/** One semantic relation of a PLM connection: role, semantic and the path of entities it points to. */
public class PLMxSemanticRelation {

    /** The path of a semantic relation, as PLMIDs. */
    public static final class EntityPath {
        private final String[] ids;
        EntityPath(String[] ids) { this.ids = ids; }
        public String[] getFullPathIDs() { return ids.clone(); }
    }

    private final String id, role, semantic;
    private final PLMxEntityDef[] path;

    PLMxSemanticRelation(String id, String role, String semantic, PLMxEntityDef target) {
        this.id = id;
        this.role = role;
        this.semantic = semantic;
        this.path = new PLMxEntityDef[] { target };
    }

    /** Id of the store connection holding this relation. */
    public String getId() { return id; }

    public String getRole() { return role; }

    public String getSemantic() { return semantic; }

    public PLMxEntityDef[] getPath() { return path.clone(); }

    public EntityPath getEntityPath() {
        String[] ids = new String[path.length];
        for (int i = 0; i < path.length; i++) ids[i] = path[i].getPLMIdentifier();
        return new EntityPath(ids);
    }
}
