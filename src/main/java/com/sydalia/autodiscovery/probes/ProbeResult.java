package com.sydalia.autodiscovery.probes;

/**
 * The parsed output of one probe run.
 */
public interface ProbeResult {
}
