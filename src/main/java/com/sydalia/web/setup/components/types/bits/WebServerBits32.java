/*
 * Bitness option with code "32", ordered before the 64-bit option.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.exception.PssInternalException;

public class WebServerBits32 extends WebServerBits {

	public WebServerBits32() throws PssInternalException {
		super("32");
	}

}
