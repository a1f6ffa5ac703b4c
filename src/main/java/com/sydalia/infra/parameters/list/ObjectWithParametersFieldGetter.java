/*
 * Supplies field values to an EnhancedList. For each list object it gets the Parameters built
 * under one shared configuration and reads the named parameter from them. A per-object map of
 * Parameters is consulted first when it is present, and setGetParametersOnlyOnce controls whether
 * that map exists.
 */
package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

import java.util.HashMap;

public class ObjectWithParametersFieldGetter implements EnhancedListFieldInterface
{
   private HashMap<Object,Parameters> m_objectParameters;   
   private Object                     m_configuration;

   public ObjectWithParametersFieldGetter(Object configuration)
   {   m_objectParameters = new HashMap<Object,Parameters>();
       m_configuration    = configuration;
   }

   /**
    * Passing true installs a new empty map and drops any earlier entries. Passing false sets the
    * map to null, so getFieldValue skips the lookup and always calls getParameters.
    */
   public void setGetParametersOnlyOnce(boolean onlyOnce) 
   {   if(onlyOnce)
       m_objectParameters = new HashMap<Object,Parameters>();
       else
       m_objectParameters = null;        
   }

   @Override
   public String getFieldValue(Object object, String fieldName) throws PssInternalException
   {   Parameters parameters = null;   
       if(m_objectParameters != null)
       {    parameters  = m_objectParameters.get(object);
       }
       if(parameters == null)
       {   InterfaceObjectWithParameters objectWithParameters = (InterfaceObjectWithParameters)object;
           parameters = objectWithParameters.getParameters(m_configuration);       
       }       
       return parameters.getParameterValue(fieldName, true);
   }
}
