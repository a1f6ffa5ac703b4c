package com.sydalia.infra.cli.drivers;

import java.util.Arrays;

/**
 * What the command-line job tests share: the administrator's login.
 */
final class CliJobSupport
{
	private CliJobSupport()
	{
	}

	static String[] withAdmin(String... arguments)
	{
		String[] all = Arrays.copyOf(arguments, arguments.length + 4);
		System.arraycopy(new String[] {"-i3-user", "admin", "-i3-clear-password", "admin"}, 0, all, arguments.length, 4);
		return all;
	}
}
