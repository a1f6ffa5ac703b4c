/*
 * Connects a producer environment to a consumer environment, or removes the producer's
 * connections, according to CLI arguments. doWork loads the producer first and then branches on
 * the operation, which defaults to connect. A connect must pass these checks in this order before
 * the connection is added: a consumer is given, both environments are on the same proxy, the
 * node's schema supports connections, each side has its required correlation code, and neither
 * side is already paired elsewhere. Any failed check throws and stops the run. After either
 * operation succeeds, the focal agent on the producer's proxy is stopped and then started.
 */
package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironmentsConnection;
import com.sydalia.infra.db.DbEnvironmentsConnections;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.insight.setup.components.types.ProductCodeInsight;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.agents.Agent;

/**
 * Connect a producer environment to a consumer environment, or disconnect the producer environment.
 <p/>
 * Connecting environments is allowed only for Peoplesoft/Tuxedo transaction correlation.
 <p>
 * Syntax: <br/>
 <pre>
 * infrastructure environment.connection.set producer-environment-name=&lt;name&gt; [consumer-environment-name=&lt;name&gt;] [operation=&lt;connect|disconnect&gt;]
 * 
 * </pre>
 * <p>
 * Example:
 * </p>
 * 
 <pre>
 * infrastructure environment.connection.set producer-environment-name=IH80 consumer-environment-name=IH89 operation=connect
 * infrastructure environment.connection.set producer-environment-name=IH80 operation=disconnect
 * 
 * </pre>
 *
 */
public class DriverSetEnvironmentsConnection extends ScriptDriver
{
	/**
	 * Operations are compared with equals, so they are case-sensitive: "Connect" falls through to
	 * the invalid-operation error.
	 */
	private static final String OPERATION_CONNECT = "connect";
	private static final String OPERATION_DISCONNECT = "disconnect";
	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("producer-environment-name");
		getArguments().addValidArgument("consumer-environment-name");
		getArguments().addValidArgument("operation");
	}

	@Override
	public void doWork() throws PssInternalException
	{
		// Only the producer name is mandatory. A missing operation becomes connect below, and
		// connect then requires the consumer.
		String producerEnvironmentName = getArguments().getArgument("producer-environment-name", true);
		String consumerEnvironmentName = getArguments().getArgument("consumer-environment-name", false);
		String operation = getArguments().getArgument("operation", false);

		if (operation == null)
		{
			operation = OPERATION_CONNECT;
		}

		// The producer is loaded before the branch because both operations and the agent restart
		// at the end use it or its proxy.
		DbEnvironment producer = DbEnvironment.loadSystemEnvironmentByName(producerEnvironmentName, true);
		
		if (operation.equals(OPERATION_DISCONNECT))
		{// Remove the producer environment's connections

			// Disconnect needs only the producer; a consumer argument given with disconnect is
			// ignored.
			CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(producer, true, false, true);
		}
		else if (operation.equals(OPERATION_CONNECT))
		{// Add/connect producer and consumer environments

			// Check if consumer environment was supplied with "connect" operation
			if (consumerEnvironmentName == null)
			{
				throw new InfraException(null, "Consumer environment must be specified to perform connect operation");
			}
			
			DbEnvironment consumer = DbEnvironment.loadSystemEnvironmentByName(consumerEnvironmentName, true);

			// Check if the producer and the consumer are from the same node.
			if (!producer.getProxy().equals(consumer.getProxy()))
			{
				// Both environments must belong to one proxy, and that proxy also decides which
				// agent is restarted at the end.
				throw new InfraException(null, "Producer and consumer environments must be part of the same node.");
			}

			// Check that the node's schema version supports environment connections

			try
			{
				// If the focal database server installed for the producer's proxy reports version
				// 9.0.0 or higher, the registry check below is skipped.
				boolean greaterOrEquealThan = new ServersVersions()
						.getServer(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(producer.getProxy()))
						.getVersion().isHigherOrEqualThan(new UpdateVersion("9.0.0"));
				
				
				if(!greaterOrEquealThan) {
					boolean fileExists = true;
					String dbSchemaVersion = null;
					if (QuickRegistry.getTree("/registry/products/infrastructure/sync/settings", false) == null)
					{
						fileExists = false;
					}
		
					if (fileExists){
						// Reads this proxy's proxy-template-postfix value and parses it as an
						// integer. For example, "0" is rejected and "1" passes.
						dbSchemaVersion = QuickRegistry.getValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", producer.getProxy());
					}
					
					// A missing settings tree rejects the operation without reading any value.
					if (!fileExists || Integer.parseInt(dbSchemaVersion) < 1)
					{
						throw new InfraException(
								null, 
								"The given environments are part of a node with schema version that doesn't support this operation, apply the relevant patch on the node '"
										+ producer.getProxy().getAlias() + "' and retry the operation."
								);
					}
				}
			}
			catch (PssInternalException e)
			{
				// A PssInternalException from the version lookup or the registry read is reported
				// with this node-level message and keeps the cause.
				throw new InfraException(
						e,
						"Failed to verify schema version on node '"
								+ producer.getProxy().getAlias()
								+ "', this might be because the given environments are part of a node with schema version that doesn't support this operation. See log file for more details."
						);
			}

			// Verify transaction correlation on the environments
			if ((producer.getCorrelationCode() == null) || (!producer.getCorrelationCode().equals(new CorrelationTransactionColoring().toString())))
			{
				// A null correlation code is rejected as well as one that differs from the
				// transaction-coloring correlation's string form.
				throw new InfraException(null, "Smartlink transaction coloring must be defined for the producer environment '" + producerEnvironmentName + "'");
			}

			if ((consumer.getCorrelationCode() == null) || (!consumer.getCorrelationCode().equals(new CorrelationPeopleSoftOrTuxedo().toString())))
			{
				throw new InfraException(null, "Smartlink for PeopleSoft or Tuxedo must be defined for the consumer environment '" + consumerEnvironmentName + "'");
			}

			// Check that given producer environment name is not connected to another consumer environment, and vice-versa 
			for (DbEnvironmentsConnection environmentsConnection : DbEnvironmentsConnections.loadAll())
			{
				// Every stored connection is scanned, so the check runs against all nodes and not
				// only the producer's node.
				DbEnvironment aProducer = environmentsConnection.getProducer();
				DbEnvironment aConsumer = environmentsConnection.getConsumer();
				
				// With an existing pair A-B, connecting A to C fails here. Connecting A to B again
				// matches both sides, so neither branch throws.
				if (aProducer.equals(producer) && !aConsumer.equals(consumer))
				{
					throw new InfraException(
							null, 
							"Cannot connect between the given producer environment '" 
									+ producerEnvironmentName + "' and the given consumer environment '"
									+ consumerEnvironmentName + "' because the given producer environment is already connected to another consumer environment '"
									+ aConsumer.getName() + "'."
									+ " Disconnect the following producer-consumer connection ("
									+ "'" + producerEnvironmentName + "'-'" + aConsumer.getName() + "')"
									+ " and retry the operation."
									);
				}
				else if (aConsumer.equals(consumer) && !aProducer.equals(producer))
				{
					// The mirror check: with an existing pair D-C, connecting A to C fails here.
					throw new InfraException(
							null, 
							"Cannot connect between the given producer environment '" 
									+ producerEnvironmentName + "' and the given consumer environment '"
									+ consumerEnvironmentName + "' because the given consumer environment is already connected to another producer environment '"
									+ aProducer.getName() + "'."
									+ " Disconnect the following producer-consumer connection ("
									+ "'" + aProducer.getName() + "'-'" + consumerEnvironmentName + "')"
									+ " and retry the operation."
									);
				}
			}

			// Reached only when every check above has passed.
			CorrelationPeopleSoftOrTuxedo.addConnectionSyncAndInform(producer, consumer);
		}
		else
		{
			throw new InfraException(
					null, 
					"Invalid operation '" + operation
							+ "', valid values are ('"
							+ OPERATION_CONNECT
							+ "','"
							+ OPERATION_DISCONNECT
							+ "')"
					);
		}
		
		// Restart the Insight focal agent
		Agent insightFocal = new Agent(producer.getProxy(), new ProductCodeInsight().getCode(), new InstallationCodeFocal().getCode());
		// The agent is stopped before it is started, and each call is given 60000L to reach its
		// status. The restart follows both connect and disconnect.
		insightFocal.stopAndWaitForStatus(60000L);
		insightFocal.startAndWaitForStatus(60000L);
		
	}
}
