package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * A class that joins the data gotten from a sub progress manager to the main
 * progress manager. The sub progress is a progress that has a global hieracy
 * and is set at weight.
 *
 */
public class ProgressesJoin
{
	/**
	 * The main process to update.
	 */
	private Progress m_main;

	/**
	 * The sub component that is being injected into main progress.
	 */
	private Progress m_sub;

	/**
	 * The weight of the subprocess
	 */
	private int m_subWeight;

	/**
	 * The progress value for the main progress, before the sub progress was injected
	 */
	private int m_mainStartupProgress;

	/**
	 * The ui message before injecting sub progress, used for restoring the ui.
	 */
	private UiMessage m_mainStartupUi;

	/**
	 * Create a new joining object
	 *
	 * @param mainProgress the progress to update according to the given weight
	 * @param subProgress progresses are signed from here
	 * @param subWeight The weight to set for the subprogress. for example, if 20, every I will rise 20 percent of the whole progress.
	 */
	public ProgressesJoin(Progress mainProgress, Progress subProgress, int subWeight)
	{
		m_main = mainProgress;
		// The start value and message are captured once. update adds to this base and rollback
		// restores both.
		m_mainStartupProgress = m_main.getCurrent();
		m_mainStartupUi = m_main.getUiMessage();

		m_subWeight = subWeight;
		m_sub = subProgress;
	}

	/**
	 * Update the sub progress that is being gathered. Called when creating a sub progress that will update the main progress.
	 * This feature is useful in background, so the progress wont be created with the main progress, but can change during work.
	 *
	 * @param subProgress The sub progress to use from now on.
	 * @throws PssInternalException Error later on
	 */
	public void update(Progress subProgress) throws PssInternalException
	{
		// The base captured at construction is kept, so the new sub progress counts from the same
		// starting point.
		m_sub = subProgress;
		update();
	}

	/**
	 * Get the main progress value (in percent), when the sub progress was showing the given I.
	 *
	 * @param childComplete the I that the sub progress has completed part of
	 * @return the value out of the weight for the current sub progress that the main progress should be set for this child complete.
	 */
	public int getParentWeight(int childComplete)
	{
		// Float division, truncated toward zero. For example, 1 of 3 with weight 20 gives 6.67,
		// which becomes 6. A total of 0 gives Integer.MAX_VALUE, or 0 when current is also 0.
		float subCompletePercent = ((float)childComplete) / m_sub.getTotal();
		return (int) (subCompletePercent * m_subWeight);
	}

	/**
	 * Update main progress with the sub progress current I, with the correct weight.
	 *
	 * @throws PssInternalException Error updating the progress
	 */
	public void update() throws PssInternalException
	{
		m_main.setUiMessage(m_sub.getUiMessage());

		int weight = getParentWeight(m_sub.getCurrent());

		// Replaces rather than adds, so repeated updates do not pile up. For example, a base of 40
		// with weight 20 and the sub at half gives 50.
		m_main.setCurrent(weight + m_mainStartupProgress, "update from sub progress (" + m_sub + ")");
	}

	/**
	 * RollBack the progress from the subprogress that was updated. This method will return the progresses that that were backed up when creating the joining class.
	 *
	 * @throws PssInternalException Error rolling back
	 */
	public void rollback() throws PssInternalException
	{
		m_main.setCurrent(m_mainStartupProgress, "rollback from sub progress");
		m_main.setUiMessage(m_mainStartupUi);
	}


	/**
	 * Get the progress that has the progress data inside.
	 *
	 * @return the progress that will update according to the weight of subprogress.
	 */
	public Progress getJoinedProgress()
	{
		return m_main;
	}
}
