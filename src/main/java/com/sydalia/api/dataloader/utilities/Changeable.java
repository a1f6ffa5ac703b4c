package com.sydalia.api.dataloader.utilities;

/**
 * A configuration that may be read again while the loader runs.
 */
public interface Changeable
{
	/**
	 * @return true if the configuration was read again by this call.
	 */
	public boolean isChangedConf();

	/**
	 * Like isChangedConf, called when a lookup missed and a re-read may find the entry.
	 */
	public boolean isForcedChangedConf();
}
