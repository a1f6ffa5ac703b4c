/*
 * Gives every role a random scope and up to ten random permissions inside that scope, then loads
 * every user by name. updateRoles reads app tier ids, environment names, role ids, instance ids,
 * technology codes and one proxy id with plain SQL through query. It then writes each role's scope
 * and draws a permission type, operation and resource context for each slot. A draw is retried, up
 * to 50 times, when the context is rejected or the same role, type, operation and context row
 * already exists. generateUserSiteMap then calls User.loadByName for every stored user.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class RolesPermissions {

    /**
     * One unseeded generator serves every random choice, so each run produces a different
     * assignment.
     */
    Random random = new Random();

    /**
     * Chosen uniformly per role. It decides which one of the four wildcard positions after the
     * node in a resource context holds a concrete value.
     */
    public enum Scope {
	TECHNOLOGY, ENVIRONMENT, APPTIER, INSTANCE
    }

    /**
     * Returns the single column value of each result row, in row order. A row with any other
     * number of columns throws, and the query is freed in the finally block even then.
     */
    public List<String> query(String sql) throws PssInternalException {
	List<String> list = new ArrayList<String>();
	I3DbFreeQuery query = new I3DbFreeQuery(sql);
	try {
	    HashMap<String, String> row;
	    while ((row = query.getNext()) != null) {
		Collection<String> c = row.values();
		if (c.size() != 1)
		    throw new PssInternalException("Invalid query");
		String i = c.iterator().next();
		list.add(i);
	    }
	} catch (RetrieverException e) {
	    e.printStackTrace();
	} finally {
	    query.free();
	}
	return list;
    }

    /**
     * Used for the role scope UPDATE: it builds an I3DbFreeQuery from the statement and frees it
     * at once without reading any rows.
     */
    private void executeStatement(String string) throws PssInternalException {
	new I3DbFreeQuery(string).free();
    }

    public static void main(String[] args) throws PssInternalException {
	System.out.println("Updating role permissions....");
	RolesPermissions rolesPermissions = new RolesPermissions();
	// Roles are updated before user loading starts.
	rolesPermissions.updateRoles();

	System.out.println("Generating user site maps (fictive envs) for all users...");
	rolesPermissions.generateUserSiteMap();

	System.out.println("Done.");
    }

    /**
     * Uniform pick; an empty list makes Random.nextInt throw IllegalArgumentException.
     */
    String getRandom(List<String> list) {
	return (list.get(random.nextInt(list.size())));
    }

    private void generateUserSiteMap() throws PssInternalException {
	// for each user -> load it by name
	LinkedList<DbUser> i3Users = DbUsers.loadAll().getList();

	// The loaded User is discarded; the call is made only for what loading does.
	for (DbUser user : i3Users) {
	    User.loadByName(user.getName());
	}
	// -> which's loadByname will create a site-map
    }

    private void updateRoles() throws PssInternalException {

	MainThread.setMainThread(true);

	List<String> apptiers = query("select INAP_ID from PS_INAP_APP_TIER join PS_INEN_ENVIRONMENT on INEN_ID = INAP_INEN_ID and INEN_ID = INEN_ORIGINAL_ID");
	List<String> environments = query("select INEN_NAME from PS_INEN_ENVIRONMENT where INEN_ID = INEN_ORIGINAL_ID");
	List<String> roles = query("select INRO_ID from PS_INRO_ROLES");
	List<String> instances = query("select INCE_ID from PS_INCE_INSTANCE");
	// Only the first returned proxy row is used as the node for every context; an empty proxy
	// table throws IndexOutOfBoundsException here.
	String node = query("select INPX_ID from PS_INPX_PROXY").get(0);
	List<String> technologies = query("select distinct INAP_INTE_CODE from PS_INAP_APP_TIER  join PS_INEN_ENVIRONMENT on INEN_ID = INAP_INEN_ID and INEN_ID = INEN_ORIGINAL_ID");

	RolesPermissions.Scope[] scopeValues = RolesPermissions.Scope.values();

	for (String role : roles) {

	    // set random scope
	    RolesPermissions.Scope scope = scopeValues[random
		    .nextInt(scopeValues.length)];

	    System.out.println("Adding permissions for role [" + role
		    + "], scope = " + scope.toString());

	    // Writes the enum name, for example 'APPTIER', with the role id inserted unquoted.
	    String sql = "update PS_INRO_ROLES set INRO_SCOPE ='"
		    + scope.toString() + "' where INRO_ID = " + role;
	    executeStatement(sql);

	    // Add 10 permissions to this role (or continue after 50 tries)

	    for (int i = 0; i < 10; i++) {

		// try max 50 times
		for (int tries = 0; tries < 50; tries++) {

		    // new permission
		    PermissionType permissionType = getRandomPermission();
		    PermissionOperation operation = getRandomOperation(permissionType);
		    Permission permission = new Permission(permissionType,
			    operation);

		    // set resource context by scope
		    String resourceContext;
		    // Contexts have five dot-separated parts: the node, then technology, environment, app
		    // tier and instance. The scope fills its one position and leaves "*" elsewhere, so
		    // with node 7 and environment E1 the ENVIRONMENT case gives "7.*.E1.*.*".
		    switch (scope) {
		    case TECHNOLOGY:
			String technology = getRandom(technologies);
			resourceContext = node + "." + technology
				+ ".*.*.*";
			break;

		    case ENVIRONMENT:
			String environment = getRandom(environments);
			resourceContext = node + ".*." + environment + ".*.*";
			break;

		    case APPTIER:
			String apptier = getRandom(apptiers);
			resourceContext = node + ".*.*." + apptier + ".*";
			break;

		    // The default label shares the INSTANCE branch.
		    default:
		    case INSTANCE:
			String instance = getRandom(instances);
			resourceContext = node + ".*.*.*." + instance;
			break;
		    }

		    // permission + role-connection
		    PermissionResourceContext context = new PermissionResourceContext(
			    resourceContext);
		    try {
			// A rejected context counts as one failed try and the loop draws a new combination.
			permission.addContext(context, true);
		    } catch (InfraException e) {
			// skip - random combination was not correct
			continue;
		    }

		    // check that this permission not exists for this role
		    sql = "select 1 as A from PS_INRP_ROLES_PERMISSIONS where ";
		    // Single quotes in the context are doubled so an environment name containing one stays
		    // inside the SQL string literal.
		    sql = sql + "INRP_INRO_ID = " + role
			    + " AND INRP_INPE_ID = " + permissionType.getDbId()
			    + " AND INRP_INOP_ID = " + operation.getDbId()
			    + " AND INRP_RESOURCE_CONTEXT = '" + resourceContext.replace("'", "''")
			    + "'";
		    // An existing identical row counts as a failed try, so the role never gets a duplicate
		    // from this loop.
		    if (query(sql).size() > 0)
			continue;

		    // -> everythings is good
		    permission.addRoleConnection(DbRole.loadById(role, true));
		    // Leaves the tries loop once the permission is connected, moving on to the next slot.
		    break;
		}
	    }
	}
    }

    /**
     * Uniform pick over all permission types; an empty type list would make nextInt throw.
     */
    private PermissionType getRandomPermission() throws PssInternalException {
	PermissionTypes types = PermissionTypes.getInstance();
	LinkedList<PermissionType> typeList = types.getList();
	// random
	PermissionType randomType = typeList.get(random
		.nextInt(typeList.size()));
	return randomType;
    }

    /**
     * Only operations registered for the chosen type are candidates, so type and operation always
     * match. An empty list for a type throws from nextInt.
     */
    private PermissionOperation getRandomOperation(PermissionType permission)
	    throws PssInternalException {
	LinkedList<PermissionOperation> operationsList = PermissionOperations
		.getInstance().getListForPermissionType(permission);
	// random
	PermissionOperation randomOperation = operationsList.get(random
		.nextInt(operationsList.size()));
	return randomOperation;
    }
}
