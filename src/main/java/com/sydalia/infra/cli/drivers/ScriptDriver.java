/*
 * Base for command-line script drivers: setArguments stores the parsed arguments, lets the
 * subclass register its valid arguments and normalizes them, then authenticates the user and
 * checks a permission when the i3fp site config file exists and is non-empty. Subclasses tune this
 * through overridable hooks for permission, resource, authentication and parameter-file format.
 * Credentials come from the arguments merged with an optional parameters file. The class also
 * derives default output paths and formats action items as text for automatic runs.
 */
package com.sydalia.infra.cli.drivers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public abstract class ScriptDriver
{
	private Arguments m_arguments;
	private SetupParameters m_parameters = null;
	private String m_userId = null;
	/**
	 * Kept apart from m_userId because getUserId also fills m_userId from a lookup, and only this
	 * flag makes authentication use an id instead of a password.
	 */
	private boolean m_userIdWasSetForAuthenticationBypass = false;
	/**
	 * Stays null unless actionItemsReport runs in auto mode with at least one item.
	 */
	private String m_outputForAutomaticRun = null;

	public abstract void doWork() throws PssInternalException;

	public final void setArguments(Arguments arguments) throws PssInternalException
	{
		m_arguments = arguments;
		// Subclass arguments must be registered before fixArgumentsByValidArguments so
		// normalization accepts them.
		addValidArguments();
		arguments.fixArgumentsByValidArguments();
		// Authentication runs when either hook returns true, so a subclass that disables only the
		// permission check still authenticates; nothing runs when i3fp is not installed.
		if (isI3fpInstalled() && (isPermissionsCheckRequired() || isAuthenticationRequired()))
		{
			authenticateAndCheckPermissions();
		}
	}

	protected boolean isPermissionsCheckRequired() throws PssInternalException
	{
		return true;
	}

	protected boolean isAuthenticationRequired() throws PssInternalException
	{
		return true;
	}

	protected Permission getRequiredPermission() throws PssInternalException
	{
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	protected Resource<?> getRequiredResource() throws PssInternalException
	{
		return ResourceTypeTechnology.getInstance().getResourceById("IN");
	}

	protected void addValidArguments() throws PssInternalException
	{
	}

	/**
	 * The given id replaces name and password authentication and is returned by getUserId without
	 * a lookup.
	 */
	public void setUserIdFroAuthenticationBypass(String userId)
	{
		m_userId = userId;
		m_userIdWasSetForAuthenticationBypass = true;
	}

	protected boolean isI3fpUp() throws PssInternalException
	{
		if (!isI3fpInstalled())
		{
			return false;
		}
		return isFocalStarted();
	}

	private boolean isI3fpInstalled() throws PssInternalException
	{
		File siteConfig = new File(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml");
		// A missing file and a zero-length file both count as not installed.
		return siteConfig.exists() && siteConfig.length() > 0;
	}

	private boolean isFocalStarted() throws PssInternalException
	{
		// Both the Verifier check and main initialization must hold for the focal side to count as
		// started.
		if (!(new Verifier().isI3fpUp()))
		{
			return false;
		}
		if (!MainStartup.isMainInitialized())
		{
			return false;
		}
		return true;
	}

	public Arguments getArguments()
	{
		return m_arguments;
	}

	protected boolean isNewFormatParametersFile()
	{
		return true;
	}

	public void authenticateAndCheckPermissions() throws PssInternalException
	{
		Arguments arguments = getArguments();
		// Authentication arguments are added and the arguments normalized again so the user and
		// password arguments are accepted.
		arguments.addAuthenticationArguments();
		arguments.fixArgumentsByValidArguments();
		Permission permission = getRequiredPermission();
		Resource<?> resource = getRequiredResource();
		String userId = null;
		// Only an id set through the bypass setter is passed on; an id cached by getUserId leaves
		// this null and forces password authentication.
		if (m_userIdWasSetForAuthenticationBypass)
		{
			userId = m_userId;
		}
		authenticateAndCheckPermissions(arguments, permission, resource, userId, isNewFormatParametersFile(), isPermissionsCheckRequired());
	}

	protected String getUserId() throws PssInternalException
	{
		// Resolves the i3-user name to its user key once and caches it, storing the merged
		// parameters in m_parameters as a side effect.
		if (m_userId == null)
		{
			m_parameters = getAllArgumentsAsSetupParameters(getArguments(), isNewFormatParametersFile());
			String userName = m_parameters.getParameterValue("i3-user", true);
			User user = Users.loadUserByName(userName, true);
			m_userId = user.getKey();
		}
		return m_userId;
	}

	protected UserPermissionsManager getUserManager() throws PssInternalException
	{
		return new UserPermissionsManager(getUserId());
	}

	private static SetupParameters getAllArgumentsAsSetupParameters(Arguments arguments, boolean isNewFormatParametersFile) throws PssInternalException
	{
		SetupParameters parameters = arguments.toSetupParameters();

		// For the new format, the parameters file and CLI parameters are applied on top of the raw
		// argument parameters.
		if (isNewFormatParametersFile)
		{
			parameters.setParameters(getSetupParameters(arguments));
		}
		return parameters;
	}

	public static void authenticateAndCheckPermissions(Arguments arguments, Permission permission, Resource<?> resource, String userId, boolean isNewFormatParametersFile,
			boolean checkPermissions) throws PssInternalException
	{
		SetupParameters parameters = getAllArgumentsAsSetupParameters(arguments, isNewFormatParametersFile);
		String i3UserName = "";
		try
		{
			UserPermissionsManager userPermissionsManager;
			// A null or empty id selects name and password authentication; otherwise the manager
			// is built from the id alone, with no password.
			if (userId == null || userId.equals(""))
			{
				i3UserName = parameters.getParameterValue("i3-user", true);
				String i3password = getPassword(parameters);
				userPermissionsManager = new UserPermissionsManager(i3UserName, i3password);
			}
			else
			{
				userPermissionsManager = new UserPermissionsManager(userId);
			}
			// When false, only authentication happens and no permission is verified.
			if (checkPermissions)
			{
				userPermissionsManager.verifyPermission(resource.getType(), resource.getKeyValue(), new Permission[]
				{ permission });
			}
		}
		catch (PssInternalException e)
		{
			// i3UserName is still "" on the id path or if reading the user name failed.
			handleAuthenticateAndPermissionError(i3UserName, e);
		}
	}

	public static void handleAuthenticateAndPermissionError(String i3UserName, PssInternalException e) throws PssInternalException
	{
		// Only an authentication-failed marker of "true" yields error 11416 naming the user and
		// both password argument names; any other failure is wrapped with a generic message.
		if (e.getInternalData("authentication-failed") != null && e.getInternalData("authentication-failed").equals("true"))
		{
			InfraException cliException = new InfraException(null, "authentication failed");
			cliException.setErrorNumber(11416);
			cliException.setParameter("user-name", i3UserName);
			cliException.setParameter("argument-i3-encrypt-password", "i3-encrypted-password");
			cliException.setParameter("argument-i3-clear-password", "i3-clear-password");
			throw cliException;
		}
		else
		{
			throw new InfraException(e, "failed authenticating user, please refer to the log files for more details.");
		}
	}

	private static String getPassword(SetupParameters parameters) throws PssInternalException
	{
		try
		{
			// Only the encrypted parameter is read here; any InfraException is replaced by a
			// message naming both password arguments.
			return parameters.getPasswordParameterValueAsEncrypted("i3-encrypted-password", true);
		}
		catch (InfraException e)
		{
			throw new InfraException(null, "argument (-i3-encrypted-password) or (-i3-clear-password) must be provided");
		}
	}

	protected String getOutputFile(String prefix) throws PssInternalException
	{
		return getOutputFile(prefix, ".xml", false);
	}

	protected String getOutputFile(String prefix, String extension, boolean isFolder) throws PssInternalException
	{
		String parameterName;
		if (isFolder)
		{
			parameterName = "output-folder";
		}
		else
		{
			parameterName = "output-file";
		}
		// An explicit output-file or output-folder argument is returned unchanged; otherwise a
		// prefix of "report" gives "infra/cli2/output/report_" plus a timestamp plus ".xml", and
		// folders get no extension.
		String outputFile = getArguments().getArgument(parameterName, false);
		if (outputFile == null)
		{
			outputFile = "infra/cli2/output/" + prefix + "_" + new EnhancedTime().getTimeForFileName();
			if (!isFolder)
			{
				outputFile += extension;
			}
			CliLogger.infoToScreen("output will be saved to " + outputFile);
		}
		return outputFile;
	}

	public static SetupParameters getSetupParameters(Arguments arguments) throws PssInternalException
	{
		String parametersFile = arguments.getArgument("parametersfile", false);
		SetupParameters setupParameters = new SetupParameters();
		// Without a parametersfile argument an empty SetupParameters is used; CLI parameters are
		// applied after the file's values.
		if (parametersFile != null)
		{
			setupParameters = new SetupParameters(parametersFile);
		}
		setupParameters.setParameters(new CliParameters(arguments).toSetupParameters());
		return setupParameters;
	}
	
	public void actionItemsReport(ActionItems items)throws PssInternalException
	{
		// With no items nothing is reported and the automatic-run output stays unchanged.
		if (items.getSize() == 0) return;
		// Outside auto mode the user is only told that action items were issued.
		if (!getArguments().getArgumentAsBooleanWithDefault("internal-action-items-auto-mode", false))
		{
			CliLogger.infoActionItemsWereIssued();
			return;
		}
		items = items.reload(); // get all data

		// Reset to empty so a repeat call replaces earlier output; an item with id 42 adds
		// "+DETECTED", "+NAME added-action-item" and "+VALUE 42", each ending in a newline.
		m_outputForAutomaticRun = "";
		for (ActionItem item: items.getItems())
		{
			String itemResult = "+DETECTED" + "\n" +
				"+NAME added-action-item" + "\n" +
				"+VALUE " + item.getId() + "\n";
			
			m_outputForAutomaticRun += itemResult;
		}
	}
	
	/**
	 * Returns null if actionItemsReport never ran in auto mode with items.
	 */
	public String getOutputForAutomaticRun()
	{
		return m_outputForAutomaticRun;
	}
}
