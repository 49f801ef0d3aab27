package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 * Queries revisions sharing one versionid and picks one by its numeric majororder.
 */
public class SingleRevisionSynchronizationUtil {

	/**
	 * retrieve the version the closest succeding revision of the provide bus item
	 *
	 * @param sessionDatas : session
	 * @param versionId : the versionid of the 6WTag
	 * @param busTypeName : the type of the 6WTag
	 * @param majorrevisionorder : the major order to start after
	 * @return : the succeding revision id, or an empty string if none
	 * @throws VPLMIntegException : if the query failed
	 */
	public static String getAfterBO(VPLMIntegCollaborationSession sessionDatas, String versionId, String busTypeName, int majorrevisionorder) throws VPLMIntegException {
		String revBO = "";
		try {
			StringList slSelect = new StringList();
			slSelect.add("id");
			slSelect.add("majororder");
			Query revQuery = new Query();
			revQuery.setBusinessObjectType(busTypeName);
			revQuery.setWhereExpression("versionid == " + versionId + " and majororder > " + majorrevisionorder);

			QueryIterator revQueryItr = revQuery.getIterator(sessionDatas.getContext(), slSelect, (short) 0);
			try {
			// -1 marks no match yet; the loop keeps the smallest order above the start, e.g. start
			// 2 with orders 5, 3, 7 gives 3.
			int closest = -1;

			if(revQueryItr != null && revQueryItr.hasNext()){
				while (revQueryItr.hasNext()) {
					BusinessObjectWithSelect busRev = revQueryItr.next();
					if (busRev != null) {
						// A non-numeric majororder throws here and comes out as a
						// VPLMIntegException.
						int revOrder = Integer.valueOf((String) busRev.getSelectData("majororder"));
						// The order is checked again here as well as in the where clause.
						if ((closest == -1 || (revOrder < closest)) && revOrder > majorrevisionorder){
							closest = revOrder;
							revBO = (String) busRev.getSelectData("id");
						}
					}
				}
			}else{
				VPLMIntegTraceUtil.trace(sessionDatas.getContext(), " NO previous revision");
			}//end else
			} finally {
				revQuery.close(sessionDatas.getContext());
				if(null != revQueryItr) {
					revQueryItr.close();
				}
			}
		} catch (final Exception arg3) {
			VPLMIntegTraceUtil.trace(sessionDatas.getContext(), "Exception: " + arg3.toString());
			throw new VPLMIntegException(arg3.getMessage());
		}
		return revBO;
	}

	/**
	 * retrieve the last VPLM version for the revisions found
	 *
	 * @param sessionDatas : session
	 * @param versionId : the versionid of the 6WTag
	 * @param busTypeName : the type of the 6WTag
	 * @return : the revision with the highest major order, or null if none
	 * @throws VPLMIntegException : if the query failed
	 */
	public static VPLMBusObject getLastVPLMVersionBO(VPLMIntegCollaborationSession sessionDatas, String versionId, String busTypeName) throws VPLMIntegException {
		VPLMBusObject revenovbo = null;
		try {
			StringList slSelect = new StringList();
			slSelect.add("id");
			slSelect.add("majororder");
			Query revQuery = new Query();
			revQuery.setBusinessObjectType(busTypeName);
			revQuery.setWhereExpression("versionid == " + versionId);

			QueryIterator revQueryItr = revQuery.getIterator(sessionDatas.getContext(), slSelect, (short) 0);
			try {
			// Starting at -1 lets a revision with order 0 be picked as well.
			int closest = -1;
			String revBO = null;
			if(revQueryItr != null && revQueryItr.hasNext()){
				while (revQueryItr.hasNext()) {
					BusinessObjectWithSelect busRev = revQueryItr.next();
					if (busRev != null) {
						int revOrder = Integer.valueOf((String) busRev.getSelectData("majororder"));
						if (revOrder > closest){
							closest = revOrder;
							revBO = (String) busRev.getSelectData("id");
						}
					}
				}

				if(revBO != null)
					revenovbo = new VPLMBusObject(sessionDatas.getContext(), revBO);

			}else{
				VPLMIntegTraceUtil.trace(sessionDatas.getContext(), " NO previous revision");
			}//end else

			} finally {
				revQuery.close(sessionDatas.getContext());
				if(null != revQueryItr) {
					revQueryItr.close();
				}
			}
		} catch (final Exception arg3) {
			VPLMIntegTraceUtil.trace(sessionDatas.getContext(), "Exception: " + arg3.toString());
			throw new VPLMIntegException(arg3.getMessage());
		}
		return revenovbo;
	}


	public static Map<String, String> getClosestPreviousRevision(VPLMIntegCollaborationSession _sessionDatas, String _VersionId, String _busTypeName, int _MajorOrder) throws VPLMIntegException {
		Map<String, String> previousRev = null;
		 String previousId = "";
		 String previousMajorId = "";


		// Keeps the largest order below _MajorOrder, e.g. 5 with orders 1, 4, 2 gives 4; starting
		// at -1 lets order 0 qualify.
		int closest = -1;


		try {
			StringList slSelect = new StringList();
			slSelect.add("id");
			slSelect.add("majororder");
			slSelect.add("majorid");

			Query revQuery = new Query();
			revQuery.setBusinessObjectType(_busTypeName);
			revQuery.setWhereExpression("versionid == " + _VersionId + " and majororder < " + _MajorOrder);

			QueryIterator revQueryItr = revQuery.getIterator(_sessionDatas.getContext(), slSelect, (short) 0);
			try {

			if(revQueryItr != null && revQueryItr.hasNext()){
				while (revQueryItr.hasNext()) {
					BusinessObjectWithSelect busRev = revQueryItr.next();
					if (busRev != null) {
						int revOrder = Integer.valueOf((String) busRev.getSelectData("majororder"));
						if (  (revOrder > closest) && (revOrder < _MajorOrder)){
							closest = revOrder;
							previousId = (String) busRev.getSelectData("id");
							previousMajorId= (String) busRev.getSelectData("majorid");

						}
					}
				}
			}else{
				VPLMIntegTraceUtil.trace(_sessionDatas.getContext(), " NO previous revision");
			}//end else
			} finally {
				revQuery.close(_sessionDatas.getContext());
				if(null != revQueryItr) {
					revQueryItr.close();
				}
			}
		} catch (final Exception arg3) {
			VPLMIntegTraceUtil.trace(_sessionDatas.getContext(), "Exception: " + arg3.toString());
			throw new VPLMIntegException(arg3.getMessage());
		}

		// Null when nothing matched; otherwise a map holding the keys id, majororder and majorid.
		if( ! previousId.isEmpty()){
			previousRev = new Hashtable<String, String>();
			previousRev.put("id",previousId);
			previousRev.put("majororder",Integer.toString(closest));
			previousRev.put("majorid",previousMajorId);
		}

		return previousRev;
	}

	/** The last VPLM version of the revision family of the given object. */
	public static VPLMBusObject getLastVPLMVersionBO(Context context, String physicalId) throws VPLMIntegException {
		VPLMBusObject bo = new VPLMBusObject(context, physicalId);
		return getLastVPLMVersionBO(VPLMIntegCollaborationSession.getInstance(context, null, null, null, null, null),
				bo.getSelectableValue("versionid"), bo.getBasicTypeName());
	}

	/** The id of the closest previous major revision of the given object, or null if none. */
	public static String getClosestPreviousVPLMRevision(Context context, String physicalId) throws VPLMIntegException {
		VPLMBusObject bo = new VPLMBusObject(context, physicalId);
		Map<String, String> previous = getClosestPreviousRevision(VPLMIntegCollaborationSession.getInstance(context, null, null, null, null, null),
				bo.getSelectableValue("versionid"), bo.getBasicTypeName(), Integer.parseInt(bo.getSelectableValue("majororder")));
		return previous == null ? null : previous.get("id");
	}

	/** The previous revision of the given object in its minor revision chain, or null if none. */
	public static VPLMBusObject getRevisionPreviousObjectBSFMinor(Context context, String physicalId) throws VPLMIntegException {
		return new VPLMBusObject(context, physicalId).getRevisionPreviousObject();
	}
}
