/*
 * Exports users, roles or both into an XML file in which each entry is an "add" action built as a
 * parameters block. The "mode" argument picks the export and also names the root element; the
 * output file defaults to a path built from the mode. For "all", exportUsers writes the file
 * first, then exportRoles parses that file back, appends role elements to its root and rewrites
 * it, so the two calls must run in that order. Role entries take their resources and nodes from
 * the role's first permission only.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class DriverExportRoles extends DriverRunThroughMainLocally
{
    /**
     * Output path, set in doWorkOnMainJvm before either export runs; both exports read and write
     * it.
     */
    private String m_outputFile;
    /**
     * Mode value from the command line, also used as the root element name, so "all" produces an
     * "all" root.
     */
    private String m_mode;

    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("mode");
        getArguments().addValidArgument("output-file");

        // The parent's arguments are registered after the two local ones.
        super.addValidArguments();
    } // end addValidArguments

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        m_mode = getArguments().getArgument("mode", true);
        m_outputFile = getArguments().getArgument("output-file", false);

        // Example: mode "roles" with no output-file writes to
        // infra/cli2/output/cli_export_roles.xml.
        if (m_outputFile == null)
            m_outputFile = "infra/cli2/output/cli_export_" + m_mode + ".xml";

        if (m_mode.equals("users"))
            exportUsers(false);
        else if (m_mode.equals("roles"))
            exportRoles(false);
        else if (m_mode.equals("all"))
        {
            exportUsers(false);
            exportRoles(true);
        }
        else
        {
            // Any other mode throws error 17892 with the given value and the valid list, before
            // any file is written.
            InfraException e = new InfraException(null, "unknown export mode.");
            e.setErrorNumber(17892);
            e.setParameter("mode", m_mode);
            e.setParameter("valid-values", "(users, roles, all)");
            throw e;
        } // end else

    } // end doWorkOnMainJvm

    /**
     * Builds a fresh root named after the mode unless append is set; in that case the root of the
     * existing output file is reused, so earlier user entries stay.
     */
    private void exportRoles(boolean append) throws PssInternalException
    {
        Element root = new Element(m_mode);
        if (append)
            root = new XmlBuilder(m_outputFile).getRoot();

        for (Role role : Roles.getInstance().getList())
        {
            String roleName = role.getName();
            ResourceType roleResourceType = role.getResourceType();
            LinkedList<Permission> rolePermissions = role.getPermissions();

            Element roleElement = getRoleElement(roleName, roleResourceType, rolePermissions);
            root.addContent(roleElement);
        }
        // The whole file is rewritten from root, so with append false any existing content is
        // replaced.
        XmlPrinter printer = new XmlPrinter(root);
        printer.print(m_outputFile);
    } // end exportRoles

    /**
     * Only the first permission supplies resources and nodes. A role with no permissions gets
     * neither parameter, only action, name, scope and an empty permissions parameter.
     */
    private Element getRoleElement(String roleName, ResourceType roleResourceType, LinkedList<Permission> rolePermissions) throws PssInternalException
    {
        Parameters parameters = new Parameters();

        Parameter roleNameParameter = new Parameter("role-name", roleName);
        Parameter roleScopeParameter = new Parameter("role-scope", roleResourceType.getName());

        LinkedList<ComplexSubParameter> subParametersPermissions = new LinkedList<ComplexSubParameter>();
        Permission firstPermission = null;
        for (Permission permission : rolePermissions)
        {
            if (firstPermission == null)
                firstPermission = permission;

            ComplexSubParameter subParameter = new ComplexSubParameter();
            subParameter.addAttribute(new ComplexParameterAttribute("permission-type", permission.getType().getValue()));
            subParameter.addAttribute(new ComplexParameterAttribute("permission-operation", permission.getOperation().getValue()));
            subParametersPermissions.add(subParameter);
        } // end for
        ComplexParameter rolePermissionsParameter = new ComplexParameter("permissions", subParametersPermissions);

        if (firstPermission != null)
        {
            parameters.setParameter(getResources(firstPermission, roleResourceType));
            parameters.setParameter(getNodes(firstPermission, roleResourceType));
        }

        parameters.setParameter("action", "add");
        parameters.setParameter(roleNameParameter);
        parameters.setParameter(roleScopeParameter);
        parameters.setParameter(rolePermissionsParameter);

        return parameters.toXmlNiceFormat("role");
    } // end getRoleElement

    /**
     * Collects the proxies of the permission's contexts. With none, nodes is the wildcard "*";
     * otherwise each proxy id is looked up as a proxy resource and added as a sub-parameter, in
     * HashSet iteration order, which is not fixed.
     */
    private Parameter getNodes(Permission firstPermission, ResourceType roleResourceType) throws PssInternalException
    {
        HashSet<DbProxy> proxies = firstPermission.getProxiesFromContexts(true);
        if (proxies.isEmpty())
            return new Parameter("nodes", "*");

        LinkedList<ComplexSubParameter> subParametersProxies = new LinkedList<ComplexSubParameter>();
        for (DbProxy proxy : proxies)
        {
            Resource<?> proxyResource = ResourceTypeProxy.getInstance().getResourceById(proxy.getId());
            subParametersProxies.add(proxyResource.getComplexSubParameter());
        } // end for
        return new ComplexParameter("nodes", subParametersProxies);
    } // end getNodes

    /**
     * A null resource list becomes the wildcard "*"; a non-null list whose entries are all proxy
     * resources yields an empty "resources" parameter instead.
     */
    private Parameter getResources(Permission permission, ResourceType roleResourceType) throws PssInternalException
    {
        LinkedList<Resource<?>> resources = permission.getResources(roleResourceType, true);

        if (resources == null)
            return new Parameter("resources", "*");
        else
        {
            LinkedList<ComplexSubParameter> subParametersResources = new LinkedList<ComplexSubParameter>();
            for (Resource<?> resource : resources)
            {
                if(resource instanceof ResourceProxy)
                    continue; // resource proxy is in the "node" element and will not appear under resources
                subParametersResources.add(resource.getComplexSubParameter());
            } // end for
            return new ComplexParameter("resources", subParametersResources);
        }
    } // end getResources

    /**
     * Same root handling as exportRoles; both callers pass false, so users always start a new
     * root.
     */
    private void exportUsers(boolean append) throws PssInternalException
    {
        Element root = new Element(m_mode);
        if (append)
            root = new XmlBuilder(m_outputFile).getRoot();

        for (DbUser dbUser : DbUsers.loadAll().getList())
        {
            String userName = dbUser.getName();
            // Each database user is reloaded by name as a roles-level User to obtain its password
            // and assigned roles.
            User user = Users.loadUserByName(userName, true);
            // The password is taken as stored, in encrypted form, and written out unchanged.
            String userEncryptedPassword = user.getPassword();
            UserRoles userRoles = user.getUserRoles();

            Element userElement = getUserElement(userName, userEncryptedPassword, userRoles);
            root.addContent(userElement);
        }
        XmlPrinter printer = new XmlPrinter(root);
        printer.print(m_outputFile);
    } // end exportUsers

    /**
     * Produces a "user" element with action add, name, encrypted password and one role-name
     * sub-parameter per assigned role; a user without roles gets an empty user-roles parameter.
     */
    private Element getUserElement(String userName, String userEncryptedPassword, UserRoles userRoles) throws PssInternalException
    {
        Parameters parameters = new Parameters();

        Parameter userNameParameter = new Parameter("user-name", userName);
        Parameter userEncryptedPasswordParameter = new Parameter("user-encrypted-password", userEncryptedPassword);

        LinkedList<ComplexSubParameter> subParameters = new LinkedList<ComplexSubParameter>();
        for (Role role : userRoles.getList())
        {
            ComplexSubParameter subParameter = new ComplexSubParameter();
            subParameter.addAttribute(new ComplexParameterAttribute("role-name", role.getName()));
            subParameters.add(subParameter);
        } // end for
        ComplexParameter userRolesParameter = new ComplexParameter("user-roles", subParameters);

        parameters.setParameter("action", "add");
        parameters.setParameter(userNameParameter);
        parameters.setParameter(userEncryptedPasswordParameter);
        parameters.setParameter(userRolesParameter);

        return parameters.toXmlNiceFormat("user");
    } // end getUserElement
} // end class DriverExportRoles
