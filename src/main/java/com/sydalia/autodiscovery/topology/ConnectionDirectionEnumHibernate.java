package com.sydalia.autodiscovery.topology;

/**
 * Hibernate User Type for the ConnectionDirection enum.
 */
public class ConnectionDirectionEnumHibernate extends EnumUserTypeHibernate<Connection.ConnectionDirection> {
    
    /**
     * Constructs a user type for the ConnectionDirection enum.
     */
    public ConnectionDirectionEnumHibernate() {
        // The enum class is passed so the generic base knows which enum to map.
        super(Connection.ConnectionDirection.class);
    }

}
