/*
 * Runs a command-line script: the raw argument array is parsed into an Arguments object,
 * ScriptDriverFactory picks a ScriptDriver for it, the arguments are normalised and validated, and
 * then the driver does the work. runCli has two modes. In one it starts run() on a new thread in a
 * logging thread group, and the JVM exits with 0 on success or with 1 after the error is logged
 * and printed. In the other it calls doWork directly, so the caller gets the exception. A bypass
 * user id set before doWork is passed to the driver, and the driver's output is kept for
 * getOutputForAutomaticRun.
 */
package com.sydalia.infra.cli;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogThreadGroupExtension;

public class CliScript implements Runnable
{
	// modifiers
	public final static String DONE = "CLI done.";
	private static final String ERROR = "Cli script aborted due to error:";

	// variables
	private String m_outputForAutomaticRun = null;
	private String[] m_arguments;
	private String m_userIdForAuthenticationBypass;
	/**
	 * Kept apart from the id so that an id explicitly set to null is still forwarded to the
	 * driver, while an id that was never set is not forwarded.
	 */
	private boolean m_userIdWasSetForAuthenticationBypass = false;


	// main
	public static void main(String arguments[]) throws Exception
	{
		runCli(arguments,true);
	}

	// methods
	public static void runCli(String[] arguments, boolean terminate) throws Exception
	{
		ThreadGroup logGroup = new LogThreadGroupExtension(CliLogger.ALIAS);
		CliScript script = new CliScript(arguments);
		// when terminating, the script runs in its own thread, which exits the JVM when done
		if (terminate)
		{
			Thread mainThread = new Thread(logGroup, script);
			mainThread.start();
		}
		else
		{
			try
			{
				// Runs in the caller's thread and never exits the JVM; any exception reaches the
				// caller, and nothing is logged or printed on this path.
				script.doWork();
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
	}

	// constructor
	public CliScript(String arguments[])
	{
		super();

		m_arguments = arguments;
	}


	public void setUserIdForAuthenticationBypass(String userId)
	{
		m_userIdForAuthenticationBypass = userId;
		m_userIdWasSetForAuthenticationBypass = true;
	}




	// Runnable implementation
	public void run()
	{
		try
		{
			doWork();

			// Exit code 0 only after doWork returns normally; any Throwable, errors included,
			// leads to code 1 below.
			System.exit(0);
		}
		catch (Throwable throwable)
		{
			handleError(throwable);

			System.exit(1);
		}
	}

	private void printErrorToScreen(Throwable th) throws PssInternalException
	{
		System.err.println("\n" + ERROR);
		// The formatted error text is preferred, and the full message stack is printed only when
		// that text is null.
		String error = PssInternalException.getError(th).getTextSafe();
		if (error != null)
		{
			System.err.println(error);
		}
		else
		{
			String errorText = ExceptionHandler.getMessageStack(th, true);
			System.err.println(errorText);
		}
	}

	private void logError(Throwable th)
	{
		// get arguments as a string
		Object[] resourceParameters = new Object[] { th.getMessage() };
		String arguments = makeArgumentsString();
		Object[] traceParameters = new Object[] { "arguments for CLI are: " + arguments };
		// The exception message is the resource parameter and the raw argument list is a trace
		// parameter, so the log shows which command failed.
		CliLogger.getLogger().log(Level.SEVERE, "1000167", "error in cli installation", resourceParameters, traceParameters, th);
	}

	private String makeArgumentsString()
	{
		// Joins the arguments with a trailing space, e.g. {"-action", "x"} gives "-action x "; an
		// empty array gives an empty string.
		String result = "";

		for (int argument = 0; argument < m_arguments.length; argument++)
		{
			result += m_arguments[argument] + " ";
		}

		return result;
	}

	private void handleError(Throwable th)
	{
		// Logging and printing each sit in their own try block, so a failure in one still lets the
		// other run and the thread can still reach System.exit.
		try
		{
			// first we try to log the error
			logError(th);
		}
		catch (Throwable t)
		{
			System.err.println(ERROR + " Cannot log error");
			t.printStackTrace();
		}

		try
		{
			// Second label the error on the screen.
			printErrorToScreen(th);
		}
		catch (Throwable t)
		{
			System.err.println(ERROR + " Cannot format error to screen");
			t.printStackTrace();
		}
	}

	public void doWork() throws PssInternalException
	{
		doWork(false);
	}

	public void doWork(boolean runInI3fp) throws PssInternalException
	{
		try
		{
			doWorkSafe(runInI3fp);
		}
		catch (PssInternalException ex)
		{
			// Only the I3FP path logs here; on the run path handleError does the logging, so the
			// error is not logged twice. The exception is rethrown either way.
			if (runInI3fp)
			{
				logError(ex);
			}

			throw ex;
		}
	}

	public void doWorkSafe(boolean runInI3fp) throws PssInternalException
	{
		// Marks the current thread as the main thread before anything else runs; when runCli
		// starts a new thread, that is the script thread.
		MainThread.setMainThread(true);

		if (!runInI3fp)
		{
			CliLogger.infoToScreen("CLI starting.");
			CliLogger.getLogger().config("1000172", "starting", null);
		}

		I3FocalPointMain.loadLogger();
		Arguments arguments = new Arguments(m_arguments);
		arguments.addValidArgument("action");
		CliLogger.getLogger().config("1001900", "arguments are", new Object[]
		{ arguments.toString() });

		// the driver is chosen by the factory according to the arguments
		ScriptDriver driver = new ScriptDriverFactory().getDriver(arguments);

		if (m_userIdWasSetForAuthenticationBypass)
		{
			driver.setUserIdFroAuthenticationBypass(m_userIdForAuthenticationBypass);
		}

		// Names are fixed and validated only after the driver has the arguments object, so the
		// check uses whatever valid names the object holds at that point, including action.
		driver.setArguments(arguments);

		arguments.fixArgumentsByValidArguments();
		arguments.validate();

		driver.doWork(); // do work even in case of I3FP

		m_outputForAutomaticRun = driver.getOutputForAutomaticRun();

		if (!runInI3fp)
		{
			CliLogger.infoToScreen(DONE);
			CliLogger.getLogger().config("1000173", "done", null);
		}
	}

	public String getOutputForAutomaticRun()
	{
		return m_outputForAutomaticRun;
	}
}
