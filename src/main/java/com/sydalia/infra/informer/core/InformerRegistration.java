package com.sydalia.infra.informer.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;

/**
 * This singleton class is responsible to retrieve informer registration for specific
 * prefixes and collect all informer registrations list.
 */
public final class InformerRegistration {

    /** List of registration information (all fields, left as string). */
    private static volatile ArrayList<Hashtable<String, String>> m_informerRegistration;

    /** Single instance of class. */
    private static InformerRegistration m_singletonInformerRegistration = null;

    /**
     * Returns {@link #m_singletonInformerRegistration} as singleton.
     * @return InformerRegistration single instance.
     * @throws PssInternalException - exception in case of problamatic File
     */
    public static synchronized InformerRegistration getInstance() throws PssInternalException {
        // The instance is created lazily under the class lock. A constructor failure leaves it
        // null, so the next call tries again.
        if (m_singletonInformerRegistration == null) {
            m_singletonInformerRegistration = new InformerRegistration();
        }

        return m_singletonInformerRegistration;
    }

    /**
     * Reloads {@link #m_singletonInformerRegistration} from the registry.
     * @throws Exception - exception in case of problamatic File
     */
    public static synchronized void reloadInstance() throws Exception {
        // The row list is static. Replacing it here also changes what any already obtained
        // instance returns.
        m_singletonInformerRegistration = new InformerRegistration();
    }

    /**
     * Used for cleaning InformerRegistration.
     * @throws Exception - exception in case of problamatic File
     */
    public static synchronized void cleanInstance() throws Exception {
        // The list is cleared in place, so lists already handed out become empty as well.
        if (m_informerRegistration != null) {
            m_informerRegistration.clear();
        }
        m_singletonInformerRegistration = null;
    }

    /** Constructor, loads informer registration information. */
    private InformerRegistration() throws PssInternalException {
        ArrayList<Hashtable<String, String>> registrations = new ArrayList<Hashtable<String, String>>();

        Element informerRegistrationRegistry =
            QuickRegistry.getTree("/registry/products/infrastructure/informer/products");

        for (Object productChild : informerRegistrationRegistry.getChildren()) {
            Element product = (Element) productChild;

            for (Object informerChild : product.getChildren("informer")) {
                Element informer = (Element) informerChild;
                //retrieve all fields from registry 
                Hashtable<String, String> parameters = new Hashtable<String, String>();
                // Each informer child element becomes one row entry keyed by its element name. A
                // repeated name keeps only the last value.
                for (Object parameterChild : informer.getChildren()) {
                    Element parameter = (Element) parameterChild;
                    parameters.put(parameter.getName(), parameter.getText());
                }
                registrations.add(parameters);
            }
        }
        m_informerRegistration = registrations;
    }

    /**
     * Returns the informer registration list. The source values are not used for filtering; the whole list is returned.
     * @param sourceProductCode source product code.
     * @param sourceInstallationCode source installation code.
     * @param sourceTechnologyCode source technology code.
     * @param mode work mode.
     * @return List of informer registration information per registration object.
     */
    public List<Hashtable<String, String>> filterInformerRegistrationList(String sourceProductCode,
        String sourceInstallationCode, String sourceTechnologyCode, String mode) {

        // Returns the same shared, modifiable list as getInformerRegistrationList.
        return m_informerRegistration;
    }

    /**
     * @return the list with all the registration data from registry
     */
    public List<Hashtable<String, String>> getInformerRegistrationList() {
        return m_informerRegistration;
    }
}
