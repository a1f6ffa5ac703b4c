/*
 * Installs updates on a tree of server groups, running each group and each server installer as a
 * task on one shared task pool. `scanServers` on the root group creates and starts the pool,
 * queues the root group itself and blocks until the pool drains. Each group's `doWork` queues all
 * of its server installers, waits for them in list order and merges their action items into
 * `m_items`. If every server succeeds, it then queues its sub-groups with the same parameters and
 * pool. If a server reports an error, every server in all sub-groups is marked cannot-run, the
 * sub-groups are never queued, and the group fails once its own servers are collected.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerWithUpdates;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;
import java.util.List;

public class ServersGroupUpdatesInstaller extends RunnableListItem
	{
	private String m_alias;
	private List<ServerUpdatesInstaller> m_servers;
	private List<ServersGroupUpdatesInstaller> m_subGroups;
	
	private UpdatesApplyParameters m_parameters; 
	private TaskPoolInterface m_pool;				
	/**
	 * Volatile because `doWork` writes it on a pool thread, while `scanServers` and the parent
	 * group read it from other threads.
	 */
	private volatile ActionItems m_items; // from all servers
		
	public ServersGroupUpdatesInstaller(
			String alias)
		{
		m_alias = alias;
		m_servers = new LinkedList<ServerUpdatesInstaller>();
		m_subGroups = new LinkedList<ServersGroupUpdatesInstaller>();
		}

	public void addServer(
			ServerWithUpdates serverWithUpdates,
			UpdatesApplyParameters parameters) 
					throws PssInternalException
		{
		ServerUpdatesInstaller server = new ServerUpdatesInstaller(serverWithUpdates.getServer(), serverWithUpdates.getUpdates(), parameters);
		m_servers.add(server);
		}
	
	public void addSubGroup(
			ServersGroupUpdatesInstaller group)
		{
		m_subGroups.add(group);
		}
	
	public ActionItems scanServers(
			UpdatesApplyParameters parameters) 
					throws PssInternalException
		{
		m_parameters = parameters;
		TaskPoolSettings settings = new TaskPoolSettings("updates", 0, UpdateRegistrySettings.getInstance().getInstallersPoolSize(), 0);
		TaskPoolInterface pool = new TaskPool(settings);
		
		pool.start();
		// Must run before `addTask`, because it stores the new pool in `m_pool`, which the queued
		// work uses to add child tasks.
		initialize(m_parameters, pool);
		m_pool.addTask(this);
		m_pool.waitUntilAllComplete(true);
		
		// Progress-level failures are checked first, and then any error thrown by this group's own
		// task is surfaced.
		parameters.getProgress().checkErrorForFailed(parameters.getMode(), parameters.getGuiApi());
		runnableVerifyOk();
		
		// Still null only if `doWork` never ran, since `doWork` assigns it before any other step.
		if (m_items == null)
			{
			InfraException e = new InfraException(null, "internal updates mechnism error - action items are not initialized");
			e.addLogAdditionalParameter(m_servers);
			e.addLogAdditionalParameter(m_subGroups);
			throw e;
			}
		return m_items;
		}
	
	protected void doWork()
	throws PssInternalException
		{
		// A fresh collection on every run, so a group that is reset and re-run does not keep items
		// from an earlier pass.
		m_items = new ActionItems();
		runServers();
		runGroups();
		}

	private void runGroups() throws PssInternalException
		{
		Throwable error = null;
		// All sub-groups are queued before any is awaited, so they run concurrently; waiting then
		// proceeds in list order.
		for (ServersGroupUpdatesInstaller group : m_subGroups)
			{
			group.initialize(m_parameters, m_pool);
			m_pool.addTask(group);
			}

		for (ServersGroupUpdatesInstaller group : m_subGroups)
			{
			// Every sub-group is awaited and its items merged even after a failure, so the result
			// is complete; if several fail, only the last error seen is wrapped.
			group.runnableWaitUntilDone(false);
			if (group.runnableGetError() != null)
				{
				error = group.runnableGetError();
				}
			m_items.add(group.m_items);
			}
		
		if (error != null)
			{
			throw new InfraException(error, "some of the servers installations failed");
			}
		}
	
	private void runServers() throws PssInternalException
		{
		for (ServerUpdatesInstaller server : m_servers)
			{
			server.initialize(m_parameters);
			m_pool.addTask(server);
			}
		
		boolean hadError = false;
		// A thrown error aborts at once without waiting for later servers. A reported error is
		// softer: collection continues, and sub-groups are marked cannot-run only on the first
		// one, guarded by `hadError`.
		for (ServerUpdatesInstaller server : m_servers)
			{
			server.runnableWaitUntilDone(false);
			Throwable error = server.runnableGetError();
			if (error != null)
				{
				throw new InfraException(error, "internal error in updates mechanism");
				}
			else if (server.isErrorReported() && !hadError)
				{
				hadError = true;
				updateGroupsStatusToCannotRun();
				}
			
			m_items.add(server.getActionItems());
			}

		
		if (hadError)
			{
			throw new InfraException(null, "some of the servers installations failed");
			}
		}

	private void updateGroupsStatusToCannotRun() throws PssInternalException
		{
		for (ServersGroupUpdatesInstaller group : m_subGroups)
			{
			// Sub-groups that never ran need the parameters and pool set before their servers can
			// be initialized and marked.
			group.initialize(m_parameters, m_pool);
			group.updateGroupsAndServersStatusToCannotRun();
			}
		}
	
	private void updateGroupsAndServersStatusToCannotRun() throws PssInternalException
		{
		for (ServerUpdatesInstaller server : m_servers)
			{
			server.initialize(m_parameters);
			server.updateServerStatusToCannotRun();
			}
		// Recurses depth-first, so servers at every nesting level below the failing group get the
		// cannot-run status.
		updateGroupsStatusToCannotRun();
		}
	
	private void initialize(
			UpdatesApplyParameters parameters,
			TaskPoolInterface pool) throws PssInternalException
		{
		m_parameters = parameters;
		m_pool = pool;
		runnableReset();
		}
	
	public String toString()
		{
		return toString("");
		}
	
	/**
	 * Each nesting level adds three spaces of indent; a sub-group under a root printed with prefix
	 * "" gets lines starting with "   ".
	 */
	public String toString(String prefix)
		{
		StringBuilder result = new StringBuilder();
		
		result.append(prefix + m_alias + " start\n");
		
		if (m_servers.size() != 0)
			{
			result.append(prefix + "servers:\n");
			for (ServerUpdatesInstaller installer : m_servers)
				{
				result.append(prefix + installer.toString() + "\n");
				}
			}
		else
			{
			result.append(prefix + "no servers\n");
			}
		
		if (m_subGroups.size() != 0)
			{
			result.append(prefix + "sub-groups:\n");
			for (ServersGroupUpdatesInstaller group : m_subGroups)
				{
				result.append(group.toString(prefix + "   "));
				}
			}
		else
			{
			result.append(prefix + "no sub groups\n");
			}
		result.append(prefix + m_alias + " end\n");
		
		return result.toString();
		}
	}
