// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.nav.interfaces.modeler;

import java.util.List;

import matrix.db.Context;

public interface IConfiguredEntityNavModeler {
    /** Physical ids of the models attached to the item. */
    List<String> getAttachedModels(Context context, String itemId) throws Exception;
}
