/*
 * Tests TCP reachability of the given server and port by opening a plain socket and closing it at
 * once, then prints "connection success". Authentication and permission checks are both overridden
 * to false.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.net.Socket;

public class DriverCheckConnection extends ScriptDriver
{
    @Override
    protected boolean isPermissionsCheckRequired() {
		return false;
	}
	
	@Override
	protected boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("port");
		super.addValidArguments();
	}

	@Override
	public void doWork() throws PssInternalException
	{
		String host = getArguments().getArgument("server", true);
		String port = getArguments().getArgument("port", true);
		try {
			// A non-numeric port such as "abc" makes parseInt throw, and the catch reports that as
			// the same socket failure.
			Socket s = new Socket(host, Integer.parseInt(port));
			s.close();
		}
		catch(Exception x) {
			throw new InfraException(x, "socket to " + host + ":" + port + " failed");
		}
		// This is reached only when the connect and close did not throw.
		System.out.println("connection success");
	}
}
