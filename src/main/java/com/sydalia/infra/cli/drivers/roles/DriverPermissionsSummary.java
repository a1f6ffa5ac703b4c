/*
 * Writes the permissions summary XML of one user to an output file. getUser picks either the
 * caller or the user named by "user-name", and the summary element comes from that User.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Generates the permissions summary xml
 */
public class DriverPermissionsSummary extends DriverRunThroughMainLocally
{
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("output-file");
        getArguments().addValidArgument("user-name");
        super.addValidArguments();
    } // end addValidArguments

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        User user = getUser();
        Element userPermissionsSummary = user.getPermissionsSummaryXml();

        String fileName = getOutputFile("permissions_summary");

        XmlPrinter printer = new XmlPrinter(userPermissionsSummary);
        printer.print(fileName);
    } // end doWorkOnMainJvm

    /**
     * Without "user-name", the caller's own summary is produced with no further check. With it,
     * verifyPermission is called for the caller on administrate-execute over the "IN" technology
     * resource before the named user is loaded.
     */
    private User getUser() throws PssInternalException
    {
        String userName = getArguments().getArgument("user-name", false);

        User i3User = Users.getInstance().loadUserById(getUserId());

        if (userName == null)
            return i3User;

        i3User.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));

        return Users.loadUserByName(userName, true);
    } // end getUser

    @Override
    protected Permission getRequiredPermission() throws PssInternalException
    {
        return UserPermissionsManager.ADMINISTRATE_VIEW;
    } // end getRequiredPermission
} // end class DriverPermissionsSummary
