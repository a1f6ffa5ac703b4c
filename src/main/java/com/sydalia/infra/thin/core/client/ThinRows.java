/*
 * Collects outgoing rows into per-type byte buffers in one shared instance and turns them into a
 * batch of packages. Rows are grouped by type name, and each type gets a ThinRowsType on its first
 * row. getPackages builds one package per type behind a leading package from the caller, then
 * empties the map, so each call sends only rows added since the previous call. The methods that
 * touch the map are synchronized on the instance.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class ThinRows {
	 private static volatile ThinRows m_instance;

	public static final String VERSION_EMPTY = "0";
	 
     private HashMap<String, ThinRowsType> m_rows; 
     private ThinProducer m_producer; 
     
     public static void reset()
     {
    	 m_instance = null;
     }
     
     
     /**
      * The producer is used only when the instance is first created; later calls ignore the
      * argument and return the existing instance until reset clears it.
      */
     public static synchronized ThinRows getInstance(ThinProducer p_producer)
     {
    	 if (m_instance == null)
    	 {
    		 m_instance = new ThinRows(p_producer); 
    	 }
    	 
    	 return m_instance;
     }

     private ThinRows(ThinProducer p_producer)
     {

         m_producer = p_producer; 

         m_rows = new HashMap<String, ThinRowsType>();                    
     }

     
     public synchronized void addRow(String p_type, String p_typeVersion,String p_row, int maxSize) throws PssInternalException
     {
         ThinRowsType      type; 
         
         type =   getType(p_type,p_typeVersion,maxSize);                  
         
         type.addRow(p_row, maxSize);
     }

     public synchronized void addRow(String p_type, String p_typeVersion,byte[] p_row, int maxSize) throws PssInternalException
     {
         ThinRowsType      type; 
         
         type =   getType(p_type,p_typeVersion,maxSize);                  
         
         type.addRow(p_row, maxSize);
     }
     
     /**
      * The version and maxSize are taken only from the first row of a type; later rows for that
      * type reuse its buffer and version.
      */
     private ThinRowsType getType(String p_type, String p_typeVersion, int maxSize)
     {
         ThinRowsType      type; 

         type =   m_rows.get(p_type); 
         if (type == null)
         {
             type = new ThinRowsType(p_type, p_typeVersion, maxSize);
             m_rows.put(p_type, type); 
         }

         return type;
     }

     public synchronized ThinPackage[] getPackages(ThinPackage data,boolean trial) throws Exception
     {
         ThinPackage[]              packages;

         if (!trial) {
	         // make sure a data channel package is always sent, even when it is empty
	         if (m_rows.get("data-smartlink") == null)
	         {
	        	 addRow("data-smartlink", VERSION_EMPTY,"",1000);
	         }
         }

         // Slot 0 holds the given package and the following slots hold one package per type, so
         // two buffered types give an array of three. The order of types follows HashMap iteration
         // and is not fixed.
         packages = new ThinPackage[m_rows.size() + 1]; 

         packages[0] = data;
         int i = 1;

         for (ThinRowsType type : m_rows.values())
         {
             packages[i] = type.getPackage(m_producer); 
             
             i++; 
         }

         // Clearing drops every buffer, so the next call starts with no types and, outside trial
         // runs, adds an empty data-smartlink entry again.
         m_rows.clear();

         return packages;
     }

}
