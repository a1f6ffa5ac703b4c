/*
 * Drives the CLI actions that work on stored servers, instances, environments and clusters, adding
 * the admin login to every run through cli and checking database rows through
 * MainServerTestSupport.value as well as the files the actions write. start inserts a base set of
 * rows once for the class: servers 940 (agent17) and 950 (agent16); instances 951 to 953 on
 * agent16, with 953 deleted; environments hr (961) and crm (963), each with a db tier (962 and
 * 964); orcl1 and orcl2 in tier 964; and an INBA installation 953. Tests add their own rows and
 * registry files on top. They all share one database and working folder, so whatever a test leaves
 * stays for the tests that run after it.
 */
package com.sydalia.infra.cli.drivers.install.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.ui.UiMessage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions of the command line that act on recorded servers, instances and environments, run
 * through CliScript against the main server started in this JVM. The rows a setup would write (a
 * server, two instances in an app tier, two environments) are put into its database after the
 * first start.
 */
public class CliServerInstanceRowsJobTest
{
	/**
	 * The creation and update timestamp of every inserted row, kept as a quoted SQL literal so it
	 * can be pasted into the VALUES lists.
	 */
	private static final String TIME = "'2026-12-17 00:00:00.000000'";

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// Rows are raw VALUES lists, so each must follow its table's column order; the last value
		// is the deleted flag, 'T' only for instance 953 and its translated id. orcl1 and orcl2
		// start in crm's tier 964, not in hr's tier 962.
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(940,0,'agent17','agent17','T','T',22030,'/tmp/a17','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INSM_SERVER_MACHINE VALUES(950,0,'agent16','agent16','T','T',22020,'/tmp/a16','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(951,'orcl1','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(952,'orcl2','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'F')",
			"PS_INCE_INSTANCE VALUES(953,'orcl3','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'," + TIME + "," + TIME + ",'T')",
			"PS_INTI_TRANSLATED_ID VALUES(951,951,0,'DbInstance'," + TIME + "," + TIME + ",'F')",
			"PS_INTI_TRANSLATED_ID VALUES(952,952,0,'DbInstance'," + TIME + "," + TIME + ",'F')",
			"PS_INTI_TRANSLATED_ID VALUES(953,953,0,'DbInstance'," + TIME + "," + TIME + ",'T')",
			"PS_INEN_ENVIRONMENT VALUES(961,0,'hr','SMT',NULL,-1,961,'F',NULL,NULL,NULL,NULL,NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INEN_ENVIRONMENT VALUES(963,0,'crm','TAC',NULL,-1,963,'F',NULL,NULL,NULL,NULL,NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INAP_APP_TIER VALUES(962,961,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INAP_APP_TIER VALUES(964,963,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL," + TIME + "," + TIME + ",'F')",
			"PS_INII_INSTANCE_APPTIER VALUES(951,964," + TIME + "," + TIME + ",'F')",
			"PS_INII_INSTANCE_APPTIER VALUES(952,964," + TIME + "," + TIME + ",'F')",
			"PS_INLL_INSTALLATION VALUES(953,'INBA','IN',950,NULL,NULL,'T','9.5.1',953,NULL,'T'," + TIME + "," + TIME + ",'F')" };
		for (String row : rows)
			MainServerTestSupport.execute("INSERT INTO " + row);
	}

	@Test
	public void instancesAreAssociatedToAnAppTierOnce() throws Exception
	{
		// Associates orcl1 and orcl2 with hr's db tier 962; their existing link to crm's tier 964
		// does not block this, so tier 962 ends up with two live rows.
		for (String instance : new String[] { "orcl1", "orcl2" })
			cli("-action", "instance-apptier", "-technology", "OR", "-instance-name", instance, "-instance-server-machine-name", "agent16",
					"-proxy-alias", "localhost", "-environment-name", "hr", "-apptier-name", "db", "-type", "ASSOCIATE");
		assertEquals("2", MainServerTestSupport.value("select count(*) from PS_INII_INSTANCE_APPTIER where INII_INAP_ID = 962 and INII_DELETED = 'F'"));
		// A second association of orcl1 with the same tier is refused with that message.
		assertFails("instance already exists in the environment", "-action", "instance-apptier", "-technology", "OR", "-instance-name", "orcl1",
				"-instance-server-machine-name", "agent16", "-proxy-alias", "localhost", "-environment-name", "hr", "-apptier-name", "db", "-type", "ASSOCIATE");
	}

	@Test
	public void environmentsAreConnectedByTheirCorrelationsUpToTheInsightAgent() throws Exception
	{
		// crm (type TAC) is refused as producer with a message about the producer's settings,
		// while hr (type SMT) as producer gets past that check.
		assertFails("Smartlink transaction coloring must be defined for the producer environment 'crm'",
				"-action", "environments-connection", "-producer-environment-name", "crm", "-consumer-environment-name", "hr");
		// the connection is recorded; then the Insight focal agent, which no root here installs, is restarted
		assertFails("INSTALLATION_PRODUCT_CODE,IS", "-action", "environments-connection", "-producer-environment-name", "hr",
				"-consumer-environment-name", "crm");
		// Producer 961 (hr) and consumer 963 (crm) have exactly one live connection row, even
		// though the action ended in an error after recording it.
		assertEquals("1", MainServerTestSupport.value("select count(*) from PS_INEC_ENVS_CONNECTION where INEC_PRODUCER_INEN_ID = 961 and INEC_CONSUMER_INEN_ID = 963 and INEC_DELETED = 'F'"));
	}

	@Test
	public void environmentsListShowsTheEnvironmentsWithTheirInstancesAndCriticality() throws Exception
	{
		// The list is written to environments.xml in the working folder; total-rows is 2 for hr
		// and crm, and hr is the second environment child.
		cli("-action", "environments-list", "-output-file", "environments.xml");
		Element environments = new SAXBuilder().build(new File("environments.xml")).getRootElement();
		assertEquals("2", environments.getChild("rowset-info").getChildText("total-rows"));
		assertEquals("hr", ((Element) environments.getChildren("environment").get(1)).getChildText("ENV_NAME"));
		String list = new String(Files.readAllBytes(Paths.get("environments.xml")), StandardCharsets.UTF_8);
		assertTrue(list, list.contains("<INSTANCE_NAME>orcl1</INSTANCE_NAME>"));
		assertTrue(list, list.contains("<INSTANCE_CRITICALITY_ICON>Medium</INSTANCE_CRITICALITY_ICON>"));
	}

	@Test
	public void getInstanceIdTellsAnInstalledInstanceFromADeletedOne() throws Exception
	{
		// The result of this first read is thrown away; only the read taken after the two runs is
		// checked.
		CliLogger.getStdout();
		cli("-action", "get-instance-id", "-server", "agent16", "-technology", "OR", "-instance-name", "orcl1");
		cli("-action", "get-instance-id", "-server", "agent16", "-technology", "OR", "-instance-name", "orcl3");
		String out = CliLogger.getStdout();
		// orcl1 (951) is live, while orcl3 (953) was inserted with its deleted flag set and is
		// reported as deleted rather than not found; orcl9 has no row at all, so that lookup
		// fails.
		assertTrue(out, out.contains("Instance id 951 is installed"));
		assertTrue(out, out.contains("Instance id 953 is deleted"));
		assertFails("instance not located", "-action", "get-instance-id", "-server", "agent16", "-technology", "OR", "-instance-name", "orcl9");
	}

	@Test
	public void removeServerFromDbBacksUpTheMainDatabaseAndRemovesTheServer() throws Exception
	{
		// With -force true, agent17 (940), which has no instances, is removed; its row stays in
		// the table with INSM_DELETED set to 'T'.
		cli("-action", "remove-server-from-db", "-server", "agent17", "-proxy-alias", "localhost", "-force", "true");
		assertEquals("T", MainServerTestSupport.value("select INSM_DELETED from PS_INSM_SERVER_MACHINE where INSM_ID = 940"));
		// The removal first copies the main database files into products/i3fp/backup under
		// prefixed names; one each of the script, log and data copies gives 3, which assumes no
		// earlier copies are in that folder.
		int copies = 0;
		for (String name : new File("products/i3fp/backup").list())
			if (name.startsWith("main.script_") || name.startsWith("main.log_") || name.startsWith("main.data_"))
				copies++;
		assertEquals(3, copies);
		// A second removal of agent17 fails, because the server is now flagged deleted.
		assertFails("server not found", "-action", "remove-server-from-db", "-server", "agent17", "-proxy-alias", "localhost", "-force", "true");
	}

	@Test
	public void anOracleInstanceMovedFromItsNodeIsSavedThenUninstalledUpToTheOracleFocal() throws Exception
	{
		// the rows and registry an Oracle instance setup writes for orcl1 (collector and Smartune on agent16, the focal on the main)
		String main = MainServerTestSupport.value("select INSM_ID from PS_INSM_SERVER_MACHINE where INSM_NAME = 'localhost' and INSM_DELETED = 'F'");
		String end = "," + TIME + "," + TIME + ",'F')";
		// Cluster 954 for orcl1; the OR, PU and PF products; the ORCOL type and the OR product's
		// FP and ORCOL links; installations 956 (ORCOL) and 957 (ORSMT) on agent16 and 958 (FP) on
		// the main server; 956 and 957 connected to instance 951.
		String[] rows = { "PS_INCL_CLUSTER VALUES(954,0,'orcl1','ORCL1','1001','single','OR'" + end,
			"PS_INPR_PRODUCT VALUES('OR','Oracle','oracle',NULL" + end, "PS_INPR_PRODUCT VALUES('PU','Alerts point','alerts_point',NULL" + end,
			"PS_INPR_PRODUCT VALUES('PF','Alerts focal','alerts_focal',NULL" + end,
			"PS_INIT_INSTALLATION_TYPE VALUES('ORCOL','Oracle collector','T','T','OR'" + end,
			"PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('OR','FP','F','F','F',NULL,'F','T'" + end,
			"PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('OR','ORCOL','F','F','F',NULL,'F','T'" + end,
			"PS_INLL_INSTALLATION VALUES(956,'ORCOL','OR',950,NULL,NULL,'T','9.5.1',956,NULL,'T'" + end,
			"PS_INLL_INSTALLATION VALUES(957,'ORSMT','OR',950,NULL,NULL,'T','9.5.1',957,NULL,'T'" + end,
			"PS_INLL_INSTALLATION VALUES(958,'FP','OR'," + main + ",NULL,NULL,'T','9.5.1',958,NULL,'T'" + end,
			"PS_INIC_INST_CONNECTION VALUES(951,956,'T'" + end, "PS_INIC_INST_CONNECTION VALUES(951,957,'T'" + end };
		for (String row : rows)
			MainServerTestSupport.execute("INSERT INTO " + row);
		// The remaining OR installation type codes are added with both flags 'F', unlike ORCOL,
		// which has 'T'.
		for (String code : new String[] { "PUPNT", "ORSMT", "ORCRP", "ORHDS", "ORESS", "ORSYM", "ORVX" })
			MainServerTestSupport.execute("INSERT INTO PS_INIT_INSTALLATION_TYPE VALUES('" + code + "','" + code + "','F','F','OR'" + end);
		// Ties orcl1 to cluster 954 so the move finds it clustered.
		MainServerTestSupport.execute("UPDATE PS_INCE_INSTANCE SET INCE_INCL_ID = 954 WHERE INCE_ID = 951");
		// Clears the cached update data so the rows inserted above are seen by the action.
		UpdatesCache.clearCache();
		String instance = "products/i3fp/registry/instances/oracle/agent16/orcl1/";
		// The connection settings hold the user password encrypted with I3Encrypt; listener port
		// 1521 is checked later in the saved settings as oracle-port.
		registry(instance + "connection", "<oracle-listener-port>1521</oracle-listener-port><version>110</version><user>i3user</user>"
				+ "<password>" + new I3Encrypt().encrypt("secret1") + "</password><dba-user>system</dba-user><connect-as>normal</connect-as>");
		// Each pair becomes a one-value registry file under the instance folder, for example
		// home.xml holding /u01/oracle.
		for (String[] file : new String[][] { { "home", "/u01/oracle" }, { "nls-lang", "AMERICAN_AMERICA" }, { "nls-charset", "AL32UTF8" },
				{ "number-bits", "64" }, { "cluster-type", "single" } })
			registry(instance + file[0], file[1]);
		String product = "products/i3fp/registry/products/indepth-oracle/hosts/agent16/oracle/orcl1/";
		registry(product + "collector", "<hist-size>30</hist-size><ignore-consts-in-stmts>true</ignore-consts-in-stmts>");
		registry(product + "installation", "<tbs-tables-dir>/u01</tbs-tables-dir><tbs-tables-file>t.dbf</tbs-tables-file><tbs-tables-name>T</tbs-tables-name>"
				+ "<tbs-temp-file>p.dbf</tbs-temp-file><tbs-temp-name>P</tbs-temp-name>");

		// the per-instance collector agent is found, then the uninstall asks the Oracle focal, which no root here runs
		assertFails("error in setup process", "-action", "move-instance-from-node", "-proxy-alias", "localhost", "-technology", "OR", "-instance-name", "orcl1",
				"-instance-server-machine-name", "agent16", "-settingsfile", "mi.xml", "-local", "true");
		// The move saves the instance settings before it fails, into infra/rename_move under a
		// name built from technology, server and instance.
		String saved = new String(Files.readAllBytes(Paths.get("infra/rename_move/mi3_instance_settings_OR_agent16_orcl1.xml")));
		assertTrue(saved, saved.contains("<parameter name=\"oracle-port\" value=\"1521\" />"));
		// The cause of the failure is looked up in the setup log: the
		// or-orcol-uninstall-action-items script failed on localhost.
		String log = new String(Files.readAllBytes(Paths.get("logs/infra.setup.log")));
		assertTrue(log.contains("error running script(or-orcol-uninstall-action-items) on localhost"));
	}

	@Test
	public void removeInstanceFromDbDeletesTheVerificationRowsOfItsInstallationsOnly() throws Exception
	{
		// orcl4's two agents and orcl5's one, each alone on its instance and with a verification row
		String end = "," + TIME + "," + TIME + ",'F')";
		MainServerTestSupport.execute("INSERT INTO PS_INIT_INSTALLATION_TYPE VALUES('ORIVP','Oracle agent','T','T','OR'" + end);
		// instance - 987 names 991 orcl4 and 992 orcl5; each call to execute here runs three
		// statements: the instance, its translated id and its link to tier 964.
		for (int instance = 991; instance <= 992; instance++)
			MainServerTestSupport.execute("INSERT INTO PS_INCE_INSTANCE VALUES(" + instance + ",'orcl" + (instance - 987) + "','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'" + end,
					"INSERT INTO PS_INTI_TRANSLATED_ID VALUES(" + instance + "," + instance + ",0,'DbInstance'" + end,
					"INSERT INTO PS_INII_INSTANCE_APPTIER VALUES(" + instance + ",964" + end);
		// The test installation < 995 connects installations 993 and 994 to orcl4 (991) and 995 to
		// orcl5 (992); each installation also gets a verification row.
		for (int installation = 993; installation <= 995; installation++)
			MainServerTestSupport.execute("INSERT INTO PS_INLL_INSTALLATION VALUES(" + installation + ",'ORIVP','IN',950,NULL,NULL,'T','9.5.1'," + installation + ",NULL,'T'" + end,
					"INSERT INTO PS_INIC_INST_CONNECTION VALUES(" + (installation < 995 ? 991 : 992) + "," + installation + ",'T'" + end,
					"INSERT INTO PS_INVP_INSTALLATION_VERIFICATION VALUES(" + installation + ",'T','no errors'" + end);

		cli("-action", "remove-instance-from-db", "-instance-name", "orcl4", "-technology", "OR", "-server", "agent16", "-proxy-alias", "localhost");
		// Only orcl5's row 995 remains among 993 to 995, so group_concat returns the single id
		// "995".
		assertEquals("995", MainServerTestSupport.value("select group_concat(INVP_INLL_ID) from PS_INVP_INSTALLATION_VERIFICATION where INVP_INLL_ID between 993 and 995"));
		// The instance itself is only flagged deleted, not removed.
		assertEquals("T", MainServerTestSupport.value("select INCE_DELETED from PS_INCE_INSTANCE where INCE_ID = 991"));
	}

	@Test
	public void aServerRemovedFromOneClusterKeepsTheRestartItemOfItsOtherCluster() throws Exception
	{
		String end = "," + TIME + "," + TIME + ",'F')";
		// For i = 1 and 2 this builds clusters 981 (j1) and 982 (j2), each holding server 950,
		// plus one pending restart item per cluster on installation 953, naming that cluster and
		// the technology OR.
		for (int i = 1; i <= 2; i++)
		{
			MainServerTestSupport.execute("INSERT INTO PS_INCL_CLUSTER VALUES(98" + i + ",0,'j" + i + "','J" + i + "','200" + i + "','single','OR'" + end,
					"INSERT INTO PS_INCS_CLUSTER_SERVER VALUES(98" + i + ",950" + end);
			UiMessage message = new UiMessage(ClusterServers.ACTION_ITEM_RESTART_JVMS_J2EE);
			message.setParameter(ClusterServers.ACTION_ITEM_PARAMETER_CLUSTER_NAME, "j" + i);
			message.setParameter(ClusterServers.ACTION_ITEM_PARAMETER_CLUSTER_TECHNOLOGY, "OR");
			new ActionItem(DbInstallation.loadById(953, true), null, ActionItemOrigin.INSTALL, null, message, null).add();
		}

		// Removing server 950 from cluster 981 (j1) must drop only the j1 restart item.
		new ClusterServers(DbCluster.loadById(981, true)).remove(DbServer.loadById(950, true));
		ActionItems left = ActionItems.getPendingItems(ClusterServers.ACTION_ITEM_RESTART_JVMS_J2EE);
		assertEquals(1, left.getSize());
		// The single remaining item carries the cluster name j2.
		assertEquals(1, left.filterByResourceParameter(ClusterServers.ACTION_ITEM_PARAMETER_CLUSTER_NAME, "j2").getSize());
	}

	@Test
	public void twoStandaloneWebInstancesArePooledForTheClusterTheyJoin() throws Exception
	{
		// two standalone web instances on agent16 in one app tier, with the registry their setups write
		String end = "," + TIME + "," + TIME + ",'F')";
		// App tier 965 of type web (WW) in environment hr holds both web instances.
		MainServerTestSupport.execute("INSERT INTO PS_INAP_APP_TIER VALUES(965,961,'web','WW','AP',NULL,0,0,0,'F',NULL,NULL" + end);
		for (int i = 1; i <= 2; i++)
		{
			// For i = 1 this gives cluster 975 (www1, type SA) and instance 971 www1; for i = 2,
			// cluster 976 and instance 972.
			String[] rows = { "PS_INCL_CLUSTER VALUES(97" + (4 + i) + ",0,'www" + i + "','WWW" + i + "','100" + i + "','SA','WW'" + end,
				"PS_INCE_INSTANCE VALUES(97" + i + ",'www" + i + "','WW',950,NULL,'T',97" + (4 + i) + ",NULL,NULL,20,5,'','','','','T','F'" + end,
				"PS_INTI_TRANSLATED_ID VALUES(97" + i + ",97" + i + ",0,'DbInstance'" + end, "PS_INII_INSTANCE_APPTIER VALUES(97" + i + ",965" + end };
			for (String row : rows)
				MainServerTestSupport.execute("INSERT INTO " + row);
			// Each instance gets the general, real-instance-name, client-side and network registry
			// files under its own settings folder, all with port 8080 and the same site.
			String settings = "products/i3fp/registry/instances/www/agent16/www" + i + "/settings/";
			registry(settings + "general", "<web-server-type>SAP WAS J2EE</web-server-type><application>shop</application><real-name>www" + i
					+ "</real-name><instance-name>www" + i + "</instance-name><connection-params><site-name>shop</site-name><ssl><use-ssl>false</use-ssl>"
					+ "<use-client-certificate>false</use-client-certificate></ssl><user-authentication><use-user-authentication>false"
					+ "</use-user-authentication></user-authentication></connection-params>");
			registry(settings + "real-instance-name", "www" + i);
			registry(settings + "client-side", "<ww-dynamic>false</ww-dynamic>");
			registry(settings + "network", "<port>8080</port>");
		}
		// Clears cached update data so the new web rows are seen.
		UpdatesCache.clearCache();

		// Ids 951 (an OR instance) and 971 (a web instance) together are refused with a technology
		// message.
		assertFails("technology not supported", "-action", "join-instances-to-cluster", "-proxy-alias", "localhost", "-cluster-name", "c1", "-instances-ids", "951,971");
		// the checks pass and the ids are pooled; the cluster's setup then needs the web product's registry, which no root here installs
		assertFails("error in batch collection", "-action", "join-instances-to-cluster", "-proxy-alias", "localhost", "-cluster-name", "c1", "-instances-ids", "971,972");
		// The pooled ids are written to products/i3fp/cluster/WW_c1_ids.xml, named after
		// technology and cluster, with one element per instance giving its id and name.
		String pool = new String(Files.readAllBytes(Paths.get("products/i3fp/cluster/WW_c1_ids.xml")));
		assertTrue(pool, pool.contains("<instance id=\"971\" name=\"www1\" />") && pool.contains("<instance id=\"972\" name=\"www2\" />"));
	}

	@Test
	public void anSdkPackageIsPluggedInAsATechnologyThenPluggedOut() throws Exception
	{
		// the Insight product row and the focal installations of the products the plug-out asks, as their setups write them
		String main = MainServerTestSupport.value("select INSM_ID from PS_INSM_SERVER_MACHINE where INSM_NAME = 'localhost' and INSM_DELETED = 'F'");
		String end = "," + TIME + "," + TIME + ",'F')";
		MainServerTestSupport.execute("INSERT INTO PS_INPR_PRODUCT VALUES('IS','Insight','insight',NULL" + end);
		// FS, IS and PW get FP installations 981, 982 and 983 on the main server; the finally
		// block deletes them so later tests don't see them.
		String[] products = { "FS", "IS", "PW" };
		for (int i = 0; i < products.length; i++)
			MainServerTestSupport.execute("INSERT INTO PS_INLL_INSTALLATION VALUES(" + (981 + i) + ",'FP','" + products[i] + "'," + main + ",NULL,NULL,'T','9.5.1',"
					+ (981 + i) + ",NULL,'T'" + end);
		try
		{
			// Plugging in sdk-placeholder.xml adds the IS_ZP installation type as live under
			// product IS; plugging out ZP then flags the ZP technology row deleted.
			cli("-action", "in-sdk-plug-in", "-parameter", "installation-package=sdk-placeholder.xml");
			assertEquals("F", MainServerTestSupport.value("select INPT_DELETED from PS_INPT_PRODUCT_INSTALLATION_TYPE where INPT_INPR_CODE = 'IS' and INPT_INIT_CODE = 'IS_ZP'"));
			cli("-action", "in-sdk-plug-out", "-parameter", "sdk-technology-code=ZP");
			assertEquals("T", MainServerTestSupport.value("select INTE_DELETED from PS_INTE_TECHNOLOGY where INTE_CODE = 'ZP'"));
		}
		finally
		{
			MainServerTestSupport.execute("DELETE FROM PS_INLL_INSTALLATION WHERE INLL_ID IN (981, 982, 983)");
		}
	}

	@Test
	public void instancesMovedWithTheirDependenciesAreConfirmedByTheirOwnIdsAndListedOnce() throws Exception
	{
		// orcl7 (996) and orcl8 (997) on agent16 in app tier 964, orcl8 the minor of orcl7
		String end = "," + TIME + "," + TIME + ",'F')";
		// instance - 989 gives orcl7 for 996 and orcl8 for 997, both in tier 964; the dependency
		// row pairs 996 with 997.
		for (int instance = 996; instance <= 997; instance++)
			MainServerTestSupport.execute("INSERT INTO PS_INCE_INSTANCE VALUES(" + instance + ",'orcl" + (instance - 989) + "','OR',950,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'" + end,
					"INSERT INTO PS_INTI_TRANSLATED_ID VALUES(" + instance + "," + instance + ",0,'DbInstance'" + end,
					"INSERT INTO PS_INII_INSTANCE_APPTIER VALUES(" + instance + ",964" + end);
		MainServerTestSupport.execute("INSERT INTO PS_INID_INSTANCE_DEPENDENCY VALUES(996,997" + end);

		// 9970 names no instance here: orcl8 is not confirmed
		assertFails("not confirmed", "-action", "move-instance-from-node", "-proxy-alias", "localhost", "-technology", "OR", "-instance-name", "orcl7",
				"-instance-server-machine-name", "agent16", "-settingsfile", "mi7.xml", "-local", "true", "-dependencies", "9970");
		// orcl8 with its major orcl7, whose minor orcl8 is already listed
		try
		{
			cli("-action", "move-instance-from-node", "-proxy-alias", "localhost", "-technology", "OR", "-instance-name", "orcl8",
					"-instance-server-machine-name", "agent16", "-settingsfile", "mi8.xml", "-local", "false", "-dependencies", "996");
		}
		catch (Exception e)
		{
			// orcl8's settings, read first (it has no cluster row here), stop the move after the list is saved
		}
		// The id list is saved under infra/rename_move before the failure, so the test checks it
		// even though the move threw.
		String ids = new String(Files.readAllBytes(Paths.get("infra/rename_move/mi3_instance_ids_OR_agent16_orcl8.xml")));
		// indexOf equal to lastIndexOf means 997 is not listed twice, although it is both the
		// moved instance and a minor of dependency 996; the next check puts 997 ahead of 996.
		assertEquals(ids, ids.indexOf("id=\"997\""), ids.lastIndexOf("id=\"997\""));
		assertTrue(ids, ids.indexOf("id=\"997\"") < ids.indexOf("id=\"996\""));
	}

	/**
	 * Writes <name>content</name> to path plus ".xml", where name is the last segment of path,
	 * creating any missing parent folders; getBytes uses the platform charset.
	 */
	private static void registry(String path, String content) throws Exception
	{
		String name = path.substring(path.lastIndexOf('/') + 1);
		Files.createDirectories(Paths.get(path).getParent());
		Files.write(Paths.get(path + ".xml"), ("<" + name + ">" + content + "</" + name + ">").getBytes());
	}

	private static void cli(String... arguments) throws Exception
	{
		// copyOf widens the array by four null slots, which arraycopy then fills with the admin
		// login.
		String[] all = java.util.Arrays.copyOf(arguments, arguments.length + 4);
		System.arraycopy(new String[] { "-i3-user", "admin", "-i3-clear-password", "admin" }, 0, all, arguments.length, 4);
		CliScript.runCli(all, false);
	}

	/**
	 * Passes only when the run throws and the message contains expected; the message doubles as
	 * the assertion text, and a run that returns normally fails.
	 */
	private static void assertFails(String expected, String... arguments) throws Exception
	{
		try
		{
			cli(arguments);
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
			return;
		}
		fail("no error: " + expected);
	}
}
