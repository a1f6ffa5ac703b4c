package com.sydalia.web.setup.components.types.method;

/**
 * Basic authentication: user and password sent with every request.
 */
public class WebServerMethodBasic extends WebServerMethod {
	public WebServerMethodBasic() {
		super("Basic", 1);
	}
}
