/*
 * Checks that ldap-sync copies users and groups from a directory into the main server's users and
 * roles, with an in-memory LDAP server on the loopback address as the directory. The setup starts
 * the main server, fills the directory with three users and two groups, where monitor-root holds
 * ldap-viewers and all three users, and only then starts listening. The test first expects the
 * sync to be refused while LDAP is off. It then stores LDAP login settings through registry-set,
 * refreshes the cache, syncs, and checks role rows by SQL. Finally it syncs again as
 * case-sensitive and logs in by a mixed-case uid. Files, actions, queries and failure checks go
 * through the helpers of CliRegistryRolesJobTest.
 */
package com.sydalia.infra.cli.drivers;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.infraRequest.Login;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ldap-sync through CliScript against the main server started in this JVM, the directory an
 * in-memory LDAP server on this fork's ports.
 */
public class CliLdapSyncJobTest
{
	/**
	 * Root DN of every entry and of the bind user.
	 */
	private static final String BASE = "dc=example,dc=org";
	/**
	 * Created in the setup and shut down after all tests.
	 */
	private static InMemoryDirectoryServer m_directory;

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// The bind user and password that the login settings name, the password stored encrypted
		// there.
		config.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
		// Listens on the loopback address at PORT + 7, the same port the settings point to.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), MainServerTestSupport.PORT + 7, null));
		m_directory = new InMemoryDirectoryServer(config);
		// The base entry must exist before any entry below it is added.
		m_directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
		person("ann");
		person("ben");
		// A user with a capital letter and a password, used by the case-sensitive login at the
		// end.
		m_directory.add("dn: uid=Cid," + BASE, "objectClass: inetOrgPerson", "uid: Cid", "cn: Cid", "sn: Cid", "userPassword: cid-secret");
		group("ldap-viewers", "uid=ann," + BASE, "uid=ben," + BASE, "uid=Cid," + BASE);
		// The root group in the settings; it holds the ldap-viewers group and all three users.
		group("monitor-root", "cn=ldap-viewers," + BASE, "uid=ann," + BASE, "uid=ben," + BASE, "uid=Cid," + BASE);
		// Listens only once all entries are in place.
		m_directory.startListening();
	}

	@AfterClass
	public static void stop()
	{
		// true also closes open connections.
		m_directory.shutDown(true);
	}

	@Test
	public void ldapSyncWritesTheDirectorysUsersAndGroups() throws Exception
	{
		// Before any LDAP settings are stored, the sync is refused as turned off.
		CliRegistryRolesJobTest.assertFails("turned off", "-action", "ldap-sync");

		// The bind password is encrypted with I3Encrypt, and the single domain takes monitor-root
		// as its root group.
		String ldap = "<ldap><use-ldap-authentication>true</use-ldap-authentication>"
				+ "<use-ldap-managment>true</use-ldap-managment><use-domain-in-login>false</use-domain-in-login>"
				+ "<use-case-sensitive>false</use-case-sensitive><host>127.0.0.1</host><port>" + (MainServerTestSupport.PORT + 7) + "</port>"
				+ "<bind-user>cn=admin," + BASE + "</bind-user><bind-password>" + new I3Encrypt().encrypt("secret") + "</bind-password>"
				+ "<user-object-class>inetOrgPerson</user-object-class><user-name-attribute>cn</user-name-attribute>"
				+ "<user-dn-attribute>distinguishedName</user-dn-attribute><user-login-attribute>uid</user-login-attribute>"
				+ "<group-object-class>groupOfNames</group-object-class><group-members-attribute>member</group-members-attribute>"
				+ "<group-name-attribute>cn</group-name-attribute><paging-size>500</paging-size><max-users>1000</max-users>"
				+ "<max-roles>100</max-roles><domain-root-method>single</domain-root-method><domains><domain><domain-name>example</domain-name>"
				+ "<root-group>cn=monitor-root," + BASE + "</root-group></domain></domains></ldap>";
		sync(ldap);
		// the roles made from groups hold no permissions, so only their rows show them; admin keeps its
		// predefined role, the one the sync does not delete
		List<Element> roles = CliRegistryRolesJobTest.query("select INUS_NAME, INRO_NAME from PS_INUR_USERS_ROLES join PS_INUS_USERS on INUS_ID = INUR_INUS_ID "
				+ "join PS_INRO_ROLES on INRO_ID = INUR_INRO_ID where INUS_NAME in ('admin', 'ben') and INUR_DELETED = 'F' and INUS_DELETED = 'F' order by INUS_NAME");
		// One row each for admin and ben, ordered by name, so admin's role comes first.
		assertEquals(2, roles.size());
		assertEquals("Precise Manager", roles.get(0).getChildText("INRO_NAME"));
		assertEquals("ldap-viewers", roles.get(1).getChildText("INRO_NAME"));

		// a case-sensitive directory: its user logs in by the name as written there
		sync(ldap.replace("<use-case-sensitive>false", "<use-case-sensitive>true"));
		// Logs in with the uid in the case written in the directory, with the encrypted password.
		Login.performLogin("Cid", new I3Encrypt().encrypt("cid-secret"), false);
	}

	private static void sync(String ldap) throws Exception
	{
		// The settings file is stored under the login path of the registry before the sync reads
		// it.
		CliRegistryRolesJobTest.write("ldap.xml", ldap);
		CliRegistryRolesJobTest.cli("-action", "registry-set", "-registry-path", "/registry/products/infrastructure/login", "-input-file", "ldap.xml");
		// the settings are read once: the cache refresh that in-update-all runs
		new CacheUpdate().updateLocalOnly();
		// Runs after the cache refresh, so it sees the settings just stored.
		CliRegistryRolesJobTest.cli("-action", "ldap-sync");
	}

	private static void person(String uid) throws Exception
	{
		m_directory.add("dn: uid=" + uid + "," + BASE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid);
	}

	private static void group(String cn, String... members) throws Exception
	{
		// Three header lines, then one member line each: two members give five lines.
		String[] lines = new String[members.length + 3];
		lines[0] = "dn: cn=" + cn + "," + BASE;
		lines[1] = "objectClass: groupOfNames";
		lines[2] = "cn: " + cn;
		for (int i = 0; i < members.length; i++)
			lines[i + 3] = "member: " + members[i];
		m_directory.add(lines);
	}
}
