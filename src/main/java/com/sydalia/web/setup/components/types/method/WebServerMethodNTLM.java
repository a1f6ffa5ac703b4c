package com.sydalia.web.setup.components.types.method;

/**
 * NTLM authentication: the Windows challenge-response handshake.
 */
public class WebServerMethodNTLM extends WebServerMethod {
	public WebServerMethodNTLM() {
		super("NTLM", 3);
	}
}
