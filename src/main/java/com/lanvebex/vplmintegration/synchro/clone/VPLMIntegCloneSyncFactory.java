package com.lanvebex.vplmintegration.synchro.clone;

/**
 * Factory used to get clone Synchronizers
 *
 */
public final class VPLMIntegCloneSyncFactory
{
	/**
	 * Static access only.
	 */
	private VPLMIntegCloneSyncFactory() {}
	
 /**
  * Get the synchronizer for synchronizerType.
  * @param synchronizerType "MATRIX" : eng synchronizer, "VPLM" : vpm synchronizer.
  * @return The synchronizer
  */
 public static VPLMIntegCloneSyncItf getCloneSynchronizer(String synchronizerType) {
   // Matching is exact and case-sensitive. Any other value, including null, returns null.
   VPLMIntegCloneSyncItf ret = null;
   
   if ("MATRIX".equals(synchronizerType)) {
      ret = new VPLMIntegCloneSynchronizerENG();
   } else if ("VPLM".equals(synchronizerType)) {
      ret = new VPLMIntegCloneSynchronizerVPLM();
   }
   
   return ret;
 }
}
