package com.sydalia.autodiscovery.probes;

/**
 * The parameters of a probe. toString gives the text the probe receives as its input.
 */
public interface ProbeParams {
	/**
	 * @return true when there is nothing to ask the probe, so it need not run
	 */
	public boolean isEmpty();
}
