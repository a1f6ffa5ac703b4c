package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Replaces the "remove entire cluster" action item of a real cluster when one of its instances is
 * deleted or uninstalled.
 */
public abstract class InstallerUninstallClusterActionItem extends InstallerProcessOnce
{
	/**
	 * Message resource ids. The one used for a new item follows show-historical-data, but both are
	 * cleared first.
	 */
	private static final int	REMOVE_ENTIRE_CLUSTER_UNINSTALL = 17574;
	private static final int	REMOVE_ENTIRE_CLUSTER_DELETE    = 17711;

	private static final String	PARAMETER_TECHNOLOGY = "technology";
	private static final String PARAMETER_NAME = "name";
	private static final int    WORK_TIME        = 1;

	/**
	 * Makes the work run at most once, even if both doDelete and doUninstall are called. The flag
	 * is set only after doWorkOnce returns, so a failed run is retried on the next call.
	 */
	private boolean m_done = false;
	
	protected abstract ComponentInstallation getComponentInstallation() throws PssInternalException;

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	public InstallerUninstallClusterActionItem(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// Nothing to do here
	}

	@Override
	protected void doDelete() throws PssInternalException
	{
		// remove all action-items
		// if action item is required, a new one will be regenerated
		doWork();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// remove all action-items
		// if action item is required, a new one will be regenerated
		doWork();
	}

	private void doWork() throws PssInternalException
	{
		if (m_done)
		{
			return;
		}
		
		doWorkOnce();
		m_done = true;
	}
	
	private void doWorkOnce() throws PssInternalException
	{
		SetupProcessAppTier processAppTier = (SetupProcessAppTier)getSetupProcess();
		// The instance must belong to a cluster, since its type is read without a null check.
		DbCluster cluster = processAppTier.getDbInstance().getCluster();
		
		// if cluster is not a REAL cluster (but virtual), action items are not required
		// since they are handled by the REAL cluster
		if (!ClusterType.REAL.equals(cluster.getType()))
		{
			return;
		}

		// if the instance name is {clusterName}_TEMPLATE
		// DO NOT remove existing action items

		String instanceName = processAppTier.getInstanceName();
		// The parameter is required. For example, cluster "sales" gives "sales_TEMPLATE", and the
		// comparison is case-sensitive.
		String clusterName = getParameters().getParameterValue("cluster-name", true);
		String templateName = clusterName + "_TEMPLATE";
		
		if (instanceName.equals(templateName))
		{
			// not required if template...
			return;
		}

		// get rid of all instance action items
		removeActionItem(cluster);
		
		// are there still 2 or more instances in the cluster?
		if (isActionItemRequired(cluster))
		{
			addActionItem(cluster);
		}
	}

	private void removeActionItem(DbCluster cluster) throws PssInternalException
	{
		// remove da both action items, for detached and deleted...
		removeActionItem(cluster, REMOVE_ENTIRE_CLUSTER_DELETE);
		// Both ids are cleared whatever the current flag, so an item built earlier under the other
		// setting does not survive next to the new one.
		removeActionItem(cluster, REMOVE_ENTIRE_CLUSTER_UNINSTALL);
	}
	
	/**
	* get all pending action items, then filter them with the name and technology of the cluster
	*/
	private void removeActionItem(DbCluster cluster, int resource) throws PssInternalException
	{
		// Matching on both name and technology leaves items of same-named clusters of another
		// technology untouched.
		ActionItems items = ActionItems.getPendingItems(resource);
		items = items.filterByResourceParameter(PARAMETER_NAME, cluster.getName());
		items = items.filterByResourceParameter(PARAMETER_TECHNOLOGY, cluster.getTechnology().getCode());
		items.invokeDelete();
	}
	
	private void addActionItem(DbCluster cluster) throws PssInternalException
	{
		int resource = getActionItemResource();
		
		UiMessage message = new UiMessage(resource);
		message.setParameter(PARAMETER_NAME, cluster.getName());
		message.setParameter(PARAMETER_TECHNOLOGY, cluster.getTechnology().getCode());
		message.setParameter("cli-action", "cluster-uninstall");
		message.setParameter("cli-cluster-name", cluster.getName());
		message.setParameter("cli-technology", cluster.getTechnology().getCode());
		message.setParameter("cli-proxy-alias", cluster.getProxy().getAlias());
		
		message.setParameter("cli-show-historical-data", getParameters().getParameterValueAsBoolean("show-historical-data", true).booleanValue());
		
		ActionItem item = new ActionItem(getComponentInstallation(), getSetupProcess(), message);

		// The item only joins the process list here, and nothing is written by this method.
		getSetupProcess().getActionItems().add(item);
	}
	
	private int getActionItemResource() throws PssInternalException
	{
		// decide what is the msg_id based on the flag sent to the component
		if (getParameters().getParameterValueAsBoolean("show-historical-data", true))
		{
			return REMOVE_ENTIRE_CLUSTER_UNINSTALL;
		}
		else
		{
			return REMOVE_ENTIRE_CLUSTER_DELETE;
		}
	}
	
	private boolean isActionItemRequired(DbCluster cluster) throws PssInternalException
	{
		// get da flag which determines whether showing or NOT historical data
		boolean keepHistoricalData = getParameters().getParameterValueAsBoolean("show-historical-data", true);

		// create action item if we have 2 or more instances remaining
		boolean includeUnmonitored = !keepHistoricalData;
		// With historical data hidden, unmonitored instances are counted too. For example, 2
		// instances left adds an item, and 1 or 0 adds none.
		if (cluster.getInstances(includeUnmonitored).size() <= 1)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.PRE_COMMIT_UNINSTALL;
	}


	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// Install does nothing, so no time is estimated for it.
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return WORK_TIME;
	}
}
