/*
 * Reads an XML parameters file named by the "roles-parametersfile" argument and applies add, edit
 * or delete actions to roles through the Roles singleton. doWorkOnMainJvm loads the root element:
 * if it has no "role" children the root itself is one action, otherwise each "role" child is
 * handled in turn, and a failing action is recorded while the loop moves on to the next.
 * handleRole picks the action; add and edit first turn the "permissions", "nodes" and "resources"
 * complex parameters into Permission, DbProxy and Resource lists, then pass them to Roles with the
 * user named by "i3-user". After a batch the role cache is cleared, and the collected failures are
 * raised together as one exception.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.components.types.TechnologyCodePeopleSoft;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * This class represents the Role Actions CLI driver object.
 * 
 */
public class DriverRoleActions  extends DriverRunThroughMainLocally
{
	/**
	 * Optional parameter read only by editRole; when it is present and differs from "role-name",
	 * the edit is a rename, which is refused under LDAP management.
	 */
	public static final String ROLE_NEW_NAME_PARAMETER = "role-new-name";
	public static final String ACTION = "action";
	/**
	 * The three values accepted for the "action" parameter; handleRole compares them with equals,
	 * so the match is case-sensitive.
	 */
	public static final String ACTION_ADD = "add";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_DELETE = "delete";
	/**
	 * Name of the child elements that each hold one role action; a root with none of them is
	 * treated as a single action.
	 */
	public static final String ROLE = "role";
	

	/**
	 * {@inheritDoc}
	 * @throws PssInternalException 
	 */
	@Override
	protected void addValidArguments() throws PssInternalException 
	{
		// Registers the parameters-file argument, then the parent's arguments.
		getArguments().addValidArgument("roles-parametersfile");
		super.addValidArguments();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doWorkOnMainJvm() throws PssInternalException 
	{
		String parametersFile = getArguments().getArgument("roles-parametersfile", true);
		// The existence check runs before parsing, so a missing path is reported as error 17874
		// with the file name attached rather than as a parser failure.
		if(!(new File(parametersFile).exists()))
        {
              InfraException e = new InfraException(null, "file '" + parametersFile + "' not found.");
              e.setErrorNumber(17874);
              e.setParameter("file-name", parametersFile);
              throw e;
        }
		
		Element parametersElement = new XmlBuilder(parametersFile).getRoot();
		// The list is used only to test for emptiness; the loop below gets its elements through
		// XMLUtility.getChildren.
		List<?> rolesElements = parametersElement.getChildren(ROLE);
		if(rolesElements.size() == 0)
		{
			// Single-action form: any exception propagates straight out, and in that case
			// handleCache is not reached.
			handleRole(parametersElement);
			
			handleCache();
			return;
		}
		
		// Batch form: a PssInternalException from one role is caught so the remaining roles still
		// run, and the failures are reported together at the end.
		boolean isSucceedProcess = true;
		int actionIndex = 0;
		LinkedList<String> errors = new LinkedList<String>();
		for(Element roleParameters : XMLUtility.getChildren(parametersElement, ROLE))
		{
			try
			{
				// Incremented before handling, so the first role element is action #1 in error
				// messages and numbering follows document order even after failures.
				actionIndex++;
				handleRole(roleParameters);
			}
			catch(PssInternalException e)
			{
				isSucceedProcess = false;
				CliLogger.getLogger().fine("handling role failed, see log file for more details.");
				CliLogger.getLogger().warning("1002302", e);
				// "role-name" identifies the failed action in the summary alongside its index and
				// action value.
				addError(errors, actionIndex, roleParameters, "role-name", e);
				CliLogger.getLogger().fine("continuing to the next role...");
			}	
		}
		
		// Runs even when some actions failed, because the actions that succeeded earlier in the
		// batch may already have changed roles.
		handleCache();
		
		if(!isSucceedProcess)
		{
			InfraException e = new InfraException(null, "there were problems handling some of the roles, see log file for more details.");
            e.setErrorNumber(17860);
            e.setParameter("errors", getErrors(errors));
            // Each failure was already logged in the loop; logging is switched off on this
            // aggregate exception.
            e.setPerformLog(false);
            throw e;
		}
	}

	/**
	 * Builds the "errors" exception parameter: each entry on its own line between a leading and
	 * trailing newline. For entries "a" and "b" the result is "\n\na\nb\n"; an empty list gives
	 * "\n\n".
	 */
	public static String getErrors(LinkedList<String> errors) 
	{
		String allErrors = "\n";
		for(String error : errors)
		{
			allErrors += "\n" + error;
		}
		allErrors += "\n";
		return allErrors;
	}
	
	/**
	 * Formats one failure line and appends it to errors. Both parameters are read as optional and
	 * replaced by "null" when absent, so a message can still be built for an element that lacked
	 * them, e.g. index 2, action "add", role-name "r1" gives "action #2
	 * (action='add',role-name='r1') has failed, reason: " plus the exception message.
	 */
	public static void addError(LinkedList<String> errors, int actionIndex, Element actionParameters, String mandatoryParameterName, PssInternalException e) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters(actionParameters);
		String action = parameters.getParameterValue(ACTION, false);
		String mandatoryParameterValue = parameters.getParameterValue(mandatoryParameterName, false);
		
		if(action == null)
		{
			action = "null";
		}
		
		if(mandatoryParameterValue == null)
		{
			mandatoryParameterValue = "null";
		}
		String error = "action #" + actionIndex + " (action='" + action + "'," + mandatoryParameterName + "='" + mandatoryParameterValue + "') has failed, reason: " + e.getMessage();
		errors.add(error);
	}

	private User getUser() throws PssInternalException
	{
		// Loads the acting user named by the "i3-user" argument on every call; add, edit and
		// delete each call it once when they hand off to Roles.
		return User.loadByName(getArguments().getArgument("i3-user", true));
	}

	private void handleRole(Element parametersElement) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters(parametersElement);
		// Both parameters are required for every action; roleName is read here only for the log
		// lines.
		String action = parameters.getParameterValue(ACTION, true);
		String roleName = parameters.getParameterValue("role-name", true);
		
		CliLogger.getLogger().fine("handling " + roleName + " action " + action);
		
		if(action.equals(ACTION_ADD))
		{
			addRole(parameters);
		}
		else if(action.equals(ACTION_EDIT))
		{
			editRole(parameters);
		}
		else if(action.equals(ACTION_DELETE))
		{
			deleteRole(parameters);
		}
		else
		{
			// Any value other than the three actions is rejected with error 17867, listing the
			// valid values.
			InfraException e = new InfraException(null, "unknown action.");
			e.setErrorNumber(17867);
			e.setParameter("action", action);
			e.setParameter("valid-values", "(" + ACTION_ADD + ", " + ACTION_EDIT + ", " + ACTION_DELETE + ")");
			throw e;
		}
		
		CliLogger.getLogger().fine(action + " role '" + roleName + "' done.");
		
	}

	private void handleCache() throws PssInternalException
	{
		CacheManager.clearCache(false, true, null);
	}

	private void deleteRole(SetupParameters parameters) throws PssInternalException
	{
		// Deleting is refused before any parameter is read when LDAP management is on.
		if(LDAPServices.isUsingLDAPManagment())
		{
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot delete role via CLI.");
			e.setErrorNumber(17865);
			throw e;
		}
		
		String roleName = parameters.getParameterValue("role-name", true);
		
		boolean isFromLDAP = false;
		
		// The CLI always passes false for the LDAP-origin flag.
		Roles.getInstance().deleteRole(roleName, getUser() ,isFromLDAP );
	}

	private void editRole(SetupParameters parameters) throws PssInternalException
	{
		String roleName = parameters.getParameterValue("role-name", true);
		
		String roleNewName = parameters.getParameterValue(ROLE_NEW_NAME_PARAMETER, false);

		// Only an actual rename is blocked under LDAP management; edits that keep the name still
		// go ahead.
		if(roleNewName != null && !roleNewName.equals(roleName))
		{
			if(LDAPServices.isUsingLDAPManagment())
			{
				InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot change role name via CLI.");
				e.setErrorNumber(17866);
				throw e;
			}
		}
		
		String roleResourcesScope = parameters.getParameterValue("role-scope", false);
		if(roleResourcesScope == null)
		{
			// With no "role-scope" given, the existing role's resource type is used, so the proxy
			// and resource parsing below follow the role's current scope.
			roleResourcesScope = Roles.getInstance().getRoleByName(roleName, true).getResourceType().toString();
		}
		
		// In an edit all three are optional; an absent one leaves its list empty before the update
		// call.
		ComplexParameter permissionsParameter = parameters.getParameterVerifyComplex("permissions", false);
		Parameter resourcesParameter = parameters.getParameter("resources", false);
		Parameter proxiesParameter = parameters.getParameter("nodes", false);

		LinkedList<Permission> permissions = new LinkedList<Permission>();
		handlePermissions(permissions, permissionsParameter);
		
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		handleProxies(proxies, roleResourcesScope, proxiesParameter);
		
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		handleResources(resources, roleResourcesScope, resourcesParameter);

		boolean isFromLDAP = false;
			
		Roles.getInstance().updateRole(roleName, roleNewName, roleResourcesScope, permissions, resources, proxies, getUser(), isFromLDAP);
	}

	private void addRole(SetupParameters parameters) throws PssInternalException 
	{
		if(LDAPServices.isUsingLDAPManagment())
		{
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot add role via CLI.");
			e.setErrorNumber(17864);
			throw e;
		}
		
		String roleName = parameters.getParameterValue("role-name", true);
		// Unlike edit, adding requires the scope, permissions and resources; "nodes" stays
		// optional.
		String roleResourcesScope = parameters.getParameterValue("role-scope", true);
		ComplexParameter permissionsParameter = parameters.getParameterVerifyComplex("permissions", true);
		Parameter resourcesParameter = parameters.getParameter("resources", true);
		Parameter proxiesParameter = parameters.getParameter("nodes", false);

		LinkedList<Permission> permissions = new LinkedList<Permission>();
		handlePermissions(permissions, permissionsParameter);
		
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		handleProxies(proxies, roleResourcesScope, proxiesParameter);
		
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		handleResources(resources, roleResourcesScope, resourcesParameter);

		boolean isFromLDAP = false;
			
		Roles.getInstance().addNewRole(roleName, roleResourcesScope, permissions, resources, proxies, getUser(), isFromLDAP);
	}

	private void handleProxies(LinkedList<DbProxy> proxies, String roleResourcesScope, Parameter proxiesParameter) throws PssInternalException
	{
		// Nodes only apply to the TECHNOLOGY scope, compared ignoring case; in any other scope, or
		// when absent, the parameter is ignored without error.
		if(proxiesParameter == null || !roleResourcesScope.equalsIgnoreCase("TECHNOLOGY") )
		{
			return;
		}
		// A plain (non-complex) "nodes" parameter is also ignored.
		if(!(proxiesParameter instanceof ComplexParameter))
		{
			return;
		}
		
		ComplexParameter proxiesDefinition = (ComplexParameter)proxiesParameter;
		for(ComplexSubParameter proxyDefinition : proxiesDefinition.getSubParameters())
		{
			// Each node entry must carry "node-name", which is resolved as a proxy alias.
			DbProxy proxy = DbProxy.loadByAlias(proxyDefinition.getAttributeValue("node-name", true), true);
		
			proxies.add(proxy);
		}
		
	}

	private void handleResources(LinkedList<Resource<?>> resources, String roleResourcesScope, Parameter resourcesParameter) throws PssInternalException 
	{
		if(resourcesParameter == null)
		{
			
			return;
		}
		
		// The scope string is mapped to a resource type; null or the proxy type is not a valid
		// scope for resources and gives error 17868.
		ResourceType resourcesType = ResourcesFactory.produce(roleResourcesScope, false);
		if(resourcesType == null || resourcesType instanceof ResourceTypeProxy)
		{
			InfraException e = new InfraException(null, "unknown scope.");
			e.setErrorNumber(17868);
			e.setParameter("resource-type", roleResourcesScope);
			throw e;	
		}
		
		// With ALL scope
		if(!(resourcesParameter instanceof ComplexParameter))
		{
			resources.add(new ResourceAll());
			return;
		}
		
		ComplexParameter resourcesDefinition = (ComplexParameter)resourcesParameter;
		// A complex parameter with no entries is an error rather than meaning all resources.
		if(resourcesDefinition.isEmpty())
		{
			InfraException e = new InfraException(null, "resources must be specified.");
			e.setErrorNumber(17862);
			throw e;
		}
		
		for(ComplexSubParameter resourceDefinition : resourcesDefinition.getSubParameters())
		{
			// getResource returns null when the entry lacks the attribute its scope needs, e.g. an
			// "environment-name" entry under an instance scope has no "instance-name".
			Resource<?> resource = getResource(resourcesType, resourceDefinition);
			if(resource == null)
			{
				InfraException e = new InfraException(null, "resource parameter does not match resource scope definition.");
				e.setErrorNumber(17863);
				e.setParameter("resource-definition", resourceDefinition.toString());
				e.setParameter("role-resource-scope", roleResourcesScope);
				throw e;
			}
			
			// Granting on an instance whose technology is PeopleSoft is rejected with error 17890.
			if(isPeopleSoftInstance(resource))
			{
				throw new InfraException(17890, "Invalid permission definition, granting permission on " + (new TechnologyCodePeopleSoft()).getResourceTextSafe() + " instances is not allowed.");
			}
			
			resources.add(resource);
		}
		
	}
	
	private boolean isPeopleSoftInstance(Resource<?> resource) throws PssInternalException
	{
		// Only instance resources are checked; their actual resource is cast to DbInstance and its
		// technology code is compared with the PeopleSoft code.
		return resource instanceof ResourceInstance && (new TechnologyCodePeopleSoft()).equals(((DbInstance)resource.getActualResource()).getTechnology().getCode());
	}

	private void handlePermissions(LinkedList<Permission> permissions, ComplexParameter permissionsParameter) throws PssInternalException 
	{
		// Null means the parameter was absent (possible in edit) and leaves the list empty; a
		// present but empty parameter is error 17876.
		if(permissionsParameter == null)
		{
			return;
		}
		
		if(permissionsParameter.isEmpty())
		{
			InfraException e = new InfraException(null, "permissions must be specified.");
			e.setErrorNumber(17876);
			throw e;
		}
		
		for(ComplexSubParameter permissionDefinition : permissionsParameter.getSubParameters())
		{
			// Each entry is converted independently; the first invalid one throws and no list is
			// returned to the caller.
			Permission permission = getPermission(permissionDefinition);
			permissions.add(permission);
		}
	}

	private Resource<?> getResource(ResourceType resourceType, ComplexSubParameter resourceDefinition) throws PssInternalException 
	{
		// Dispatches on the scope's resource type; each branch reads the attribute that identifies
		// a resource of that type.
		if(resourceType instanceof ResourceTypeTechnology)
		{
			return getResourceTechnology(resourceDefinition);
		}
		else if(resourceType instanceof ResourceTypeEnvironment)
		{
			return getResourceEnvironment(resourceDefinition);
		}
		else if(resourceType instanceof ResourceTypeApptier)
		{
			return getResourceApptier(resourceDefinition);
		}
		else if(resourceType instanceof ResourceTypeInstance)
		{
			return getResourceInstance(resourceDefinition);
		}
		else
		{	
			// Reached for scope types other than the four handled above.
			InfraException e = new InfraException(null, "unknown scope.");
			e.setErrorNumber(17868);
			e.setParameter("resource-type", resourceType.toString());
			throw e;
		}
	}

	private Resource<?> getResourceInstance(ComplexSubParameter resourceDefinition) throws PssInternalException 
	{
		// "instance-name" is required; "server-name" and "technology-code" only narrow the lookup.
		ComplexParameterAttribute instanceNameAttribute = resourceDefinition.getAttribute("instance-name");
		if(instanceNameAttribute == null)
		{
			return null;
		}
		
		ComplexParameterAttribute serverNameAttribute = resourceDefinition.getAttribute("server-name");
		DbServer dbServer = getServer(resourceDefinition, serverNameAttribute);

		ComplexParameterAttribute technologyCodeAttribute = resourceDefinition.getAttribute("technology-code");
		int instanceId = getInstanceId(instanceNameAttribute, dbServer, technologyCodeAttribute);

		return ResourceTypeInstance.getInstance().getResourceById(instanceId);
	}

	private DbServer getServer(ComplexSubParameter resourceDefinition, ComplexParameterAttribute serverNameAttribute) throws PssInternalException
	{
		if(serverNameAttribute == null)
		{
			return null;
		}
		
		// If this lookup by server name yields no server, the "environment-name" attribute is
		// needed to find the server through that environment's proxy, and its absence is error
		// 17891.
		DbServer dbServer = DbServer.loadByNameIfOnlyOne(serverNameAttribute.getValue(), false, true); 
		if(dbServer != null)
		{
			return dbServer;
		}
		
		ComplexParameterAttribute environmentNameAttribute = resourceDefinition.getAttribute("environment-name");
		if(environmentNameAttribute == null)
		{
			InfraException e = new InfraException(null, "environment must be specified");
			e.setErrorNumber(17891);
			e.setParameter("server", serverNameAttribute.getValue());
			throw e;
		}
		
		DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName(environmentNameAttribute.getValue(), true);
		return DbServer.loadByProxyAndName(dbEnvironment.getProxy(), serverNameAttribute.getValue(), true, true); 
	}

	private Resource<?> getResourceApptier(ComplexSubParameter resourceDefinition) throws PssInternalException 
	{
		ComplexParameterAttribute environemntNameAttribute = resourceDefinition.getAttribute("environment-name");

		ComplexParameterAttribute apptierNameAttribute = resourceDefinition.getAttribute("apptier-name");

		// An app tier is identified only by the pair of environment and app tier names, so both
		// are required.
		if(environemntNameAttribute == null || apptierNameAttribute == null)
		{
			return null;
		}

		// The environment is loaded first, and the app tier is looked up by name within it.
		int apptierId = DbAppTier.loadByEnvironmentAndName(DbEnvironment.loadSystemEnvironmentByName(environemntNameAttribute.getValue(), true), apptierNameAttribute.getValue(), true).getId();

		return ResourceTypeApptier.getInstance().getResourceById(apptierId);
	}

	private Resource<?> getResourceEnvironment(ComplexSubParameter permissionDefinition) throws PssInternalException 
	{
		ComplexParameterAttribute environemntNameAttribute = permissionDefinition.getAttribute("environment-name");

		if(environemntNameAttribute == null)
		{
			return null;
		}

		// The environment is looked up by its name.
		return ResourceTypeEnvironment.getInstance().getEnvironmentByName(environemntNameAttribute.getValue(), true);
	}

	private Resource<?> getResourceTechnology(ComplexSubParameter resourceDefinition) throws PssInternalException 
	{
		ComplexParameterAttribute technologyCodeAttribute = resourceDefinition.getAttribute("technology-code");
		if(technologyCodeAttribute == null)
		{
			return null;
		}
		
		// The technology code itself serves as the resource id.
		return ResourceTypeTechnology.getInstance().getResourceById(technologyCodeAttribute.getValue());
	}

	private int getInstanceId(ComplexParameterAttribute instanceNameAttribute, DbServer dbServer, ComplexParameterAttribute technologyCodeAttribute)
	throws PssInternalException 
	{
		String instanceName = instanceNameAttribute.getValue();
		
		// Three lookups, most specific first: server and technology, technology only, then name
		// only. A server given without a technology code falls through to the name-only lookup, so
		// with instance-name "X" and server-name "S" only, the instance is found by "X" alone.
		if(dbServer != null && technologyCodeAttribute != null)
		{
			return DbInstance.loadByServerTechnologyAndName(dbServer, DbTechnology.loadByCode(technologyCodeAttribute.getValue(), true), instanceName, true, true).getId();
		}
		else if(technologyCodeAttribute != null)
		{
			return DbInstance.loadByTechnologyAndNameUnique(DbTechnology.loadByCode(technologyCodeAttribute.getValue(), true), instanceName, true, true).getId();
		}	
		
		return DbInstance.loadByNameUnique(instanceName, true, true).getId();
	}

	private Permission getPermission(ComplexSubParameter permissionDefinition) throws PssInternalException 
	{
		// Both attributes are required; PermissionsFactory turns the type and operation pair into
		// a Permission.
		String permissionType = permissionDefinition.getAttributeValue("permission-type", true);
		String permissionOperation = permissionDefinition.getAttributeValue("permission-operation", true);
		
		return PermissionsFactory.produce(permissionType, permissionOperation);
	}

	@Override
	protected boolean isPermissionsCheckRequired() 
	{
		// Returns false to the base driver's permissions query.
		return false;
	}
}
