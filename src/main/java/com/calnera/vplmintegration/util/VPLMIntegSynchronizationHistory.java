package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Access through VPLMIntegration to ENOVIA Synchronization History
 */
public class VPLMIntegSynchronizationHistory {
    /**
     * Adds a synchronize entry to the history of the given mapping connection.
     */
    public static void addSynchronizeHistoryToMappingRel(Context context, VPLMBusConnection busConnection) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel");
      try
      {
          String strHistory = "";
          // The physical id is the only argument and binds to $1 in the MQL command.
          String listHistArgs[] = {busConnection.getIdPhysical()};

          VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegParamObject.getSolutionName", "MqlUtil.mqlCommand" , context,  "modify connection $1 add history synchronize", listHistArgs[0]) ;
          // add a synchronize in the history of the connection
          strHistory = MqlUtil.mqlCommand(context, "modify connection $1 add history synchronize", listHistArgs);
          // This reports the raw MQL output. A FrameworkException skips it and is rethrown below,
          // so callers see that the history entry was not written.
          VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegParamObject.getSolutionName", "MqlUtil.mqlCommand" , strHistory) ;
          VPLMIntegTraceUtil.trace(context, "MQL result: "+strHistory);
      } catch (FrameworkException e) {
          throw new VPLMIntegException(e);
      }
      VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel");
    }

    /**
     * @return the time of the last synchronize entry, or null if there is none
     * @throws VPLMIntegException
     */
    public Date getLastSynchronizeTime(Context context) throws VPLMIntegException
    { 
     
     VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.getLastSynchronizeTime");
	 Date lastSync = null;
	 // extract LastTime

     if (!_SyncHistoryVector.isEmpty()) {
        // Entries are kept in the order the history dump returns them. The last one is taken as
        // the most recent synchronize.
        String entry = _SyncHistoryVector.get(_SyncHistoryVector.size() -  1); // keep last entry
        if (entry != null) {
          int posS = entry.indexOf("time:");
          int posE = entry.indexOf("comment:");
          // A marker at index 0 counts as missing. Kept entries start with "(synchronize)", so
          // neither marker can sit there.
          if((posS >0) && (posE >0)) {
            // The +6 skips "time:" and the character after it, and the -2 drops the two characters
            // before "comment:". With "time:" at 14 and "comment:" at 40, this yields characters
            // 20 to 37. If "comment:" is less than 8 characters past "time:", substring throws.
            String datePS = entry.substring(posS+ 6, posE -2);
            VPLMIntegTraceUtil.trace(context, "Last Sync @:"+datePS);
            
            if (!datePS.isEmpty()) {
              try {
                // The parse pattern comes from the context's date format, so it must match how the
                // server prints history times.
                lastSync = DateFormatUtil.initDateFormat(context).parse(datePS);
              } catch (MatrixException me) {
                throw new VPLMIntegException(me);
              } catch (ParseException pe) {
                throw new VPLMIntegException(pe);
              }
            }
          }
        }
      }
      VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.getLastSynchronizeTime");
	  return lastSync;
    }

    /**
     * Reads the synchronize entries from the history of the given connection.
     */
    public VPLMIntegSynchronizationHistory(Context context, VPLMBusConnection busConnection){
     VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.SynchronizeHistory");
        try
        {
            String strHistory = "";
            String listHistArgs[] = {busConnection.getIdPhysical() , "|"};

            VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizationHistory.VPLMIntegSynchronizationHistory", "MqlUtil.mqlCommand" , context,  "print connection $1 select history dump $2", listHistArgs[0], listHistArgs[1]) ;
            // Entries are dumped with "|" as separator, so a "|" inside an entry's own text would
            // split it into separate tokens.
            strHistory = MqlUtil.mqlCommand(context, "print connection $1 select history dump $2", listHistArgs);
            VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizationHistory.VPLMIntegSynchronizationHistory", "MqlUtil.mqlCommand" , strHistory) ;
            VPLMIntegTraceUtil.trace(context, "MQL result: "+strHistory);
            for (StringTokenizer strListDump = new StringTokenizer(strHistory, "|"); strListDump.hasMoreTokens();) {
              String sel = strListDump.nextToken();
              
              // Only synchronize events are kept. All other history events on the connection are
              // dropped here.
              if (sel.startsWith("(synchronize)")){
                _SyncHistoryVector.add(sel); // add history singular entries
              }
            }
        } catch (FrameworkException e) {
          // On failure the list stays empty, so getLastSynchronizeTime returns null rather than
          // throwing.
          e.printStackTrace();
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizationHistory.SynchronizeHistory");
    }

    /**
     * @return the mapping connection of the given object, or null if there is none
     */
    private static VPLMBusConnection getProjectionConnection(Context context, VPLMBusObject busObj) throws VPLMIntegException {
      VPLMBusConnection busCon = null;
      if (null == context)
        throw new IllegalArgumentException("invalid input ENOVIA context");
      if (null == busObj)
        throw new IllegalArgumentException("invalid input ENOVIA object");

      // The relation name is looked up per basic type from the "VPLMInteg-SynchParameters"
      // parameters of the "vplm" solution.
      VPLMIntegParamObject paramObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm") ;

      // get related VPLMs and access to history
      String relName = paramObj.getMappingRelationForBus(context, busObj.getBasicTypeName());
      boolean fromSide = true;
      // in case of a PLMCoreReference call return MatchesRel definition
      if(busObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE))
      {
        // A PLMCoreReference sits at the "to" end of the mapping relation, so its connections are
        // reached through incoming relations.
        fromSide = false;
      }
      Map relObjs = null;
      if(fromSide)
      {
        // return mapped objects when "ENOVIA" is the source
        relObjs = busObj.getOutgoingRelatedObjects(relName, null, null, null);
      }
      else
      {
        // return mapped objects when "ENOVIA" is the target
        // ENOVIA object is a PLMCoreReference
        relObjs = busObj.getIngoingRelatedObjects(relName, null, null, null);
      }

      if (null != relObjs && !relObjs.isEmpty()) {
        // Only the first related object and the first connection in its set are used. With several
        // matches, which one wins depends on the map's and set's iteration order.
        Map.Entry entry = (Map.Entry) relObjs.entrySet().iterator().next();
        // This cast assumes each map value is a set of connections to that related object.
        Set<VPLMBusConnection> mappingRels = (Set<VPLMBusConnection>) entry.getValue();
        if (!mappingRels.isEmpty()) {
          busCon = mappingRels.iterator().next();
        }
      }
      return (busCon);
    }

    /**
     * @return true if a mapping connection was found and its history updated
     */
    static public boolean updateSynchronizationTimestamp(Context context, VPLMBusObject busObj) throws VPLMIntegException
    {
      // get and create SynchronizationHistory
      boolean ok = false;
      if (null == context)
        throw new IllegalArgumentException("invalid input ENOVIA context");
      if (null == busObj)
        throw new IllegalArgumentException("invalid input ENOVIA object");

      VPLMBusConnection busCon = getProjectionConnection(context, busObj);
      // True means a mapping connection was found and its history written. A failed history write
      // throws instead of returning.
      if(null != busCon)
      {
        VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel(context, busCon);
        ok = true;
      }
      return ok;
    }

    /**
     * @return the last synchronization time, falling back to the connection's
     *         originated time if requested, or null
     */
    static public Date getSynchronizationTimestamp(Context context, VPLMBusObject busObj, boolean useDefaultCreatedTimestamp) throws VPLMIntegException
    {
      // get and create SynchronizationHistory
      if (null == context)
        throw new IllegalArgumentException("invalid input ENOVIA context");
      if (null == busObj)
        throw new IllegalArgumentException("invalid input ENOVIA object");

      Date lastSync = null;
      VPLMBusConnection busCon = getProjectionConnection(context, busObj);
      // With no mapping connection, null is returned whatever useDefaultCreatedTimestamp says.
      if(null != busCon)
      {
        VPLMIntegSynchronizationHistory synchHist = new VPLMIntegSynchronizationHistory(context, busCon);
        lastSync = synchHist.getLastSynchronizeTime(context);
        // This fallback also applies when the last synchronize entry lacks the time or comment
        // markers or has an empty date.
        if(null == lastSync && useDefaultCreatedTimestamp)
        {
          try {
            // The connection's "originated" value is parsed with the same context date format as
            // history entries.
            lastSync = DateFormatUtil.initDateFormat(context).parse(busCon.getSelectableValue("originated"));
          } catch (ParseException pe) {
            throw new VPLMIntegException(pe);
          } catch (MatrixException e) {
            throw new VPLMIntegException(e);
          }
        }

      }
      return lastSync;
    }

    // Members
    final private List<String> _SyncHistoryVector = new ArrayList<>();
}
