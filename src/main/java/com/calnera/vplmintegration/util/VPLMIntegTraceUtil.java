/*
 * Routes integration trace output to three places: an SLF4J logger named "SYNC", the matrix
 * Context trace channel "sync", and standard output when the environment's sync-debug flag is set.
 * trace writes every message to the logger and, given a context, to the channel. traceMethodCall
 * and traceMethodReturn format an external call or its result and write it only when the context's
 * "sync" trace is on. Failures inside tracing are swallowed so they never reach the caller.
 */
package com.calnera.vplmintegration.util;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class VPLMIntegTraceUtil
{
  public static final String  SYNC_TRACE_TYPE         = "sync";
  public static final String  SYNC_TRACE_TYPE_SLF4J   = "SYNC";

  static private final XLogger LOGGER = XLoggerFactory.getXLogger(SYNC_TRACE_TYPE_SLF4J);
  
  private VPLMIntegTraceUtil() {
  }
  
  static public boolean isOldTracingActive(Context context){
    return VPLMIntegrationEnvVariable.isSyncDebugActivate(context);
  }
  
  /**
   * A null context counts as inactive, so the call and return tracers write nothing without one.
   */
  static private boolean isTracingActive(Context context){
    return null != context ? context.checkTrace(SYNC_TRACE_TYPE) : false;
  }
  
  static public void trace(Context context, String message){
    
    // The level is picked by a case-insensitive substring match: "ERROR: x" logs at error, a
    // message with "warn" but no "error" logs at warn, and everything else, including a null
    // message, logs at trace.
    if(null != message && message.toLowerCase().contains("error")){
      LOGGER.error(message);
    }
    else if(null != message && message.toLowerCase().contains("warn")){
      LOGGER.warn(message);
    }
    else {
      LOGGER.trace(message);
    }
    
    if (null != context) {
      try {
        context.printTrace(SYNC_TRACE_TYPE,message);
      } catch (MatrixException e) {
        
      }
    }
    if(VPLMIntegrationEnvVariable.isSyncDebugActivate(context))
    {
      System.out.println(".."+message);
    }
  }

  static public void traceMethodCall(Context context, String clientMethod, String serverMethod, Object... args) {
    try {
      if (isTracingActive(context)) {
        // For client "A", server "B" and args "x","y" this builds "[EXT_CALL] A=>B(x,y)"; a null
        // varargs array gives "(null)" and no args gives "()".
        StringBuffer sb = new StringBuffer("[EXT_CALL] "+clientMethod+"=>"+serverMethod);
        sb.append('(');
        if (args == null) {
          sb.append("null");
        } else if (args.length > 0) {
          sb.append(args[0]);
          for (int i = 1; i < args.length; i++) {
            sb.append(',');
            sb.append(args[i]);
          }
        }
        sb.append(')');

        context.printTrace(SYNC_TRACE_TYPE,sb.toString());
        LOGGER.debug(sb.toString());

      }
    } catch(Exception e) {
      // ignore
    }
  }  
  static public void traceMethodReturn(Context context, String clientMethod, String serverMethod, Object... result) {
    try {
      if (isTracingActive(context)) {
        // Uses the same layout as traceMethodCall but with "<=" and braces, e.g. "[EXT_RETURN]
        // A<=B{r}".
        StringBuffer sb = new StringBuffer("[EXT_RETURN] "+clientMethod+"<="+serverMethod);
        sb.append('{');
        if (result == null) {
          sb.append("null");
        } else if (result.length > 0) {
          sb.append(result[0]);
          for (int i = 1; i < result.length; i++) {
            sb.append(',');
            sb.append(result[i]);
          }
        }
        sb.append('}');
        context.printTrace(SYNC_TRACE_TYPE, sb.toString());
        LOGGER.debug(sb.toString());
      }
    } catch(Exception e) {
      // ignore
    }
  }
  
  static public void printStackTrace(Context context, Throwable t) {
    try {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      trace(context, sw.toString());
    }catch(Exception e) {
      // ignore
    }
  }
  
  static public boolean isTraceActive(Context context){
    // Without a context, only the logger's debug level and the environment flag decide; with one,
    // the context's "sync" trace can also turn tracing on.
    return null == context ? LOGGER.isDebugEnabled() || isOldTracingActive(context) : isOldTracingActive(context) || context.checkTrace(SYNC_TRACE_TYPE.toLowerCase(Locale.ENGLISH)) || LOGGER.isDebugEnabled();
  }
}
