/*
 * Stores LDAP login settings in the registry. Both the authentication and management flags are
 * switched on, the bind password taken from the first program argument is encrypted with I3Encrypt
 * before it is stored, and a fixed bind user is set.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class ConfigureLdap {
	
	public static void main(String[] args) throws Exception {
		try {
			// Marks the current thread as the main thread before the registry is written.
			MainThread.setMainThread(true);

			QuickRegistry.setValue("/registry/products/infrastructure/login/ldap/use-ldap-authentication", true);
			QuickRegistry.setValue("/registry/products/infrastructure/login/ldap/use-ldap-managment", true);
			// With no argument this throws ArrayIndexOutOfBoundsException, which is printed and
			// rethrown.
			QuickRegistry.setValue("/registry/products/infrastructure/login/ldap/bind-password", new I3Encrypt().encrypt(args[0]));
			QuickRegistry.setValue("/registry/products/infrastructure/login/ldap/bind-user", "CN=ldapbind,OU=APM Service Users & Groups,DC=corp,DC=example");
			
			System.out.println("LDAP configuration was set");

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
