package com.sydalia.shared.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Announces the start and the end of a product JVM on its standard output, which the product
 * sends to its .out log.
 */
public class JVMUtil
{
	public static void announceJVMUp(String name)
	{
		announce(name, "UP");
	}

	public static void announceJVMDown(String name)
	{
		announce(name, "DOWN");
	}

	private static void announce(String name, String state)
	{
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + name + " JVM is " + state + " (pid " + ProcessHandle.current().pid()
				+ ", java " + System.getProperty("java.version") + ")");
		System.out.flush();
	}
}
