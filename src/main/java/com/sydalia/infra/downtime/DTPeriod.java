package com.sydalia.infra.downtime;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/***************************************************************************************************
this class represents a downtime period. there are two ways to initialize this period:
create a downtime period from the downtime calendar database.
create a downtime period by adding one (based on downtime rule and times internally calculated).
****************************************************************************************************/
public class DTPeriod
{
	// id of the rule the period belongs to
	private int ruleId;

	private int instanceId;
	private String instanceName;
	private String serverName;

	private DTTime startTime;
	private DTTime endTime;

	/**
	 * A period built from a rule has no instance or server name. It is meant for insertion, whose
	 * parameters carry no names.
	 */
	public DTPeriod(DTRule addRule, DTTime start, DTTime end) throws PssInternalException
	{
		ruleId = addRule.getId();
		instanceId = addRule.getInstanceId();
		startTime = start;
		endTime = end;
		instanceName = null;
		serverName = null;
	}

	/**
	 * With fromDB the row has upper-case underscored columns and is converted first. Otherwise the
	 * element must already use the dashed names that toXML writes. A missing field throws
	 * InfraException; a non-numeric id throws NumberFormatException.
	 */
	public DTPeriod(boolean fromDB, Element in) throws PssInternalException
	{
		Element data = in;
		if (fromDB)
			data = DTUtils.convertDBData(in); // comming from database, change to xml format
		instanceId = DTUtils.getSubElementInteger(data,"instance-id");
		instanceName = DTUtils.getSubElementString(data,"instance-name");
		serverName = DTUtils.getSubElementString(data,"server-name");
		startTime = DTUtils.getSubElementDTTime(data,"start-time");
		endTime = DTUtils.getSubElementDTTime(data,"end-time");
		ruleId = DTUtils.getSubElementInteger(data,"rule-id");
	}

	/***********************************************************************
	return a period xml like:
	<period>
		<instance-id>2</instance-id>
		<instance-name>instance1</instance-name>
		<server-name>server1</server-name>
		<start-time>2004-04-09T11:00:00.0.0Z</start-time>
		<end-time>2004-04-09T11:02:00.0.0Z</end-time>
		<rule-id>2</rule-id>
	</period>
	***********************************************************************/
	public Element toXML()
	{
		Element result = new Element("period");
		result.addContent(new Element("instance-id").setText(new Integer(instanceId).toString()));
		result.addContent(new Element("instance-name").setText(instanceName));
		result.addContent(new Element("server-name").setText(serverName));
		result.addContent(new Element("start-time").setText(startTime.toDBTime()));
		result.addContent(new Element("end-time").setText(endTime.toDBTime()));
		result.addContent(new Element("rule-id").setText(new Integer(ruleId).toString()));
		return result;
	}

	/**
	 * Only the rule id, instance id and the two times are sent; names are not.
	 */
	private Parameters getAddParms() throws PssInternalException
	{
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"),ruleId);
		parms.setParameter(DTUtils.toDBName("instance-id"),instanceId);
		parms.setParameter(DTUtils.toDBName("start-time"),startTime.toDBTime());
		parms.setParameter(DTUtils.toDBName("end-time"),endTime.toDBTime());
		return parms;
	}

	/**
	 * Runs the insert at once, as its own request. The overload below only queues it until
	 * DtDbActions.invoke.
	 */
	public void addToDB() throws PssInternalException
	{
		DTUtils.runQuery("AddDowntimePeriod",getAddParms());
	}

	public void addToDB(DtDbActions db) throws PssInternalException
	{
		db.addAction("AddDowntimePeriod",getAddParms());
	}
}
