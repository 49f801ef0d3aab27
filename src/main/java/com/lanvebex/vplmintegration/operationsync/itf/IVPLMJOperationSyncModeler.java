/*
 * Declares the callbacks of the operation synchronization for object create, revise, minor revise,
 * clone and generic modify, and for navigation relationship add, replace, remove and generic
 * modify. Most kinds come in pairs: the autoSynchronize form takes the selected object infos as a
 * Hashtable and the autoSynch form takes them as a String, with the same objects in both. The
 * exception is autoSynchNavRelRemove, which has only the String form. Every method returns an int
 * and may throw any Exception.
 */
package com.lanvebex.vplmintegration.operationsync.itf;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Entry points of the operation synchronization (implemented by VPLMJOperationSyncModeler): the
 * platform calls them after each coarse-grained operation on the objects listed.
 */
public interface IVPLMJOperationSyncModeler {

    int autoSynchronizeObjectCreate(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchObjectCreate(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeObjectRevise(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchObjectRevise(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeObjectMinorRevise(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchObjectMinorRevise(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeObjectClone(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchObjectClone(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeObjectGenericModifyObject(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchObjectGenericModifyObject(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeNavRelAdd(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchNavRelAdd(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;

    /**
     * Replace passes its objects as a String-to-String map instead of a list.
     */
    int autoSynchronizeNavRelReplace(Context context, Map<String, String> businessObjectList,Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchNavRelReplace(Context context, Map<String, String> businessObjectList, String mSelectObjInfos) throws Exception;

    /**
     * The plural remove maps each String key to a list of Strings, so one key can carry several
     * values.
     */
    int autoSynchronizeNavRelsRemove(Context context, Map<String, List<String>> businessObjectList,Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchNavRelsRemove(Context context, Map<String, List<String>> businessObjectList, String mSelectObjInfos) throws Exception;

    /**
     * The singular remove maps each key to one String and has no Hashtable counterpart in this
     * interface.
     */
    int autoSynchNavRelRemove(Context context, Map<String, String> businessObjectList, String mSelectObjInfos) throws Exception;

    int autoSynchronizeNavRelGenericModify(Context context, List<String> businessObjectList, Hashtable<String, Object> mSelectObjInfos) throws Exception;

    int autoSynchNavRelGenericModify(Context context, List<String> businessObjectList, String mSelectObjInfos) throws Exception;
}
