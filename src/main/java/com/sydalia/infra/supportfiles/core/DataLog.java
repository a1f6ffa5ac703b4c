/*
 * Reads one log entry from a settings element: the element's own name becomes the log id and the
 * text of its "tail-length" child becomes the size.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * <p>
 * holds the log file data
 * </p>
 */
public class DataLog
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private String m_name;
   private long   m_size;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public DataLog( Element p_settings )
      throws PssInternalException
   {
      m_name = p_settings.getName();
      String size = p_settings.getChildText("tail-length");
      if ( size == null )
      {
         throw new InfraException(null, "missing size for log (" + m_name + ")" );
      }

      // A missing tail-length throws InfraException; text that is not a decimal long makes new
      // Long throw NumberFormatException.
      m_size = new Long( size ).longValue();
   }

   public String getId()
   {
      return m_name;
   }

   public long getSize()
   {
      return m_size;
   }
}
