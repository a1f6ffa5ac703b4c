package com.sydalia.infra.time.core;

import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 * One sampling of one server's clock offset, run in the pool of ServersSynchronizerTask.
 */
public class ServerSynchronizerTask extends RunnableListItem
{
	private ServerTimeDetails m_server;

	public ServerSynchronizerTask(ServerTimeDetails server)
	{
		m_server = server;
	}

	/**
	 * getServerDiffOnce logs its own failures, so a failed sample leaves the task done without an
	 * error.
	 */
	@Override
	protected void doWork() throws Exception
	{
		m_server.getServerDiffOnce();
	}
}
