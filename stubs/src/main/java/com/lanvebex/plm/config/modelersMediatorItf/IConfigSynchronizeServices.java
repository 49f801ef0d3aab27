// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.plm.config.modelersMediatorItf;

import java.util.List;

import com.lanvebex.vplm.config.services.ConfigSynchronizeServices;

import matrix.db.Context;

public interface IConfigSynchronizeServices {

    ConfigSynchronizeServices.SyncCfgReport SynchronizeConfiguration(Context context,
            List<ConfigSynchronizeServices.SyncMapCfgDataRel> relationshipsList,
            List<ConfigSynchronizeServices.SyncMapCfgDataBus> businessObjectList) throws Exception;

    ConfigSynchronizeServices.SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context,
            List<ConfigSynchronizeServices.SyncMapCfgDataRel> relationshipsList,
            List<ConfigSynchronizeServices.SyncMapCfgDataBus> businessObjectList, String changeId) throws Exception;
}
