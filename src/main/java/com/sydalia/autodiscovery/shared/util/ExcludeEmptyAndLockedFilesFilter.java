package com.sydalia.autodiscovery.shared.util;

import java.io.File;
import java.io.FilenameFilter;

public class ExcludeEmptyAndLockedFilesFilter implements FilenameFilter
{

  public boolean accept( File dir, String name )
  {
    boolean rc = true;
    // get files that do not end with .lck and that are not empty 
    if ( name.endsWith( ".lck" ) )
    {
      rc = false;
    }
    else
    {
      File f = new File( 
        dir.getAbsolutePath() + File.separatorChar + name );
      if ( f.isFile() && f.length() == 0 )
      {
        rc = false;
      }
    }
    return rc;
  }

}
