package com.calnera.vplmintegrationitf.util;

import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import matrix.db.Context;

/**
 * Collects the messages and counters of a synchronization. With the report split by root, the
 * messages of each root id (a change action, ...) make their own report; otherwise they all go to
 * the one report "COLLAB_REPORT".
 */
public class VPLMIntegrationReporter {

    private static final String COLLAB_REPORT = "COLLAB_REPORT";
    private static final String MESSAGES      = "MESSAGES";
    private static final String SYNC_COUNTERS = "SYNC_COUNTERS";

    private static final String SYNCHRO_BUNDLE = "emxVPLMSynchroStringResource";

    private final boolean splitByRoot;
    private final boolean echo;
    private final Map<String, List<String>> messagesByRoot = new LinkedHashMap<String, List<String>>();
    private final Map<String, Integer> counters = new LinkedHashMap<String, Integer>();
    private final Map<String, Map<String, Integer>> syncCounters = new LinkedHashMap<String, Map<String, Integer>>();
    private final Set<String> rootIDs = new HashSet<String>();
    private String currentRootID = null;

    /** One report for everything, nothing echoed. */
    public VPLMIntegrationReporter() {
        this(false, false);
    }

    /**
     * @param splitByRoot one report per root id set with setCurrentRootID
     * @param echo        messages are also written to the standard output
     */
    public VPLMIntegrationReporter(boolean splitByRoot, boolean echo) {
        this.splitByRoot = splitByRoot;
        this.echo = echo;
    }

    // ---- messages ----

    /**
     * The message of the key in the bundle, with {0}, {1}, ... replaced by the arguments. The key
     * itself is given back when the bundle or the key is not found.
     */
    public static String getMessage(Context context, String bundle, String key, Object[] args) {
        if (null == key)
            return "";
        String pattern;
        try {
            Locale locale = (null == context || null == context.getLocale()) ? Locale.getDefault() : context.getLocale();
            pattern = ResourceBundle.getBundle(bundle, locale).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
        return (null == args || 0 == args.length) ? pattern : MessageFormat.format(pattern, args);
    }

    public static String getMessage(Context context, VPLMIntegrationConstants.NlsKey key, Object[] args) {
        return getMessage(context, SYNCHRO_BUNDLE, key.name(), args);
    }

    /** The title of the object when it has one, else its name. */
    public static String getTitleorName(VPLMBusObject busObject) {
        try {
            String title = busObject.getAttributeValue("Title");
            if (null != title && !title.isEmpty())
                return title;
            return busObject.getSelectableValue("name");
        } catch (Exception e) {
            return String.valueOf(busObject);
        }
    }

    /** The display name of a type: its translation when one is found, else the type name. */
    public static String getTranslatedtypeName(Context context, String typeName) {
        if (null == typeName)
            return null;
        String key = "emxFramework.Type." + typeName.replace(' ', '_');
        String translated = getMessage(context, "emxFrameworkStringResource", key, null);
        return key.equals(translated) ? typeName : translated;
    }

    /**
     * Adds the message of the key to the current report. Without a message for the key, the key
     * is reported followed by the arguments ("key: arg0, arg1").
     */
    public void addMessageToReport(Context context, Map resultHash, String bundle, String key, Object[] args) {
        String message = getMessage(context, bundle, key, args);
        if (null != key && key.equals(message) && null != args && args.length > 0) {
            StringBuilder text = new StringBuilder(key).append(": ");
            for (int i = 0; i < args.length; i++)
                text.append(i > 0 ? ", " : "").append(args[i]);
            message = text.toString();
        }
        reportMessage(context, message);
    }

    /** Adds a message to the current report. */
    public void reportMessage(Context context, String message) {
        if (null == message)
            return;
        currentMessages().add(message);
        if (echo)
            System.out.println(message);
    }

    // ---- roots ----

    public void setCurrentRootID(String rootID) {
        currentRootID = rootID;
        if (null != rootID)
            rootIDs.add(rootID);
    }

    /** True when this root id was already set as current root. */
    public boolean checkRootIDexist(String rootID) {
        return rootIDs.contains(rootID);
    }

    /**
     * The reports by root id ("COLLAB_REPORT" when not split by root, or for messages reported
     * before any root was set). Like the counters, the messages are those of the whole
     * synchronization, root after root, so that a caller merging the reports of several roots into
     * one map keeps every root's messages: each report maps "MESSAGES" to them, "SYNC_COUNTERS" to
     * operation -> type -> count, and NUM_PROCESSED, NUM_CREATED, ... to their counts.
     */
    public Map<String, Map<String, Object>> getDetailedMessageReport(Context context) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        List<String> messages = new ArrayList<String>();
        for (List<String> rootMessages : messagesByRoot.values())
            messages.addAll(rootMessages);
        for (String root : messagesByRoot.keySet()) {
            Map<String, Object> report = new LinkedHashMap<String, Object>(counters);
            report.put(SYNC_COUNTERS, copyOf(syncCounters));
            report.put(MESSAGES, new ArrayList<String>(messages));
            result.put(root, report);
        }
        return result;
    }

    // ---- counters ----

    /** Adds count to the counter of the operation (e.g. "Object created") for the type. */
    public void setSyncCounters(String operation, String typeName, int count) {
        syncCounters.computeIfAbsent(operation, k -> new LinkedHashMap<String, Integer>())
                .merge(String.valueOf(typeName), count, Integer::sum);
    }

    public void incrNumProcessed()         { increment("NUM_PROCESSED"); }
    public void incrNumCreated()           { increment("NUM_CREATED"); }
    public void incrNumUpdated()           { increment("NUM_UPDATED"); }
    public void incrNumDeleted()           { increment("NUM_DELETED"); }
    public void incrNumRequests()          { increment("NUM_REQUESTS"); }
    public void incrNumReqFailed()         { increment("NUM_REQ_FAILED"); }
    public void incrProductSize()          { increment("PRODUCT_SIZE"); }
    public void incrLogicalFeatureSize()   { increment("LOGICAL_FEATURE_SIZE"); }
    public void incrPrtSize()              { increment("PRT_SIZE"); }

    private void increment(String counter) {
        counters.merge(counter, 1, Integer::sum);
    }

    private List<String> currentMessages() {
        String root = (splitByRoot && null != currentRootID) ? currentRootID : COLLAB_REPORT;
        return messagesByRoot.computeIfAbsent(root, k -> new ArrayList<String>());
    }

    private static Map<String, Map<String, Integer>> copyOf(Map<String, Map<String, Integer>> map) {
        Map<String, Map<String, Integer>> copy = new LinkedHashMap<String, Map<String, Integer>>();
        for (Map.Entry<String, Map<String, Integer>> entry : map.entrySet())
            copy.put(entry.getKey(), new LinkedHashMap<String, Integer>(entry.getValue()));
        return copy;
    }
}
