/*
 * Blocks the update during pre-actions unless products/i3fp/upgrade/done.txt exists relative to
 * the local working directory. The check is on the machine running it, not through utilities. The
 * other methods do nothing and request no disk space.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;

import org.jdom.Element;

public class UpgradeMainCheck implements InterfaceUpdateClass {

	@Override
	public void initialize(Element xmlDetails) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		File doneFile = new File("./products/i3fp/upgrade/done.txt");
		if(!doneFile.exists()) {
			int errorCode = 11297;
			// Error 11296 on a Unix local machine, 11297 otherwise; both carry "rerun upgrade
			// script".
			if (new LocalOsDetails().isUnixMachine()) { errorCode = 11296; }
			throw new InfraException(errorCode, "rerun upgrade script");
		}
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		return 0;
	}
}
