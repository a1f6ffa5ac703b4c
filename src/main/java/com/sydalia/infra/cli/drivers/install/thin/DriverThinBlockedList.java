/*
 * Reads every blocked-IP row from the database, keeps only the IPs whose BLOCKED column is true,
 * sorts them and writes each as an ip element under a root element into the output file.
 */
package com.sydalia.infra.cli.drivers.install.thin;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbBlockedIps;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * <pre>
 * This tool returns a list of all SSL blocked IPs.
 * 
 * Arguments
 * ------------------
 * output-file - xml file with the following structure
 * 
 * <root>
 * 	<ip> .... </ip>
 * 	<ip> .... </ip>
 *	</root>
 */
public class DriverThinBlockedList extends DriverRunThroughMainLocally {
	
	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("output-file");
	}
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		LinkedList<String> ips = new LinkedList<String>();
		I3DbQuery query = DbBlockedIps.getAll(null);
		while (query.skipToNextRow()) {
			String ip = query.getCurrentRowColumnValue("IP");
			// Rows whose BLOCKED value is false are read but not added, so the output holds only
			// IPs that are currently blocked.
			boolean blocked = query.getCurrentRowColumnValueAsBoolean("BLOCKED");
			if (blocked) {
				ips.add(ip);
			}
		}
		Collections.sort(ips);
		Element root = new Element("root");
		for (String ip : ips) {
			root.addContent(new Element("ip").setText(ip));
		}
		String output = getOutputFile("blocked");
		new XmlPrinter(root).print(output);
	}
	
}
