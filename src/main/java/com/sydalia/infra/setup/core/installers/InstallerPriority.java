package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.core.types.Priority;

// rules:
// post-commit means the phase of the setup after successful commit. most errors *!are ignored!* except errors
// related with versions
// on the other hand success in the post-commit phases does manipulate some data in the DB
public class InstallerPriority extends Priority
{
    /************ INSTALLATION ****************************************************************************************/
    // this priority will cause to delete uninstall action items at all mode types
    public static final InstallerPriority INSTALL_LAST = new InstallerPriority(81000f);
    // this priority will cause to delete uninstall action items at uninstall operations
    public static final InstallerPriority UNINSTALL_FIRST = new InstallerPriority(80000f);
    // this priority will cause to trigger the control agent script for all instances that has no focal PW agent
    public static final InstallerPriority CONTROL_AGENTS_OTHER = new InstallerPriority(79530f);
    // this priority will cause to trigger the control agent script for all focal instances that has no PW instance
    public static final InstallerPriority CONTROL_AGENTS_FOCALS = new InstallerPriority(79520f);
    // this priority will cause to trigger the control agent script for all PW instances
    public static final InstallerPriority CONTROL_AGENTS_PW = new InstallerPriority(79510f);

    // this priority is for work that needs the action items already committed
    public static final InstallerPriority INSTALL_AFTER_ACTION_ITEMS = new InstallerPriority(79100f);

    // this priority will commit the installation of action items
    public static final InstallerPriority COMMIT_INSTALL_ACTION_ITEMS = new InstallerPriority(79000f);

    // this priority will cause to delete action items that should be installed when an instance or server is uninstalled
    public static final InstallerPriority UNINSTALL_ADD_ACTION_ITEMS = new InstallerPriority(78000f);

    // this priority is for managing post-commit work of installation phase
    public static final InstallerPriority POST_COMMIT_INSTALL_LOW = new InstallerPriority(75000f);
    /**
     * HIGH has the smallest value of the three post-commit levels, the same pattern as
     * INSTALL_HIGH being below INSTALL_LOW.
     */
    public static final InstallerPriority POST_COMMIT_INSTALL_NORMAL = new InstallerPriority(74000f);
    public static final InstallerPriority POST_COMMIT_INSTALL_HIGH = new InstallerPriority(73000f);

    /**
     * Sits below the post-commit levels and above both sync priorities.
     */
    public static final InstallerPriority POST_COMMIT_INSTALL_INFORM = new InstallerPriority(72000f);

    // this priority after those that should activate the agent and this priority will mark the fact that the synced
    // data of setup are equivalent to the setup data
    public static final InstallerPriority POST_COMMIT_INSTALL_AFTER_SYNC = new InstallerPriority(71500f);
    /**
     * AFTER_SYNC is 71500, so any priority meant to fall between the two needs a value in that
     * 500-wide gap.
     */
    public static final InstallerPriority POST_COMMIT_INSTALL_SYNC = new InstallerPriority(71000f);

    // this priority is for managing installation commit of addons
    public static final InstallerPriority COMMIT_INSTALL_ADD_ON = new InstallerPriority(68000f);

    // this priority is for managing installation of product connection flags in the instances
    public static final InstallerPriority COMMIT_INSTALL_CONNECTION = new InstallerPriority(66000f);

    // this priority is for managing installation commit of data collectors
    public static final InstallerPriority COMMIT_INSTALL_COLLECTOR = new InstallerPriority(64000f);

    // this priority is for managing installation commit of instances (must be above software installation commit)
    public static final InstallerPriority COMMIT_INSTALL_INSTANCE = new InstallerPriority(63000f);

    // this priority is for managing installation commit of focal installation (must be above software installation commit)
    public static final InstallerPriority COMMIT_INSTALL_FOCAL = new InstallerPriority(62000f);

    // this priority is for managing synchronization and installation of server related upgrades
    public static final InstallerPriority INSTALL_LOWEST = new InstallerPriority(57000f);
    /**
     * The seven install levels are 1000 apart, from HIGH at 51000 to LOWEST at 57000. Gaps this
     * wide leave room for new priorities without renumbering neighbours.
     */
    public static final InstallerPriority INSTALL_BELOW_LOW = new InstallerPriority(56000f);
    public static final InstallerPriority INSTALL_LOW = new InstallerPriority(55000f);
    public static final InstallerPriority INSTALL_BELOW_NORMAL = new InstallerPriority(54000f);
    public static final InstallerPriority INSTALL_NORMAL = new InstallerPriority(53000f);
    public static final InstallerPriority INSTALL_ABOVE_NORMAL = new InstallerPriority(52000f);
    public static final InstallerPriority INSTALL_HIGH = new InstallerPriority(51000f);

    /************ UNINSTALLATION **************************************************************************************/

    // this priority is for managing cleanup that allows to split uninstall to two phases
    public static final InstallerPriority PRE_COMMIT_UNINSTALL = new InstallerPriority(47000f);

    // this priority is for managing the UNINSTALLATION of any software
    public static final InstallerPriority COMMIT_UNINSTALL_FIRST = new InstallerPriority(46000f);

    // this priority is for managing commit of removal of data collectors
    public static final InstallerPriority COMMIT_UNINSTALL_COLLECTOR = new InstallerPriority(45000f);

    // this priority is for managing commit of removal of instances
    public static final InstallerPriority COMMIT_UNINSTALL_INSTANCE = new InstallerPriority(44000f);

    // this priority is for managing commit of removal of focal installations
    public static final InstallerPriority COMMIT_UNINSTALL_FOCAL = new InstallerPriority(43500f);

    // this priority is for managing commit of removal of framework focal installations
    public static final InstallerPriority COMMIT_UNINSTALL_FRAMEWORK_FOCAL = new InstallerPriority(43000f);

    // this priority is for managing the commit of TAB_PRODUCT_VERSION and update content version for relevant products
    public static final InstallerPriority POST_COMMIT_UNINSTALL = new InstallerPriority(42000f);

    // this priority is for managing commit of manager needed data like distribution data servers
    public static final InstallerPriority POST_COMMIT_UNINSTALL_SYNC = new InstallerPriority(41000f);

    /**
     * Closes the uninstall block at 40000, mirroring POST_COMMIT_INSTALL_INFORM in the install
     * block.
     */
    public static final InstallerPriority POST_COMMIT_UNINSTALL_INFORM = new InstallerPriority(40000f);

    /**
     * Below every commit priority and above the remote, BA and server priorities.
     */
    public static final InstallerPriority FILE_TRANSFER = new InstallerPriority(20000f);

    // server discovery, connect etc remote related actions
    public static final InstallerPriority INSTALL_SERVER_REMOTE = new InstallerPriority(14000f);

    // this priority is for managing installation and removal of BA
    public static final InstallerPriority COMMIT_INSTALL_BA = new InstallerPriority(13000f);
    /**
     * The BA removal sits 1000 below BA installation, so the pair keeps a fixed order.
     */
    public static final InstallerPriority COMMIT_UNINSTALL_BA = new InstallerPriority(12000f);

    // this priority is for managing addition of servers based on registry
    public static final InstallerPriority INSTALL_SERVER = new InstallerPriority(11000f);

    // this priority will cause to delete uninstall action items at install operations
    public static final InstallerPriority COMMIT_UNINSTALL_ACTION_ITEMS = new InstallerPriority(-90000f);

    // this priority is for detaching servers at server uninstall operations
    public static final InstallerPriority UNINSTALL_DETACH = new InstallerPriority(-91000f);

    // this priority will cause to delete uninstall action items at uninstall operations
    public static final InstallerPriority UNINSTALL_LAST = new InstallerPriority(-92000f);

    /**
     * Private, so only the constants above and reverse() can create instances.
     */
    private InstallerPriority(float priority)
    {
        super(priority);
    }

    // note: when using this reverse - priority is switches between 'install' and 'uninstall' phase
    public InstallerPriority reverse()
    {
        // Negates the value, so COMMIT_INSTALL_FOCAL at 62000 becomes -62000 and UNINSTALL_LAST at
        // -92000 becomes 92000. Reversing twice restores the value. Each call returns a new
        // object, so compare priorities by value, not identity.
        return new InstallerPriority(-getPriority());
    }
}
