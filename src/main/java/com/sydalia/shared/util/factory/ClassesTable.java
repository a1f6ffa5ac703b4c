package com.sydalia.shared.util.factory;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple table where value are associated with a class It is possible to
 * created instances of the class by its code
 * 
 * Also known as: Factory
 */
public class ClassesTable<MyType> {

    // =================
    // mandatory fields
    // =================

    /**
     * List of all the classes We use Class.newInstance to instantiate the class.
     * If it fails we issue an error.
     */
    private Hashtable<String, Class<? extends MyType>> m_classes = new Hashtable<String, Class<? extends MyType>>();

    // ========================
    // optional fields
    // ========================

    /**
     * This is the default handler. It is used when the code is unknown or in
     * cases where all objects should be handled by a single handler.
     */
    private Class<? extends MyType> m_defaultHandler = null;

    // =========
    // C'tors
    // =========

    /**
     * Empty constructor.
     */
    public ClassesTable() {
        super();
    }

    // ===============
    // other methods
    // ===============

    /**
     * Adds another handler class, that will be mapped to the stated code. Whenever
     * the handler will be called with the specified code, an instance of that
     * particular class will be returned.
     * 
     * @param code
     *        represents the typeCode
     * @param handlerClass
     *        specifies the implementation class corresponding to the typeCode
     *        representation
     */
    public void addClassHandler(String code, Class<? extends MyType> handlerClass) {

        // A code already present is replaced. Codes are stored as given, though lookups may still
        // ignore case. Hashtable rejects null for either argument.
        m_classes.put(code, handlerClass);

    }

    /**
     * add a default handler
     */
    public void addDefaultHandler(Class<? extends MyType> handlerClass) {
        // Only one default is kept, and a later call replaces it. While a default is set, a
        // mandatory lookup of an unknown code never throws.
        m_defaultHandler = handlerClass;
    }

    /**
     * Returns an instance of the class mapped to the code provided as
     * parameter, matching the code case-insensitively.
     * 
     * @param classCode
     *        used to identify the requested class.
     * @return an instance of the identified class, or null if none was found
     *         and it is not mandatory.
     * @throws PssInternalException
     *         if the class is mandatory and not found, or cannot be instantiated.
     */
    public MyType getClassInstance(String classCode, boolean mandatory)
            throws PssInternalException {

        // This overload matches case-insensitively.
        return getClassInstance(classCode, mandatory, false);

    }

    /**
     * find a class
     */
    public Class<? extends MyType> locateClass(String classCode,
            boolean caseSensitive) throws PssInternalException {

        if (caseSensitive) {
            // Exact match. A null code makes Hashtable throw here, whereas the case-insensitive
            // scan below simply finds nothing.
            return m_classes.get(classCode);

        } else {

            // Linear scan over all codes. If two codes differ only by case, the one returned
            // depends on Hashtable iteration order.
            Iterator<String> keys = m_classes.keySet().iterator();

            while (keys.hasNext()) {
                String code = keys.next();

                if (code.equalsIgnoreCase(classCode)) {
                    return m_classes.get(code);
                }

            }

            return null;

        }

    }

    /**
     * Returns the class mapped to the code provided as parameter, or the
     * default handler if there is no such mapping.
     * 
     * @param classCode
     *        used to identify the requested class.
     * @return the identified class, or null if none was found and it is not
     *         mandatory.
     * @throws PssInternalException
     *         if the class is mandatory and not found.
     */
    public Class<? extends MyType> getRequiredClass(String classCode,
            boolean mandatory, boolean caseSensitive) throws PssInternalException {

        Class<? extends MyType> requiredClass = locateClass(classCode,
                caseSensitive);

        // check if we should return the default
        if ((requiredClass == null) && (m_defaultHandler != null)) {
            requiredClass = m_defaultHandler;
        }

        if (requiredClass == null) {

            if (mandatory) {
                // we do not map to a specific couple, so we must return an
                // exception

                InfraException e = new InfraException(null, "invalid value");
                // The error carries the rejected code and the sorted, bar-separated list of known
                // codes as parameters.
                e
                        .setErrorNumber(17569);
                e.setParameter("value", classCode);
                e.setParameter("list", getAllClassesCodes());
                throw e;

            } else {

                return null;

            }

        } // end if null requiredClass

        return requiredClass;

    } // end getRequiredClass

    /**
     * Returns an instance of the class mapped to the code provided as
     * parameter.
     * 
     * @param classCode
     *        used to identify the requested class.
     * @return an instance of the identified class, or null if none was found
     *         and it is not mandatory.
     * @throws PssInternalException
     *         if the class is mandatory and not found, or cannot be instantiated.
     */
    public MyType getClassInstance(String classCode, boolean mandatory,
            boolean caseSensitive) throws PssInternalException {

        Class<? extends MyType> requiredClass = getRequiredClass(classCode,
                mandatory, caseSensitive);
        if (requiredClass == null) {
            // Reached only when the lookup is not mandatory and no default is set.
            return null;
        }

        // otherwise
        return createNewInstance(requiredClass);

    } // end getClassInstance

    /**
     * create a new class instance
     */
    private MyType createNewInstance(Class<? extends MyType> requiredClass)
            throws PssInternalException {
        try {

            // Needs an accessible no-argument constructor, and every call builds a new instance.
            // Throwable is caught so that anything the constructor throws, errors included,
            // surfaces as an InfraException naming the class.
            return requiredClass.newInstance();

        } catch (Throwable e) {
            throw new InfraException(e, "failed creating new instance for ("
                    + requiredClass.getName() + ")");
        }
    }

    /**
     * Returns the list of the codes available in this table, in the form of
     * a | separated list.
     * 
     * @return String representing all the supported codes.
     */
    private String getAllClassesCodes() {

        // Codes "b" and "a" give "a | b", and an empty table gives an empty string. The default
        // handler has no code and is not listed.
        boolean first = true;
        String allCodes = "";

        // we sort the values so the string will look better
        LinkedList<String> codes = new LinkedList<String>();
        codes.addAll(m_classes.keySet());
        Collections.sort(codes);

        // now we iterate through the codes
        Iterator<String> iter = codes.iterator();
        while (iter.hasNext()) {
            String code = iter.next();

            if (first) {
                first = false;
            } else {
                allCodes += " | ";
            }

            allCodes += code;

        }

        return allCodes;

    } // end getAllClassesCodes

    /**
     * given the instance find the code used
     */
    public String getInstanceCode(Object object, boolean mandatory)
            throws PssInternalException {

        Iterator<String> keys = m_classes.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();

            Class<? extends MyType> checkedClass = m_classes.get(key);

            // Exact class match only: an instance of a subclass of a mapped class is not found,
            // and the default handler is never matched. When one class is mapped under several
            // codes, whichever key the iteration meets first is returned. object must not be null.
            if (object.getClass().equals(checkedClass)) {

                return key;

            }

        }

        // if we reched here the object was not found
        if (mandatory) {

            throw new InfraException(null,
                    "key for object not found " + object);

        } else {

            return null;

        }

    }

    /**
     * create a single instance of each handler.
     */
    public LinkedList<Object> getAllHandlers() throws PssInternalException {

        // list of all unique classes
        HashSet<Class<? extends MyType>> classes = new HashSet<Class<? extends MyType>>();

        // now we scan all the classes here. Add each of them to the list
        Enumeration<Class<? extends MyType>> classesElements = m_classes.elements();
        while (classesElements.hasMoreElements()) {
            Class<? extends MyType> includedClass = classesElements.nextElement();

            // The set collapses a class mapped under several codes, so each class, the default
            // included, yields exactly one instance. The list follows HashSet order, not the order
            // of registration.
            classes.add(includedClass);

        } // end iteration on all classes

        // now also add the default handler, if applicable
        if (m_defaultHandler != null) {
            classes.add(m_defaultHandler);
        }

        // now create a list of objects, where each object is an instance of
        // an object
        LinkedList<Object> objects = new LinkedList<Object>();
        Iterator<Class<? extends MyType>> iter = classes.iterator();

        while (iter.hasNext()) {
            Class<? extends MyType> addedClass = iter.next();

            // we aquire an instance of the class
            objects.add(createNewInstance(addedClass));

        }

        return objects;

    }

}
