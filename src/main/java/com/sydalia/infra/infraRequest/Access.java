package com.sydalia.infra.infraRequest;

/**
 * A request holder that may restrict who runs it: when checkAccess() is true, only an
 * administrator may run the request.
 */
public interface Access {
	public boolean checkAccess();
}
