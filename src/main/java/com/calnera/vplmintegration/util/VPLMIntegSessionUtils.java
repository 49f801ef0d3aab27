package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jdl.MatrixSession;
import com.calnera.vplmintegrationitf.util.ISessionUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Command;
import matrix.db.Context;
import matrix.db.Person;
import matrix.db.User;
import matrix.dbutil.SelectUser;
import matrix.util.MatrixException;

public class VPLMIntegSessionUtils implements ISessionUtil {
	/**
	 * Return a PLMCoreModelerSession from context's role
	 * 
	 * @param context
	 *            MQL context
	 * @return PLMCoreModelerSession
	 */
	@Deprecated
	public PLMCoreModelerSession getPLMCoreModelerSession(Context context) throws VPLMIntegException {
		// Passes a null role, so the full role lookup in getSession applies.
		return getSession(context, null);
	}

	
	/**
	 * Returns every assignment whose name contains "ctx::" anywhere, in assignment order. The
	 * array is empty, never null, when the user has none.
	 */
	public static String[] getVPMRoles(Context context) throws VPLMIntegException {
		try {
			Person p = new Person(context.getUser());
			p.open(context);
			List<User> assignments = p.getAssignments(context);
			List<String> vpmroles = new ArrayList<String>(assignments.size());
			for (User r : assignments) {
				// assignments holding the context prefix are VPLM roles
				if (r.toString().indexOf("ctx::") > -1) {
					vpmroles.add(r.toString());
				}
			}
			return vpmroles.toArray(new String[vpmroles.size()]);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Return a PLMcoreModelerSession from context 's role name
	 * 
	 * @param context
	 *            MQL context
	 * @param vplmContext
	 *            VPLM role name (or null)
	 * @return PLMCoreModelerSession
	 * @throws VPLMIntegException
	 */
	public static PLMCoreModelerSession getSession(Context context, String vplmContext) throws VPLMIntegException {

		PLMCoreModelerSession plmCoreModelerSession = null;
		String role = null;

		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getSession");
		VPLMIntegTraceUtil.trace(context, "[USER]: " + context.getUser());
		VPLMIntegTraceUtil.trace(context, "[ROLE]: " + context.getRole());

		VPLMIntegTraceUtil.trace(context, "[USER SELECTED ROLE]: " + vplmContext);

		// Role defined by user in arguments
		if ((vplmContext == null) || vplmContext.isEmpty()) {

			// Role defined at context level
			MatrixSession mySession = context.getSession();
			if (null != mySession) {
				role = mySession.getRole();
			}

			if ((null == role) || role.isEmpty()) {

				// Defined in user preferences
				try {
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSessionUtils.getSession", "PropertyUtil.getAdminProperty", context, "person",
							context.getUser(), "preference_VPLMIntegVPLMContext");
					String roleFromPreferences = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_VPLMIntegVPLMContext");
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSessionUtils.getSession", "PropertyUtil.getAdminProperty", roleFromPreferences);
					VPLMIntegTraceUtil.trace(context, "Role from user preferences:" + roleFromPreferences);
					if ((null == roleFromPreferences) || roleFromPreferences.isEmpty()) {
						// Determine first VPLM ctx role of user
						Person person = new Person(context.getUser());
						person.open(context);
						List<User> roles = person.getAssignments(context);
						for (User curRole : roles) {
							String curRoleName = curRole.toString();
							VPLMIntegTraceUtil.trace(context, "processing role:" + curRoleName);
							if (curRoleName.indexOf("ctx::") > -1) {
								role = curRoleName;
								break; // we keep the first vplm role.
							}
						}

					} else {
						// A preference containing "ctx::" anywhere is kept as is. Otherwise the
						// prefix is added, so "Designer" becomes "ctx::Designer".
						if (roleFromPreferences.indexOf("ctx::") >= 0) {
							role = roleFromPreferences;
						} else {
							role = "ctx::" + roleFromPreferences;
						}
					}
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}
			}
		} else {

			// The argument is kept only when it starts with "ctx::". "Designer" becomes
			// "ctx::Designer".
			if (vplmContext.indexOf("ctx::") == 0) {
				role = vplmContext;
			} else {
				role = "ctx::" + vplmContext;

			}
		}

		if (null != role) {

			VPLMIntegTraceUtil.trace(context, "final role selection:" + role);
			// The application is left set to "VPLM" after this method returns. It is not restored
			// with the vault.
			setContextApplicationToVPM(context);

			// The vault is captured before the switch to "vplm" so it can be restored once the
			// modeler session exists. If it already is "vplm" (any case), no restore is done.
			String previousVaultName = context.getVault().toString();

			try {
				try {
					// The vault is switched first and the role second. The modeler session at 144 is
					// then built from a context that carries both.
					context.resetContext(context.getUser(), context.getPassword(), "vplm");
					context.resetRole(role);
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}

				try {
					plmCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
				} catch (PLMxModelerException e) {
					throw new VPLMIntegException(e);
				}
			} finally {
				if (!previousVaultName.equalsIgnoreCase("vplm")) {
					try {
						context.resetContext(context.getUser(), context.getPassword(), previousVaultName);
					} catch (MatrixException e) {
						throw new VPLMIntegException(e);
					}
				}
			}

		} else {

			// Reached when no source yields a role, including a user with no "ctx::" assignment.
			// The context is left unchanged in that case.
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize", new Object[] { });
		}
		return plmCoreModelerSession;
	}

	/**
	 * Return a specific IPLMCoreAbstractModeler from modeler name
	 * 
	 * @param plmCoreSession
	 *            VPLM session
	 * @param modelerName
	 *            modeler name
	 * @return IPLMCoreAbstractModeler
	 */
	public static IPLMCoreAbstractModeler getModelerFromSession(PLMCoreModelerSession plmCoreSession, String modelerName) throws VPLMIntegException {

		IPLMCoreAbstractModeler modeler = null;
		try {
			// Any exception is wrapped, including one raised by a null session.
			modeler = plmCoreSession.getModeler(modelerName);
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}
		return modeler;
	}

	/**
	 * @param context
	 * @return true if one of the '|' separated context applications is VPLM
	 * @throws VPLMIntegException
	 */
	public static boolean isContextApplicationVPLM(Context context) throws VPLMIntegException {

		String applicationName = getContextApplication(context);
		// Application names are '|' separated and matched exactly and case-sensitively.
		// "ENOVIA|VPLM" gives true, "vplm" gives false, and an empty application gives false.
		String[] split = applicationName.split("\\|");
		for (String curApp : split) {
			if (curApp.equals("VPLM")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * To be use in SC method executed when lifecycle VPLM synchronize is
	 * promoted.
	 * 
	 * @param context
	 *            MQL context
	 * @return true if VPLM Enovia synchro is synchronizing, or, when not
	 *         called from the web application, if the context application is
	 *         VPLM
	 * @throws VPLMIntegException
	 */
	public static boolean isContextApplicationVPLMSYNC(Context context) throws VPLMIntegException {

		boolean isSync = false;

		// The sync flag decides first. The application check applies only when no JSP frame is on
		// the stack.
		isSync = isSynchronizing(context);

		if (!isSync && !isCallFromWebApplication()) {
			isSync = isContextApplicationVPLM(context);
		}

		return isSync;
	}

	/**
	 * Reset the framework application
	 * 
	 * @param context
	 *            MQL context
	 * @param contextApplication
	 *            application name to reset
	 * @throws VPLMIntegException
	 */
	public static void setContextApplication(Context context, String contextApplication) throws VPLMIntegException {
		try {
			context.setApplication(contextApplication);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * @param context
	 * @return context's framework application.
	 * @throws VPLMIntegException
	 */
	public static String getContextApplication(Context context) throws VPLMIntegException {
		try {

			String application = context.getApplication();

			// A null application becomes "" so callers can split or compare without a null check.
			if (application == null) {
				application = "";
			}

			return application;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Reset the framework application defined as VPLM
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	public static void setContextApplicationToVPM(Context context) throws VPLMIntegException {
		setContextApplication(context, "VPLM");
	}

	/**
	 * Reset the framework application defined as empty String
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	public static void resetContextApplication(Context context) throws VPLMIntegException {
		setContextApplication(context, "");
	}

	/**
	 * Each call should be matched by popContext on the same context.
	 */
	public static void pushContextSuperUser(Context context) throws VPLMIntegException {
		try {
			ContextUtil.pushContext(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	public static void popContext(Context context) throws VPLMIntegException {
		try {
			ContextUtil.popContext(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Indicate that method is called from VPLM Integration web application
	 * 
	 * @return true if a JSP class is found in the current stack trace
	 */
	public static boolean isCallFromWebApplication() {
		// The whole current stack is walked on every call. Any frame whose class name contains
		// ".jsp" counts as a web call.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement ste : stackTrace) {
			String className = ste.getClassName();
			if ((className != null) && (className.contains(".jsp"))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSynchronizing(Context context) {
		boolean isSyn = false;
		String isSync = context.getCustomData("IS_IN_SYNC");
		if ((null == isSync) || isSync.isEmpty()) {
			isSyn = false;
		} else {
			// Only "true", in any case, counts as synchronizing. A missing or empty value gives
			// false.
			isSyn = isSync.equalsIgnoreCase("true");
		}
		return isSyn;
	}

	/**
	 * @param context
	 * @return true is context value of 'SYNC_SOURCE' is equals to string 'ENT'
	 */
	public static boolean isSyncSourceEnterprise(Context context) {
		boolean isEnt = false;
		String isFromEnt = context.getCustomData("SYNC_SOURCE");
		if ((null == isFromEnt) || isFromEnt.isEmpty()) {
			isEnt = false;
		} else {
			// The match is case-insensitive, so "ent" also counts. A missing value gives false.
			isEnt = isFromEnt.equalsIgnoreCase("ENT");
		}
		return isEnt;
	}

	/**
	 * @param context
	 * @return true is context value of 'SYNC_SOURCE' is equals to string 'WIP'
	 */
	public static boolean isSyncSourceWIP(Context context) {
		boolean isWip = false;
		String isFromEnt = context.getCustomData("SYNC_SOURCE");
		if ((null == isFromEnt) || isFromEnt.isEmpty()) {
			isWip = false;
		} else {
			isWip = isFromEnt.equalsIgnoreCase("WIP");
		}
		return isWip;
	}

	/**
	 * @param context
	 * @param wantedAuthorized
	 * @return true if user or one role assigned to him is defined in
	 *         'VPLMIntegSynchAndTransferToVPLM' list
	 */
	public static boolean isAuthorizedToTransferVPLMControl(Context context, boolean wantedAuthorized) throws VPLMIntegException {
		try {

			Command cmd = new Command(context, "VPLMIntegSynchAndTransferToVPLM");
			SelectUser selectUser = cmd.getUsers();

			boolean isEmpty = true;
			// The result is wantedAuthorized OR'd with any match, so passing true always returns
			// true.
			boolean isAuhtorized = wantedAuthorized;
			// Entries are cast to String. A match is either a role or group the context is
			// assigned to, or the exact user name.
			for (Object currentAuthorizedUserRole : selectUser) {
				isEmpty = false;
				String currentAuthorizedUserRole_Name = (String) currentAuthorizedUserRole;
				if (context.isAssigned(currentAuthorizedUserRole_Name) || (context.getUser().equals(currentAuthorizedUserRole_Name))) {
					isAuhtorized = true;
				}
			}

			// No role and no user is defined.
			// So we do not have to check if authorized.
			if (isEmpty) {
				isAuhtorized = true;
			}

			return isAuhtorized;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
}
