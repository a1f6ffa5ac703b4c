/*
 * Builds and runs a time-bucketed database query for web instances, driven by an XML request.
 * produceQuery reads the from/to range, picks a bucket size from a fixed ladder, resolves the
 * instance ids and proxy, and builds a named query that runs against that proxy's schema.
 * processRow then turns each row's unit count back into milliseconds. The bucket size and proxy
 * are kept in fields, so produceQuery must run before any row is processed.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.PwDbResultSetQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import org.jdom.Element;

public abstract class WebQuery extends RetrieverWorker {
	public static final String INSTANCE_ID = "main-instance-id";
	public static final String APPLICATION_ID = "main-application-id";
	
	public static final String FROM = "time-from";
	public static final String TO = "time-to";
	public static final String UNIT_TIME = "UNIT_TIME";

	/**
	 * Bucket sizes in milliseconds, in ascending order, from 30 seconds to five years; the year
	 * entries start with a long literal because their products exceed the int range.
	 */
	private static final long[] PREDEFINED_UNITS = new long[] {
			1000 * 30,
			1000 * 60,
			1000 * 60 * 2,
			1000 * 60 * 5,
			1000 * 60 * 10,
			1000 * 60 * 15,
			1000 * 60 * 20,
			1000 * 60 * 30,
			1000 * 60 * 60,
			1000 * 60 * 60 * 2,
			1000 * 60 * 60 * 3,
			1000 * 60 * 60 * 4,
			1000 * 60 * 60 * 6,
			1000 * 60 * 60 * 8,
			1000 * 60 * 60 * 12,
			1000 * 60 * 60 * 24,
			1000 * 60 * 60 * 48,
			1000 * 60 * 60 * 24 * 7,
			1000l * 60 * 60 * 24 * 365,
			1000l * 60 * 60 * 24 * 365 * 2,
			1000l * 60 * 60 * 24 * 365 * 5
		};
	
	/**
	 * Bucket size in seconds, set by produceQuery and read by processRow.
	 */
	private long m_secondsInUnit;
	
	/**
	 * Set as a side effect of getInstancesParameter.
	 */
	private DbProxy m_proxy;

	protected abstract String getQueryName();

	protected abstract boolean isPerInstance();

	@Override
	protected void doWorkInternal() throws PssInternalException {
		PwDbResultSetQuery query = produceQuery();
		printResult(query);
	}

	protected PwDbResultSetQuery produceQuery() throws PssInternalException {
		//parameters
		Element request = getRequest();
		long from = XmlUtility.getChildTextMandatoryAsLong(request,FROM);
		long to = XmlUtility.getChildTextMandatoryAsLong(request,TO);
		
		m_secondsInUnit = (this.calculateUnit(from, to) / 1000);
		
		// Must run before the schema is built below, since it is what assigns m_proxy.
		String instances = this.getInstancesParameter();
		
		Parameters parameters = new Parameters();
		parameters.setParameter("instances_ids", instances);
		parameters.setParameter("time_from", DbField.toTime(from));
		parameters.setParameter("time_to", DbField.toTime(to));
		parameters.setParameter("unit_time", m_secondsInUnit);
		
		String schema = "/proxy/" + this.m_proxy.getId();
		
		return new PwDbResultSetQuery(this.getQueryName(), "in_retriever.xml", parameters, null, schema);
	}

	private String getInstancesParameter() throws PssInternalException{
		// Per-instance mode yields one translated id, while application mode collects every web
		// instance of the application.
		if (this.isPerInstance()){
			int instanceId = XmlUtility.getChildTextMandatoryAsInt(
					this.getRequest(), INSTANCE_ID);
			DbInstance dbInstance = DbInstance.loadById(instanceId, true);
			this.m_proxy = dbInstance.getProxy();
			return Integer.toString(dbInstance.getTranslatedId());
		}else{
			int applicationId = XmlUtility.getChildTextMandatoryAsInt(
					this.getRequest(), APPLICATION_ID);
			DbEnvironment application = DbEnvironment.loadById(
					applicationId, true);
			
			this.m_proxy = application.getProxy();
			
			EnhancedList<Integer> instances = new EnhancedList<Integer>();
			
			for (DbInstance dbInstance : application.getInstances(true)){
				// Non-web instances are skipped, so an application with no web instances yields an
				// empty list.
				if (!dbInstance.getTechnologyCode().equals(RegisteredProductWeb.TECHNOLOGY_WEB)){
					continue;
				}
				
				instances.add(dbInstance.getTranslatedId());
			}
			
			return instances.toNiceString();		
		}
	}
	
	/**
	 * Aims for about 50 buckets and returns the first size strictly above diff/50; a one-hour
	 * range gives 3,600,000/50 = 72,000, so two minutes (120,000) is chosen.
	 */
	private long calculateUnit(long from, long to) throws PssInternalException {		
		int sections = 50;
		
		long diff = to - from;
		long unitSize = diff / sections;
		
		for (long predefined: PREDEFINED_UNITS){
			if (unitSize < predefined){
				return predefined;
			}
		}
		
		// Reached when diff/50 is at least five years.
		throw new InfraException(null, "time diff is too long");
	}
	
	@Override
	protected void processRow(Parameters row) throws PssInternalException {
		long unitTime = row.getParameterValueAsLong(UNIT_TIME, true);
		
		// The row counts buckets, so 5 with a 120-second bucket becomes 5 × 120 × 1000 = 600,000
		// ms.
		unitTime = unitTime * this.m_secondsInUnit * 1000;
		
		row.setParameter("TIME", unitTime);
		row.removeParameter(UNIT_TIME);		
	}
}
