package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * A collection of parameters that updates within single logic(installation/upgrade/disk space) need to share with each other.
 *
 */
public class UpdatesApplyParameters
{
	private UpdateClassMode m_mode;
	private GuiApi m_guiApi;
	/**
	 * In UpdateInstallerAttached, passing a different folder between calls resets the loaded-class
	 * cache.
	 */
	private String m_tempFolderForClasses;
	private String m_cdVersion;
	/**
	 * Read by UpdateInstaller in DISK_SPACE mode, where each server reports its required space.
	 */
	private ServersDiskSpace m_diskSpace;
	private UiLanguage m_language;
	private String m_cdPath;
	private ProgressServersInstallations m_progress;
	private RecoverActionItems m_items;

	/**
	 * @param guiApi can be null, but cannot execute update in this case
	 * @param cdPath without trailing slash
	 * @param updatesIds for recovering interrupted updates purposes
	 */
	public UpdatesApplyParameters(UpdateClassMode mode, GuiApi guiApi, String tempFolderForClasses, ServersDiskSpace diskSpace, String cdVersion, UiLanguage language, String cdPath, UpdatesIds updatesIds) throws PssInternalException
	{
		super();
		m_mode = mode;
		m_guiApi = guiApi;
		m_tempFolderForClasses = tempFolderForClasses;
		m_diskSpace = diskSpace;
		m_cdVersion = cdVersion;
		m_language = language;
		m_cdPath = cdPath;

		// Created and saved on every construction, so getProgress never returns null.
		m_progress = new ProgressServersInstallations();
		m_progress.saveToSession(guiApi); // stored in the session
		// UpdateInstaller.invoke adds each server's action items here in INSTALL mode.
		m_items = new RecoverActionItems(updatesIds);
	}

	/**
	 * @return never null
	 */
	public ProgressServersInstallations getProgress()
	{
		return m_progress;
	}

	public UpdateClassMode getMode()
	{
		return m_mode;
	}

	/**
	 * can be null
	 */
	public GuiApi getGuiApi()
	{
		return m_guiApi;
	}

	public String getTempFolder()
	{
		return m_tempFolderForClasses;
	}

	public ServersDiskSpace getDiskSpace()
	{
		return m_diskSpace;
	}

	public String getCdVersion()
	{
		return m_cdVersion;
	}

	public String getCdPath()
	{
		return m_cdPath;
	}

	public UiLanguage getLanguage()
	{
		return m_language;
	}

	public RecoverActionItems getRecoverActionItems()
	{
		return m_items;
	}
}
