package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * A part of a request's work with a progress of its own, which moves the parent's progress by
 * the given weight when it goes from start to total. User actions, aborts and the session are the
 * parent's.
 */
public class GuiApiProgressSubComponent extends GuiApiProgress
{
	private GuiApi m_parent;
	private Progress m_progress;
	private ProgressesJoin m_join = null;

	public GuiApiProgressSubComponent(GuiApi parent, int weight, String name) throws PssInternalException
	{
		m_parent = parent;
		m_progress = new Progress(100, name);
		if (parent != null)
			copyState(parent);
		if (hasProgress())
			m_join = new ProgressesJoin(((GuiApiProgress) parent).getProgress(), m_progress, weight);
	}

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		throw new UnsupportedOperationException("a progress component is not a request");
	}

	@Override
	public GuiApi getOriginalGuiApi()
	{
		return (m_parent == null) ? this : m_parent.getOriginalGuiApi();
	}

	@Override
	boolean hasProgress()
	{
		return isGuiProgressMode(m_parent);
	}

	@Override
	public Progress getProgress()
	{
		return m_progress;
	}

	@Override
	public void setProgress(Progress progress) throws PssInternalException
	{
		m_progress = progress;
		if (m_join != null)
		{
			m_join.update(progress);
			((GuiApiProgress) m_parent).progressChanged();
		}
	}

	@Override
	void progressChanged() throws PssInternalException
	{
		if (m_join == null)
			return;
		m_join.update();
		((GuiApiProgress) m_parent).progressChanged();
	}

	@Override
	public int getGuiNormalizedWeight(int weight)
	{
		if (m_join == null)
			return weight;
		return ((GuiApiProgress) m_parent).getGuiNormalizedWeight(m_join.getParentWeight(weight));
	}
}
