/*
 * Reads counts from a parameters XML file and then bulk-inserts generated location, grouping and
 * SLA definitions, each with the same number of rules, through the Db record classes. The
 * constructor reads three values from the root's "parameters" child. doWork marks the thread as
 * main, backs up the database files, checks the server is up, optionally removes existing
 * definitions and then adds new ones. Deletion and addition both go locations, grouping, SLA.
 * Rules are deleted before their definitions, and each definition is added before its rules, which
 * take its id.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

/**
 * 
 * <p>
 * This class purpose is to add definitions. Including SLAs, Locations and Grouping.
 * The number of generated definitions and rules can be configured through the parameters file
 * 
 * Runtime parameters:
 * 
 *	definitions-number - num of definitions to create
 *	rules-number-per-def - num of rules per definition
 *	delete-existing-defs - indicates whether to delete existing grouping,sla and locations definitions
 */
public class GeneratorSettings extends GeneratorScript {

    /**
     * Definitions of each kind to create; the constructor rejects zero as a missing parameter.
     */
    private int m_definitionsNum;
    /**
     * Rules added under every generated definition; zero is rejected the same way.
     */
    private int m_rulesNum;
    /**
     * When true, doWork removes existing location, grouping and SLA records before adding.
     */
    private boolean m_deleteExisting;

    public GeneratorSettings(String filePath) throws Exception {
	super(filePath);
	Element root = new XmlBuilder(filePath).getRoot();
	Element main = root.getChild("parameters");
	// Only zero is checked here, so a negative count passes and later makes the add loops run no
	// times.
	m_definitionsNum = getConfigurationInt(main, "definitions-number");
	if (m_definitionsNum == 0) {
	    throw new Exception("definitions-number parameter is missing in parameters file - " + filePath);
	}
	m_rulesNum = getConfigurationInt(main, "rules-number-per-def");
	if (m_rulesNum == 0) {
	    throw new Exception("rules-number-per-def parameter is missing in parameters file - " + filePath);
	}
	m_deleteExisting = getConfigurationBoolean(main, "delete-existing-defs");
    }

    /**
     * Takes the parameters file path as its only used argument and exits with status 1 when none
     * is given. An exception from construction or doWork is printed and main still returns, so
     * failure does not show in the exit status.
     */
    public static void main(String[] args) throws Exception {
	System.out.println("starting");
	if (args.length == 0) {
	    System.err.println("Usage <filepath>");
	    System.exit(1);
	}
	try {
	    new GeneratorSettings(args[0]).doWork();
	    System.out.println("handling done");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void doWork() throws Exception {
	MainThread.setMainThread(true);
	// Backup and server check come before any change, so if either throws, nothing is deleted or
	// added.
	Utils.backupDb();
	Utils.verifyI3fpUp();
	if (m_deleteExisting) {
	    deleteLocations();
	    deleteGroupiing();
	    deleteSla();
	}
	addLocations();
	addGrouping();
	addSla();
    }

    /**
     * Loads all SLA rules and then all SLA definitions, deleting only records whose deleted flag
     * is false, so records already marked deleted are left as they are.
     */
    private void deleteSla() throws PssInternalException {
	DbSlaRules rules = DbSlaRules.loadAll();
	for (DbSlaRule rule : rules.getList()) {
	    if (rule.getDeleted() == false) {
		rule.delete();
	    }
	}

	DbSlaDefinitions defs = DbSlaDefinitions.loadAll();
	for (DbSlaDefinition def : defs.getList()) {
	    if (def.getDeleted() == false) {
		def.delete();
	    }
	}
	System.out.println("Existing Slas deleted");
    }

    /**
     * Rules are filtered on their deleted flag, but every definition returned by loadAll(false) is
     * deleted without that check.
     */
    private void deleteGroupiing() throws PssInternalException {
	for (DbGroupRule rule : DbGroupRules.loadAll()) {
	    if (rule.getDeleted() == false) {
		rule.delete();
	    }
	}

	for (DbGroupDefinition def : DbGroupDefinitions.loadAll(false).getList()) {
	    def.delete();
	}
	System.out.println("Existing Grouping deleted");
    }

    private void deleteLocations() throws PssInternalException {
	DbLocationRules rules = DbLocationRules.loadAll();
	for (DbLocationRule rule : rules.getList()) {
	    if (rule.getDeleted() == false) {
		rule.delete();
	    }
	}

	DbLocationDefinitions defs = DbLocationDefinitions.loadAll();
	for (DbLocationDefinition def : defs.getList()) {
	    if (def.getDeleted() == false) {
		def.delete();
	    }
	}
	System.out.println("Existing Locations deleted");
    }

    private void addGrouping() throws PssInternalException {
	// Runs i from 1 to m_definitionsNum inclusive, so definitions-number 3 gives "Generated group
	// 1" through "Generated group 3".
	for (int i = 1; i < m_definitionsNum + 1; i++) {
	    DbGroupDefinition group = new DbGroupDefinition();
	    group.setName("Generated group " + i);
	    // The proxy is looked up again through DbProxy.loadFirst on every iteration.
	    group.setProxyId(DbProxy.loadFirst().getId());
	    group.setEntity("P");
	    group.setSource("MQ");
	    // The group is added before its rules, which read their definition id from it afterwards.
	    group.add();
	    System.out.println("Group added - " + group.getName());
	    // Rule names restart at 1 for each definition, so the same names repeat under every group.
	    for (int j = 1; j < m_rulesNum + 1; j++) {
		DbGroupRule groupRule = new DbGroupRule();
		groupRule.setDefinitionId(group.getId());
		groupRule.setRule("Generated rule " + j);
		groupRule.setRuleType(1);
		groupRule.setRuleForSla(true);
		groupRule.setRuleForVolume(true);
		groupRule.add();
	    }
	    // Called once per definition, after all of its rules have been added.
	    group.updateTranslations();
	}
    }

    private void addLocations() throws PssInternalException {
	// The numeric bounds follow the text bounds of each rule, and endIp is always startIp + 1.
	// Rule j of every definition gets 16843008 + j (1.1.1.j) to 16843009 + j (1.1.1.(j+1)).
	int startIp = 16843009;
	int endIp = 16843010;
	String ipStartStr = "";
	String ipEndStr = "";
	for (int i = 1; i < m_definitionsNum + 1; i++) {
	    DbLocationDefinition location = new DbLocationDefinition();
	    location.setName("Generated location " + i);
	    location.setProxyId(DbProxy.loadFirst().getId());
	    location.add();
	    System.out.println("Location added - " + location.getName());
	    for (int j = 1; j < m_rulesNum + 1; j++) {
		startIp = 16843008 + j;
		endIp = startIp + 1;
		ipStartStr = "1.1.1." + j;
		ipEndStr = "1.1.1." + (j + 1);

		DbLocationRule locationRule = new DbLocationRule();
		locationRule.setDefinitionId(location.getId());
		// The numeric bounds are stored as decimal strings.
		locationRule.setEndIp(String.valueOf(endIp));
		locationRule.setStartIp(String.valueOf(startIp));
		locationRule.setStartIpStr(ipStartStr);
		locationRule.setEndIpStr(ipEndStr);
		locationRule.add();
	    }
	    location.updateTranslations();
	}
    }

    /**
     * Every SLA definition gets the same fixed field values; only the name number changes. Its
     * rules follow the pattern used for grouping rules.
     */
    private void addSla() throws PssInternalException {
	for (int i = 1; i < m_definitionsNum + 1; i++) {
	    DbSlaDefinition sla = new DbSlaDefinition();
	    sla.setName("Generated sla " + i);
	    sla.setProxyId(DbProxy.loadFirst().getId());
	    sla.setEntityId("A");
	    sla.setRed(2);
	    sla.setYellow(1);
	    sla.setTeCode("MQ");
	    sla.setType("S");
	    sla.setAnCode("T");
	    sla.setRfcInd("T");
	    sla.add();
	    System.out.println("Sla added - " + sla.getName());
	    for (int j = 1; j < m_rulesNum + 1; j++) {
		DbSlaRule slaRule = new DbSlaRule();
		slaRule.setDefinitionId(sla.getId());
		slaRule.setRule("Generated rule " + j);
		slaRule.setRuleType(1);
		slaRule.add();
	    }
	    // Run after the rule loop, as for groups and locations.
	    sla.updateTranslations();
	}
    }
}
