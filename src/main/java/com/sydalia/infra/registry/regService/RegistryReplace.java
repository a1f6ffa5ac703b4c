package com.sydalia.infra.registry.regService;

import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.locking.LockingEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * This class replaces parameters names in the register.<br>
 * The register tree starting at ./products/i3fp/registry is walked recursively:<br>
 * 1) files and folders named by the old name are renamed to the new name<br>
 * 2) in all xml files, the old name in element names and texts, where it is not part of a longer name, is replaced with the new name<br>
 * <br>
 * The old and new names are IP addresses or host names.
 * A name that starts with a digit (an IP address) is stored with a "__" prefix.
 * */

public class RegistryReplace {

	/************************************** Member Variable  **************************************/
	private String oldName = "";
	private String newName = "";
	private boolean IS_IP = false;

	private static final String DEFAULT_REGISTRY_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/registry") + File.separatorChar;

	/************************************** Constructor **************************************/
	public RegistryReplace(String _oldName, String _newName) {
		oldName 	= _oldName;
		newName 	= _newName;		
	}

	/************************************** Public Method **************************************/

	/**
	 * Perform: for basic activities<br>
	 * 	starts the replace at the source register folder
	 */
	public void perform() throws Exception
	{
		//The following will use the registery located in \products\i3fp\registory
		if ((( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57)) || ( ( oldName.charAt(0) >= 48) && (oldName.charAt(0) <= 57) ) )
		{
			IS_IP = true;
		}

		replaceParamName(new File(DEFAULT_REGISTRY_SOURCE_PATH));
	}


		/**
		 * Check to option pattern, note: replace old name with new name
		 * */
		public void checkReqPattern() throws Exception
		{

			if ( ( oldName.charAt(0) >= 48) && (oldName.charAt(0) <= 57) )
			{
				if ( !(( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57) ))
				{
					throw new Exception("Illegal option !! stdin parameters pattern must be IP address --> IP address or host name --> host name");
				}
			}
			else if ( (( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57) ))
			{
				throw new Exception("Illegal option !! stdin parameters pattern must be IP address --> IP address or host name  --> host name");
			}
		}

		/**
		 * Params must be absolute path
		 * */
		public boolean replaceParamName(File dir) throws Exception
		{
			File ChildrenFileList [] 	= null;
			File child 					= null;

			ChildrenFileList = dir.listFiles();

			int numOfChildren 			= 0;
			if(ChildrenFileList != null)
				numOfChildren = ChildrenFileList.length;

			// If is empty folder or text or param name not exist under this folder then return!!!
			if (numOfChildren == 0 && (ChildrenFileList != null || dir.isFile()))
			{
				if (isSameName(getName(dir.getName())))
				{
					if (dir.isFile() && isXml(dir.getName()))
					{
						if (IS_IP)
						{
							if (( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57))
								dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + "__" + newName + ".xml" ));
							else
								dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + newName + ".xml"));
						}
						else
							dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + newName + ".xml"));
					}
					else if (dir.isDirectory())
					{
						if (IS_IP)
						{
							if (( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57) )
								dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + "__" + newName));
							else
								dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + newName ));
						}
						else
							dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() + newName ));
					}
				}
				return true;
			}

			if (ChildrenFileList == null)
			{
				throw new Exception("Failed to replace new name " + newName + ". directory name : " + 
                        dir.getAbsolutePath()+ " doesn't exist or failed to get directory files");	
			}



			for (int i=0; i < numOfChildren; i++)
			{								
				child = ChildrenFileList[i];	

				if (isSameName(getName(child.getName())))
				{
					if (child.isFile() && isXml(child.getName()))
					{
						if (IS_IP)
						{
							if (( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57) )
								child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator() + "__" + newName + ".xml" );
							else
								child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator()+ newName + ".xml");
						}
						else
							child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator()+ newName + ".xml");
					}
					else if (child.isDirectory())
					{
						if (IS_IP)
						{
							if (( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57) )
								child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator() + "__" + newName );
							else
								child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator()+ newName );
						}
						else
							child = renameFile(child, child.getParent() + ReqParameters.getSystemSeparator()+ newName );
					}
				}

				if (child.isDirectory())
				{
					replaceParamName(child);
				}
				else if (child.isFile() && isXml(child.getName()))
				{
                    Element fileRootNode = replaceParamNameInFile(Utils.parseFile(child.getAbsolutePath()), newName);
	                Utils.writeFile(LockingEngine.get(child.getAbsolutePath()), fileRootNode, true);

				}

			}// for


			return true;
		}
		
		private File renameFile(File file2rename, String _newName)
		{
			if (file2rename.renameTo(new File(_newName )))
				file2rename = new File(_newName);
			return file2rename;

		}

		private boolean isSameName(String name)
		{
			return name.equals(oldName) || (IS_IP && name.equals("__" + oldName));
		}

	/************************************** Private Method **************************************/

		/**
		 * Compare to string if are equal or contain oldParamName 
		 * */
		private boolean isCompitable(String oldStr, String newStr)
		{
			if (IS_IP)
			{
				if (oldStr.startsWith("__"))
				{
					if (oldStr.equals("__" + newStr) || oldStr.startsWith("__" + newStr)) {
						return true;
					}else {
						return false;
					}
				}
				else if (oldStr.equals(newStr))
					return true;
				else if (isStrContain(oldStr))
					return true;
				else
					return false;
			}
			else // new regular name not IP or hostname
			{
				if (oldStr.equals(newStr))
					return true;
				else if (isStrContain(oldStr))
					return true;
				else
					return false;
			}
		}

				private boolean isStrContain(String str2check)
				{
					int index = str2check.indexOf(oldName);
					if (index != -1)
					{
						String strFounded = str2check.substring(index, index + oldName.length());
						if (oldName.equals(strFounded))
							return true;
						else
							return false;
					}
					else
						return false;
				}

		/**
		 * Return the file name (file name is: < name >.xml) 
		 * */
		private String getName(String fullName )
		{
			String name = null;
			if (isXml(fullName))
			{
				int lastIndex = fullName.lastIndexOf(".xml");
				name = fullName.substring(0,lastIndex);
				return name;
			}
			else
				return fullName;
		}

		
		/**
		 * Return true or false, check if str is xml file or not 
		 * */
		private boolean isXml(String fileName)
		{
			return (fileName.indexOf(".xml") != -1) ? true : false ;
		}
		
        /**
         * XML recursion func, finds and replace old param name in parameter register with new one.
         * @param rootNode - root element or inter-node
         * @param str2set 
         * */
        private Element replaceParamNameInFile(Element rootNode, String str2set)
        {
            List<?> nodeChildrenList = new ArrayList<Object>();
            nodeChildrenList = rootNode.getChildren(); 
            String _str2set = str2set;
            
            if (!nodeChildrenList.isEmpty())
            {
                if (isCompitable(rootNode.getName(), oldName))
                    setNewName(rootNode, false);
                
                ListIterator<?> childsIter = nodeChildrenList.listIterator();
                
                while (childsIter.hasNext())
                {
                    Element child =(Element)childsIter.next();
                    replaceParamNameInFile(child, _str2set);
                } 
            }
            else // is leaf
            {           
                if (isCompitable(rootNode.getText(), oldName))
                    setNewName(rootNode, true);
                
                if (isCompitable(rootNode.getName(), oldName))
                    setNewName(rootNode, false);
            }
            return rootNode;
        }
		
		/**
         * Set the String with the params name to be replaced 
         * @param node
         * @param IS_TEXT_NODE
         */
        private void setNewName(Element node, boolean IS_TEXT_NODE)
        {
             
            if (IS_TEXT_NODE)
            {
                replace(node, true);    
            }
            else
            {
                replace(node, false);
            }
        }
		
		/**
         * Replacing string in text or name node of XML node.<br>
         * Replace in the node string the old name with new name<br>
         * @param node - name or text node represent this line. This is an output param!!!!
         * @param IS_TEXT_NODE - whether the text is in name or text area of the line
         */
        private void replace(Element node, boolean IS_TEXT_NODE)
        {
		    int s = 0;
            int e = 0;
            String str = "",finishStr="";
            String str2replace = oldName;
            String str2insert = newName;
            StringBuffer result = new StringBuffer();
            
            if (IS_TEXT_NODE)
            {
                // A text starting with "__" holds a prefixed IP address; keep the prefix for a new IP address
                if (node.getText().startsWith("__"))
                {
                    str2replace = "__" + oldName;
    
                    if ( ( newName.charAt(0) >= 48) && (newName.charAt(0) <= 57))
                        str2insert = "__" + newName;
                }
                str = node.getText();
            }
            else
            {
                if (node.getName().startsWith("__"))
                    str2replace = "__" + oldName;
                str = node.getName();
            }
            
            while( (e = str.indexOf(str2replace,s)) >= 0){
                result.append(str.substring(s,e));
                // An occurrence inside a longer host name or address belongs to another host
                if (isNameChar(str, e - 1) || isNameChar(str, e + str2replace.length()))
                    result.append(str2replace);
                else
                    result.append(str2insert);
                s = e + str2replace.length();
            }
            
            result.append(str.substring(s));
            if (IS_TEXT_NODE)
                node.setText(result.toString());        
            else
            {
                // An element name can't start with a digit, so prefix it with "__"
                if ( (result.charAt(0) >= 48) && (result.charAt(0) <= 57) )
                {
                    finishStr = "__" + result.toString();
                }
                else
                    finishStr = result.toString();
                
                node.setName(finishStr);    
            }

        }

        private boolean isNameChar(String str, int index)
        {
            return index >= 0 && index < str.length() && (Character.isLetterOrDigit(str.charAt(index)) || str.charAt(index) == '-');
        }
}
