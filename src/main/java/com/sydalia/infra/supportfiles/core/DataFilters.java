/*
 * Holds two ordered lists of DataFilter objects, one applied to ordinary files and one to log
 * files, built from a settings element for a given mode and server. The public append reads the
 * "files" and "logs" sections, and the private append turns each entry under the mode's child into
 * a filter through DataFilter.getFilter. Another DataFilters can be merged in, after which
 * isValidFile and getFilterSize pick one list by their log flag.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * hold multiple filters
 * </p>
 */
public class DataFilters
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private List<DataFilter> m_files_filters = new LinkedList<DataFilter>();
   /**
    * m_files_filters is filled from the "files" section and this list from the "logs" section;
    * isValidFile and getFilterSize choose between them by the log flag.
    */
   private List<DataFilter> m_logs_filters  = new LinkedList<DataFilter>();

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   public void append( Element p_settings , Mode p_mode , Server p_server )
      throws PssInternalException
   {
      if ( p_settings == null )
      {
         return;
      }

      // Either section may be absent: getChild then gives null and the private append returns
      // without adding anything.
      Element files = p_settings.getChild( "files" );
      append( m_files_filters , files , p_mode , p_server );
      Element logs = p_settings.getChild( "logs" );
      append( m_logs_filters  , logs  , p_mode , p_server );
   }

   //------------------------------------------------------------------------------
   private void append( List<DataFilter> p_to , Element p_settings , Mode p_mode , Server p_server )
      throws PssInternalException
   {
      if ( p_settings == null )
      {
         return;
      }

      // Within a section only the child named after the mode's toString is read, and every element
      // under it becomes one filter, in document order.
      Element list = p_settings.getChild( p_mode.toString() );
      if ( list == null )
      {
         return;
      }
      List children = list.getChildren();
      if ( children == null || children.isEmpty() )
      {
         return;
      }
      Iterator iter = children.iterator();
      while ( iter.hasNext() )
      {
         Element currentSet = (Element)iter.next();
         DataFilter filter = DataFilter.getFilter( currentSet,p_server );
         p_to.add( filter );
      }
   }

   //------------------------------------------------------------------------------
   public void append( DataFilters p_filters )
   {
      // Merging keeps order and duplicates; the filters of p_filters are checked after the
      // existing ones.
      m_files_filters.addAll( p_filters.m_files_filters );
      m_logs_filters.addAll( p_filters.m_logs_filters );
   }

   //------------------------------------------------------------------------------
   public boolean isValidFile( String p_fileName, FileInfo p_file ,boolean p_isLogFile )
      throws PssInternalException
   {
      List applyTo =  null;
      if (  p_isLogFile )
      {
         applyTo = m_logs_filters;
      }
      else
      {
         applyTo = m_files_filters;
      }
      if ( applyTo == null )
      {
         return true;
      }

      // Every filter in the chosen list must accept the file; the first rejection ends the loop,
      // and an empty list accepts everything.
      Iterator iter = applyTo.iterator();
      while ( iter.hasNext() )
      {
         DataFilter filter = (DataFilter)iter.next();
         if ( filter.isValidFile( p_fileName, p_file ) == false )
         {
            return false;
         }
      }
      return true;
   }

   //------------------------------------------------------------------------------
   public int getFilterSize( boolean p_isLogFile )
   {
      List applyTo =  null;
      if ( p_isLogFile )
      {
         applyTo = m_logs_filters;
      }
      else
      {
         applyTo = m_files_filters;
      }
      if ( applyTo == null )
      {
         return 0;
      }
      return applyTo.size();
   }
}
