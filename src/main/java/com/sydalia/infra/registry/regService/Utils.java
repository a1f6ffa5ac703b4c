/*
 * Static helpers for registry XML files: mapping a path to a proxy-specific copy, parsing and
 * writing files while holding the SafeFile lock, writing .status indication files, and copying or
 * deleting files and folders. Reads and writes go through readFile and writeFile, which
 * synchronise on the SafeFile object and also call lock and unLock around the I/O. writeFile
 * creates missing parent folders. On the main thread, by default, it also writes the indication
 * file before and after the XML is printed.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class Utils {
	 static Logger logger = RegistryLogger.getLogger();

	 /**
	  * Suffix appended to a registry file's name to form its indication file.
	  */
	 public static final String INDICATION_EXTENSION = ".status";
	 /**
	  * Attribute that parseFile sets on each parsed root element, holding the file path relative
	  * to the working directory.
	  */
	 public static final String REGISTRY_FILE_ATTRIBUTE = "registry-file";
	 
	/**
	 * 
	 * @param rootNode - file root node
	 * @param elementList - all elements from root node till last element
	 * @param i - elementList index 
	 * @return Xml object with all the element decendence.
	 */
	    public static Element getRegistryXMLFile(Element rootNode, Object[] elementList,int i) {
	        // Descends one name per call. A node whose name equals the last list entry is
	        // returned. A node with children must have a child named elementList[i], or null comes
	        // back. A node without children is returned as it is. Example with list {root, a, b}
	        // and i 1: root's child a is taken with i 2, then a's child b with i 3, and b matches
	        // the last entry.
	        int length;
	        Element childElement = null;
	        
	        length = elementList.length;
	        // reaches to end of path
	        if(rootNode.getName().equals(elementList[length - 1])){
	            return rootNode;
	        } 
	        
	        if(!rootNode.getChildren().isEmpty()){
		            if ((childElement = rootNode.getChild((String) elementList[i])) == null) {
		                rootNode = null;
		                return null;
		            } 
		            rootNode = getRegistryXMLFile(childElement, elementList,i+1);
	        } 
	        else if(i == (length-1)) {
	            if(rootNode.getText() != null) {
	                return rootNode;
	            }
	        }
	        return rootNode;
	}
	    
	/**
	 * Parses the proxy-specific variant of fileName when the request has a non-zero proxy id.
	 */
	public static Element parseFile(String fileName, RegistryRequest request) throws PssInternalException {
			
		return parseFile(changeToSpecificPath(fileName, request));
	}
	
	public static String changeToSpecificPath(String fileName, RegistryRequest request) throws PssInternalException {
		if (request != null && request.getProxyId() != 0) {
			return changeToSpecificPath(fileName, request.getProxyId());
		}
		return fileName;
	}
	/*
	 * Return the proxy specific file name if called from the main thread, otherwise return the file name itself
	 */
	public static String changeToSpecificPath(String fileName, int porxyId) throws PssInternalException {
		// Mapping happens only on the main thread, for files RegistryProxySpecificFiles marks as
		// specific, and with a non-zero id; other callers get fileName unchanged. Example: proxy 3
		// and data/registry/x.xml give /data/main/registry_proxies/proxy3/registry/x.xml, with the
		// proxy folder inserted before the first /registry/.
		if (MainThread.isMainThread()) {
			
			if (fileName.startsWith("/main/registry_proxies/proxy")) {
				// The file is already changed to proxy specific
				return fileName;
			}
			if (RegistryProxySpecificFiles.isSpecificRegistry(fileName)&&(porxyId!=0)) {
				String replaceRegistry = "/main/registry_proxies/proxy" + Integer.toString(porxyId);
				fileName = new EnhancedString("/" + fileName).replaceAll("\\","/");
				int registryIndex = fileName.indexOf("/registry/");
				// Without a /registry/ segment, the name keeps the added leading slash and is not
				// mapped.
				if (registryIndex != -1) {
					String startRegistryPath = fileName.substring(0, registryIndex);
					String endRegistryPath = fileName.substring(registryIndex);
					fileName = startRegistryPath.concat(replaceRegistry).concat(endRegistryPath);
				}
			}
		}
		
		return fileName;
	}
	
	public static Element parseFile(String fileName) throws PssInternalException {
		return parseFile(LockingEngine.get(fileName));
	}
	
		/**
		 * Strips the working directory from the absolute path. new File(".") ends in a dot, so
		 * length minus one cuts at that dot, just after the directory's trailing separator.
		 * Example: working directory /opt/app gives /opt/app/. of length 10, so
		 * /opt/app/registry/a.xml becomes registry/a.xml. The file must lie under the working
		 * directory.
		 */
		private static String getRegistryFilePath(File file){
			return file.getAbsolutePath().substring((new File("."))
	                .getAbsolutePath().length()-1);
		}

	
	    /**
	     * A null document yields null. Each failure is logged and rethrown as InfraException.
	     * FileNotFoundException must be caught before IOException, its superclass.
	     */
	    public static Element parseFile(SafeFile file) throws PssInternalException {
	    	Element rootNode = null;
	    	Document doc = null;
	        try {
	
				doc = readFile(file);
				
				if (doc != null)
				{
					rootNode = doc.getRootElement();
					
					// indicate in which registry file the element is managed: an attribute is added to the root element
					rootNode.setAttribute(REGISTRY_FILE_ATTRIBUTE,getRegistryFilePath(file));  
				}
				return rootNode;
				
			} catch (FileNotFoundException e) {
				logger.log(Level.WARNING, "1000324", null,new Object[] {file.getAbsolutePath()},e);
				throw new InfraException(null, "Error in parseFile: file not found !");
			} catch (IOException e) {
				logger.log(Level.WARNING, "1000325", null,new Object[] {file.getAbsolutePath()},e);
				throw new InfraException(null, "Error in parseFile: Failed to close file input stream !");
			} catch (JDOMException e) {
				logger.log(Level.WARNING, "1000326", null,new Object[] {file.getAbsolutePath()},e);
				throw new InfraException(null, "Error in parseFile: Parser Failed to build file  !");
			} catch (Exception e) {
				logger.log(Level.WARNING, "1000324", null,new Object[] {file.getAbsolutePath()},e);
				throw new InfraException(null, "Error in parseFile");
			}
	    }


		/**
		 * Reads the file under its lock, appends elementName to the root's content and rewrites
		 * the file, with indication files when on the main thread. A null document leaves the file
		 * untouched. Only a missing file is converted to InfraException; other exceptions
		 * propagate.
		 */
		public static void addElement(String fullfileName, String elementName,
				RegistryRequest registryReq) throws Exception {
			Element rootNode = null;
			Document doc = null;
			SafeFile sf = LockingEngine.get(fullfileName);
			try {
				doc = readFile(sf);
				
				if (doc != null)
				{
					rootNode = doc.getRootElement();
					rootNode.addContent(elementName);
					writeFile(sf,rootNode, false);
				}
				
			} catch (FileNotFoundException e) {
				logger.log(Level.WARNING, "1000324", null,new Object[] {sf.getAbsolutePath()},e);
				throw new InfraException(null, "Error in parseFile: file not found .");
			}
			
		}


		/**
		 * Writes a file holding only an empty root element of the given name. Any exception is
		 * printed and reported as false.
		 */
		public static boolean buildRootNode(String fileName, String rootNodeName) 
		{
			Element rootNode = null;
			Document doc = null;
			try {
					XmlBuilder xmlBuilder =  new XmlBuilder(fileName);
					doc = xmlBuilder.getDocument();
					rootNode = new Element(rootNodeName);
					doc.setRootElement(rootNode);
					writeFile(LockingEngine.get(fileName), rootNode, false);
				
					return true;
			
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			

		}
	  
		/** FileCopy
	     * @param source_name
	     * @param dest_name
	     * @exception IOException
	     */
	    public static void fileCopy(String source_name, String dest_name)
	                throws IOException {
	        File source_file = new File(source_name);
	        File destination_file = new File(dest_name);
	        FileInputStream source = null;
	        FileOutputStream destination = null;
	        byte[] buffer;
	        int bytes_read;
	        
	        try {
	            // All checks run before any stream opens, so a failing check leaves the
	            // destination untouched. An existing destination file is overwritten, and both
	            // streams are closed in finally with close errors ignored.
	            if (!source_file.exists() || !source_file.isFile())
	                throw new IOException(
	                        "FileCopy: no such registry - source file: " + source_name);
	            
	            if (!source_file.canRead())
	                throw new IOException(
	                        "FileCopy: registry - source file is unreadable: "
	                                              + source_name);
	            
	            if (destination_file.exists()) {
	                if (destination_file.isFile()) {
	                	new BufferedReader(new InputStreamReader(System.in));
	                    if(!destination_file.canWrite())  {
	                       throw new IOException(
	                          "FileCopy: destination file is unwriteable: "
	                                                   + dest_name);
	                    }
	                } else {
	                    throw new IOException(
	                        "FileCopy: destination is not a file: " + dest_name);
	                }
	            } else {
	                File parentdir = parent(destination_file);
	                if (!parentdir.exists())
	                    throw new IOException(
	                            "FileCopy: destination directory doesn't exist: "
	                                                        + dest_name);
	                if (!parentdir.canWrite())
	                    throw new IOException(
	                            "FileCopy: destination directory is unwriteable: "
	                                                       + dest_name);
	            }
	            source = new FileInputStream(source_file);
	            destination = new FileOutputStream(destination_file);
	            buffer = new byte[1024];
	            while (true) {
	                bytes_read = source.read(buffer);
	                if (bytes_read == -1) break;
	                destination.write(buffer, 0, bytes_read);
	            }
	        } finally {
	            if (source != null) {
	            	try {
						source.close();
					} catch (IOException e) {
					}
	            }
	            if (destination != null) {
	            	try {
						destination.close();
					} catch (IOException e) {
					}
	            }
	        }
	}
	    /**
	     * Unlike File.getParent, never returns null. A bare name resolves to the root separator if
	     * it is absolute, otherwise to the user.dir folder.
	     */
	    private static File parent(File f) {
	        
	        String dirname = f.getParent();
	        
	        if (dirname == null) {
	            if (f.isAbsolute()) return new File(File.separator);
	            else return new File(System.getProperty("user.dir"));
	        }
	        return new File(dirname);
	    }
	    
	 
	    public static  boolean directoryDeleter(File dir) throws PssInternalException 
	    {
	            // listFiles returns null when dir is not a directory or cannot be listed, so this
	            // branch deletes a single file or entry. Its failures, including the
	            // InfraException thrown inside the try, end as false.
	            File[] ChildrenFileList = dir.listFiles();
	            
	            if (ChildrenFileList == null) 
	            {
	                try 
	                {
	                    if(dir.isFile())
	                    {
	                	    String Filename = dir.getAbsolutePath();
	                        return deleteFile(LockingEngine.get(Filename));
	                	
	                    }
	                    else
	                    {	boolean deleteResult = dir.delete();	
	                	    if(deleteResult == false) {
	                		    logger.log(Level.WARNING, "1000327", null, new Object[]{dir.getAbsolutePath()});
	                		    throw new InfraException(null,"Cannot delete directory/file . Path is "+dir.getAbsolutePath());
	                	    }
	                    }
	                } catch (Exception e) {
	                	logger.log(Level.WARNING, "1000327", null, new Object[]{dir.getAbsolutePath()},e);
	                	return false;
	                }
	                dir = null;
	                return true;
	            }
	                
	            int numOfChildren = ChildrenFileList.length;
	                
	            if (numOfChildren != 0){
	                    
	                // Children are deleted first. A child returning false does not stop the loop;
	                // only an InfraException from a child ends it with false.
	                for (int i = 0; i < numOfChildren; i++) {
	                    try {
	                    	// calls the directoryDeleter recursively until the directory
	                    	// is emty
	                    	directoryDeleter(ChildrenFileList[i]);
	                    	continue;
	                    }
	                    catch(InfraException e) {
	                        return false;
	                            
	                    }
	                        
	                }
	            }
	            if(dir.isFile())
	            {
	            	String Filename = dir.getAbsolutePath();
	            	try {
	            		logger.fine("Deleting file " + Filename);
	            		return deleteFile(LockingEngine.get(Filename));
	            	}
	            	catch (Exception ex) {
	            		logger.fine("Failed to deleting file " + Filename);
	            		return false;
	            	}
	            }
	            else {
	            	// try to delete folder 3 times.
	            	int tries = 3;
	            	// Makes up to three delete attempts while the folder still exists; a fourth
	            	// pass, with tries at 0, throws.
	            	while(dir.exists())
	            	{
	            		if(tries == 0) {
	            			logger.fine("Failed to deleting directory  " + dir.getAbsolutePath());
	            			throw new InfraException(null,"cannot delete folder " +
	            					dir.getAbsolutePath());
	            		}
	            		dir.delete();
	            		tries--;
	            	}	
	            }
	            return true;
	    }
	    
		public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer) throws Exception {
			// Indication files are written by default only when called on the main thread.
			boolean handleIndication = MainThread.isMainThread();
			writeFile(file, rootElement, emptyOutputer,handleIndication);
		}
	    
	    public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer,boolean addIndicationFile) throws Exception {
	    	String fileName = file.getPath();
	       // Synchronising on the SafeFile object guards threads sharing that instance, while lock
	       // and unLock are called around the write. unLock runs on every path.
	       synchronized (file) {
	       	file.lock();
	       
				try {
						new EnhancedFile(fileName).createFoldersForFile();
						
						// The indication file is written both before and after the XML, each time
						// with the same content.
						if (addIndicationFile) {
							addIndication(fileName);
						}
						
						FileOutputStream fos;
						fos = new FileOutputStream(file);
					
						try {
							new XmlPrinter(rootElement).print(fos);							
						} finally {
							fos.close();
						}
						
						if (addIndicationFile) {
							addIndication(fileName);
						}
						
				}catch (Exception ex) {
					throw ex;
				}		
				finally {
					file.unLock();
				}
			}
	
	} 
	    			
	
		public static void  addIndication(String fileName) throws PssInternalException {
			
			// Creates fileName.status next to the registry file, with a <proxies/> body.
			new EnhancedFile(fileName + INDICATION_EXTENSION).createWithData("<proxies/>");
		}
	    


    /**delete File */
	 protected static boolean deleteFile(SafeFile file) throws Exception {
		 // Same pattern as writeFile: synchronised on the instance, locked, and unlocked in
		 // finally whatever delete does.
		 synchronized (file) {
			 file.lock();
			 try {
				 return file.delete();
			 } catch (Exception ex) {
				 throw ex;
			 } finally {
				 file.unLock();
			 }
		 }
	 }

	 
	 /***read File */
	 protected static Document readFile(SafeFile file) throws Exception{
		 synchronized (file) {
			 file.lock();
			 try {
				 // Returns the document built from the file while the lock is held; any exception
				 // is rethrown after unLock.
				 return new XmlBuilder(file).getDocument();
			 } catch (Exception ex) {
				 throw ex;
			 } finally {
				 file.unLock();
			 }
		 }
	 
	 }
	 

    /* 
     * deletes the contents of a directory
     */  
    public static void deleteDirContent(File Dir) throws PssInternalException
    {
        File[] files2Delete = null ;
        // Dir must be an existing, listable directory, since a null list is not checked. Only
        // direct entries are removed with File.delete, so a non-empty subfolder fails and throws.
        files2Delete = Dir.listFiles();
        int numOfFiles2Delete = files2Delete.length;
        for(int i = 0; i < numOfFiles2Delete; ++i) {
            if(files2Delete[i].delete() == false) {
                throw new InfraException(null,"Recovery Error: fail to delete old registry temporary file !!");
            }
        }
    }

}
