package com.sydalia.infra.communication.relay.install;

import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.jdom.Document;
import org.jdom.Element;

public class UpdateRemoteConfig
{
	public static void main (String[] args) throws Exception
	{
		if (args.length == 2 && args[0].equalsIgnoreCase("-port"))
		{
			updateI3FP(args[1]);
		}
		else if (args.length == 0)
		{
			// With no arguments, a port is found by binding a server socket to port 0 and reading
			// the port the system assigned; if binding fails, 0 is written.
			updateI3FP(String.valueOf(getDynamicPort()));
		}
		else
		{
			System.err.println("\nUsage:\njava com.sydalia.shared.relay.install.UpdateRemoteConfig [-port <port>]\n");
		}
	}

	private static void updateI3FP(String port) throws Exception
	{
		Document doc = new XmlBuilder(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml").getDocument();
		Element main = doc.getRootElement();
		// The root needs address and port children, since JDOM getChild returns null for a missing
		// child and setText would then fail.
		main.getChild("address").setText("127.0.0.1");
		main.getChild("port").setText(port);

		FileOutputStream fout = new FileOutputStream(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml");
		// Clearing the document type means the rewritten file has no DOCTYPE line.
		doc.setDocType(null);
		new XmlPrinter(doc).print(fout);
		fout.close();

		System.out.println("\nConfiguration updated.\n");
	}

	private static int getDynamicPort()
	{
		int port=0;
		try
		{
			ServerSocket listener = new ServerSocket(port);
			port = listener.getLocalPort();
			listener.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// no need to recover; port stays 0
		}
		return(port);
	}

}
