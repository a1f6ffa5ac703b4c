/*
 * Standalone entry point that creates a ScriptOutputHandler, switches it to setup mode and calls
 * done at once, with nothing in between.
 */
package com.sydalia.infra.update.test;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;

public class MainTest {
	
	public static void main(String[] args) throws PssInternalException {
		ScriptOutputHandler handler = new ScriptOutputHandler();

		handler.setSetupMode(true);

		handler.done();
	}

}
