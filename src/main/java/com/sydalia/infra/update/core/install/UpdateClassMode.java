package com.sydalia.infra.update.core.install;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * The pass an update class runs in, with what the progress of a server shows during that pass:
 * the share of the progress bar reached before the first update and after the last one, and the
 * UI messages of each server state.
 */
public class UpdateClassMode extends Code
{
	public static final UpdateClassMode DISK_SPACE = new UpdateClassMode("DISK_SPACE", 0, 100, false, false, 21314, 21315, 21316, 21317, 21318, 21319);

	public static final UpdateClassMode PREPARE = new UpdateClassMode("PREPARE", 5, 100, false, false, 21326, 21328, 21329, 21330, 21331, 21332);

	public static final UpdateClassMode INSTALL = new UpdateClassMode("INSTALL", 5, 100, true, false, 21333, 21334, 21335, 21336, 21338, 21340);

	public static final UpdateClassMode RESTART = new UpdateClassMode("RESTART", 0, 100, false, true, 21342, 21344, 21345, 21346, 21350, 21351);

	public static final UpdateClassMode RESTART_INSTALL = new UpdateClassMode("RESTART_INSTALL", 5, 100, true, true, 21333, 21334, 21335, 21336, 21338, 21340);

	private int m_progressStartupPercent;
	private int m_progressCompletePercent;
	private boolean m_isDbUpdateStart;
	private boolean m_isOnlyOneUpdate;
	private int m_notStartedResource;
	private int m_inProgressResource;
	private int m_completeResource;
	private int m_failedResource;
	private int m_failedSummaryResourceGui;
	private int m_failedSummaryResource;

	private UpdateClassMode(String code, int progressStartupPercent, int progressCompletePercent, boolean isDbUpdateStart,
			boolean isOnlyOneUpdate, int notStartedResource, int inProgressResource, int completeResource, int failedResource,
			int failedSummaryResourceGui, int failedSummaryResource)
	{
		super(code);
		m_progressStartupPercent = progressStartupPercent;
		m_progressCompletePercent = progressCompletePercent;
		m_isDbUpdateStart = isDbUpdateStart;
		m_isOnlyOneUpdate = isOnlyOneUpdate;
		m_notStartedResource = notStartedResource;
		m_inProgressResource = inProgressResource;
		m_completeResource = completeResource;
		m_failedResource = failedResource;
		m_failedSummaryResourceGui = failedSummaryResourceGui;
		m_failedSummaryResource = failedSummaryResource;
	}

	public int getProgressStartupPercent()
	{
		return m_progressStartupPercent;
	}

	public int getProgressCompletePercent()
	{
		return m_progressCompletePercent;
	}

	/**
	 * Whether the start of an installation is recorded in the database (only the passes that
	 * install).
	 */
	public boolean isDbUpdateStart()
	{
		return m_isDbUpdateStart;
	}

	/**
	 * The restart passes run the one update that restarts the main server.
	 */
	public boolean isOnlyOneUpdate()
	{
		return m_isOnlyOneUpdate;
	}

	public int getNotStartedResource()
	{
		return m_notStartedResource;
	}

	public int getInProgressResource()
	{
		return m_inProgressResource;
	}

	public int getCompleteResource()
	{
		return m_completeResource;
	}

	public int getFailedResource()
	{
		return m_failedResource;
	}

	/**
	 * The GUI lists the failed servers on its progress page; the command line names them in the
	 * message.
	 */
	public int getFailedSummaryResource(GuiApi guiApi)
	{
		return GuiApi.isGuiMode(guiApi) ? m_failedSummaryResourceGui : m_failedSummaryResource;
	}
}
