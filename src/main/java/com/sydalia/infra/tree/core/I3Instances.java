package com.sydalia.infra.tree.core;

/**
 * Typed collection of instance tree nodes; all behaviour comes from TreeObjects.
 */
public class I3Instances extends TreeObjects<I3Instance>
{
	/**
	 * The instance with this id, or null.
	 */
	public I3Instance getInstanceById(int id)
	{
		for (I3Instance instance : this)
		{
			if (instance.getId() == id)
			{
				return instance;
			}
		}
		return null;
	}
}
