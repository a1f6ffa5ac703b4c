/*
 * Picks the users implementation from a registry value, compared without case: "single" or
 * "multiple".
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

public class LdapUsersFactory  {
	public static LdapUsersIfc getUsersApi() throws PssInternalException {
		String domainRootMethod = QuickRegistry.getValue("/registry/products/infrastructure/login/ldap/domain-root-method");
		if (("single").equalsIgnoreCase(domainRootMethod)) {
			return new LdapUsersSingleRoot();
		}
		if (("multiple").equalsIgnoreCase(domainRootMethod)) {
			return new LdapUsersMultipleRoot();
		}
		// A missing value also ends here, since equalsIgnoreCase returns false for null and the
		// message then shows 'null'.
		throw new PssInternalException("invalid domain-root-method '" + domainRootMethod + "'") ;

	}
}
