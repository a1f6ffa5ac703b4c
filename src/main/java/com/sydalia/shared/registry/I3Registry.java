/*
 * Holds registry folder paths as string constants. Each is built by appending a folder name and a
 * slash to its parent, so most constants end in a slash and can be extended by plain
 * concatenation.
 */
package com.sydalia.shared.registry;

public class I3Registry
{
    /////////////////////////////////////////////////////////////////////////////
    //registry folders
    //root registry
    public static final String REGISTRY = "/registry/";
    public static final String SERVERS = REGISTRY + "servers/";
    public static final String PRODUCTS = REGISTRY + "products/";
    public static final String EXTERNAL = REGISTRY + "external/";
    
    //auto discovery
    public static final String AUTO_DISCOVERY =PRODUCTS + "auto-discovery/";
    
    //infra
    public static final String INFRA =PRODUCTS + "infrastructure/";
    /**
     * Resolves by concatenation to "/registry/products/infrastructure/clock/settings/".
     */
    public static final String INFRA_CLOCK_SETTINGS =INFRA + "clock/settings/";
    public static final String INFRA_BACKUP =INFRA + "backup/settings/";
    public static final String INFRA_EVENTS =INFRA + "events/settings/";
    /**
     * Unlike its neighbours this names a single value, not a folder, so it has no trailing slash.
     */
    public static final String INFRA_VERSION =INFRA + "settings/infra-version";
    public static final String INFRA_MAIN =INFRA + "main/";
    
    
    //instances
    public static final String INSTANCES = REGISTRY + "instances/";
    
    
    //clusters
    public static final String CLUSTERS = REGISTRY + "clusters/";
    
    //login
    public static final String LOGIN = INFRA + "login/";
    
    //ldap
    public static final String LDAP = LOGIN + "ldap/";
    
    //virtualization
    public static final String VIRTUALIZATION = INFRA + "virtualization/";
    
    //sts
    public static final String STS = INFRA + "sts/";

    // connection pools
    public static final String POOLS = REGISTRY + "connection-pools/jdbc/pools/";

}
