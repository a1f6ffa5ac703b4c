/*
 * Unpacks the shared Java library package and the OS-specific basic agent package on the current
 * server, then restarts the basic agent. The other update hooks do nothing, and the disk space
 * requirement is 0. Main and Proxy also call extractBaFiles, each passing its own copyNeeded flag.
 */
package com.sydalia.infra.upgrade.v900ToV901;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class Ba implements InterfaceUpdateClass {
	@Override
	public void initialize(Element hints) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		extractBaFiles(updateUtil, true);
		DbServer ds = DbServer.loadById(updateUtil.getCurrentServerId(), true);
		BasicAgent ba = new BasicAgent(ds);
		// The restart comes after extraction, so the agent starts from the newly unpacked files.
		ba.restart();
	}

	public static void extractBaFiles(InterfaceUpdateClassUtilities updateUtil, boolean copyNeeded) throws PssInternalException {
		// The server record is loaded here only to get its OS type.
		DbServer ds = DbServer.loadById(updateUtil.getCurrentServerId(), true);
		updateUtil.packageExtractOnCurrentServer("psin_javalib_ALL.zip", copyNeeded);
		// For an OS whose package name is P, this unpacks psin_ba_P.zip.
		updateUtil.packageExtractOnCurrentServer("psin_ba_" + ds.getOsType().getPackageName() + ".zip", copyNeeded);
	}

	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		return 0;
	}
}
