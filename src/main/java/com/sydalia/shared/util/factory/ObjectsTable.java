package com.sydalia.shared.util.factory;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.HashMap;

/**
 * 
 * <pre>
 * 
 *  This object is responsible for holding a list of objects and identifying each object using
 *  a String
 *  
 *  We may be asked for something we do not hold, and in that case
 *  we shall return the default object, if one was set.
 * 
 * </pre>
 */
public class ObjectsTable<MyType extends Code> {

    // =================
    // mandatory fields
    // =================

    /**
     * This is the mapping between each code and the related object.
     */
    private HashMap<String, MyType> m_types = new HashMap<String, MyType>();
    /**
     * Returned, as the same instance every time, for any code without its own mapping.
     */
    private MyType m_default = null;

    // ===============
    // other methods
    // ===============

    /**
     * Adds another object, that will be mapped to the stated code. Whenever
     * the table will be called with the specified code, that particular
     * object will be returned.
     * 
     * @param code
     *        represents the code
     * @param myType
     *        specifies the object corresponding to the code
     */
    public void addTypeForAnotherCode(String code, MyType myType)
            throws PssInternalException {

        // An existing mapping for the code is replaced. The object's own code is ignored, so one
        // object may sit under several codes.
        m_types.put(code, myType);

    }

    /**
     * Adds another object, that will be mapped to its own code. Whenever
     * the table will be called with that code, that particular object will
     * be returned.
     * 
     * @param terminalType
     *        specifies the object to add
     */
    public void addType(MyType terminalType) throws PssInternalException {

        // The key is read from getCode once, here; a later change to the object's code does not
        // move it.
        m_types.put(terminalType.getCode(), terminalType);

    }

    /**
     * add the default object type
     * 
     * @param object
     *        this should be a new instance. It should be used instead of the
     *        "normal" instance.
     * @throws PssInternalException
     */
    public void addTypeDefault(MyType object) throws PssInternalException {

        //store the result
        m_default = object;

    }

    /**
     * Get the object for the code, or the default if there is none
     * 
     * @return the object mapped to the code, or the default object.
     * @throws PssInternalException
     *         if the code is not mapped and there is no default.
     */
    public MyType get(String code) throws PssInternalException {

        // get hold of the object
        MyType type = m_types.get(code);

        // With a default set this method never throws, whatever the code, null included.
        if (type != null) {

            //return the correct instance
            return type;

        } else if (m_default != null) {

            // cannot find a specific object. Use the default
            return m_default;

        } else {

            // in other words we did not find any evidence for anything
            String message = "value (" + code + ") is invalid. Specify one of: "
                    + new EnhancedSet<String> (m_types.keySet()).toNiceString();

            // The message lists only the mapped codes, not the default.
            throw new InfraException(null, message);

        }

    } // end get default

}
