package com.sydalia.infra.setup.core.types.mode;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.files.FileExtractEventType;

/**
 * Mode of a setup process. The code is the value of the "setup-mode" parameter, and
 * FactorySetupMode produces a mode back from it.
 */
public abstract class SetupMode extends Code {

	protected SetupMode(String p_code) {
		super(p_code);
	}

	/**
	 * @return true when a setup in this mode adds or removes database rows, so two such setups of
	 *         the same focal cannot run together
	 */
	public abstract boolean isDbChanging();

	/**
	 * @return the event under which the packages of this mode are extracted on a server
	 */
	public FileExtractEventType getExtractEvent() {
		return FileExtractEventType.INSTALL;
	}

	protected String getResourceTextPrefix() {
		return "IN_SETUP_MODE_";
	}
}
