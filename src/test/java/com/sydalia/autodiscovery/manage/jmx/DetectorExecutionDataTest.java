/*
 * Checks that DetectorExecutionData.getDetectorExecutionKey gives different keys for one command
 * run on two hosts when the command has no message code, only the command name and arguments set
 * by setCommand.
 */
package com.sydalia.autodiscovery.manage.jmx;

import static org.junit.Assert.assertFalse;

import com.sydalia.autodiscovery.session.I3DetectorCommand;

import org.junit.Test;

public class DetectorExecutionDataTest
{
	@Test
	public void aCommandWithoutMessageCodeIsKeyedPerHost()
	{
		I3DetectorCommand command = new I3DetectorCommand(null, null);
		command.setCommand("uname", new String[] {"-a"});
		assertFalse(DetectorExecutionData.getDetectorExecutionKey("db1", command)
			.equals(DetectorExecutionData.getDetectorExecutionKey("db2", command)));
	}
}
