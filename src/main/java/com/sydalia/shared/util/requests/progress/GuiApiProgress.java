package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * A GuiApi request that reports progress. In gui mode it returns at once with its progress, the
 * client polls until the progress is done, and the progress kept in the session ("__progress")
 * is completed when performRequest ends. The static update methods do nothing outside gui
 * progress mode, so the same code serves the command line.
 */
public abstract class GuiApiProgress extends GuiApi
{
	public static final String PROGRESS = "__progress";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		runRequest(request, response, false);
	}

	@Override
	void prepareThread() throws PssInternalException
	{
		setProgress(new Progress(100, getClass().getSimpleName()));
	}

	/**
	 * Called by the request thread when performRequest has ended without error.
	 */
	@Override
	public InputStream getResponseStream() throws Throwable
	{
		updateProgressCompleted(this);
		return super.getResponseStream();
	}

	public Progress getProgress() throws PssInternalException
	{
		return (Progress) getSessionObject(PROGRESS);
	}

	public void setProgress(Progress progress) throws PssInternalException
	{
		setSessionObject(PROGRESS, progress);
	}

	/**
	 * False for a component whose parent shows no progress.
	 */
	boolean hasProgress()
	{
		return true;
	}

	/**
	 * Called after the progress changed, so components can pass it to their parent.
	 */
	void progressChanged() throws PssInternalException
	{
	}

	/**
	 * The given steps of this progress counted in steps of the progress the user sees.
	 */
	public int getGuiNormalizedWeight(int weight)
	{
		return weight;
	}

	public static boolean isGuiProgressMode(GuiApi api)
	{
		return isGuiMode(api) && api instanceof GuiApiProgress && ((GuiApiProgress) api).hasProgress();
	}

	public static void updateProgress(GuiApi api, int add, String reason) throws PssInternalException
	{
		if (!isGuiProgressMode(api))
			return;
		GuiApiProgress progressApi = (GuiApiProgress) api;
		progressApi.getProgress().addToCurrent(add, reason);
		progressApi.progressChanged();
	}

	public static void updateProgress(GuiApi api, int current, int total, String reason) throws PssInternalException
	{
		if (!isGuiProgressMode(api))
			return;
		GuiApiProgress progressApi = (GuiApiProgress) api;
		progressApi.getProgress().setStatus(current, total, reason);
		progressApi.progressChanged();
	}

	public static void updateProgress(GuiApi api, Progress progress) throws PssInternalException
	{
		if (!isGuiProgressMode(api))
			return;
		((GuiApiProgress) api).setProgress(progress);
	}

	public static void updateProgressMessage(GuiApi api, UiMessage message) throws PssInternalException
	{
		if (!isGuiProgressMode(api))
			return;
		GuiApiProgress progressApi = (GuiApiProgress) api;
		progressApi.getProgress().setUiMessage(message);
		progressApi.progressChanged();
	}

	public static void updateProgressMessage(GuiApi api, String message) throws PssInternalException
	{
		updateProgressMessage(api, new UiMessage(message));
	}

	public static void updateProgressCompleted(GuiApi api) throws PssInternalException
	{
		if (!isGuiProgressMode(api))
			return;
		GuiApiProgress progressApi = (GuiApiProgress) api;
		progressApi.getProgress().setCompleted();
		progressApi.progressChanged();
	}
}
