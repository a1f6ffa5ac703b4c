/*
 * Runs a background loop that, once per interval, calls a local command for a time and a tick
 * value and compares their gap with that of the last kept sample. When the gap moves by at least
 * the registry threshold, it sends a resync-server request naming this server to
 * HandlerTimeSimple's service. All state is static, so every instance shares the interval,
 * threshold and baseline.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.infra.time.HandlerTimeSimple;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

public class CheckTimeLeap implements Runnable
{
	/**
	 * Zero means the registry has not been read yet; init then loads this and the interval
	 * together.
	 */
	private static long	m_leapChangeForResync	= 0;
	/**
	 * One minute until init reads the registry value.
	 */
	private static long	m_runEvery						= 1000 * 60;
	private static long	m_tick;
	/**
	 * Baseline sample; zero means none has been taken, so the next result only seeds m_time and
	 * m_tick.
	 */
	private static long	m_time								= 0;

	public static void startThread()
	{
		CheckTimeLeap check = new CheckTimeLeap();
		Thread thread = new Thread(check, "time-leap");
		thread.start();
	}

	@Override
	public void run()
	{
		try
		{
			doWorkIfRequired();
		}
		catch (Throwable e)
		{
			CommonTimeLogger.logWarning(1001340, "error checking leap", e, null);
		}
	}

	/**
	 * When CommunicationForI3FP.inI3FP is set, the thread is marked non-main and the loop never
	 * starts if the main infrastructure product is recorded as installed anywhere in the database.
	 */
	private void doWorkIfRequired() throws PssInternalException
	{
		// check if RunAlone
		if (CommunicationForI3FP.inI3FP)
		{
			// set MainThread
			MainThread.setMainThread(false);

			// if RunALone and Main is installed somewhere, then we do not run process
			if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalledAnywhereInDb())
			{
				return;
			}
		}

		// we run
		doWork();
	}

	private void doWork() throws PssInternalException
	{
		while (true)
		{
			try
			{
				doWorkOnce();
			}
			catch (Throwable e)
			{
				// Each failure is logged and the loop carries on after the next sleep.
				CommonTimeLogger.logWarning(1001342, "error checking leap", e, null);
			}

			EnhancedTime.sleep(m_runEvery);
		}
	}

	public void doWorkOnce() throws PssInternalException
	{
		init();
		checkLeap();
	}

	private void init() throws PssInternalException
	{
		if (m_leapChangeForResync != 0)
			return;

		m_runEvery = QuickRegistry.getValueLong("/registry/products/infrastructure/clock/settings/leap-check-run-every");
		m_leapChangeForResync = QuickRegistry.getValueLong("/registry/products/infrastructure/clock/settings/leap-change-for-resync");
	}

	private void checkLeap() throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails();
		// The command path is relative, ./infra/bin/psin_infra plus the OS binary extension, so it
		// depends on the working directory.
		String commandLine = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_infra" + os.getBinaryExtension() + " -get-time";

		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();

		String result = command.getAllResult();
		CommonTimeLogger.logFine("result of " + commandLine + " is:\n" + result);

		Element root = XmlBuilderTraced.loadString(result).getRoot();
		// The reply must be XML whose root holds time and tick children.
		long time = XMLUtility.getChildTextMandatoryAsLong(root, "time");
		long tick = XMLUtility.getChildTextMandatoryAsLong(root, "tick");

		checkLeap(time, tick);
	}

	private void checkLeap(long time, long tick) throws PssInternalException
	{
		if (m_time == 0)
		{
			// set values and continue (so last is not set to 0)
			m_tick = tick;
			m_time = time;
			return;
		}

		long previousDiff = m_time - m_tick;
		long currentDiff = time - tick;
		// Example: a baseline of time 10000 and tick 4000 gives 6000; a new sample of 70500 and
		// 64500 also gives 6000, so the leap is 0; had the time been 71500 the leap would be
		// -1000.
		long leap = previousDiff - currentDiff;

		CommonTimeLogger.logFine("prev diff (" + previousDiff + ") curr diff (" + currentDiff + ") leap (" + leap + ")");

		// Below the threshold the baseline is kept, so small drifts add up against it until their
		// sum reaches the threshold.
		if (Math.abs(leap) < m_leapChangeForResync)
		{
			return;
		}

		// do resync!
		requestResync();

		// plant time
		m_tick = tick;
		m_time = time;
	}

	/**
	 * Sends a resync request naming the local server.
	 * 
	 * @throws PssInternalException
	 */
	public void requestResync() throws PssInternalException
	{
		CommonTimeLogger.logFine("requesting resync");

		// create the request - specifying which server called it
		Requestor requestor = new Requestor(HandlerTimeSimple.SERVICE_ID);

		Element data = new Element("root");
		String server = new SiteConfigParms().getLocalName();
		data.addContent(new Element("server").setText(server));

		requestor.addRequest("resync-server", data);

		// send request:
		boolean isMain = MainThread.isMainThread();
		// The main-thread flag is cleared for the send and restored in finally, even if sending
		// throws.
		MainThread.setMainThread(false);
		try
		{
			requestor.sendRequests();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
	}
}
