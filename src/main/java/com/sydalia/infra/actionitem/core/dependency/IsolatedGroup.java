package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

/**
 * The IsolatedGroup
 * Represents a group of isolated actionitems which occur
 * after a certain path.
 *
 */
public class IsolatedGroup
{

	private LinkedList<DependencyNode> m_nodes = new LinkedList<DependencyNode>();

	/**
	 * Creates a new instance of IsolatedGroup
	 *
	 */
	public IsolatedGroup()
	{
	}

	/**
	 * Adds
	 * the node
	 * @param node
	 */
	public void add(DependencyNode node)
	{
		m_nodes.add(node);
	}

	/**
	 * Add the items to 'sorted' so they will run before it
	 * @param sorted
	 * @throws PssInternalException
	 */
	public void addItemsToSorted(ActionItems sorted) throws PssInternalException
	{
		if (ActionItemLogger.getLogger().isLoggerLevelEnabled(Level.FINER))
			ActionItemLogger.getLogger().fine("adding items for roots:\n" + m_nodes);
		// A temporary root with a null item gathers the group's top-level nodes, so they flatten
		// as one tree and shared items appear only once.
		DependencyNode root = new DependencyNode(null, UiLanguage.DEFAULT);
		for (DependencyNode node:m_nodes)
			root.add(node);
		root.addFlatTree(sorted);
	}

	/**
	 * For debug purposes
	 * @return the nodes as a string
	 */
	@Override
	public String toString()
	{
		return m_nodes.toString();
	}
}
