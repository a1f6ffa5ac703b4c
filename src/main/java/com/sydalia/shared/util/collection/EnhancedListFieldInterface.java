package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.PssInternalException;

/** Interface to be implemented for any object contained in EnhancedList.
*  A sub-class of this class will hold object specific code, and should be created once
*  and then used on a set of similar objects that come from a certain source (db, file).
*/
public interface EnhancedListFieldInterface
{

    // ------------------------------------------------------------------------------------------------------------
	// Public Interface


	/** This method extracts a field value of an object contained in the EnhancedList
     *
     * @param inp_object the object of which we need a field value
     * @param inp_fieldName field name
     * @return field value in string format
     * @throws PssInternalException
     */
    public String getFieldValue(Object inp_object, String inp_fieldName) throws PssInternalException;
}
