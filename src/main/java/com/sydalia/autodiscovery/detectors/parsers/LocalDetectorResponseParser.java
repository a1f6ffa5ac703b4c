package com.sydalia.autodiscovery.detectors.parsers;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.engine.ADExecutorResult;

/**
 * Parses, on the AD side, the output of a detector that ran on the target host (a local
 * detector). Implementations need a constructor without arguments.
 */
public interface LocalDetectorResponseParser {
    public ADExecutorResult parseLocalDetectorResponse(LegacyDetectorParams legacyParams, String result) throws ADException;
}
