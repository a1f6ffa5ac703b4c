package com.sydalia.autodiscovery.detectors.processors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;

/**
 * Post-processes the response of a detector, returning the response to hand on (the same one or
 * another).
 */
public interface DetectorResponseProcessor {
    public DetectorResponse processDetectorResponse(DetectorResponse detectorResponse) throws ADException;
}
