package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class EnhancedSet<MyType> extends HashSet<MyType>
{

    
	// ------------------------------------------------------------------------------------------------------------
	// Construction

	public EnhancedSet()
	{
	}

    public EnhancedSet(Collection<MyType> inp_otherSet)
    {
        this.addAll(inp_otherSet);
    }


	// ------------------------------------------------------------------------------------------------------------
	// Public Interface


    /**Returns string version of te collection interpreted to be human friendly. Not for XML.
     *
     * @return <string>
     */
    public String toNiceString()
    {
    	return toNiceString(this);
    }


    /**Returns string version of te collection interpreted to be human friendly. Not for XML.
     *
     * @return <string>
     */
    public String toNiceString(String p_separator)
    {
    	return toNiceString(p_separator,this);
    }
    
    /** Returns a nice string version of a collection with "," as a separator
    *
    * @return <string>
    */
    public static String toNiceString(Collection<?> inp_colletion)
    {
        return toNiceString(",",inp_colletion);
    }

    /** Returns a nice string version of a collection with the given separator
    *
    * @return <string>
    */
    public static String toNiceString(String inp_separator, Collection<?> inp_colletion)
    {
        boolean l_bFirst = true;
        StringBuilder l_all = new StringBuilder();
        // No separator is placed before the first item, and an empty collection gives "". For
        // example, {a, b} with " | " gives "a | b". The order follows iteration, which for a set
        // is unspecified.
        for (Object conString : inp_colletion)
        {
            if (l_bFirst)
            {
                l_bFirst = false;
            }
            else
            {
                l_all.append(inp_separator);
            }

            l_all.append(conString.toString());
        }

        return l_all.toString();
    }

    /** Return the collection as a linked list
    *
    * @return the items as a linked list
    */
    public LinkedList<MyType> toLinkedList()
    {
    	LinkedList<MyType> l_list = new LinkedList<MyType>();
    	// The order is the set's unspecified iteration order; callers that need an order sort
    	// afterwards.
    	l_list.addAll(this);
    	return l_list;
    }

    /** Create a collection of the passed string by tokenizing it by ','.
     *
     * @param p_string String to tokenize
     * @return The collection of strings retrieved by tokenizing the string.
     */
    public static EnhancedSet<String> fromNiceString(String p_string)
    {
        return fromNiceString(p_string, ",");
    }

    /** Create a collection of the passed string by tokenizing it
     *
     * @param p_string String to tokenize
     * @param p_separatorList separator list string
     * @return The collection of strings retrieved by tokenizing the string.
     */

    public static EnhancedSet<String> fromNiceString(String p_string, String p_separatorList)
    {
    	EnhancedSet<String> l_collection = new EnhancedSet<String>();
    	// Empty tokens are skipped, tokens are trimmed, and duplicates collapse. For example, "a,
    	// b,,a" gives {a, b}.
    	StringTokenizer l_tokens = new StringTokenizer(p_string, p_separatorList);
    	while (l_tokens.hasMoreElements())
    	{
    		String l_token = l_tokens.nextToken();
    		l_collection.add(l_token.trim());
    	}
    	return l_collection;
    }

	/**
	 * compare to all items in set
	 * @param p_to
	 * @param p_caseSensitive
	 * @return true if an item's string form matches
	 */
	public boolean contains(String p_to, boolean p_caseSensitive)
	{
		// Checks each item's toString, so the cost grows linearly with the size of the set.
		for (MyType  item : this)
		{
			if (p_caseSensitive)
			{
				if (p_to.equals(item.toString()))
				{
					return true;
				}
			}
			else
			{
				if (p_to.equalsIgnoreCase(item.toString()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** verify one of set items gives true
	 *
	 * @param p_to
	 * @param p_caseSensitive
	 * @throws PssInternalException
	 */
	public void validateExists(String p_to, boolean p_caseSensitive) throws PssInternalException
	{
		if (contains(p_to, p_caseSensitive))
		{
			return ;
		}

		// The error message lists the allowed values separated by " | " so the user can see valid
		// choices.
		String l_values = toNiceString(" | ");
		throw new InfraException(null, p_to + " is invalid. should be one of: " + l_values);

	}
}
