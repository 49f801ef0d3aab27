// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.plm.config.modelersMediatorItf;

import java.lang.reflect.InvocationTargetException;

public class IConfigSynchronizeServicesFactory {

    private static final String IMPLEMENTATION = "com.lanvebex.vplm.config.services.ConfigSynchronizeServices";

    /** A new instance of the configuration synchronisation services registered on the platform. */
    public static IConfigSynchronizeServices getSynchronizationServices() throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return (IConfigSynchronizeServices) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
    }
}
