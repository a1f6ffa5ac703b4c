package com.sydalia.autodiscovery.detectors.processors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;

/**
 * Base of the detector response processors, which are named in the detectors configuration and
 * created by class name.
 */
public abstract class AbstractDetectorResponseProcessor implements DetectorResponseProcessor {
    /**
     * Creates the processor through its constructor without arguments. A null class name throws
     * NullPointerException.
     */
    public static DetectorResponseProcessor createDetectorProcessorObject(String className) throws ADException {
        if (className == null) {
            throw new NullPointerException("No detector response processor class name");
        }
        try {
            return (DetectorResponseProcessor) ReflectionUtils.createObject(className);
        }
        catch (Exception e) {
            throw new ADException("Unable to create detector response processor " + className, ADException.DETECTOR_PROBLEM, e);
        }
    }
}
