/*
 * Runs one update's update class against one database server, in the mode carried by the shared
 * apply parameters. invoke is the entry point: it removes packages when installing, decides
 * whether the update class runs at all, runs it through the mode dispatch in runUpdateClass, then
 * registers the resulting action items. The update class instance is created once and then reused
 * by later calls on the same installer. A failure inside the update class goes through
 * handleApplyError, which may roll back, writes history and always ends by throwing a wrapped
 * error carrying one of the three error numbers.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;

import org.jdom.Element;

/**
 * Subclasses decide how the update class is found by implementing loadClass; everything else is
 * shared.
 */
public abstract class UpdateInstaller implements Cloneable
{
	/**
	 * Error numbers chosen by throwWrappedError: no rollback attempted, rollback succeeded, or
	 * rollback itself threw.
	 */
	public static final int ERROR_FAILED_WITHOUT_ROLLBACK = 21313;
	public static final int ERROR_FAILED_AND_ROLLBACK_OK = 21323;
	public static final int ERROR_FAILED_AND_ROLLBACK_FAILED = 21324;
	private String m_className;
	private Element m_parameters; // root element of the parameters, or null if none

	/**
	 * Set on the first runUpdateClass call and kept for the life of this object.
	 */
	private InterfaceUpdateClass m_updateClassInstance = null;

	/**
	 * @param parameters root element of the parameters, or null if none
	 */
	public void initalize(String className, Element parameters, UpdateId updateId) throws PssInternalException
	{
		m_className = className;
		m_parameters = parameters;
	}

	/**
	 * Any Throwable thrown here is wrapped by createUpdateClassInstance with the class name.
	 */
	protected abstract Class<?> loadClass(String className, UpdateId updateId, String tmpDir) throws Throwable;

	private void createUpdateClassInstance(Update update, String tempFolderForClasses) throws PssInternalException
	{
		if(m_updateClassInstance != null)
		{
			return; // already loaded !
		}

		Class<? extends InterfaceUpdateClass> loadedClass;
		try
		{
			// The cast is unchecked, so a class that does not implement InterfaceUpdateClass only
			// fails at the cast after instantiation below.
			loadedClass = (Class<? extends InterfaceUpdateClass>) loadClass(m_className, update.getId(), tempFolderForClasses);
		}
		catch(Throwable e)
		{
			throw new InfraException(e, "failed loading class " + m_className);
		}

		// The new instance receives the same parameters element that toXml writes out, which may
		// be null.
		m_updateClassInstance = (InterfaceUpdateClass) new EnhancedClass<>(loadedClass).newInstance();
		m_updateClassInstance.initialize(m_parameters);
	}

	@Override
	public String toString()
	{
		return m_className;
	}

	public Element toXml() throws PssInternalException
	{
		Element xml = new Element("update-class");
		xml.setAttribute("name", m_className);

		if(m_parameters != null)
		{
			// A clone is added so that m_parameters itself is not attached to the returned
			// element.
			xml.addContent(((Element) m_parameters.clone()).detach());
		}

		return xml;
	}

	/**
	 * 
	 * @return an element of the parameters, or null if no parameters 
	 * @see #toXml()
	 */
	public Element getParameters()
	{
		return m_parameters;
	}

	private void logUpdate(Update update, DbServer server, UpdateClassUtilities utilities, Throwable e) throws PssInternalException
	{
		String resource;

		// A null error selects the success history resource and any error selects the failure one;
		// e is also handed to the logger.
		if(e == null)
		{
			resource = "1002053";
		}
		else
		{
			resource = "1002054";
		}

		Object[] additionalLogged = null;
		String addtionalLoggedData = utilities.getAddtionalForLog();

		// Extra data is logged only when the update class supplied some.
		if(addtionalLoggedData != null)
		{
			additionalLogged = new Object[] {addtionalLoggedData};
		}

		// The server is written as name(alias), for example a server db1 whose proxy alias is p1
		// appears as db1(p1).
		UpdateLogger.getHistoryLogger().log(Level.CONFIG, resource, "update history", new Object[] {update.getId().toString(), server.getName() + "(" + server.getProxy().getAlias() + ")"},
				additionalLogged, e);
	}

	/**
	 * Returns the action items gathered by the utilities; any Exception, including the already
	 * wrapped apply errors, is wrapped again with the update and server name.
	 */
	public ActionItems invoke(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
	{
		try
		{
			UpdateClassUtilities utilities = new UpdateClassUtilities(parameters, update, server);

			// remove packages
			handlePackagesRemoval(parameters, update, server);

			if(!handleStagingOnly(parameters, update, server)) // Not running the Update Class if staging only.
			{
				runUpdateClass(parameters, update, server, utilities);
			}
			// This runs even when staging-only skipped the update class, so the update is still
			// registered for the server's proxy.
			if(parameters.getMode().equals(UpdateClassMode.PREPARE))
			{
				DistributionSource.getInstance().addUpdate(server.getProxy(), update.getId());
				utilities.getActionItems().setSetupParameter("pre-update-action-item", true);
			}

			// invokeAdd runs in every mode, but only INSTALL also records the items for recovery
			// against this server.
			utilities.getActionItems().invokeAdd();
			if(parameters.getMode().equals(UpdateClassMode.INSTALL))
			{
				parameters.getRecoverActionItems().add(utilities.getActionItems(), server);
			}
			return utilities.getActionItems();
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error applying update " + update + " on server " + server.getName());
		}
	}

	private void runUpdateClass(UpdatesApplyParameters parameters, Update update, DbServer server, UpdateClassUtilities utilities) throws PssInternalException
	{
		// Creation is outside the try, so a load failure skips rollback and history logging and
		// goes straight to invoke's catch.
		createUpdateClassInstance(update, parameters.getTempFolder());

		try
		{
			if(parameters.getMode().equals(UpdateClassMode.DISK_SPACE))
			{
				long required = m_updateClassInstance.getDiskSpaceRequirements(utilities);
				parameters.getDiskSpace().reportRequired(server, required);
			}
			else if(parameters.getMode().equals(UpdateClassMode.RESTART))
			{
				// Restart modes rely on the instance implementing InterfaceUpdateClassRestart; if
				// it does not, the cast failure is handled like any apply error.
				InterfaceUpdateClassRestart restartClass = (InterfaceUpdateClassRestart) m_updateClassInstance;
				restartClass.restart(utilities);
			}
			else if(parameters.getMode().equals(UpdateClassMode.RESTART_INSTALL))
			{
				InterfaceUpdateClassRestart restartClass = (InterfaceUpdateClassRestart) m_updateClassInstance;
				restartClass.install(utilities);
			}
			else if(parameters.getMode().equals(UpdateClassMode.PREPARE))
			{
				m_updateClassInstance.createPreActionItems(utilities);
				CacheUpdate.updateMain();
			}
			else
			{
				// The remaining branch covers INSTALL and any other mode: the distribution cache
				// is cleared before install and the caches are refreshed after it.
				DistributionSource.clearCache();

				m_updateClassInstance.install(utilities);
				
				// Refresh brand and servers in case they changed. 
				I3FocalPointMain.updateBrand();
				CacheUpdate.updateMain();	// Update main so she will have the new model
				CacheUpdate.updateListener(server.getFullName(), server.getPort(), null);

				// Success is logged only after install and the cache refreshes all returned.
				logUpdate(update, server, utilities, null);
				utilities.packagesRollbackRemoveIfRequired();
			}
		}
		catch(Throwable e)
		{
			// Throwable is caught so that errors as well as exceptions get rollback handling and a
			// numbered error.
			handleApplyError(parameters, update, server, utilities, e);
		}
	}

	private void handleApplyError(UpdatesApplyParameters parameters, Update update, DbServer server, UpdateClassUtilities utilities, Throwable applyError) throws PssInternalException
	{
		// rollback becomes true only if both the update class rollback and the package step return
		// normally; rollbackError holds whatever either threw.
		boolean rollback = false;
		Throwable rollbackError = null;

		try
		{
			// Without INSTALL mode or manifest rollback support, both values stay unset and the
			// error is numbered as failed without rollback.
			if(parameters.getMode().equals(UpdateClassMode.INSTALL) && update.getManifest().isRollbackSupport())
			{
				m_updateClassInstance.rollback(applyError, utilities);
				utilities.packagesRollbackRemoveIfRequired();
				rollback = true;
			}
		}
		catch(Throwable e)
		{
			rollbackError = e;
		}

		// History always records the original apply error, whether rollback ran, succeeded or
		// failed.
		logUpdate(update, server, utilities, applyError);
		throwWrappedError(parameters, applyError, update, server, rollback, rollbackError);
	}

	private void handlePackagesRemoval(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
	{
		// Packages are removed only in INSTALL mode and only on servers where TYPE_FOCAL is
		// installed.
		if(!parameters.getMode().equals(UpdateClassMode.INSTALL))
		{
			return;
		}

		if(!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{
			return;
		}

		update.handlePackagesRemoval(server.getProxy());
	}

	/**
	 * Returns true only for an auto-staging update on a server with TYPE_FOCAL installed that the
	 * update's server filter does not select; in that case invoke skips the update class.
	 */
	private boolean handleStagingOnly(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
	{
		if(!update.getManifest().isAutoStaging())
		{
			return false;
		}
		if(!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{

			// If FP is not installed - run the update class for staging.
			return false;
		}

		// FP is installed - stage the packages when installing.
		if(parameters.getMode().equals(UpdateClassMode.INSTALL))
		{
			// Packages are downloaded in INSTALL mode even for servers that go on to run the whole
			// update class.
			update.getManifest().getPackages().downloadAll(parameters.getGuiApi(), false);
		}

		// Servers selected by the filter still run the entire update class.
		if(update.getServersByFilter(false, false).contains(server))
		{
			return false;
		}

		return true;
	}

	private void throwWrappedError(UpdatesApplyParameters parameters, Throwable applyError, Update update, DbServer server, boolean rollback, Throwable rollbackError)
			throws PssInternalException
	{
		InfraException updateError = new InfraException(applyError, "error in update");
		int errorNumber;

		// A rollback failure takes priority; its code, its text or None, and its stack are
		// attached.
		if(rollbackError != null)
		{
			errorNumber = ERROR_FAILED_AND_ROLLBACK_FAILED;

			UiMessage rollbackMessage = PssInternalException.getError(rollbackError);
			updateError.setParameter("rollback-error-code", rollbackMessage.getCode());

			String message = rollbackMessage.getText();
			if(message == null)
			{
				message = "None";
			}

			updateError.setParameter("rollback-error-desc", message);
			updateError.addLogAdditionalParameter("\nrollback stack:\n" + PssInternalException.getMessageStackTrace(rollbackError, true) + "\n");
		}
		else if(rollback)
		{
			errorNumber = ERROR_FAILED_AND_ROLLBACK_OK;
		}
		else
		{
			errorNumber = ERROR_FAILED_WITHOUT_ROLLBACK;
		}

		updateError.setErrorNumber(errorNumber);

		// The apply error's code and its text in the request language, or None, are attached
		// whatever number was chosen.
		updateError.setParameter("update-error-code", PssInternalException.getError(applyError).getCode());

		String message = PssInternalException.getError(applyError).getTextSafe(parameters.getLanguage());
		if(message == null)
		{
			message = "None";
		}
		updateError.setParameter("update-error-desc", message);

		updateError.setParameter("update", update.toString());
		updateError.setParameter("server", server.getName());

		throw updateError;
	}

	/**
	 * Object.clone is shallow, so the copy shares the parameters element and any update class
	 * instance already created.
	 */
	public UpdateInstaller deepClone() throws PssInternalException
	{
		try
		{
			UpdateInstaller other = (UpdateInstaller) clone();

			return other;
		}
		catch(Exception e)
		{
			throw new InfraException(e, "clone failed");
		}

	}
}
