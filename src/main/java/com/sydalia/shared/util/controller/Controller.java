package com.sydalia.shared.util.controller;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.service.ServiceTask;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.controller.report.message.MessageManager;
import com.sydalia.shared.util.controller.verify.RuleSet;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The main controller: holds the configured verifiers and rule sets and decides whether tasks can run.
 */
public class Controller implements Configurable, ServiceTask
{
	/**
	 * Matches the default passed to getLong in init, so omitting main-cycle-period means run()
	 * never cycles.
	 */
	private static final long NO_SCHEDULE = Long.MIN_VALUE;
	/**
	 * Computed once, when the class loads.
	 */
	public static final String CONTROLLER_CONTEXT = Logger.getContext()==null ? "com.sydalia.shared.util.controller" : Logger.getContext() + ".controller";
	
	/**
	 * Singleton
	 */
	private static Controller m_instance = null;
	
	/**
	 * The main run cycle period - set in configuration 
	 */
	private long m_cyclePeriod;
	
	/**
	 * While running
	 */
	private volatile boolean m_running = true;	
	
	/**
	 * Verifiers map
	 */
	private Map<String,Verifier> m_verifiers = new HashMap<String,Verifier>();
	
	/**
	 * RuleSets map
	 */
	private Map<String,RuleSet> m_ruleSets = new HashMap<String,RuleSet>();
	
	/**
	 * Used for logging just once when no ruleset exists
	 */
	private List<String> m_nonExistingRuleSets = new ArrayList<String>();

	/**
	 * The message manager for sending messages
	 */
	private MessageManager m_messageMgr;
	
	/**
	 * Empty task parameters used when running doRules without parameters
	 */
	private TaskParameters m_emptyParameters = new TaskParameters();
	
	/**
	 * Constructor.
	 */
	public Controller()
	{
		// The first Controller constructed becomes the singleton. Later instances never replace
		// it. This check is not synchronized.
		if(m_instance == null)
		{
			m_instance = this;
		}
	}
	
	/**
	 * Init method.
	 */
	public void init(Conf configuration) throws Exception
	{
		m_cyclePeriod = configuration.getLong("main-cycle-period", Long.MIN_VALUE);
		// Zero and negative periods are rejected, except Long.MIN_VALUE. A configured value of
		// Long.MIN_VALUE acts as if the tag were omitted.
		if (m_cyclePeriod <=0 && (m_cyclePeriod != Long.MIN_VALUE))
		{
			throw new ConfigurationException("Controller's main-cycle-period must be positive. To use no schedule omit this tag. ");
		}		
		
		// verifiers
		Iterator<Conf> confIterator = configuration.getConf("verifiers").getConfs("verifier");
		String verifierName = null;
		Conf verifierConf = null;
		Verifier verifierObj = null;
		while(confIterator.hasNext())
		{
			verifierConf = confIterator.next();
			verifierName = verifierConf.getString("name");
			verifierObj = (Verifier) InstanceFactory.newInstance(verifierConf);
			// When two verifiers share a name, the later one replaces the earlier.
			m_verifiers.put(verifierName,verifierObj);					
		}
		
		// ruleSets
		confIterator = configuration.getConf("rules").getConfs("rule-set");
		String ruleSetName = null;
		Conf ruleSetConf = null;
		RuleSet ruleSetObj = null;
		while(confIterator.hasNext())
		{
			ruleSetConf = confIterator.next();
			ruleSetName = ruleSetConf.getString("name");
			ruleSetObj = (RuleSet) InstanceFactory.newInstance(ruleSetConf);
			// Rule sets are keyed by the task name they guard. A duplicate name replaces the
			// earlier entry.
			m_ruleSets.put(ruleSetName,ruleSetObj);					
		}
		
		// message manager
		m_messageMgr = (MessageManager) InstanceFactory.newInstance(configuration.getConf("message-manager"));
	}
	
	
	/**
	 * Returns true if the task can run.
	 * The parameters given will be used if the task being checked re-checks for trends.
	 * Intended for synchronous run.
	 * @param taskName
	 * @return
	 * @throws PssInternalException
	 */
	public boolean canRun(String taskName,TaskParameters taskParameters ) throws PssInternalException
	{
		RuleSet ruleSet = m_ruleSets.get(taskName);
		if(ruleSet != null)
		{
			return ruleSet.doRules(false, taskParameters);
		}
		noRuleSetMessage(taskName);
		// A task with no rule set is always allowed to run.
		return true; // if no rules then no problem to run
	}
		
	private synchronized void noRuleSetMessage(String taskName)
	{
		// Logged once per task name. The list grows with each distinct unknown task and is
		// guarded by this controller's lock.
		if (!m_nonExistingRuleSets.contains(taskName))
		{
			Logger.trace(CONTROLLER_CONTEXT, Level.FINE, "No ruleset was defined for task " + taskName);
			m_nonExistingRuleSets.add(taskName);
		}		
	}
	
	/**
	 * Returns true if the task can run (without any parameters)
	 * @param taskName
	 * @return
	 * @throws PssInternalException
	 */
	public boolean canRun(String taskName) throws PssInternalException
	{
		// The same empty parameters object is shared by every call that passes no parameters.
		return canRun(taskName, m_emptyParameters);
	}
	/**
	 * Asynchronous task re test. Use if the task that is being verified is currently running.
	 * Parameters are blank and thus the check trend feature will work according to default
	 * @param taskName name.
	 */
	public void asynchronousReTest(String taskName)
	{
		asynchronousReTest(taskName,m_emptyParameters);
	}

	/**
	 * Asynchronous task re test. Use if the task that is being verified is currently running.
	 * @param taskName name.
	 */
	public void asynchronousReTest(String taskName,TaskParameters taskParameters)
	{
		// create the re test runnable
		ControllerReTestRunnable controllerReTestRunnable = new ControllerReTestRunnable(taskName,taskParameters);
		// A new thread is started for every call. No pool is used.
		Thread reTestThread = new Thread(controllerReTestRunnable);

		// run the thread
		reTestThread.start();
	}

	/**
	 * Re creates the check and checks the result synchronously.
	 * @param taskName
	 * @return
	 */
	public boolean reTest(String taskName)
	{
		return reTest(taskName, m_emptyParameters);
	}
	
	/**
	 * Re creates the check with the given parameters; returns false if the check failed with an error.
	 * @param taskName
	 * @param taskParameters
	 * @return
	 */
	public boolean reTest(String taskName, TaskParameters taskParameters)
	{
		try
		{
			RuleSet ruleSet = m_ruleSets.get(taskName);
			if(ruleSet != null)
			{
				// canRun passes false here and reTest passes true.
				return ruleSet.doRules(true, taskParameters);
			}
			noRuleSetMessage(taskName);
			return true;
		}
		catch(Exception e)
		{
			// Unlike canRun, any exception here yields false instead of propagating.
			Logger.trace(Level.WARNING, e, "error in re test");
			return false;
		}
	}

	/**
	 * Returns a verifier with the name given.
	 * @param verifierName
	 * @return  The verifier with that name if found.
	 * @throw PssInternalException if not found
	 */
	public Verifier getVerifier(String verifierName) throws PssInternalException
	{
		Verifier verifier = m_verifiers.get(verifierName);
		if(verifier == null)
		{
			InfraException controllerException = new InfraException(null, "verifier "+ verifierName + " does not exist" + "\n" + "valid verifiers:" + new EnhancedSet<String>(m_verifiers.keySet()).toNiceString());
			throw controllerException;
		}
		else
		{
			return verifier;
		}
	}
	
	/**
	 * Get the configured message Mgr.
	 * @return  the m message Mgr.
	 */
	public MessageManager getMessageMgr()
	{
		return m_messageMgr;
	}
	
	/**
	 * Get the singleton instance of controller if not set to create it.
	 * @return
	 */
	public static synchronized Controller getInstance()
	{
		// A Controller created here has not been through init, so it has no rule sets and canRun
		// returns true for every task.
		if(m_instance ==null)
		{
			createNewInstance();
		}
		
		return m_instance;
	}
	
	/**
	 * Create a new instance of this class 
	 */
	private static synchronized void createNewInstance()
	{
		if(m_instance ==null)
		{
			// The constructor registers itself as the singleton, so the new object need not be
			// kept.
			new Controller();
		}		
	}
	
	
	
	/**
	 * Shutdown method.
	 */
	public void shutdown() throws Exception
	{
		// Takes effect only after the current cycle's sleep ends.
		m_running = false;
	}
	
	/**
	 * Run method.
	 */
	public void run()
	{
		// Without a schedule run() returns at once. Rule sets then run only through canRun and
		// reTest.
		if (m_cyclePeriod == NO_SCHEDULE)
		{
			m_running = false;
		}
		while (m_running) {
			try
			{				
				// All rule sets in one cycle see the same timestamp.
				long currentTime = System.currentTimeMillis();
				Iterator<RuleSet> iter = m_ruleSets.values().iterator();
				while(iter.hasNext())
				{
					RuleSet ruleSet = iter.next();
					try
					{
						ruleSet.run(currentTime);
					}
					catch (Exception e)
					{
						// A failing rule set is logged and the rest of the cycle still runs.
						Logger.trace(CONTROLLER_CONTEXT, Level.WARNING, e, "ruleset run failed");
					}
				}
				
				// The sleep starts after the cycle's work, so the real interval is the period plus
				// the time the cycle took. Interrupts are ignored and only shutdown ends the loop.
				Thread.sleep(m_cyclePeriod);
			}
			catch (InterruptedException ex){}
		}
	}
}
