package com.sydalia.shared.sync.DataProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * user don't need find the fields, the framework do it by reflection.<br>
 * the public non final, non static fields of the subclass are the data fields.<br>
 * clone creates a new empty instance of the same class
 *
 */
public abstract class MemberData implements DataInterface,Cloneable
{
    ArrayList<String> fieldNames;

    /**
     * the  constructor which find all the fields.<br>
     * uses java reflection to find the fields of this class
     *
     */
    public MemberData()
    {
        // getFields returns only public fields, inherited ones included, in no order the JDK
        // guarantees. This list then sets the order of getFieldsValues().
        Field fields[] = this.getClass().getFields();
        this.fieldNames = new ArrayList<String>(fields.length);
        for (int idx = 0;idx < fields.length; idx++)
        {
            Field f = fields[idx];
            // bypass final,not static
            if (!Modifier.isFinal(f.getModifiers()) &&
                !Modifier.isStatic(f.getModifiers()))
            {
                this.fieldNames.add(f.getName());
            }
        }
    }

    public Collection<String> getFieldsNames()
    {
        // Returns the internal list itself, so changes made by the caller change this object's
        // field set.
        return this.fieldNames;
    }

    public Collection<?> getFieldsValues()
    {
        return getFieldsValues(this.getFieldsNames());
    }

    public Collection<?> getFieldsValues(Collection<?> fieldNames)
    {
        ArrayList<Object> ret = new ArrayList<Object>(fieldNames.size());
        Iterator<?> it = fieldNames.iterator();
        while (it.hasNext())
        {
            ret.add(getFieldValue((String)it.next()));
        }
        return ret;
    }

    public Collection<?> getFieldsValues(Iterator<?> fieldNames)
    {
        ArrayList<Object> ret = new ArrayList<Object>();
        for (Iterator<?> it = fieldNames; it.hasNext(); )
        {
            ret.add(getFieldValue((String)it.next()));
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see com.sydalia.shared.sync.DataProvider.DataInterface#getFieldValue(java.lang.String)
     */
    public Object getFieldValue(String fieldName)
    {
        try
        {
            // Primitive fields come back boxed. An unknown or inaccessible name yields null, just
            // as a field holding null does.
            return this.getClass().getField(fieldName).get(this);
        }
        catch (NoSuchFieldException e1)
        {
            return null;
        }
        catch (IllegalAccessException e1)
        {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.sync.DataProvider.DataInterface#setFieldValue(java.lang.String, java.lang.Object)
     */
    public boolean setFieldValue(String name, Object value)
    {
        try
        {
            // Returns false on an unknown or inaccessible name. A value of the wrong type, or null
            // for a primitive field, makes Field.set throw IllegalArgumentException, which is not
            // caught.
            this.getClass().getField(name).set(this,value);
            return true;
        }
        catch (NoSuchFieldException e1)
        {
            return false;
        }
        catch (IllegalAccessException e1)
        {
            return false;
        }
    }

    /**
     * create a new data from the same class
     * @return a new data from the same class, or null if it can,not
     * @see com.sydalia.shared.sync.DataProvider.DataInterface#clone()
     */
    public Object clone()
    {
        try
        {
            // Not a copy: a fresh instance from the no-arg constructor with default field values.
            // Returns null if the subclass has no accessible no-arg constructor.
            return this.getClass().newInstance();
        }
        catch (IllegalAccessException e1)
        {
            return null;
        }
        catch (InstantiationException e1)
        {
            return null;
        }
    }
}
