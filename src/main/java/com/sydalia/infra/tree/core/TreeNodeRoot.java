package com.sydalia.infra.tree.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Represents the root of the instances tree in the Infrastructure Product.<br>
 * This class has special permission and functionalities, that are required only
 * to the root of the instances tree. The TreeNodeRoot contains the following
 * elements:
 * <ul>
 * <li>All the instances objects in the repository. (class extends)</li>
 * <li>Categories nodes - the instances nodes under categories are dynamically loaded</li>
 * <li>Clusters root</li>
 * </ul>
 * <br>For a complete tree description, refer to
 * the common tree class, {@link com.sydalia.infra.tree.core TreeNode}
 * 
 */
public class TreeNodeRoot extends TreeNodeCategories
{
	// ------------------- Constants -------------------
	
	/**
	 * Icon ID for the all instances node
	 */
	public static final String ALL_ICON_ID = "180";
	
	// ------------------- Fields -------------------
	
	/**
	 * Auto-counting id value, used to produce new ids for the tree nodes
	 */
	private int m_incrementalNodeId;
	/**
	 * Mapping between the tree nodes Id's and a pointer to the nodes themselves
	 */
	private HashMap<String, TreeNode> m_idToNodeMapping;
	/**
	 * Id of the user who is currently logged in
	 */
	private String m_loginUserId;
	/**
	 * Represents the UI language
	 */
	private UiLanguage m_language;
	/**
	 * List of all the instances in the repository
	 */
	protected LinkedList<I3Instance> m_allInstances = new LinkedList<I3Instance>();
	/**
	 * Flag to mark whether the instances that are loaded can be shown to the end user in the GUI.
	 */
	private boolean m_showToUser = false;
	/**
	 * The clusters node, built with the root
	 */
	private TreeNodeClustersRoot m_clustersRoot;

	// ------------------- Methods -------------------
	
	/**
	 * Constructs the root node using all the
	 * instances in the repository.
	 * 
	 * @param loginUserId
	 * 				the id of the logged in user
	 * @param language
	 * 				the used language
	 * @param requiredLoadPermission
	 * 				the permission that is required to load instances. Only
	 * 				instances that satisfy this permission will be loaded.
	 * @throws PssInternalException
	 * 
	 * @see TreeNodeCategories#setNewNodeFilter(TreeNode, String)
	 */
	public TreeNodeRoot(String loginUserId, UiLanguage language, Permission requiredLoadPermission) throws PssInternalException
	{
		// Delegates with showToUser set to false and an empty group name, so only the default
		// query parameters apply.
		this(loginUserId, language, requiredLoadPermission, false, "");
	}

	/**
	 * Part of the constructor implementation. See the documentation of {@link #TreeNodeRoot(String, UiLanguage, Permission)} 
	 * for more details.
	 * 
	 * @param loginUserId
	 * 				the id of the logged in user
	 * @param language
	 * 				the used language
	 * @param requiredLoadPermission
	 * 				the permission that is required to load instances. Only
	 * 				instances that satisfy this permission will be loaded.
	 * @param showToUser
	 * 				marks whether the loaded nodes can be shown to the end user in the GUI.
	 * @param urlGroup
	 * 				Instances Group
	 * @throws PssInternalException
	 * 
	 * @see TreeNodeRoot#TreeNodeRoot(String, UiLanguage, Permission)
	 * @see TreeNodeCategories#setNewNodeFilter(TreeNode, String)
	 */
	public TreeNodeRoot(String loginUserId, UiLanguage language, Permission requiredLoadPermission, boolean showToUser ,String urlGroup) throws PssInternalException
	{
		super("1", new UiMessageConstants(language).getConstantSafe("ALL_NODE"), ALL_ICON_ID , false, null, true );
		m_showToUser = showToUser;
		m_loginUserId = loginUserId;
		m_language = language;
		// The root itself holds id "1", so the counter starts at 1 and the first
		// getIncrementNodeId call returns 2.
		m_incrementalNodeId = 1;
		// Runs before m_idToNodeMapping exists, so nothing reached from the loading path may call
		// addIdToNodeMapping or getTreeNodeById, or it would hit a null map.
		loadAllInstances(requiredLoadPermission, urlGroup);
		m_idToNodeMapping = new HashMap<String, TreeNode>();
		// Registers the root under "1" before the clusters root is built, so the mapping is ready
		// for it.
		addIdToNodeMapping(this);
		//Creating cluster root tree node.
		//Cluster root is part of the internal structure of the tree node root so none prefers to use it.
		m_clustersRoot = new TreeNodeClustersRoot(this);
	}

	// TODO: this method is problematic because it requires the 
	// invoker to be aware wheter of not it's a cluster or not.
	// Example: when expanding a custom category, it's not really a cluster.
	// but in this case we use 'expandChildren(true)' to prevent expending\printing 
	// on the cluster tree. or in the case it's not a real custom category (none custom)
	// then we don't actually call expandChildren because its unnecessary.
	@Override
	public void expandChildren() throws PssInternalException
	{expandChildren(false);}
	/**
	 * Method that specifies how to expand the children of this node, only
	 * when it is directly invoked by the client and the children have 
	 * not been previously been expanded.
	 * This node specifically has a cluster system tree node child.
	 * Using the property that this is always the root we expand him as well.
	 * @param invokedFromRoot is the flag that controls whether the invoked element 
	 * is the root or the cluster root.
	 * 
	 * @see TreeNode#expandChildren()
	 */
	public void expandChildren(boolean invokedFromRoot) throws PssInternalException
	{
		//the root is both a Category and cluster root so we send the recursive call to both nodes
		super.expandChildren();
		// Only a direct call (false) goes on to the clusters root. It then passes true, which
		// marks the call as coming from the root.
		if(!invokedFromRoot)
		{
			// The cast assumes id "2" maps to the clusters root built at the end of the
			// constructor. Any other node there throws ClassCastException, and an unmapped id
			// gives null.
			TreeNodeClustersRoot clusters = (TreeNodeClustersRoot)getTreeNodeById("2");
			clusters.expandChildren(true);
		}
	}
	
	/**
	 * Prints the tree structure so it can be used later on the database repository to
	 * restore the tree structure in that state.
	 * 
	 * @see TreeNode#printTreeChildren(PrintStream)
	 */
	@Override
	public void printTreeChildren(PrintStream output, String nodeIdToRefresh) throws PssInternalException
	{
		// Defaults to false, so printing the root also prints the clusters subtree.
		printTreeChildren(output, nodeIdToRefresh, false);
	}
	
	/**
	 * Part of the {@link #printTreeChildren(PrintStream)} implementation. 
	 * See the documentation of {@link #printTreeChildren(PrintStream)} 
	 * for more details.
	 * 
	 * @param output
	 * 				outout destination stream to print to 
	 * @param nodeIdToRefresh 
	 * 				id of the node whose children content should be refreshed on the client side
	 * @param invokedFromRoot
	 * 				the flag that controls whether the invoked element 
	 * is the root or the cluster root.
	 * @throws PssInternalException
	 * 
	 * @see TreeNode#printTreeChildren(PrintStream)
	 */
	public void printTreeChildren(PrintStream output, String nodeIdToRefresh, boolean invokedFromRoot) throws PssInternalException
	{
		// Output order is the root node itself, then its category children, then the clusters
		// subtree.
		printTreeNode(output, nodeIdToRefresh);
		super.printTreeChildren(output, nodeIdToRefresh);
		//same as the expand case
		if (!invokedFromRoot)
		{
			// Same id "2" assumption as in expandChildren.
			TreeNodeClustersRoot clusters = (TreeNodeClustersRoot)getTreeNodeById("2");
			clusters.printTreeChildren(output, nodeIdToRefresh, true);
		}
	}
	
	/**
	 * Reads the request and pulls the tree from the session.<br>
	 * If the tree is not available in the session, returns a newly created tree.
	 * <br> In this case, the function also puts the newly created tree into the
	 * session, so multiple requests on the same tree will not have to recreate
	 * all the tree elements and fetch them back form the database.
	 * 
	 * @param request
	 * @return new root tree
	 * @throws PssInternalException
	 */
	public static TreeNodeRoot load(Element request) throws PssInternalException
	{
		// The tree is cached per session by class, so one session holds at most one root.
		TreeNodeRoot rootNode = (TreeNodeRoot)GuiApi.getSession(request).getSessionObject(TreeNodeRoot.class, false);
		
		if(rootNode == null)
		{ 
			// Trees built here always require ADMINISTRATE_VIEW. Since that is not MONITOR_VIEW,
			// loadInstancesList limits every instance to system environments. The user id is null
			// when the request has no login-user-id element.
			rootNode = new TreeNodeRoot(getLoginUserIdFromRequest(request), new UiLanguage(request), UserPermissionsManager.ADMINISTRATE_VIEW);
			// Later requests in this session reuse this tree, including the user and language
			// taken from this first request.
			GuiApi.getSession(request).setSessionObjectByClass(rootNode);
		}	
		
		return rootNode;
	}
	
	/**
	 * Produces a new id for some new tree node.
	 * 
	 * @return a new id, starting from 2 
	 */
	public int getIncrementNodeId()
	{	return ++m_incrementalNodeId;	}

	/**
	 * Add a new node to the id to node mapping.
	 * 
	 * @param node - the node to map (id -> node)
	 */
	public void addIdToNodeMapping(TreeNode node)
	{	m_idToNodeMapping.put(node.getNodeId(), node);	}
	
	/**
	 * Get a pointer to a specific tree node with a given id.
	 * If the requested id does not exist in the mapping, null is returned.
	 * 
	 * @param nodeId - the id of the wanted tree node
	 * @return the matching tree node to the given id, null in case of mismatch
	 */
	public TreeNode getTreeNodeById(String nodeId)
	{	return m_idToNodeMapping.get(nodeId);	}
	
	// ------------------------ Instances loading methods ------------------------

	/**
	 * Loads all the tree objects (all instances in
	 * this case).
	 * <br> Each object that is retrieved from the repository requires to fill
	 * in all his additional parameters. The function utilizes other classes and
	 * objects to do so.
	 * <br> After all the objects are loaded into place, the tree nodes are
	 * created for them and the default given filter is set to each node.<br>
	 * 
	 * @param requiredLoadPermission
	 * @param urlGroup
	 * 
	 * @throws PssInternalException
	 * 
	 * @see I3Instance
	 * @see TreeNode#getTreeInstanceEntityKeys()
	 */
	private void loadAllInstances(Permission requiredLoadPermission, String urlGroup) throws PssInternalException
	{
		// Shared cache of per-instance parameters, kept separately for the main thread and the
		// proxy. It is filled from the database on first use.
		InstancesAdditionalParameters instancesParameters = InstancesAdditionalParameters.getInstance();
		String queryName = "GetInstancesList";
		
		// Any thread other than the main thread uses the proxy variant of the query.
		if(!MainThread.isMainThread())
		{queryName = "GetInstancesListInProxy";}
		
		Parameters parameters = new Parameters();
		parameters.setParameter("SHOW_TO_USER", m_showToUser);
		parameters.setParameter("group_name", urlGroup);

		I3DbResultSetQuery query = new I3DbResultSetQuery(queryName, "in_tree.xml", parameters, null);
		try
		{
			// Pending action items are fetched once and shared by every row.
			ActionItems actionItems = ActionItems.getPendingItems();
			HashMap<String,String> columns;
			// The same instance id may come back on several rows. Each row builds its own
			// I3Instance here, and loadTreeInstances later merges them by id.
			while((columns = query.getNext()) != null)
				loadInstancesList(columns, instancesParameters, requiredLoadPermission, actionItems);
		}
		finally
		{	query.free();	}
		
		// Runs after the query is freed. It reads only m_allInstances, never the result set.
		loadTreeInstances();
	}
	
	/**
	 * Creates a copy of each instance in the selection if that instance is part 
	 * of an environment. A single instance may be part of more than one 
	 * environment but should only appear once in the tree.<br> 
	 * In order to do that we need to create a separate instance that will be used 
	 * only in the tree.
	 * 
	 *  @throws PssInternalException
	 */
	private void loadTreeInstances() throws PssInternalException
	{
		//use an additional data structure to contain the copies of the instances.
		HashMap<Integer, I3Instance> instances = new HashMap<Integer, I3Instance>();
		
		// m_allInstances keeps every loaded row, templates and repeated ids included. Only the
		// merged copies become tree objects.
		for(I3Instance instance : m_allInstances)
		{
			//Templates are only for template repository and not for the tree
			if(instance.isTemplateInstance())
				continue;
			
			//check if we already have an instance like this in the tree instances
			//if so add the new environments links to it
			I3Instance existingInstance = instances.get(instance.getId());
			// The first row for an id is copied into the map. Later rows with that id only add
			// their environment links to that copy.
			if(existingInstance != null)
				existingInstance.addEnvironment(instance.getEnvironmentLinks());
			//not a part of the tree instances list already so add it
			else
				instances.put(instance.getId(), new I3Instance(instance));
		}
		
		// HashMap values have no defined order, so tree objects do not follow the query's row
		// order.
		getObjects().addAll(instances.values());
	}

	/**
	 * Constructs the instance described by the input data.
	 * The instance is added into the root's instances list only if it has environment links.
	 * 
	 * @param columns - the instance data, built from the output of the instances fetching query
	 * @param instancesParameters - the additional parameters of all instances
	 * @param requiredLoadPermission 
	 * @param actionItems
	 * 
	 * @see TreeNodeRoot#loadAllInstances(Permission, String)
	 */
	private void loadInstancesList(HashMap<String, String> columns, InstancesAdditionalParameters instancesParameters,
			Permission requiredLoadPermission, ActionItems actionItems) throws PssInternalException
	{
		//This parameter is used in case of a non registered client to show only the system environments.
		boolean onlySystemEnvironments = false;

		//If the content of the tree should be restricted we will filter out instances on which the current user do not have the permission
		//In the case of restricted content the environments that he can see on those instances will be only the system ones
		if(m_loginUserId == null || !UserPermissionsManager.MONITOR_VIEW.equals(requiredLoadPermission))
			onlySystemEnvironments = true;

		// The id is read before the permission check, so rows without permission never construct
		// an I3Instance.
		int instanceId = I3Instance.getInstanceId(columns);
		//Checking the required permission, if true construct the instance
		if(hasPermissions(instanceId, requiredLoadPermission))
		{
			// Null for instances with no rows in the installations query, because that map only
			// holds ids it has seen.
			Parameters parameters = instancesParameters.getAdditionalParameters().get(instanceId);
			I3Instance instance = new I3Instance(columns, m_language, parameters, actionItems, onlySystemEnvironments);
			
			//If the instance does not have environments it is removed from the tree (no permissions).
			if(instance.getEnvironmentLinks().size() > 0)
				m_allInstances.add(instance);
		}
	}
	
	/**
	 * Check if the current user has the required load permission on the current instance
	 * 
	 * @param instanceId	The instance id of the instance on which we want to check the permissions
	 * @return				True if the user has permissions otherwise false.
	 * @throws PssInternalException	Id of the requested user and resource is not valid
	 */
	private boolean hasPermissions(int instanceId, Permission requiredLoadPermission) throws PssInternalException
	{
		//In case of a non registered client i should allow him to see the instances
		//But in the permission level he will see only the system environments
		if(m_loginUserId == null)
			return true;
			
		// A null m_loginUserId never reaches here; that case returned true above.
		User user = User.loadById(m_loginUserId);
		Resource<?> resource = ResourceTypeInstance.getInstance().getResourceById(instanceId);
		if(user.hasPermission(resource, requiredLoadPermission))
			return true;
					
		return false;
	}

	// ------------------------------------------------------------
	
	/**
	 * This implementation does nothing, because no other instance & category values to filter by
	 * apart from the default instance name.
	 * 
	 * @see TreeNode#setNewNodeFilter(TreeNode, String)
	 */
	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue){}
	
	/**
	 * Retrieves the id of the currently logged on user that triggered the request.<br>
	 * Might be null in case the user did not logged in to the server.
	 *  
	 * @param request
	 * @return user id
	 */
	public static String getLoginUserIdFromRequest(Element request)
	{    
		// JDOM returns null when the child element is absent, which makes the caller an
		// unregistered client.
		return request.getChildText("login-user-id");
	}
	
	/**
	 * Gets the language that is used now
	 * 
	 * @return the language object
	 */
	public UiLanguage getLanguage()
	{	return m_language;	}
	
	/**
	 * @return the list of all instances in the repository
	 */
	public LinkedList<I3Instance> getInstances()
	{	return m_allInstances;	}

	/**
	 * The loaded instance rows. Without templates, the template instances are left out; without
	 * repeated rows, each id comes once, as a copy that holds the environment links of all its rows.
	 */
	public LinkedList<I3Instance> getInstances(boolean withTemplates, boolean withRepeatedRows) throws PssInternalException
	{
		LinkedList<I3Instance> instances = new LinkedList<I3Instance>();
		LinkedHashMap<Integer, I3Instance> merged = new LinkedHashMap<Integer, I3Instance>();
		for(I3Instance instance : m_allInstances)
		{
			if(!withTemplates && instance.isTemplateInstance())
				continue;
			if(withRepeatedRows)
				instances.add(instance);
			else if(merged.containsKey(instance.getId()))
				merged.get(instance.getId()).addEnvironment(instance.getEnvironmentLinks());
			else
				merged.put(instance.getId(), new I3Instance(instance));
		}
		instances.addAll(merged.values());
		return instances;
	}

	/**
	 * @return the clusters of the loaded instances
	 */
	public Collection<I3Cluster> getClusters()
	{	return m_clustersRoot.getClusters();	}
}
