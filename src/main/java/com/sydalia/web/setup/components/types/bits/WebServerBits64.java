/*
 * Bitness option with code "64", ordered after the 32-bit option.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.exception.PssInternalException;

public class WebServerBits64 extends WebServerBits {

	public WebServerBits64() throws PssInternalException {
		super("64");
	}
	
}
