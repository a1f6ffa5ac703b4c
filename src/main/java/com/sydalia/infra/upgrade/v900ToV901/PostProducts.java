/*
 * Starts all agents on the current server during install, with the same two true flags that
 * PreUpgradeServer and Main.restart pass when they stop them. The other hooks do nothing, and the
 * disk space requirement is 0.
 */
package com.sydalia.infra.upgrade.v900ToV901;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class PostProducts implements InterfaceUpdateClass {
	@Override
	public void initialize(Element hints) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		// This is the start that matches the stop done in the earlier upgrade steps.
		updateUtil.agentsStartAllOnCurrentServer(true, true);
	}

	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		return 0;
	}
}
