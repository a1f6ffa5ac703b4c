package com.sydalia.web.setup.components.types.method;

/**
 * Digest authentication: a hash of the password answers the server's challenge.
 */
public class WebServerMethodDigest extends WebServerMethod {
	public WebServerMethodDigest() {
		super("Digest", 2);
	}
}
