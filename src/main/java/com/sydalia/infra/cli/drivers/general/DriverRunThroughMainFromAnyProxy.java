/*
 * Lets a command-line driver run on a proxy and do its work in the main JVM. On a proxy, doWork
 * sends the arguments and the concrete class name as XML to the "in-cli-driver-through-main"
 * service at "/main". There serverClassFunction loads that class, rebuilds its arguments and calls
 * doWorkOnMainJvm, then returns the captured stdout. The caller checks the reply for errors and
 * prints that output. Subclasses override doWorkOnMainJvm and may relax the hooks for redirection
 * and for running off the i3fp machine.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Document;
import org.jdom.Element;

public class DriverRunThroughMainFromAnyProxy extends ScriptDriver implements ServerClassInterface {

	public static final String SERVICE_ID        = "in-cli-driver-through-main";

	private static final String MY_CLASS        = "my-class";
	private static final String MY_STDOUT       = "my-stdout";

	protected boolean isRedirectToMainJvmRequired()
	{
		return true;
	}

	protected boolean isAllowedFromNonI3fpMachine()
	{
		return false;
	}

	/**
	 * Default for subclasses that do not override it: any call fails.
	 */
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		throw new InfraException(null, "not implemented");
	}

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		try
		{
			Element root = myData.getXml().getRootElement();
			
			String className = XMLUtility.getChildTextMandatory(root, MY_CLASS);
			// asSubclass throws for a class that is not a subclass of this driver, and the catch
			// turns that into an error reply. Passing false to Class.forName loads the class
			// without initializing it.
			Class<? extends DriverRunThroughMainFromAnyProxy> driverClass = Class.forName(className, false, DriverRunThroughMainFromAnyProxy.class.getClassLoader()).asSubclass(DriverRunThroughMainFromAnyProxy.class);
			DriverRunThroughMainFromAnyProxy driver = new EnhancedClass<DriverRunThroughMainFromAnyProxy>(driverClass.getName()).newInstance();

			driver.runInMain(root);

			// On success the reply root holds only the captured stdout under my-stdout.
			Element result = new Element("root");
			result.addContent(new Element(MY_STDOUT).setText(CliLogger.getStdout()));
			myData.putXml(new Document(result));
		}
		catch (Exception e)
		{
			// discard the captured output
			CliLogger.getStdout();
			myData.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e, CliLogger.getLogger())));
		}
	}

	private void runInMain(Element root) throws PssInternalException
	{
		Arguments arguments = new Arguments(root);
		setArguments(arguments);
		doWorkOnMainJvm();
	}

	/**
	 * Builds the request: the arguments as XML plus the concrete class name, which the main side
	 * needs in order to create the same driver type.
	 */
	protected Element getData() throws PssInternalException
	{
		Element root = getArguments().toXml();
		root.addContent(new Element(MY_CLASS).setText(getClass().getName()));
		return root;
	}

	@Override
	public void doWork() throws PssInternalException
	{
		if (!isAllowedFromNonI3fpMachine())
		{
			SiteConfigParms parms = new SiteConfigParms();
			if (!parms.isI3fpMachine())
				throw new InfraException(null, "must be invoked on the Precise FocalPoint machine");
		}
		// Work runs locally when already in the main JVM or when a subclass turns redirection off,
		// and is sent to main otherwise.
		if (!MainThread.isMainJvm() && isRedirectToMainJvmRequired())
			runThroughMain();
		else
			doWorkOnMainJvm();
	}

	private void runThroughMain() throws PssInternalException
	{
		ClientData data = new ClientData(new Document(getData()));
		ClientRequestor requestor = new ClientRequestor(SERVICE_ID, "/main");
		data = requestor.sendAndReceive(data);
		Element root = data.getReturnedXml().getRootElement();
		
		// An error reply from the catch branch carries no my-stdout, so errors are checked first
		// and raised here.
		XmlAnswer.checkNoErrorAllLevels(root);
		
		String stdout = XMLUtility.getChildTextMandatory(root, MY_STDOUT);
		if (stdout != null && stdout.trim().length() > 0)
			System.out.println(stdout);
	}
}
