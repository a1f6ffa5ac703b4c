/*
 * Base for update drivers: it registers the arguments that pick updates and builds an
 * UpdateManager in manual mode with those updates applied. Its permission check is turned off, so
 * each subclass must call Update.verifyPermissions itself before it calls getManager.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.update.core.I3UpdateMode;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

public abstract class DriverUpdateGetManagerForUpdates extends DriverRunThroughMainLocally {

	/**
	 * Returns false, so the general permission check is skipped; the concrete update drivers check
	 * update permissions themselves.
	 */
	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("updates-ids");
		getArguments().addValidArgument("auto-add-prerequisites");
		getArguments().addValidArgument("auto-replace-with-cumulative");
		getArguments().addValidArgument("skip-cumulative-check");
		getArguments().addValidArgument("output-file");
	}

	/**
	 * Reads three flags that default to false when absent, and the required "updates-ids"
	 * argument, which is upper-cased before parsing. For example, "abc1" becomes "ABC1" before
	 * UpdatesIds parses it.
	 */
	protected UpdateManager getManager() throws PssInternalException {
		boolean autoAddPrerequisites = getArguments().getArgumentAsBooleanWithDefault("auto-add-prerequisites", false);
		boolean autoReplaceWithCumulative = getArguments().getArgumentAsBooleanWithDefault("auto-replace-with-cumulative", false);
		boolean skipCumulativeCheck = getArguments().getArgumentAsBooleanWithDefault("skip-cumulative-check", false);
		String ids = EnhancedString.upper(getArguments().getArgument("updates-ids", true));
		UpdatesIds updatesIds = new UpdatesIds(ids);
		UpdateManager manager = new UpdateManager(getUserId(), I3UpdateMode.MANUAL, UiLanguage.DEFAULT);
		// The three flags are passed in the order prerequisites, cumulative replacement, skip
		// cumulative check.
		manager.setAppliedUpdates(null, updatesIds, autoAddPrerequisites, autoReplaceWithCumulative, skipCumulativeCheck);

		return manager;
	}

}
