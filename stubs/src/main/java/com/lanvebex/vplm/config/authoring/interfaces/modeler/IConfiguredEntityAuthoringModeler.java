// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.authoring.interfaces.modeler;

import java.util.List;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import matrix.db.Context;

public interface IConfiguredEntityAuthoringModeler {
    void attachModels(Context context, String itemId, List<String> modelIds) throws Exception;

    void detachModels(Context context, String itemId, List<String> modelIds) throws Exception;

    void enableCriteria(Context context, String itemId, ConfigurationConstants.Criteria criteria) throws Exception;
}
