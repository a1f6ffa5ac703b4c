/*
 * Update class of a plain update: install extracts on the current server the manifest's packages
 * that fit it, rollback undoes the extractions, and disk space uses the standard estimate.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * Update class of a plain update: its packages that fit the server are extracted there; a failure
 * rolls the extracted packages back.
 */
public class UpdateClassStandard implements InterfaceUpdateClass
{
	/**
	 * This class needs no parameters and no pre-action items, so both hooks do nothing.
	 */
	public void initialize(Element parameters) throws PssInternalException
	{
	}

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Server and update are both loaded from the ids the utilities carry, so install acts on
		// whichever server and update the utilities are set up for.
		DbServer dbServer = DbServer.loadById(utilities.getCurrentServerId(), true);
		Update update = UpdateLoader.loadUpdate(new UpdateId(utilities.getUpdateId()));
		for (String packageName : update.getManifest().getPackages().getPackages())
		{
			// Packages not relevant to the server are skipped, so a server may get only part of
			// the manifest's packages, or none.
			if (UpdatePackages.isRelevant(dbServer, packageName))
				utilities.packageExtractOnCurrentServer(packageName, false);
		}
	}

	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// The error is not inspected; every failure rolls back the same way.
		utilities.packagesRollback();
	}

	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		return utilities.diskSpaceStandard();
	}
}
