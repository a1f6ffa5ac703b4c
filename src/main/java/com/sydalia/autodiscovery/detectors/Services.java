package com.sydalia.autodiscovery.detectors;

import java.util.ArrayList;
import java.util.List;

/**
 * The services found on a host, in the order they were found.
 */
public class Services {
    private List<Service> m_services = new ArrayList<Service>();

    public void addService(Service service) {
        m_services.add(service);
    }

    public List<Service> getServices() {
        return m_services;
    }

    public String toString() {
        return m_services.toString();
    }
}
