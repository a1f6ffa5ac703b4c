/*
 * Sets one STS setting for one server on a chosen proxy from the command line. The run checks that
 * the name exists among the general STS settings and is not one of the settings kept global. It
 * then writes the value under the server's registry directory and syncs the registry to that
 * proxy. An invalid name stops the run before anything is written, and the error lists the names
 * that are allowed.
 */
package com.sydalia.infra.cli.drivers.sts;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.sts.core.StsRegistrySettingsGeneral;
import com.sydalia.infra.sts.core.StsRegistrySettingsServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.LinkedList;

import org.jdom.Element;

public class DriverStsSettingPerServer extends DriverRunThroughMainFromAnyProxy {

	@Override
	protected void addValidArguments() throws PssInternalException {
		Arguments args = getArguments();
		args.addValidArgument("proxy-alias");
		args.addValidArgument("server");
		args.addValidArgument("sts-setting-name");
		args.addValidArgument("sts-setting-value");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		Arguments args = getArguments();
		String proxyAlias = args.getArgument("proxy-alias", true);
		String server = args.getArgument("server", true);
		String stsSettingName = args.getArgument("sts-setting-name", true);
		String stsSettingValue = args.getArgument("sts-setting-value", true);

		verifySettingName(stsSettingName);

		DbProxy dbProxy = DbProxy.loadByAlias(proxyAlias, true);

		// The server's registry directory is created first, so the value written next has a parent
		// directory.
		QuickRegistry.createDir(StsRegistrySettingsServer.getServerPath(server), dbProxy);
		// The key is the server path with the setting name appended directly; no separator is
		// added here.
		QuickRegistry.setValue(StsRegistrySettingsServer.getServerPath(server) + stsSettingName, stsSettingValue,
				dbProxy);

		// Syncs to the proxy loaded above, so the new value reaches it before the user is told to
		// restart agents.
		new RegistrySync(dbProxy.getId()).sync();

		CliLogger.infoToScreen("restart all agents on the server '" + server + "' for the change to take affect");
	}

	/**
	 * A name is rejected when the general settings return null for it, or when filter marks it as
	 * global.
	 */
	private void verifySettingName(String stsSettingName) throws PssInternalException {
		String settingValue = StsRegistrySettingsGeneral.getInstance().getSetting(stsSettingName, false);
		if (settingValue == null) {
			throw new InfraException(null, "invalid setting name '" + stsSettingName + "', valid settings are : "
					+ getPossibleValues());
		}

		if (filter(stsSettingName)) {
			throw new InfraException(null, "setting '" + stsSettingName
					+ "' is global and cannot be defined per server, valid settings are : " + getPossibleValues());
		}
	}

	/**
	 * Builds the list shown in error messages from the names of the children of the general
	 * settings tree, leaving out the names filter rejects.
	 */
	private String getPossibleValues() throws PssInternalException {
		LinkedList<String> values = new LinkedList<String>();
		Element tree = StsRegistrySettingsGeneral.getInstance().getTree();
		for (Object element : tree.getChildren()) {
			if (!filter(((Element) element).getName())) {
				values.add(((Element) element).getName());
			}
		}

		return EnhancedSet.toNiceString(values);
	}

	/**
	 * Returns true for the five setting names that the error message calls global; matching is
	 * exact and case sensitive.
	 */
	private boolean filter(String name) {
		return name.equals("shutdown-wait-timeout") || name.equals("smartlink-tables")
				|| name.equals("compress-communication") || name.equals("time-slice-size")
				|| name.equals("smartlink-sts-processor-class");
	}

}
