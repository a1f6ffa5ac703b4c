package com.sydalia.infra.registry.regService;

/**
 * File-system view used by the registry service. isFile is false for a folder, so files and
 * folders are tested separately. isValid takes the top-level directory and the editor flag.
 */
interface FileSystem
{	
	/**
	 * Checks to see if the file exists
	 * 
	 * @param dirName The name of the file in the file system
	 * @return
	 * 		True - If the file exists in the file system and it's a file and not a folder
	 * 		False - Otherwise
	 */
	public boolean isFile( String dirName );
	
	/**
	 * Checks to see if the directory exists
	 * 
	 * @param dirName The name of the directory in the file system
	 * @return
	 * 		True - If the directory exists
	 * 		False - Otherwise
	 */
	public boolean isDir( String dirName );
	
	/**
	 * Checks to see if the file system is valid
	 * 
	 * @param rootDirectory The top level directory of the file system
	 * @return
	 * 		True - if the file system is valid
	 * 		False - Otherwise
	 */
	public boolean isValid( String rootDirectory, boolean editor );
}
