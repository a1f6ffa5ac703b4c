/*
 * Reruns informer agent tasks that previously failed, working from failure indication rows in the
 * Infra DB and acting only on the main server in the main JVM. getFailures must run first: it
 * reads every row of the getFailuresIndications result set into m_failuresAgents, rebuilding an
 * InformerAgentTask with its creation and last rerun times. rerunFailures then walks that list.
 * For each indication that is due under the timing rules, it either queues the task on the
 * InformerTaskPool and stamps the rerun date, or deletes the indication when the validity query
 * reports it gone.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.infra.informer.InformerLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jdom.Element;

public class FailuresRerunTask implements Runnable{

	/**
	 * Durations in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	private final static long HOUR = 60 * 60 * 1000;
	private final static long DAY = 24 * 60 * 60 * 1000;
	/**
	 * Replaced with a new list by each getFailures call and read by rerunFailures.
	 */
	private ArrayList<FailureAgent> m_failuresAgents;
	
	@Override
	public void run() { 
		try {
			if (MainInformation.isMainServer() && MainThread.isMainJvm()) {
				MainThread.setMainThread(true);
				
				getFailures();
				rerunFailures();
			}
		} catch (Exception e) {
			// Errors from either step are logged and not rethrown; an error in getFailures skips
			// rerunFailures for this run.
			InformerLogger.getLogger()
				.warning("1001926", "Unable to run the informer failures task.",
						null, e);
		}
	}

	/**
	 * Get from the Infra DB the list of failures indications
	 * @throws PssInternalException 
	 */
	private void getFailures() throws PssInternalException {
		I3DbResultSetQuery failuresIndications = null;
		try{		
			failuresIndications = FailuresDbAccess.runDbResultSetQuery("getFailuresIndications");
			m_failuresAgents = new ArrayList<FailureAgent>();
			HashMap<String, String> row;
			// getNext returns null once all rows are read.
			while ((row = failuresIndications.getNext()) != null) {
				m_failuresAgents.add(getFailureAgent(row));
			}
		}
		finally{
			// Frees the result set even when building an agent from a row throws.
			if (failuresIndications != null){
				failuresIndications.free();
			}
		}
	}
	
	
	/**
	 * Run the list of changes
	 * @throws PssInternalException 
	 */
	private void rerunFailures() throws PssInternalException {
		try{

			// The try wraps the whole loop, so the first exception stops processing of every
			// remaining agent.
			for (FailureAgent failureAgent : m_failuresAgents) {
				if (timeToRun(failureAgent)){
					if (doestAgentStillExistInSystem(failureAgent)){
						InformerTaskPool.getInstance().getTaskPool().addTask(failureAgent.getInformerAgentTask());
						// The task is queued before the rerun date is written, so if this update
						// fails the task has still been queued.
						updateLastRerunTime(failureAgent);
					}
					else{
						deleteFailureIndicationFromInfraDB(failureAgent);
					}
				}
			}
		}
		catch (Exception e) {
			throw new InfraException(e, "Unable to rerun the agent informer task.");
		}
	}
	
	private FailureAgent getFailureAgent(HashMap<String, String> row) throws PssInternalException {
		// FREE_PARAMETERS holds XML text; its root element becomes the task's free parameters.
		XmlBuilder freeParametersXml = XmlBuilder.loadString(row.get("FREE_PARAMETERS"));
		InformerAgentTask agent = new InformerAgentTask(getSourceAgentProperties(row), 
				getDestinationAgentProperties(row), 
				row.get("WORK_MODE"), 
				freeParametersXml.getRoot(), 
				row.get("MSG_CODE"),
				true,
				60000,
				true);
		// The raw CREATE_TIME and LAST_RERUN_TIME strings are kept for timeToRun to parse.
		return new FailureAgent(agent, row.get("CREATE_TIME"), row.get("LAST_RERUN_TIME"));
	}
	
	private AgentProperties getSourceAgentProperties(HashMap<String, String> row) throws PssInternalException {
		// Only names and codes come from the row for the source; its ids stay null, and a null
		// PROXY_ID makes AgentProperties load the first proxy's id.
		AgentProperties sourceAgentProperties = new AgentProperties(null,  
				row.get("SRC_PRODUCT_CODE"), 
				row.get("SRC_INSTALLATION_CODE"), 
				null,
				row.get("SRC_SERVER_NAME"), 
				null,
				row.get("SRC_INSTANCE_NAME"),
				row.get("SRC_TECHNOLOGY_CODE"),
				null, 
				row.get("SRC_ENVIRONMENT_NAME"), 
				null,
				row.get("PROXY_ID"));
		
		return sourceAgentProperties;
	}
	
	private AgentProperties getDestinationAgentProperties(HashMap<String, String> row) throws PssInternalException {
		// DST_INSTALLATION_ID and DST_SERVER_ID later pass through
		// FailuresRerunParameters.getDBInteger, so empty values become "-1".
		AgentProperties destinationAgentProperties = new AgentProperties(row.get("DST_INSTALLATION_ID"),  
				row.get("DST_PRODUCT_CODE"), 
				row.get("DST_INSTALLATION_CODE"), 
				row.get("DST_SERVER_ID"), 
				row.get("DST_SERVER_NAME"), 
				row.get("DST_INSTANCE_ID"), 
				row.get("DST_INSTANCE_NAME"), 
				null,
				row.get("DST_ENVIRONMENT_ID"), 
				row.get("DST_ENVIRONMENT_NAME"), 
				null,
				row.get("PROXY_ID"));
		
		return destinationAgentProperties;
	}

	private void updateLastRerunTime(FailureAgent failureAgent) throws PssInternalException {
		Hashtable<String, String> parameters = getParameters(failureAgent);
		try {
			FailuresDbAccess.runDbQuery("UpdateFailureIndicationRerunDate", parameters);
		} catch (RetrieverException e) {
			throw new InfraException(e, "Unable to update failure indication last rerun time.");
		}
	}


	/**
	 * Rebuilds the one parameter table that the update, validity and delete queries all use to
	 * identify the indication.
	 */
	Hashtable<String, String> getParameters(FailureAgent failureAgent) {
		
		FailuresRerunParameters failuresRerunParameters = new FailuresRerunParameters(
				failureAgent.getInformerAgentTask().getSrcAgentProperties(), 
				failureAgent.getInformerAgentTask().getDstAgentProperties(),
				failureAgent.getInformerAgentTask().getWorkMode().toString(),
				failureAgent.getInformerAgentTask().getFreeParametersText(),
				failureAgent.getInformerAgentTask().getMsgCode());
		return failuresRerunParameters.getParameters();
	}

	/** Calculate if it is time to run the task
	 * @param failureAgent
	 * @return
	 * @throws PssInternalException 
	 */
	private boolean timeToRun(FailureAgent failureAgent) throws PssInternalException {
		boolean isTimeToRun = true;
		
		try {
			
			// When the registry flag is off, every indication is rerun on every run regardless of
			// its age.
			if (!timeCalculationRequired()){
				return true;
			}
			
			String gmtTime = PsDateFormat.formatGMT(System.currentTimeMillis());
			// The current time is round-tripped through PsDateFormat's GMT format to obtain a
			// Timestamp.
			Timestamp nowTime = PsDateFormat.parseGMT(gmtTime);
			Timestamp creationTime = PsDateFormat.parse(failureAgent.getFailureCreationTime());
			Timestamp lastRerunTime = PsDateFormat.parse(failureAgent.getLastRerunTime());
			
			InformerLogger.getLogger().fine("Now time:" + nowTime.toString() + " Creation time:" + creationTime.toString() +
					" Last Rerun Time time:" + lastRerunTime.toString());
			isTimeToRun = calculateTimeToRun(nowTime.getTime(), 
												creationTime.getTime(), 
												lastRerunTime.getTime());
		} catch (ParseException e) {
			// A parse error becomes an InfraException, which ends the rerunFailures loop.
			throw new InfraException(e, "Unable to calculate rerun timing");
		}
		
		InformerLogger.getLogger().fine("Time to run indication is:" + isTimeToRun);
		return isTimeToRun;
	}
	
	private boolean timeCalculationRequired() {
		try {
			// new Boolean(String) is true only for "true" in any letter case, so any other or null
			// value turns timing off.
			boolean calcWaitTime =  new Boolean(QuickRegistry.getValue("/registry/products/infrastructure/informer/settings/calculate-rerun-wait-time"));
			InformerLogger.getLogger().fine("Registry parameter calculate-rerun-wait-time is:" + calcWaitTime);
			return calcWaitTime;
		} catch (PssInternalException e1) {
			InformerLogger.getLogger().fine("Unable to get calculate-rerun-wait-time from the i3 registry.", e1);
			// If the registry cannot be read, the timing rules still apply.
			return true;
		}
	}
	
	// Always rerun during the first hour, then at most hourly until a day has passed, then at most daily.
	private boolean calculateTimeToRun(long nowTime, long creationTime, long lastRerunTime) {
		// Created 30 minutes ago: runs regardless of the last rerun.
		if ((nowTime - creationTime) < HOUR){
			return true;
		}
		
		// Created 5 hours ago: runs if the last rerun was 90 minutes ago, but not if it was 40
		// minutes ago.
		if ((nowTime - creationTime) > HOUR && (nowTime - creationTime) < DAY
				&&  (nowTime - lastRerunTime) > HOUR){
			return true;
		}
		
		// Created 3 days ago: runs if the last rerun was 25 hours ago.
		if ((nowTime - creationTime) > DAY && (nowTime - lastRerunTime) > DAY){
			return true;
		}
		
		// Ages of exactly one hour or exactly one day match none of the strict comparisons above
		// and land here.
		return false;
	}
	
	private boolean doestAgentStillExistInSystem(FailureAgent failureAgent) throws PssInternalException {
		boolean isValid = true;
		
		try {
			Hashtable<String, String> parameters = getParameters(failureAgent);
			Element response = FailuresDbAccess.runDbQuery("isFailuresIndicationsValid", parameters);
			String isExists = I3DbQuery.getRowColumn(response, "IS_VALID");
						
			// Only "0" marks the indication invalid; any other value keeps it valid.
			if (isExists.equals("0")){
				isValid = false;
			}
		} catch (RetrieverException e) {
			throw new InfraException(e, "Unable to check the failure indication validation.");
		}
		
		InformerLogger.getLogger().fine("Is valid:" + isValid);
		return isValid;
	}
	
	private void deleteFailureIndicationFromInfraDB( FailureAgent failureAgent) throws PssInternalException {
		
		Hashtable<String, String> parameters = getParameters(failureAgent);
		try {
			// Deletes by the same parameter table used to check validity, so the row removed is
			// the one just judged invalid.
			FailuresDbAccess.runDbQuery("DeleteFailureIndication", parameters);
		} catch (RetrieverException e) {
			throw new InfraException(e, "Unable to delete failure indication from the Infra DB.");
		}
	}
}
