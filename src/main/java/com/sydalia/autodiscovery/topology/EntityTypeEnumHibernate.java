package com.sydalia.autodiscovery.topology;

/**
 * Hibernate User Type for the Type enum.
 */
public class EntityTypeEnumHibernate extends EnumUserTypeHibernate<TopologyEntity.Type> {
    
    /**
     * Constructs a user type for the Type enum.
     */
    public EntityTypeEnumHibernate() {
        // The enum class is passed so the generic base knows which enum to map.
        super(TopologyEntity.Type.class);
    }

}
