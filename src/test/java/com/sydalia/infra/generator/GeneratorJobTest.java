/*
 * Tests GeneratorScript and GeneratorSettings against a main server started in this JVM. Each test
 * writes a parameters file into the working folder and runs a generator on it, then reads the
 * results back with SQL. The class setup generates one instance, and the tests then check its
 * links, an app tier copy, and the group and location rules that GeneratorSettings writes. All
 * tests share one database, so each looks its rows up by generated name.
 */
package com.sydalia.infra.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GeneratorScript and GeneratorSettings against the main server started in this JVM from the shipped
 * root, as their mains run them on a parameters file.
 */
public class GeneratorJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The add-on definition row is inserted before the generator runs, so the generated
		// instance can be connected to the IN/INBA installation checked below.
		MainServerTestSupport.start();
		Files.createDirectories(new File("psin_instance_generator").toPath());
		MainServerTestSupport.execute("INSERT INTO PS_INON_ADD_ON_DEF VALUES(0,'OR','IN','INBA',CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,'F')");
		new GeneratorScript(parameters("gen.xml", "<instances-prefix>GENI</instances-prefix><instances-amount>1</instances-amount>"
				+ "<environments-amount>1</environments-amount><add-server-per-instance>true</add-server-per-instance><server-prefix>GENS</server-prefix>"
				+ "<server-port>" + (MainServerTestSupport.PORT + 8) + "</server-port><cluster-db-name>GENDB</cluster-db-name><cluster-db-id>4711</cluster-db-id>")).doWork();
	}

	/**
	 * Writes the file under the given name in the working folder and returns that name as the
	 * generators' argument. Every file carries the same single technology, code OR, with app tier
	 * 1 named db, plus the caller's extra parameters.
	 */
	private static String parameters(String name, String more) throws Exception
	{
		Files.write(new File(name).toPath(), ("<generator><parameters><technology-code>OR</technology-code>" + more + "</parameters>"
				+ "<consts><oracle><technology-code>OR</technology-code><product-code>OR</product-code><apptier-id>1</apptier-id>"
				+ "<apptier-name>db</apptier-name><apptier-type>DB</apptier-type></oracle></consts></generator>").getBytes(StandardCharsets.UTF_8));
		return name;
	}

	@Test
	public void generatedInstanceIsConnectedToItsProductsAddOnInstallation() throws Exception
	{
		// Prefix GENI with an amount of 1 gives the one instance GENI_00001.
		assertEquals("IN INBA", MainServerTestSupport.value("select INLL_INPR_CODE || ' ' || INLL_INIT_CODE from PS_INIC_INST_CONNECTION "
				+ "join PS_INCE_INSTANCE on INCE_ID = INIC_INCE_ID join PS_INLL_INSTALLATION on INLL_ID = INIC_INLL_ID where INCE_NAME = 'GENI_00001'"));
	}

	@Test
	public void generatedAppTierIsCopiedAsAUsersSiteMapCopiesIt() throws Exception
	{
		// RolesPermissions builds the users' site maps, which copy the app tiers a user sees in part
		int id = Integer.parseInt(MainServerTestSupport.value("select INAP_ID from PS_INAP_APP_TIER where INAP_NAME = 'db'"));
		EnhancedDbApptier copy = new EnhancedDbApptier();
		new DbAppTier(id, false).clone(copy);
		assertEquals("db", copy.getName());
		// A copy made by clone has the name but no original apptier application.
		assertNull(copy.getOriginalApptierApplication());
	}

	@Test
	public void settingsGeneratorWritesGroupsWithTheirRules() throws Exception
	{
		// rules-number-per-def 2 gives the first generated group exactly two rules.
		new GeneratorSettings(parameters("settings.xml", "<definitions-number>1</definitions-number><rules-number-per-def>2</rules-number-per-def>")).doWork();
		assertEquals("2", MainServerTestSupport.value("select count(*) from PS_INGR_GROUPS_RULES join PS_INGD_GROUPS_DEFS on INGD_ID = INGR_INGD_ID "
				+ "where INGD_NAME = 'Generated group 1'"));
	}

	@Test
	public void locationRulesOfEveryGeneratedDefinitionHoldTheNumbersOfTheirAddresses() throws Exception
	{
		new GeneratorSettings(parameters("locations.xml", "<definitions-number>2</definitions-number><rules-number-per-def>2</rules-number-per-def>")).doWork();
		assertEquals("1.1.1.2 16843010 1.1.1.3 16843011", MainServerTestSupport.value("select INLR_START_IP_STR || ' ' || INLR_START_IP || ' ' || INLR_END_IP_STR || ' ' || INLR_END_IP "
				+ "from PS_INLR_LOCATION_RULES join PS_INLD_LOCATION_DEFS on INLD_ID = INLR_INLD_ID where INLD_NAME = 'Generated location 2' and INLR_START_IP_STR = '1.1.1.2'"));
	}
}
