package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ServicesFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ServicesProbeParser implements ProbeParser {

	private static final String OS_TYPE = "OS_TYPE";

	/**
	 * @See com.sydalia.autodiscovery.probes.ProbeParser#parseProbeOutput(Object,String)
	 */
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {

		return parseServicesResult((ServicesProbeParams) probeParams,probeOutput);
	}

	/**
	 * Static and synchronized, so services parses are serialized across all instances.
	 */
	private static synchronized ProbeResult parseServicesResult(ServicesProbeParams params, 
			String probOutput)
	{

		ServicesProbeResult	servicesProbeResult = new ServicesProbeResult();
		ServicesFilter filter = params.getServicesFilter();
		String outputFieldDelim = filter.getDelimiter();

		BufferedReader reader = new BufferedReader(new StringReader(probOutput));				
		String line;
		String serviceName=null;
		String serviceCommand=null;
		String servicePid=null;
		try {
			while ((line = reader.readLine()) != null) {				

				//In case the probe output contains an OS_TYPE header, ignore that line.
				if (line.startsWith(OS_TYPE))
					continue;

				// Cleared per line so a short line does not inherit a pid or command from the line
				// before it.
				serviceName = null;
				serviceCommand = null;
				servicePid=null;
				{	//line should look like:
					//[service name][outputFieldDelim][service command][outputFieldDelim][service pid]
					String[] args  = line.split(outputFieldDelim);
					if (args.length>0)
						serviceName = args[0];
					if (args.length>1)
						serviceCommand = args[1];
					if (args.length>2)
						servicePid = args[2];
				}
				// Any missing field is passed as null, e.g. "svc|cmd" with delimiter "\\|" yields
				// a null pid.
				servicesProbeResult.addService(serviceName,serviceCommand,servicePid);
			}
		} catch (IOException ie) {
			ADLogger.focalLogger.log(Level.WARNING, "1005108", new Object[0], ie);
		}
		return servicesProbeResult;
	}

}
