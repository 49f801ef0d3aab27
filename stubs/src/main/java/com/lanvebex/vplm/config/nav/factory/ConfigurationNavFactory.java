// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.modeler.ConfigurationModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IConfiguredEntityNavModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IFilterableNavModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

public class ConfigurationNavFactory {
    public ConfigurationNavFactory() { }

    /** The modeler reading the configuration of items; null without a session. */
    public IConfiguredEntityNavModeler getConfiguredEntityNavModeler(PLMCoreModelerSession session) {
        return session == null ? null : new ConfigurationModeler();
    }

    public IFilterableNavModeler getFilterableNavModeler(PLMCoreModelerSession session) {
        return session == null ? null : new ConfigurationModeler();
    }
}
