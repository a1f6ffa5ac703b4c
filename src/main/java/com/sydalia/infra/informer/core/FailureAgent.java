package com.sydalia.infra.informer.core;

/**
 * One failure indication read back from the database: the informer task to rerun, with the
 * indication's creation and last rerun times as stored (database date text).
 */
public class FailureAgent {

	private InformerAgentTask m_informerAgentTask;
	private String m_failureCreationTime;
	private String m_lastRerunTime;

	public FailureAgent(InformerAgentTask informerAgentTask, String failureCreationTime, String lastRerunTime) {
		m_informerAgentTask = informerAgentTask;
		m_failureCreationTime = failureCreationTime;
		m_lastRerunTime = lastRerunTime;
	}

	public InformerAgentTask getInformerAgentTask() {
		return m_informerAgentTask;
	}

	public String getFailureCreationTime() {
		return m_failureCreationTime;
	}

	public String getLastRerunTime() {
		return m_lastRerunTime;
	}
}
