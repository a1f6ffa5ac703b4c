/*
 * Base of all downtime rules: a rule is parsed from XML, written to the database through named
 * queries, expanded into calendar entries by subclasses and synced to the proxy of its instance's
 * server. Subclasses supply the rule type, the insert query name, extra query parameters and the
 * calendar building; addToDB fills the common columns, then lets updateQueryParms add the rest.
 * When a user id is given, database changes first check that the user may administrate and execute
 * on the rule's instance. The future build horizon is read once from the registry and cached in a
 * static field shared by all rules.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.core.SyncSingleTable;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import org.jdom.Element;

public abstract class DTRule
{
	/**
	 * 0 means no id yet; makeRuleId replaces it from the sequence, and getId refuses it.
	 */
	protected int		m_ruleId	= 0;
	protected int		m_instanceId	= 0;
	protected DTTime	m_startTime;
	private String		m_comment;
	/**
	 * Future build span in milliseconds, cached across all rules; 0 means not yet read.
	 */
	private static long	m_futureTimeRegistrySetting	= 0;

	/**
	 * With onlyId true, only rule-id is read, leaving instance id 0 and start time and comment
	 * null; rule-id is optional in both modes. Otherwise instance-id and start-time are read, and
	 * a missing comment becomes an empty string.
	 */
	public DTRule(Element in, boolean onlyId) throws PssInternalException
	{
		if (in.getChild("rule-id") != null)
			m_ruleId = DTUtils.getSubElementInteger(in, "rule-id");

		if (!onlyId)
		{
			m_instanceId = DTUtils.getSubElementInteger(in, "instance-id");
			m_startTime = DTUtils.getSubElementDTTime(in, "start-time");
			m_comment = in.getChildText("comment");
			if (m_comment == null)
				m_comment = "";
		}
	}

	public DTRule(Element in) throws PssInternalException
	{
		this(in, false);
	}

	public Element toXML()
	{
		Element main = new Element("rule");

		// rule-id is left out for a rule not yet stored.
		if (m_ruleId != 0)
			main.addContent(new Element("rule-id").setText(new Integer(m_ruleId).toString()));

		main.addContent(new Element("reoccuring-type").setText(getRuleType()));
		main.addContent(new Element("instance-id").setText(new Integer(m_instanceId)
				.toString()));
		main.addContent(new Element("start-time").setText(m_startTime.toDBTime()));
		main.addContent(new Element("comment").setText(m_comment));
		return main;
	}

	private void makeRuleId() throws PssInternalException
	{
		// An id already given, for example from the input of an update, is kept, so the rule is
		// stored under it again.
		if (m_ruleId != 0)
			return;

		// get from DB
		try
		{
			m_ruleId = HsqldbSequence.getCounter();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed getting sequence from DB");
		}
	}

	/**
	 * Steps run in order: permission check, id assignment, common columns, subclass columns, then
	 * the subclass's insert query.
	 */
	public void addToDB(String userId) throws PssInternalException
	{
		verifyPermisssions(userId);

		makeRuleId();
		Parameters parameters = new Parameters();
		parameters.setParameter(DTUtils.toDBName("rule-id"), m_ruleId);
		parameters.setParameter(DTUtils.toDBName("instance-id"), m_instanceId);
		parameters.setParameter(DTUtils.toDBName("start-time"), m_startTime.toDBTime());
		parameters.setParameter(DTUtils.toDBName("comment"), m_comment);
		updateQueryParms(parameters);
		DTUtils.runQuery(getAddQueryName(), parameters);
	}

	public void deleteFromDB(String userId) throws PssInternalException
	{
		verifyPermisssions(userId);
		// Called for its check only: a rule with id 0 throws here before any query runs.
		getId(); // verifies the rule has an id

		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"), m_ruleId);
		// Calendar rows for the rule are removed before the rule row itself.
		DTUtils.runQuery("DeleteRuleCalendarById", parms);
		DTUtils.runQuery("RealDeleteRuleById", parms);
	}

	private void verifyPermisssions(String userId) throws PssInternalException
	{
		// A null user skips the permission check entirely.
		if (userId == null)
			return;

		// get instanceId
		if (m_instanceId == 0)
		{
			DbDowntimeRule dbDowntimeRule = DbDowntimeRule.loadById(m_ruleId, false);
			if (dbDowntimeRule == null)
			{
				InfraException e = new InfraException(null, "rule not found");
				e.setErrorNumber(11147);
				throw e;
			}
			m_instanceId = dbDowntimeRule.getInstance().getId();
		}

		// get instance
		DbInstance dbInstance = DbInstance.loadById(m_instanceId, true);

		// verify permissions
		UserPermissionsManager user = new UserPermissionsManager(userId);
		user.verifyPermission(ResourceTypeInstance.getInstance(), dbInstance.getId(),
				new Permission[]
				{ UserPermissionsManager.ADMINISTRATE_EXECUTE });
	}

	public int getId() throws PssInternalException
	{
		if (m_ruleId == 0)
			throw new InfraException(null, "internal error - rule has no id");
		return m_ruleId;
	}

	public int getInstanceId() throws PssInternalException
	{
		return m_instanceId;
	}

	private void getFutureBuildTime() throws PssInternalException
	{
		if (m_futureTimeRegistrySetting != 0)
			return;

		// call registry
		String monthsAmount;
		try
		{
			monthsAmount = QuickRegistry
					.getValue("/registry/products/infrastructure/downtime/settings/future-months");
		}
		catch (InfraException e)
		{
			throw new InfraException(e, "cannot get future months from registry");
		}

		// set (a month counted as 31 days)
		long months = new Long(monthsAmount);
		m_futureTimeRegistrySetting = months * 31 * 86400000L;
	}

	/**
	 * Returns the later of toTime and now plus the registry span. With a 3-month span, a toTime
	 * one week away yields now plus 93 days, while one a year away is returned unchanged; a null
	 * toTime gives the registry time.
	 */
	protected DTTime getBuildMaxTime(DTTime toTime) throws PssInternalException
	{
		// get future registry
		getFutureBuildTime();

		// set from reg
		DTTime toTimeByRegistry = new DTTime(System.currentTimeMillis() + m_futureTimeRegistrySetting);

		// if requested time is later than registry
		if (toTime != null)
		{
			if (toTime.after(toTimeByRegistry))
				return toTime;
		}

		// else return reg
		return toTimeByRegistry;
	}

	public void buildAllCalendar(DTTime toTime) throws PssInternalException
	{
		// Starts from the epoch (time 0), so no earlier bound limits the build.
		buildCalendar(new DTTime(0L), getBuildMaxTime(toTime));
	}

	public abstract void updateCalendar(DTTime toTime) throws PssInternalException;

	public abstract void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException;

	public abstract void updateOffest(DTTime offset) throws PssInternalException;

	protected abstract String getRuleType();

	protected abstract String getAddQueryName();

	protected abstract void updateQueryParms(Parameters parms) throws PssInternalException;

	public void syncDb() throws PssInternalException
	{
		// Both tables are synced to the proxy of the server hosting the rule's instance, rules
		// first, then calendar.
		int proxyId = DbInstance.loadById(m_instanceId, true).getServer().getProxy().getId();
		new SyncSingleTable("PS_INDR_DOWNTIME_RULES", proxyId, true, true, true, false).sync();
		new SyncSingleTable("PS_INDC_DOWNTIME_CALENDAR", proxyId, true, false, true, true).sync();
	}

	public boolean match(DbProxy dbProxy) throws PssInternalException
	{
		// A null proxy matches every rule; otherwise the rule's instance is loaded to compare
		// proxy ids.
		if (dbProxy == null)
			return true;
		int proxyId = DbInstance.loadById(m_instanceId, true).getServer().getProxy().getId();
		if (dbProxy.getId() == proxyId)
			return true;
		return false;
	}
}
