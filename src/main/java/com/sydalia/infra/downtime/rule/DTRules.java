/*
 * Holds downtime rules loaded from the database and applies calendar work to them as a group. Each
 * load runs a single query filtered by technology and instance and turns every row into a rule
 * through the factory. When a user id was given, only rules on instances the user may view are
 * kept. The resulting list then feeds XML output, per-database calendar updates, and offset shifts
 * that rewrite every rule.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class DTRules {

	private LinkedList<DTRule> rules;
	private String m_userId;
	
	public DTRules(String userId) {
		rules = new LinkedList<DTRule>();
		m_userId = userId;
	}
	
	public DTRules() {
		rules = new LinkedList<DTRule>();
		m_userId = null;
	}
	
	public void loadAll() throws PssInternalException {
		loadQuery(null, null);
	}
	
	public void loadByTechnology(String technologyCode) throws PssInternalException {
		loadQuery(technologyCode, null);
	}	
	
	public void loadByInstance(String instanceId) throws PssInternalException {
		loadQuery(null, instanceId);
	}
	
	@SuppressWarnings("unchecked")
	private void loadQuery(String technologyCode, String instanceId) throws PssInternalException {
		
		Parameters parms = new Parameters();
		
		// A null filter is sent as "%" for the technology and as "-1" for the instance, so the
		// query always receives both parameters.
		if (technologyCode != null) {
			parms.setParameter(DTUtils.toDBName("technology-code"), technologyCode);
		}
		else {
			parms.setParameter(DTUtils.toDBName("technology-code"), "%");
		}

        if (instanceId != null) {
            parms.setParameter(DTUtils.toDBName("instance-id"), instanceId);
        }
        else {
            parms.setParameter(DTUtils.toDBName("instance-id"), "-1");
        }

		Element main = DTUtils.runQuery("GetDowntimeRulesByTechnologyAndInstance", parms);		
		Iterator<Element> rows = main.getChild("rowset").getChildren("row").iterator();
		
		while(rows.hasNext()) {
			Element row = rows.next();
			processRow(row);
		}
		
	}
	
	private void processRow(Element row) throws PssInternalException {
		
		DTRule rule  = new DTRuleFactory(true).getRule(row);
		
		// Without a user id every row is kept. With one, a permission manager is built for each
		// row, and a rule is dropped without notice when its instance lacks the view permission
		// for that user.
		if (m_userId != null) {
			UserPermissionsManager user = new UserPermissionsManager(m_userId);
			
			if (!user.hasPermission(ResourceTypeInstance.getInstance(), rule.getInstanceId(),
					new Permission[]{UserPermissionsManager.ADMINISTRATE_VIEW})) {
				return;
			}
		}
		
		rules.addLast(rule);
	}
	
	public Element toXML() {
		
		Element main = new Element("rules");
		Iterator<DTRule> rulesIter = rules.iterator();
		
		while(rulesIter.hasNext()) {
			DTRule rule = rulesIter.next();
			main.addContent(rule.toXML());
		}
		
		return main;
	}
	
	/**
	 * Updates the calendar of every rule that matches the given database
	 */
	public void updateCalendar(DTTime toTime, DbProxy dbProxy) throws PssInternalException {
		
		Iterator<DTRule> rulesIter = rules.iterator();
		
		while(rulesIter.hasNext()) {
			DTRule rule = rulesIter.next();
			
			// Only rules whose match accepts this proxy have their calendars extended up to
			// toTime.
			if (rule.match(dbProxy)) {
				rule.updateCalendar(toTime);
			}			
		}		
	}
	
	public void updateOffest(long offset) throws PssInternalException {
		
		// The raw offset is wrapped in a DTTime so that each rule can append it to its own times.
		DTTime dtOffset = new DTTime(offset);
		
		Iterator<DTRule> rulesIter = rules.iterator();
		
		while(rulesIter.hasNext()) {
			DTRule rule = rulesIter.next();
			
			// For each rule, the stored copy is deleted before the in-memory rule is shifted, then
			// added again and given a full rebuilt calendar. In this way the stored rule and its
			// periods follow the new offset.
			rule.deleteFromDB(null);
			
			rule.updateOffest(dtOffset);
			rule.addToDB(null);
			rule.buildAllCalendar(null);
			
		}	
		
	}
	
}
