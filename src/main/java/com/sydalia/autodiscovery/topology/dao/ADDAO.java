package com.sydalia.autodiscovery.topology.dao;

/**
 * Marker of the topology data access objects.
 */
public interface ADDAO {
}
