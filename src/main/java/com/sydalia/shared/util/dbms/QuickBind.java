package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;

import java.util.LinkedList;

/**
 * Collects bind variables with 1-based positions in the order they are added, so calls must follow
 * the placeholder order in the query.
 */
public class QuickBind 
{
  public static final String NULL_VALUE = "NULL_VALUE";
  public static final String TYPE_STRING = "string";
  public static final String TYPE_INTEGER = "integer";
  public static final String TYPE_LONG = "long";
  /**
   * Next position. It starts at 1 and is never reset, so one instance serves one query.
   */
  private int m_index = 1;
  private LinkedList<BindVariable> m_variables = new LinkedList<BindVariable>();
  
  /**
   * Adds a bind variable this should be binded. 
   * boolean value will be converted to an indication string. 
   * remember to add them in their order
   * 
   * @param indication
   * @throws PssInternalException
   */
  public void add(boolean indication) throws PssInternalException
  {
    String value = DbField.toIndication(indication);
    add(value);
  }
  
  public void add(DatabaseObjectKeyInteger dbObject) throws PssInternalException 
  {
    // A null key is bound as NULL_VALUE with integer type.
    if(dbObject==null)
      add(null,TYPE_INTEGER);
    else
      add(dbObject.getId(),TYPE_INTEGER);
  }
  
  public void addAsInt(Object variable) throws PssInternalException
  {
    add(variable,TYPE_INTEGER);
  }
  
  public void addTimeCurrent() throws PssInternalException
  {
    addTime(System.currentTimeMillis());
  }
  
  public void addTime(long time) throws PssInternalException
  {
    // Bound as a string formatted in GMT without milliseconds.
    String result = PsDateFormat.formatGMTNoMilliseconds(time);
    add(result);
  }
  
  /**
   * Adds a bind variable this should be binded. Remember to add them in their order.
   * 
   * @param variable
   * @throws PssInternalException
   */
  public void add(int variable) throws PssInternalException
  {
    add(Integer.toString(variable), TYPE_INTEGER);
  }
  
  /**
   * Adds a bind variable this should be binded. Remember to add them in their order.
   * 
   * @param variable
   * @throws PssInternalException
   */
  public void add(long variable) throws PssInternalException
  {
    add(Long.toString(variable), TYPE_LONG);
  }
  
  /**
   * Adds a bind variable this should be binded. Remember to add them in their order.
   * 
   * @param variable
   * @throws PssInternalException
   */
  public void add(Object variable) throws PssInternalException
  {
    String type;
    // Only String, Integer and Code are accepted. A null variable reaches getClass, so null must
    // go through add(Object, String).
    if(variable instanceof String)
      type = TYPE_STRING;
    else if(variable instanceof Integer)
      type = TYPE_INTEGER;
    else if(variable instanceof Code)
      type = TYPE_STRING;
    else
      throw new InfraException(null,"type "+variable.getClass()+" not supported");
    add(variable,type);
  }
  
  public void add(Object value, String type)
  {
    // Null is stored as the NULL_VALUE marker string, never as a Java null.
    String useValue = NULL_VALUE;
    if (value != null) {
      useValue = value.toString();
    }
    m_variables.add(new BindVariable(m_index++, useValue, type));
  }

  public LinkedList<BindVariable> getVariables()
  {
    // Returns the internal list itself, so later adds are visible through it.
    return m_variables;
  }
  
  public String toString()
  {
    EnhancedList<String> list = new EnhancedList<String>();
        
    for(BindVariable variable: m_variables)
    {
      // One line per variable: position, type, value.
      String item = variable.getVarID()+" "+variable.getVarType()+" "+variable.getVarValue();
      list.add(item);
    }
    
    return list.toNiceString("\n");
  }
}
