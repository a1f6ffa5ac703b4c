/*
 * Lists each server in one row: its name, nine detail columns and the alias of its proxy node. The
 * static header and row helpers keep the nine detail columns in the same order. The header helper
 * takes a prefix for the labels, and the row helper takes an instancesView flag that leaves out
 * the Node cell.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ServersSheet extends Sheet {
 
	public ServersSheet(HSSFWorkbook workBook,String sheetName) {
		super(workBook,sheetName);
	}

	@Override
	public void createSheet() throws PssInternalException  {
		ArrayList<String> row = new ArrayList<String>();
		row.add("Server Name");
		addServerColumnsHeaders(row,"");
		row.add("Node");

		addRow(row);
		for (DbServer server : DbServers.loadAll(false,true)) {
			// A server is skipped only when its OS type is OTHER, it has exactly one instance and
			// no installations, and that instance's technology is the VM technology code.
			if (server.getOsType().equals(FactoryOsType.OTHER) && server.getInstances(false).size() == 1
                && server.getInstallations(false).size() == 0) {
				// Skip VM server without installed proxy
				if (server.getInstances(false).element().getTechnology().getTechnologyCode()
						.equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
					continue;
				}
			}
			row = new ArrayList<String>();
			row.add(server.getName());
			updateInventory(row,server,false);
			addRow(row);
		}
	}
	public static void addServerColumnsHeaders(ArrayList<String> row,String prefix) {
		row.add(prefix + "Port");
		row.add(prefix + "Folder");
		row.add(prefix + "Flavor");
		row.add(prefix + "OS");
		row.add(prefix + "Model");
		row.add(prefix + "CPUs");
		row.add(prefix + "Cores");
		row.add(prefix + "Bits");
		row.add(prefix + "OS Version");		
	}
	public static void updateInventory(ArrayList<String> row,DbServer server,boolean instancesView) throws PssInternalException {
		// Details appear only for monitored servers with an installation agent; others get nine
		// "NA" cells, so every row keeps the same column count as the headers.
		if (server.getInstallationAgent() && server.getMonitored()) {
			row.add(Integer.toString(server.getPort()));
			row.add(server.getInstallationFolder());
			row.add(server.getOsFlavor().getCode());
			row.add(server.getOsType().getCode());
			row.add(server.getOsHardwareModel());			
			row.add(Integer.toString(server.getCpus()));								
			row.add(Integer.toString(server.getCores()));
			row.add(Integer.toString(server.getBits()));
			row.add(server.getOsVersion().getRaw());			
		}
		else {
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");			
			row.add("NA");			
			row.add("NA");
			row.add("NA");
			row.add("NA");
		}
		if (! instancesView) {
			try {
				// A proxy lookup failure is rethrown with the server id and name, ending the whole
				// sheet.
				row.add(server.getProxy().getAlias());
			}
			catch(Exception e) {
				throw new InfraException(e,"failed loading proxy of server " + server.getId() + ":" + server.getName());
			}			
		}
	}
}
