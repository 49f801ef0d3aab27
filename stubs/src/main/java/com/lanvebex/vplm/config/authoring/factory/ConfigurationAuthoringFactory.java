// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.authoring.factory;

import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IFilterableAuthoringModeler;
import com.lanvebex.vplm.config.modeler.ConfigurationModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

public class ConfigurationAuthoringFactory {
    public ConfigurationAuthoringFactory() { }

    /** The modeler writing the configuration of items; null without a session. */
    public IConfiguredEntityAuthoringModeler getConfiguredEntityAuthoringModeler(PLMCoreModelerSession session) {
        return session == null ? null : new ConfigurationModeler();
    }

    public IFilterableAuthoringModeler getFilterableAuthoringModeler(PLMCoreModelerSession session) {
        return session == null ? null : new ConfigurationModeler();
    }
}
