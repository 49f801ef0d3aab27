// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.NavBus;
import com.lanvebex.platform.model.itf.IOxidService;

public final class IdentificationServicesProvider {
    private static final IOxidService OXIDS = (ctx, physicalId) -> NavBus.oxidOf(NavBus.find(physicalId));

    private IdentificationServicesProvider() { }

    public static IOxidService getOxidService() { return OXIDS; }
}
