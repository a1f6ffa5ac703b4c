/*
 * Creates a role from the name, scope, permissions and resources that a subclass supplies, but
 * only when no role of that name exists yet. The add method looks the name up in the Roles
 * singleton, then builds the Role, calls its own add and registers it in the list.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.LinkedList;

public abstract class PredefinedRole
 {
  protected abstract String getName() throws PssInternalException;

  protected abstract String getScope();

  protected abstract LinkedList<Permission> getPermissions() throws PssInternalException;

  protected abstract LinkedList<Resource<?>> getResources() throws PssInternalException;

  public void add() throws PssInternalException
   {
    Role role = Roles.getInstance().getRoleByName(getName(), false);

    // An existing role is left as it is, so running this again does not change or duplicate it.
    if (role == null)
     {
      // getName() is called again here, so it must give the same name both times.
      role = new Role(getName(), ResourcesFactory.produce(getScope()), new PermissionsSet(getPermissions(), getResources(), new LinkedList<>()));
      role.add();
      Roles.getInstance().addToList(role);
     }
   }
 }
