/*
 * Turns raw registry probe text into a RegistryProbeResult with one entry per line.
 * parseProbeOutput casts the parameters and hands off to a static parser. That parser reads the
 * delimiter and the values flag from the filter, skips OS_TYPE header lines, and splits each other
 * line into key, value and values. A read error is logged and the entries gathered so far are
 * returned.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class RegistryProbeParser implements ProbeParser {

	private static final String OS_TYPE = "OS_TYPE";

	/**
	 * @See com.sydalia.autodiscovery.probes.ProbeParser#parseProbeOutput(Object,String)
	 */
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {

		// The cast throws ClassCastException when probeParams is not a RegistryProbeParams.
		return parseRegistryResult((RegistryProbeParams) probeParams,probeOutput);
	}

	/**
	 * Being static and synchronized, it locks the class, so only one registry parse runs at a time
	 * across all parser instances.
	 */
	private static synchronized ProbeResult parseRegistryResult(RegistryProbeParams params, 
			String probOutput)
	{

		RegistryProbeResult	registryProbeResult = new RegistryProbeResult();
		RegistryFilter filter = params.getRegistryFilter();
		String outputFieldDelim = filter.getDelimiter();
		boolean shouldGetRegistryValues = filter.shouldGetRegistryValues();

		BufferedReader reader = new BufferedReader(new StringReader(probOutput));				
		String line;
		String keyStr=null;
		String keyValue=null;
		String keyValues = null;
		try {
			// With delimiter ";" the line "K;V" gives key K, value V and values null. split takes
			// the delimiter as a regular expression and drops trailing empty fields, so "K;;"
			// gives only the key.
			while ((line = reader.readLine()) != null) {				

				//In case the probe output contains an OS_TYPE header, ignore that line.
				if (line.startsWith(OS_TYPE))
					continue;

				// Reset on every line so fields from the previous line never carry over.
				keyStr = null;
				keyValue = null;
				keyValues = null;
				if (shouldGetRegistryValues)
				{
					//line should look like:	[key][outputFieldDelim][value][outputFieldDelim][values]
					String[] args  = line.split(outputFieldDelim);
					if (args.length>0)
						keyStr = args[0];
					if (args.length>1)
						keyValue = args[1];
					if (args.length>2)
						keyValues = args[2];
				}
				else
				{	//line should look like:
					//[key]
					keyStr = line;
				}
				// Every line that is not skipped adds an entry, including a blank line, which
				// gives an empty key.
				registryProbeResult.addRegistryKey(keyStr,keyValue,keyValues);
			}
		} catch (IOException ie) {
			ADLogger.focalLogger.log(Level.WARNING, "1005109", new Object[0], ie);
		}
		return registryProbeResult;
	}

}
