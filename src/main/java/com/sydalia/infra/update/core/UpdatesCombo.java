/*
 * Builds one display list of versions and updates. It starts with the given versions and adds a
 * base-version entry for each server version not already present, then sorts these together. The
 * given updates are sorted separately and appended after them, and print renders the whole list
 * with only the description column.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

@SuppressWarnings("serial")
public class UpdatesCombo extends LinkedList<InterfaceObjectWithParameters>
{
	/**
	 * The order matters: versions and base versions are sorted as one block, and updates always
	 * come after that block.
	 */
	public UpdatesCombo(UpdatesList versions, UpdatesList updates) throws PssInternalException
	{
		addAll(versions);
		addVersions();

		Collections.sort(this, new UpdatesAndVersionsComparator());

		// Sorts the caller's updates list in place, using the natural ordering of its elements.
		Collections.sort(updates);
		addAll(updates);
	}

	private void addVersions() throws PssInternalException
	{
		ServersVersions serverVersion = UpdatesCache.getServersVersions(false);
		for (ServerVersion version : serverVersion.getServers())
		{
			// Skips versions already listed, so each distinct server version adds at most one
			// base-version entry.
			if (contains(version.getVersion()) == false)
				add(new UpdateBaseVersion(version.getVersion()));
		}
	}

	private boolean contains(UpdateVersion version)
	{
		for (Object object : this)
			if (getVersion(object).equals(version))
				return true;

		return false;
	}

	/**
	 * Any object that is not an UpdateBaseVersion must be an Update; anything else makes the cast
	 * throw ClassCastException.
	 */
	public static UpdateVersion getVersion(Object object)
	{
		if (object instanceof UpdateBaseVersion)
		{
			UpdateBaseVersion version = (UpdateBaseVersion) object;
			return version.getVersion();
		}
		else
		{
			Update update = (Update) object;
			return update.getManifest().getVersions().getI3UpgradeVersion();
		}
	}

	public void print(UiLanguage guiLanguage, PrintStream out) throws PssInternalException
	{
		ObjectWithParametersList<InterfaceObjectWithParameters> printer = new ObjectWithParametersList<InterfaceObjectWithParameters>();
		printer.setConfiguration(guiLanguage); // in order to localize the output
		printer.addAll(this);

		// choose columns for printing
		HashSet<String> cdata = new HashSet<String>();
		// Only the description column is printed.
		cdata.add("description");
		// print
		printer.handleListOrFilterRequest(null, out, null, cdata, null, null);
	}
}
