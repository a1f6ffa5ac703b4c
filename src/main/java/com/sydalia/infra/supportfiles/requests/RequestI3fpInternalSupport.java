/*
 * Serves a support-data service call: it reads a mode code from the request body, ensures the
 * output folder exists, writes diagnostic text files into it, and replies "Done". The base doWork
 * marks the main-thread flag false and writes events (only if the product type is installed), a
 * thread dump, and OS and memory figures. If the events or threads step fails, handleError puts
 * the stack trace into that step's file in place of the data. Subclasses override doWork and reuse
 * OUTPUT_FOLDER and handleError.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.eventviewer.EventsDump;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.supportfiles.core.Mode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.memory.ThreadsReporter;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

public class RequestI3fpInternalSupport implements ServerClassInterface
{
	final static public String SERVICE_ID = "in-i3fp-support-data";

	/**
	 * A relative path, so it resolves against the process working directory; subclasses build
	 * their file names from it.
	 */
	protected static String OUTPUT_FOLDER = "support/i3fp";

	@Override
	public void serverClassFunction(ServerClassDataInterface sc) throws Exception 
	{
		boolean fullMode = false;
		String code = new EnhancedInputStream(sc.getInputStream()).loadToString();
		// The whole body is read as a string; full mode is chosen only when the trimmed text ends
		// with the FULL code, so any other body, including an empty one, gives the short mode.
		if (code.trim().endsWith(Mode.FULL.getCode())) 
		{
			fullMode = true;
		}

		// The folder is created before doWork because every writer puts its file under it.
		new File(OUTPUT_FOLDER).mkdirs();

		doWork(fullMode);

		// The reply is sent only after doWork returns; a PssInternalException from doWork
		// propagates and no "Done" is written.
		sc.getOutputStream().write(new String("Done").getBytes("UTF-8"));
	}

	protected void doWork(boolean fullMode) throws PssInternalException 
	{
		MainThread.setMainThread(false);
		getEvents(fullMode);
		getThreads();
		getJavaOs();
	}

	private void getJavaOs() throws PssInternalException 
	{
		// The cast to the com.sun bean gives access to swap and physical memory sizes, which it
		// reports in bytes.
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		String data="";
		data += "\nOS Version "+operatingSystemMXBean.getVersion();
		data += "\nOS Name "+operatingSystemMXBean.getName();
		data += "\nCPUs "+operatingSystemMXBean.getAvailableProcessors();
		data += "\nMemory swap total "+operatingSystemMXBean.getTotalSwapSpaceSize();
		data += "\nMemory swap free "+operatingSystemMXBean.getFreeSwapSpaceSize();
		data += "\nMemory physical total "+operatingSystemMXBean.getTotalPhysicalMemorySize();
		data += "\nMemory physical free "+operatingSystemMXBean.getFreePhysicalMemorySize();
		data += "\nMemory committed virtual "+operatingSystemMXBean.getCommittedVirtualMemorySize();
		
		// This step has no catch, so a failure to save propagates out of doWork.
		new EnhancedString(data).saveToFile(OUTPUT_FOLDER + "/psin_java_os.txt");
	}

	private void getEvents(boolean fullMode) throws PssInternalException 
	{
		// The events file is skipped entirely when the product type is not installed anywhere in
		// the database.
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
		{
			return;
		}
		
		String fileName = OUTPUT_FOLDER + "/psin_events.txt";
		try 
		{
			new EventsDump().dump(fileName, fullMode);
		} 
		catch (Exception e) 
		{
			handleError(e, fileName);
		}
	}

	private void getThreads() throws PssInternalException 
	{
		String fileName = OUTPUT_FOLDER + "/psin_threads.txt";
		try 
		{
			new ThreadsReporter().dump(fileName);
		} 
		catch (Exception e) 
		{
			handleError(e, fileName);
		}
	}

	/**
	 * Overwrites the target file with the stack trace of the failure, so the support bundle still
	 * has a file at that name. If writing it fails too, both traces go to standard error and
	 * nothing is thrown.
	 */
	protected void handleError(Exception e, String fileName) throws PssInternalException 
	{
		try 
		{
			FileOutputStream fos = new FileOutputStream(fileName);
			PrintStream ps = new PrintStream(fos);
			e.printStackTrace(ps);
			ps.flush();
			fos.flush();
			ps.close();
			fos.close();
		} 
		catch (Exception e1) 
		{
			e.printStackTrace();
			e1.printStackTrace();
		}
	}
}
