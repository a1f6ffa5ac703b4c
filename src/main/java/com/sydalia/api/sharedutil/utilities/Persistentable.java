package com.sydalia.api.sharedutil.utilities;

/**
 * An object whose state is saved and later restored into a freshly configured instance.
 */
public interface Persistentable
{
	/**
	 * True when the object's state should be kept.
	 */
	public boolean isPersistent();

	/**
	 * Takes the kept state from obj, an earlier instance of the same class.
	 */
	public void setPersistent(Object obj);
}
