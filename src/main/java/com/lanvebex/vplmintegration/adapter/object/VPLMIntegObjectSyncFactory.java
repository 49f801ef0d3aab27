/*
 * Builds the adapter that synchronizes one object. A controlling-object finder supplies the
 * control status, the mapped object and the controlling object. The change-control flag comes from
 * the change utility, and the subgraph's "entityCreatedUnderCA" list can also set it. The status,
 * compared without case, picks the adapter: WEB gives the ENG adapter, VPLM the VPM adapter and
 * DEC the DEC adapter. The adapter receives the controlling object as the object to synchronize,
 * and any other status returns null.
 */
package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegControllingObjectFinder;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public final class VPLMIntegObjectSyncFactory
{
    public VPLMIntegObjectSyncInterface getObjectSyncAdapter(Context context,VPLMBusObject objToSync,VPLMBusObject filterOnObjToSync,boolean bEnableEngineeringCatalogPublish, Map<String, List<VPLMBusEntity>> mSubGraph) throws VPLMIntegException
    {
      VPLMIntegTraceUtil.trace(context, "VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");
      
      VPLMIntegObjectSyncAdapter VPLMIntegObjectSynchronizerAdapter=null;	
      
      VPLMIntegControllingObjectFinder business_finder=new VPLMIntegControllingObjectFinder(); 
      
      Map controllingObjectMap=business_finder.getControllingBOStatusMap(context,objToSync,filterOnObjToSync);
      String controlStatus=(String)controllingObjectMap.get("CONTROL_STATUS");
      VPLMBusObject mappedObjToSync=(VPLMBusObject)controllingObjectMap.get("MAPPED_BUSINESS_OBJECT");
      VPLMBusObject controllingObjToSync=(VPLMBusObject)controllingObjectMap.get("CONTROLLING_BO");

      Set setForCA = new HashSet(1);
      setForCA.add(objToSync);

      // A one-element set is checked, and the object counts as change-controlled only if the
      // returned collection contains it.
      boolean isObjectCA = VPLMIntegChangeUtil.getChangeControlStatusFromList(context, setForCA).contains(objToSync);
      //for children received, we need also to know if they should be considered as under CA
      if (null != mSubGraph && !mSubGraph.isEmpty()) {
    	// Example: objToSync appears in the subgraph's entityCreatedUnderCA list, so isObjectCA
    	// becomes true even when the change utility did not report it.
    	List<VPLMBusEntity> childrenObjectsUnderCA = mSubGraph.get("entityCreatedUnderCA");
    	if (null != childrenObjectsUnderCA && childrenObjectsUnderCA.contains(objToSync)) {
    		isObjectCA = true;
    	}

      }

           
     if(controlStatus.equalsIgnoreCase("WEB")){
   	   // The phantom test differs per branch: isPhantomInENG for WEB, isPhantomInVPLM for VPLM,
   	   // and always false for DEC.
   	   boolean isPhantom=VPLMIntegSynchronizerObject.isPhantomInENG(objToSync);
   	   VPLMIntegObjectSynchronizerAdapter=new VPLMIntegObjectSyncAdapterENG(
   			   controllingObjToSync,mappedObjToSync,filterOnObjToSync,isPhantom,isObjectCA);
      }
      else if(controlStatus.equalsIgnoreCase("VPLM")){
   	   boolean isPhantom=VPLMIntegSynchronizerObject.isPhantomInVPLM(objToSync);
   	   // Only the VPM adapter receives the engineering catalog publish flag.
   	   VPLMIntegObjectSynchronizerAdapter=new VPLMIntegObjectSyncAdapterVPM(
   			   controllingObjToSync,mappedObjToSync,filterOnObjToSync,isPhantom, isObjectCA,bEnableEngineeringCatalogPublish);
      }
      else if(controlStatus.equalsIgnoreCase("DEC")){
    	  VPLMIntegObjectSynchronizerAdapter=new VPLMIntegObjectSyncAdapterDEC(controllingObjToSync,mappedObjToSync,filterOnObjToSync,false);
        }

      
       VPLMIntegTraceUtil.trace(context, "VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");
       
       // Null when the control status matches none of WEB, VPLM or DEC.
       return VPLMIntegObjectSynchronizerAdapter;
      }
    }
