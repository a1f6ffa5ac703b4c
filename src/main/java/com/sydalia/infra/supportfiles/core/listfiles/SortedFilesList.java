/*
 * Builds a sorted set of every file and subfolder under a folder, recursively, when constructed,
 * then prints each entry in the order SortedFileItem's comparison gives.
 */
package com.sydalia.infra.supportfiles.core.listfiles;

import java.io.File;
import java.io.PrintStream;
import java.util.TreeSet;

public class SortedFilesList
{
    private TreeSet<SortedFileItem> m_files = new TreeSet<SortedFileItem>();

    public SortedFilesList( String folder )
    {
        addFiles( new File( folder ) );
    }

    private void addFiles( File folder )
    {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or unreadable folder, which then adds
        // nothing.
        if( files == null )
            return;

        for( File file : files )
        {
            // Directories are descended into and also added themselves.
            if( file.isDirectory() )
                addFiles( file );

            m_files.add( new SortedFileItem( file ) );
        }
    }

    public void print( PrintStream out )
    {
        for( SortedFileItem file : m_files )
        {
            file.print( out );
        }
    }
}
