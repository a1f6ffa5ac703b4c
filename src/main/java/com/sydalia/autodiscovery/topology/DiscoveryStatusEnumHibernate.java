package com.sydalia.autodiscovery.topology;

/**
 * Hibernate User Type for the DiscoveryStatus enum.
 */
public class DiscoveryStatusEnumHibernate extends EnumUserTypeHibernate<TopologyEntity.DiscoveryStatus> {
    
    /**
     * Constructs a user type for the DiscoveryStatus enum.
     */
    public DiscoveryStatusEnumHibernate() {
        // The enum class is passed so the generic base knows which enum to map.
        super(TopologyEntity.DiscoveryStatus.class);
    }

}
