/*
 * Adds one registry key pattern, built from the "name" and "folder" parameters, to the parent
 * probe's registry request and yields no output of its own.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.RegistryProbeParams;

import org.jdom.Element;

public class GetRegistryKey extends AbstractCommand implements ProbeCommandChild {
	protected static final String REG_KEY_NAME_ATTRIBUTE = "name";
	protected static final String REG_KEY_FOLDER_ATTRIBUTE = "folder";
	
	public GetRegistryKey(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}

	@Override
	public void updateProbeParams(ProbeParams probeParams) {
		// The probe params passed in must be a RegistryProbeParams, or the cast fails.
		String keyName = getParam(REG_KEY_NAME_ATTRIBUTE);
		String keyFolder = getParam(REG_KEY_FOLDER_ATTRIBUTE);
		String keyPattern = getRegistryKeyPattern(keyName, keyFolder);
		((RegistryProbeParams)probeParams).addRegistryKeyPattern(keyPattern);
	}

	/**
	 * Folder "A" and name "B" give "A\B"; without a folder the name is used as is.
	 */
	protected String getRegistryKeyPattern(String keyName, String keyFolder) {
		String keyPattern;
		if (keyFolder != null) {
			keyPattern = keyFolder + "\\" + keyName;
		} else {
			keyPattern = keyName;
		}

		return keyPattern;
	}

	@Override
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		return null;
	}
}
