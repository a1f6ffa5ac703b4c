package com.sydalia.shared.sync.DataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * for user to inherit from him
 * 
 * get names, and get the values
 */
public class SimpleData implements DataInterface,Cloneable
{	
	/**
	 * fields names are the key<br>
	 * values are the value
	 */
	public Map<String, Object> fields;
	
	/**
	 * creates and isnuialize the fields map to be HashMap
	 *
	 */
	public SimpleData()
	{
		fields = new HashMap<String, Object>();
	}

	public Collection<String> getFieldsNames()
	{
		// Live views of the map. HashMap gives no defined order, and changes through the views
		// change this object.
		return fields.keySet();
	}

	public Collection<?> getFieldsValues()
	{
		return fields.values(); 
	}

    public Collection<?> getFieldsValues(Collection<?> fieldNames)
    {
        ArrayList<Object> ret = new ArrayList<Object>(fieldNames.size());
        Iterator<?> it = fieldNames.iterator();
        while (it.hasNext())
        {
            // A missing name adds null, so the result always has one entry per requested name.
            ret.add(getFieldValue((String)it.next()));
        }
        return ret;
    }

	/**
	 * return the values for the list of fields
	 * @param fieldNames iterator to the field names, for 
	 *        example from the Columns node in the TableConfig
	 * @return collection of Objects represnt the values for the field names
	 */
	public Collection<?> getFieldsValues(Iterator<?> fieldNames) 
	{		
		ArrayList<Object> ret = new ArrayList<Object>();
			for(;fieldNames.hasNext();)
			{
				ret.add(getFieldValue((String)fieldNames.next()));
			}
		return ret;
	}

	public Object getFieldValue(String fieldName)
	{	
		return fields.get(fieldName);
	}

	public boolean setFieldValue(String name, Object value)
	{
		// Accepts any name and null values, so it always returns true.
		fields.put(name,value);
		return true;
	}

    /**
     * create a new data from the same class
     * @return a new data with a copy of the fields
     * @see com.sydalia.shared.sync.DataProvider.DataInterface#clone()
     */
	public Object clone()
	{
		// Shallow copy of the same class: the new map holds the same value objects, so a change to
		// a value object shows in both.
		SimpleData ret;
		try
		{
			ret = (SimpleData) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
		ret.fields = new HashMap<String, Object>(fields);
		return ret;
	}
}
