/*
 * Holds the rows of one type in a byte buffer sized at creation and wraps them, with a truncation
 * flag, into a package from the given producer.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class ThinRowsType
{

	 private String        m_type; 
     private int           m_size; 
     private byte[]        m_data; 
     private boolean       m_trunced; 
     private String 	   m_typeVersion;
     
     public ThinRowsType(String p_type,String p_version,int maxSize)
     {

         m_type = p_type; 
         m_size = 0; 
         m_data = new byte[maxSize]; 
         m_trunced = false; 
         m_typeVersion = p_version;

     }

     public void addRow(String p_row,int maxSize) throws PssInternalException
     {
        byte[] bytes =    EnhancedString.getBytes(p_row); 
        addRow(bytes,maxSize);
     }
     
     public void addRow(byte[] bytes,int maxSize) throws PssInternalException
     {
         int l_size; 

         l_size = m_size + bytes.length; 
         // A row that would push the total past maxSize is dropped whole rather than cut, and the
         // flag stays set, but a smaller later row can still fit. For example, with maxSize 10 and
         // 6 bytes stored, a 5-byte row gives 11 and is dropped, while a 4-byte row then gives
         // exactly 10 and is kept.
         if (l_size > maxSize)
         {
             ThinClientLoggerInfra.getLogger().warn(null,"data " + m_type + " is trunced"); 
             m_trunced = true; 
             return;
         }

         System.arraycopy(bytes, 0, m_data, m_size, bytes.length); 
         m_size = l_size;                    
     }

     public ThinPackage getPackage(ThinProducer producer) throws Exception
     {
         ThinPackage    data; 

         data = producer.getThinPackage(m_data, m_size, m_type, m_typeVersion);                    
         // The trunc header marks that at least one row of this type was dropped.
         data.addHeaderData("trunc", m_trunced); 

         return data;
     }

}
