// Stand-in for the host PLM platform API: a connection with the application layer's writes.
package com.calnera.apps.domain;

import java.util.Date;
import com.calnera.apps.domain.util.FrameworkException;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.Store;
import matrix.util.MatrixException;

public class DomainRelationship extends Relationship {
    public DomainRelationship(String id) { super(id); }

    /** The attribute must belong to the connection's type or to one of its interfaces. */
    public static void setAttributeValue(Context ctx, String relId, String attribute, String value) throws FrameworkException {
        try {
            new Relationship(relId).setAttributeValue(ctx, attribute, value);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** The flags say which of owner, organization and project change. */
    public void setOwnership(Context ctx, boolean setOwner, boolean setOrganization, boolean setProject, String owner,
            String organization, String project) throws FrameworkException {
        Store.Conn c = Store.db().conn(getName());
        if (c == null) throw new FrameworkException("Connection '" + getName() + "' does not exist");
        if (setOwner && owner != null) c.owner = owner;
        if (setOrganization && organization != null) c.organization = organization;
        if (setProject && project != null) c.project = project;
        c.modified = new Date();
    }
}
