package com.calnera.vplmintegration.util;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * Transfer of the design control between the two sides: a VPM reference or instance is "VPLM
 * controlled" when the VPM side authors it.
 */
public final class VPLMIntegControlTransferUtil {

	private VPLMIntegControlTransferUtil() {
	}

	/**
	 * Sets the VPLM control of the VPM objects, and of the connections when some are given, to
	 * vplmControlled. Only the ones whose control differs are written; the structure cache, when
	 * ready, is updated the same way (and, on removal, the target nodes of the objects too).
	 */
	public static void modifyDesignControl(Context context, VPLMIntegParamObject paramObject, Set<INavBusObject> objects,
			Set<INavBusConnection> connections, boolean vplmControlled) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegControlTransferUtil.modifyDesignControl " + vplmControlled);
		final String value = Boolean.toString(vplmControlled).toUpperCase();
		final boolean cacheReady = MdNavBusCollabFactory.isStructCacheReady(context);

		if (null != objects) {
			for (INavBusObject navObject : objects) {
				VPLMBusObject busObject;
				try {
					busObject = new VPLMBusObject(context, navObject);
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				}
				if (VPMUtil.isVPMControlledObject(context, busObject) == vplmControlled)
					continue;
				busObject.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, value);
				if (cacheReady) {
					INavBusCollabObject collabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
							busObject.getBasicTypeName(), busObject.getIdPhysical());
					if (null != collabObject) {
						collabObject.setDesignedControlled(vplmControlled);
						List<INavBusCollabObject> targets = vplmControlled ? null : collabObject.getTargetNodes();
						if (null != targets)
							for (INavBusCollabObject target : targets)
								target.setDesignedControlled(false);
					}
				}
			}
		}

		if (null != connections) {
			for (INavBusConnection navConnection : connections) {
				VPLMBusConnection busConnection;
				try {
					busConnection = new VPLMBusConnection(context, navConnection);
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				}
				if (VPMUtil.isVPMControlledConnection(context, paramObject, busConnection) == vplmControlled)
					continue;
				busConnection.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED, value);
				if (cacheReady) {
					INavBusCollabConnection collabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context,
							busConnection.getBasicTypeName(), busConnection.getIdPhysical());
					if (null != collabConnection)
						collabConnection.setDesignedControlled(vplmControlled);
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegControlTransferUtil.modifyDesignControl");
	}
}
