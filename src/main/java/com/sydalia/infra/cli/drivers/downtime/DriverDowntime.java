/*
 * Command-line driver that records downtime windows for database instances. getInput reads and
 * checks the arguments and turns start and end into GMT text. handleDownTime then picks the
 * targets: every instance of a named environment, every instance of a server under a proxy, or a
 * single instance found by server, technology and name. For each target it builds a rule element,
 * stores the rule and builds its calendar, then syncs the rule and calendar tables for every
 * proxy. getInput must run first, because handleDownTime only reads the fields it fills.
 */
package com.sydalia.infra.cli.drivers.downtime;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleFactory;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.sync.core.SyncSingleTable;
import com.sydalia.shared.util.PsDateFormat;

import java.sql.Timestamp;
import java.text.ParseException;

import org.jdom.Element;

public class DriverDowntime extends DriverRunThroughMainLocally {
	
	private String m_proxyAlias;
	private String m_instance;
	private String m_technology;
	private String m_server;
	private String m_application;	//environment name
	private String m_startDate; 	// YYYY-MM-DD
	private String m_startTime;
	private String m_endDate;		
	private String m_endTime;
	/**
	 * Filled by validateParameters from the start date and time. Holds the GMT text with
	 * everything from the first dot on removed, and is used as the rule's start-time text.
	 */
	private String m_startGmtDateTime;
	private String m_endGmtDateTime;

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {

		getInput();
		
		handleDownTime();
	}
	/**
	 * Adds downtime rules for an environment, for all instances of a server or for a single instance
	 */
	private void handleDownTime() throws PssInternalException {
		
		DbInstances dbInstances;
		DbProxy dbProxy;
		DbServer dbServer;

		// An environment name takes priority over all other targets, even when instance-name is
		// also given. In that case getInput never reads the server.
		if (m_application != null) {
			// set rules if application argument is set
			DbEnvironment dbEnvironment = DbEnvironment.loadByName(m_application, true);
			dbInstances = DbInstances.loadByEnvironment(dbEnvironment, false);
			for(DbInstance dbInstance : dbInstances) {
				addRule(dbInstance);
			}
		} else if (m_instance == null) {
			// set rules for all instance in the given server
			dbProxy = DbProxy.loadByAlias(m_proxyAlias, true);
			dbServer = DbServer.loadByProxyAndName(dbProxy, m_server, false, true);
			dbInstances = DbInstances.loadByServer(dbServer, false);
			for(DbInstance dbInstance : dbInstances) {
				addRule(dbInstance);
			}

		} else {
			// set rule for the given instance.
			TechnologyCode requestedTech = RegisteredProducts.getInstance().produceTechnology(m_technology);
			dbProxy = DbProxy.loadByAlias(m_proxyAlias, true);
			dbServer = DbServer.loadByProxyAndName(dbProxy, m_server, false, true);
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, 
					requestedTech, m_instance, false, true);
			addRule(dbInstance);
		}
		syncDb();
		
	}
	
	private void syncDb() throws PssInternalException {
		
		// Sync runs for every loaded proxy, not only the one used above, and only after all rules
		// have been added.
		for(DbProxy dbProxy : DbProxies.loadAll(true)) {
			
			new SyncSingleTable("PS_INDR_DOWNTIME_RULES", dbProxy.getId(), true, true, true, false).sync();
			new SyncSingleTable("PS_INDC_DOWNTIME_CALENDAR", dbProxy.getId(), true, false, true, true).sync();
		}
	}
	
	private void addRule (DbInstance dbInstance) throws PssInternalException {
	
		// Each instance gets its own rule. The rule is stored under getUserId before its calendar
		// is built.
		Element rule = getRule(dbInstance.getId());
		DTRule dtRule = new DTRuleFactory(false).getRule(rule);
		dtRule.addToDB(getUserId());
		dtRule.buildAllCalendar(null);		
	}
	
	/**
	 * Builds a rule element with start-time, end-time and instance-id children. For example,
	 * instance 42 gives instance-id text "42". It relies on validateParameters having already set
	 * both GMT strings.
	 */
	private Element getRule(int instanceId)  throws PssInternalException{
		
		Element rule = new Element("rule");
		Element startDate = new Element("start-time");
		startDate.setText(m_startGmtDateTime);
		Element endDate = new Element("end-time");
		endDate.setText(m_endGmtDateTime);
		Element dbInstance = new Element("instance-id");
		dbInstance.setText(String.valueOf(instanceId));
		
		rule.addContent(startDate);
		rule.addContent(endDate);
		rule.addContent(dbInstance);

		return rule;
	}

	private void getInput() throws PssInternalException {
		
		m_instance = getArguments().getArgument("instance-name", false);
		// Technology is required only when a single instance is named.
		if (m_instance != null) {
			m_technology = getArguments().getArgument("technology", true);
		}
		m_application = getArguments().getArgument("environment-name", false);
		

		// if more then one proxy exists,
		if(DbProxies.loadAll(true).size() > 1 && m_application == null) {
			//then proxy alias is mandatory parameter
			m_proxyAlias = getArguments().getArgument("proxy-alias", true);
		} else {
			m_proxyAlias = DbProxy.loadFirst().getAlias();
		}
		if(m_application == null) {
			m_server = getArguments().getArgument("server", false);
		}
		m_startDate = getArguments().getArgument("start-date", true);
		m_endDate = getArguments().getArgument("end-date", true);
		m_startTime = getArguments().getArgument("start-time", true);
		m_endTime =getArguments().getArgument("end-time", true);
		

		validateParameters();

	}

	private void validateParameters() throws PssInternalException {
		
		// At least one of instance, server or environment must name a target.
		if(new EnhancedString(m_instance).isEmptyOrNull() && new EnhancedString(m_server).isEmptyOrNull() &&  new EnhancedString(m_application).isEmptyOrNull()) {
			throw new PssInternalException("Invalid arguments, One of the following arguments must be set: instance-name,server,environment-name.");
		}
		
		// A named instance also needs its technology and server, because the instance lookup uses
		// both.
		if(!new EnhancedString(m_instance).isEmptyOrNull() && (new EnhancedString(m_technology).isEmptyOrNull() || new EnhancedString(m_server).isEmptyOrNull())) {
			throw new PssInternalException("Invalid arguments, The following arguments must be set: technology,server.");
		}
		
		try {

			Timestamp dateStart = PsDateFormat.parse(m_startDate + " " + m_startTime);
			m_startGmtDateTime = PsDateFormat.formatGMT(dateStart.getTime());
			// Keeps only the text before the first dot of the formatted GMT value.
			m_startGmtDateTime = m_startGmtDateTime.substring(0 , m_startGmtDateTime.indexOf("."));
			Timestamp dateEnd = PsDateFormat.parse(m_endDate + " " + m_endTime);
			m_endGmtDateTime = PsDateFormat.formatGMT(dateEnd.getTime());
			m_endGmtDateTime = m_endGmtDateTime.substring(0 , m_endGmtDateTime.indexOf("."));
	        	
	        	// The check compares milliseconds, so it does not depend on the trimmed text.
	        	// Equal start and end are rejected as well.
	        	if (dateStart.getTime() >= dateEnd.getTime()) {

	        		throw new PssInternalException("End date and time must be later then Start date and time.");
	        	}
			
		} catch (ParseException e) {

			// Raised when either the start or the end text fails to parse.
			throw new PssInternalException("Invalid arguments format. Date format should be: YYYY-MM-DD  Time format should be: HH24:MI:SS", e);
		}
		
	}

	/**
	 * Only declares which argument names are accepted. Whether each one is required is decided in
	 * getInput.
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {

		this.getArguments().addValidArgument("instance-name");
		this.getArguments().addValidArgument("technology");
		this.getArguments().addValidArgument("proxy-alias");
		this.getArguments().addValidArgument("server");
		this.getArguments().addValidArgument("environment-name");
		this.getArguments().addValidArgument("start-date");
		this.getArguments().addValidArgument("start-time");
		this.getArguments().addValidArgument("end-date");
		this.getArguments().addValidArgument("end-time");
	}	

}
