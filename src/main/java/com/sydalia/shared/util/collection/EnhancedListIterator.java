package com.sydalia.shared.util.collection;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from the first item to the last (forward) or from the last to the first.
 */
public class EnhancedListIterator<MyType> implements Iterator<MyType>
{
	private ListIterator<MyType> m_iterator;
	private boolean              m_forward;

	public EnhancedListIterator(List<MyType> list, boolean forward)
	{
		m_forward = forward;
		m_iterator = list.listIterator(forward ? 0 : list.size());
	}

	@Override
	public boolean hasNext()
	{
		return m_forward ? m_iterator.hasNext() : m_iterator.hasPrevious();
	}

	@Override
	public MyType next()
	{
		return m_forward ? m_iterator.next() : m_iterator.previous();
	}

	@Override
	public void remove()
	{
		m_iterator.remove();
	}
}
