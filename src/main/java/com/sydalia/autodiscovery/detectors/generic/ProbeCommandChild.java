package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;

/**
 * A child of a probe command that adds what it needs to the probe parameters before the probe runs.
 */
public interface ProbeCommandChild {
    public void updateProbeParams(ProbeParams probeParams);
}
