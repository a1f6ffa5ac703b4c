/*
 * Declares the contract for detectors that fill a DetectorResponse from a command input string and
 * all known topology instances.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.topology.Instance;

import java.util.List;

public abstract class DetailedDetector
{
	public abstract void detect(String commandInput, List<Instance> allInstances, 
			DetectorResponse response) throws ADException;
}
