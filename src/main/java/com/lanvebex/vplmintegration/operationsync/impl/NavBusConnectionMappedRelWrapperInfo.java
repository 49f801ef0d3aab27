/*
 * Extends the base connection wrapper with three extra values: a connection fixed at construction,
 * a parent object set later, and a string-to-string attribute map.
 */
package com.lanvebex.vplmintegration.operationsync.impl;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBusConnectionWrapperInfo;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class NavBusConnectionMappedRelWrapperInfo extends NavBusConnectionWrapperInfo {

	/**
	 * The first five arguments go unchanged to the parent constructor, and only conn is kept here.
	 */
	public NavBusConnectionMappedRelWrapperInfo(INavBusObject fromObj,INavBusObject toObj, Set<String> relNames,Hashtable<IPLMDictionaryPublicAttributeItf,Object> atts,Set<INavBusConnection> connSet,INavBusConnection conn) {
		super(fromObj,toObj,relNames,atts,connSet);
		this.iWebConn = conn;
	}

	/**
	 * No setter exists, so this reference stays as given to the constructor.
	 */
	private INavBusConnection iWebConn;

	/**
	 * @return the iWebConn
	 */
	public INavBusConnection getiWebConn() {
		return iWebConn;
	}
	/**
	 * Null until setParentObject is called.
	 */
	private INavBusCollabObject parentObject;

	/**
	 * @return the parentObject
	 */
	public INavBusCollabObject getParentObject() {
		return parentObject;
	}

	/**
	 * @param parentObject the parentObject to set
	 */
	public void setParentObject(INavBusCollabObject parentObject) {
		this.parentObject = parentObject;
	}

	/**
	 * Starts as an empty Hashtable, which rejects null keys and values. The getter hands out this
	 * live map, so callers' puts change this object. The setter swaps the reference without
	 * copying.
	 */
	private Map<String, String> vpmRefInstanceAtts = new Hashtable<String, String>();

	/**
	 * @return the vpmRefInstanceAtts
	 */
	public Map<String, String> getVpmRefInstanceAtts() {
		return vpmRefInstanceAtts;
	}

	/**
	 * @param vpmRefInstanceAtts the vpmRefInstanceAtts to set
	 */
	public void setVpmRefInstanceAtts(Map<String, String> vpmRefInstanceAtts) {
		this.vpmRefInstanceAtts = vpmRefInstanceAtts;
	}

}
