package com.sydalia.autodiscovery.probes;

/**
 * Rewrites the raw output of a probe before it is parsed. Implementations need a public
 * constructor without arguments, since they are created by class name.
 */
public interface ProbeProcessor {
	public String processProbeResult(String probeResult, ProbeParams probeParams);
}
