/*
 * Renames a host name or IP address across the registry tree under the default source path.
 * perform sets the IS_IP flag, which every later matching and renaming step reads, then
 * replaceParamName walks the directories depth first: it renames each entry whose name (less
 * ".xml") matches the old name and rewrites every XML file it meets. Inside a file,
 * replaceParamNameInFile visits each element, isCompitable picks the names and leaf texts that
 * contain the old name, and replace swaps only whole-name occurrences. checkReqPattern is a
 * separate check that perform does not call.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.registry.ReqParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class RegistryReplace
{
    private String      oldName                    = "";
    private String      newName                    = "";
    /**
     * True when either name starts with a digit, which the code treats as IP mode, where names may
     * carry a "__" prefix on disk and in element names. Only perform sets it, so a direct call to
     * replaceParamName sees whatever an earlier perform left, false by default.
     */
    private boolean     IS_IP                      = false;
    /**
     * Relative to the JVM working directory, and it ends with the platform separator so the walk
     * starts inside the registry folder.
     */
    private static final String DEFAULT_REGISTRY_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/registry") + File.separatorChar;
    
    public RegistryReplace(String _oldName, String _newName)
    {
        oldName = _oldName;
        newName = _newName;
    }
    
    public void perform() throws Exception
    {
        if((newName.charAt(0) >= '0' && newName.charAt(0) <= '9') ||
            (oldName.charAt(0) >= '0' && oldName.charAt(0) <= '9') )
        {
            IS_IP = true;
        }
        replaceParamName(new File(DEFAULT_REGISTRY_SOURCE_PATH));
    }

    public void checkReqPattern() throws Exception
    {
        if ((oldName.charAt(0) >= '0' && oldName.charAt(0)<='9') &&  !(newName.charAt(0) >= '0' && newName.charAt(0) <= '9'))
        {
            throw new Exception("Illegal option !! stdin parameters pattern must be " +
            		            "IP address --> IP address" +
            		            " or host name --> host name");
        }
        else if (!(oldName.charAt(0) >= '0' && oldName.charAt(0)<='9') && (newName.charAt(0) >= '0' && newName.charAt(0) <= '9'))
        {
            throw new Exception("Illegal option !! stdin parameters pattern must be " +
                                "IP address --> IP address" +
                                " or host name  --> host name");
        }
    }
    
    /**
     * Returns true on every path that does not throw. Children are renamed before they are
     * visited, so when renameTo succeeds the recursion and the XML rewrite use the new path.
     */
    public boolean replaceParamName(File dir) throws Exception
    {
        File[]   ChildrenFileList = null;
        ChildrenFileList = dir.listFiles(); 
        int numOfChildren = 0;
        
        // listFiles gives null for a plain file or an unlistable path.
        if (ChildrenFileList != null)
        {
            numOfChildren = ChildrenFileList.length;
        }
       
        // Reached for a plain file as the starting path and for empty directories. Only the
        // entry's own name changes here. An unlistable path throws below.
        if(numOfChildren == 0 && (ChildrenFileList != null || dir.isFile()))
        {
            if (this.isSameName(this.getName(dir.getName())))
            {
                // The target always ends in ".xml", so a name such as "host.xml.bak" loses its
                // tail. In IP mode a digit-initial new name gets the same "__" prefix that replace
                // puts on element names.
                if(dir.isFile() && (this.isXml(dir.getName())))
                {
                    if (IS_IP)
                    {
                        if (newName.charAt(0)>='0' && newName.charAt(0) <='9')
                        {
                            dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +"__"+newName + ".xml"));
                        }
                        else
                        {
                            dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +newName + ".xml"));
                        }
                    }
                    else
                    {
                        dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +newName + ".xml"));
                    }
                }
                else if(dir.isDirectory())
                {
                    if (IS_IP)
                    {
                        if (newName.charAt(0)>='0' && newName.charAt(0) <='9')
                        {
                            dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +"__"+newName));
                        }
                        else
                        {
                            dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +newName));
                        }
                    }
                    else
                    {
                        dir.renameTo(new File(dir.getParent() + ReqParameters.getSystemSeparator() +newName));
                    }
                }
            }
            return true;
        }
        
        // Only an unlistable path that is not a plain file gets here, such as a missing start
        // directory, which fails the whole perform.
        if(ChildrenFileList == null)
        {
            throw new Exception("Failed to replace new name " + newName + ". directory name : " + dir.getAbsolutePath() + " doesn't exist or failed to get directory files"); 
        }
        for (int i=0; i < numOfChildren; i++)
        {
            File child = ChildrenFileList[i];
            if (this.isSameName(this.getName(child.getName())))
            {
               if(child.isFile() && (this.isXml(child.getName())))
               {
                   if (IS_IP)
                   {
                       if (newName.charAt(0)>='0' && newName.charAt(0) <='9')
                       {
                           child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +"__"+newName + ".xml");
                       }
                       else
                       {
                           child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +newName + ".xml");
                       }
                   }
                   else
                   {
                       child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +newName + ".xml");
                   }
               }
               else if(child.isDirectory())
               {
                   if (IS_IP)
                   {
                       if (newName.charAt(0)>='0' && newName.charAt(0) <='9')
                       {
                           child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +"__"+newName);
                       }
                       else
                       {
                           child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +newName);
                       }
                   }
                   else
                   {
                    child = this.renameFile(child,child.getParent() + ReqParameters.getSystemSeparator() +newName);
                   }
               }
            }

            // Runs for every child, matched or not: each subdirectory is walked, and each XML file
            // is parsed, changed by replaceParamNameInFile and written back with what
            // LockingEngine.get returns for its path.
            if (child.isDirectory())
            {
                replaceParamName(child);
            }
            else if(child.isFile() && this.isXml(child.getName()))
            {
                Element fileRootNode = replaceParamNameInFile(Utils.parseFile(child.getAbsolutePath()), newName);
                Utils.writeFile(LockingEngine.get(child.getAbsolutePath()), fileRootNode, true);
            }
        }
        return true;
    }
    
    /**
     * The returned File names the target path when renameTo succeeded, and the original path
     * otherwise.
     */
    private File renameFile(File file2rename, String _newName)
    {
        if (!file2rename.renameTo(new File(_newName)))
        {
            return file2rename;
        }
        file2rename =  new File(_newName);
        return file2rename;
    }
    
    private boolean isSameName(String name)
    {
        return name.equals(oldName) || (IS_IP && name.equals("__" + oldName));
    }

    private boolean isCompitable(String oldStr, String newStr)
    {
        if (IS_IP)
        {
            if(oldStr.startsWith("__"))
            {
                if (oldStr.equals("__"+newStr) || 
                    oldStr.startsWith("__"+newStr))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else if (oldStr.equals(newStr))
            {
                return true;
            }
            else
            {
                if (isStrContain(oldStr))
                {
                    return true;
                }
                else 
                {
                    return false;
                }
            }
        }
        else 
        {
            if (oldStr.equals(newStr))
            {
                return true;
            }
            else
            {
                if (isStrContain(oldStr))
                {
                    return true;
                }
                else 
                {
                    return false;
                }
            }
        }
    }

    /**
     * True whenever the old name occurs anywhere, e.g. "host1-backup" for old name "host1"; the
     * whole-name test comes later, in replace.
     */
    private boolean isStrContain(String str2check)
    {
        int index        = str2check.indexOf(this.oldName);
        String strFounded = "";
        
        if (index != -1)
        {
            strFounded = str2check.substring(index,index + oldName.length());
            if (this.oldName.equals(strFounded))
            {
                return true;
            }
            else
            {
             return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Cuts at the last ".xml": "host1.xml" gives index 5 and returns "host1". A name without
     * ".xml" comes back unchanged.
     */
    private String getName(String fullName)
    {
       String name =  null;
       
       if(isXml(fullName))
       {
           int lastIndex = fullName.lastIndexOf(".xml");
           name = fullName.substring(0, lastIndex);
       }
       else
       {
           return fullName;
       }
       return name;
    }
    
    /**
     * Looks for ".xml" anywhere in the name, so "a.xml.old" also counts.
     */
    private boolean isXml(String fileName)
    {
        if (fileName.indexOf(".xml")!= -1)
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Changes nodes in place and returns the same root. An element with children has only its name
     * checked, while a leaf has its text and its name checked. str2set is passed down unchanged.
     */
    private Element replaceParamNameInFile(Element rootNode, String str2set)
    {
        List<Element> nodeChildrenList = new ArrayList<Element>();
        String _str2set = str2set;
            
        nodeChildrenList = rootNode.getChildren();
        if(!nodeChildrenList.isEmpty())
        {
            if (isCompitable(rootNode.getName(),oldName))
            {
                setNewName(rootNode, false);
            }
            ListIterator<Element> childsIter = nodeChildrenList.listIterator();
            while(childsIter.hasNext())
            {
                Element child = childsIter.next();
                this.replaceParamNameInFile(child,_str2set);
            }
            return rootNode;
        }
        else
        {
            if (isCompitable(rootNode.getText(),oldName))
            {
                setNewName(rootNode, true);
            }
            if (isCompitable(rootNode.getName(),oldName))
            {
                setNewName(rootNode, false);
            }
        }
        return rootNode;
    }
    
    private void setNewName(Element node, boolean IS_TEXT_NODE)
    {
        if(IS_TEXT_NODE)
        {
            this.replace(node, true);
        }
        else
        {
            this.replace(node, false);
        }    
    }
    
    /**
     * Replaces every non-overlapping occurrence that is not part of a longer name, scanning left to
     * right, in either the text or the element name.
     */
    private void replace(Element node, boolean IS_TEXT_NODE)
    {
        int s = 0;
        int e = 0;
        String str        = "";
        String finishStr  = "";
        String str2replace= oldName;
        String str2insert = newName;
        StringBuffer result = new StringBuffer();

        if (IS_TEXT_NODE)
        {
            if (node.getText().startsWith("__"))
            {
                str2replace = "__" + oldName;
                if (newName.charAt(0) >='0' && newName.charAt(0) <= '9')
                {
                    str2insert  = "__" + newName;
                }
            }
            str = node.getText();
            
        }
        else 
        {
            // The prefix is consumed together with the old name and added back below when the
            // result starts with a digit.
            if (node.getName().startsWith("__"))
            {
                str2replace = "__" + oldName;
            }
            str = node.getName();
        }
        
        while ((e = str.indexOf(str2replace, s)) >= 0 ) 
        {
            result.append(str.substring(s, e));
            // An occurrence inside a longer host name or address belongs to another host
            if (isNameChar(str, e - 1) || isNameChar(str, e + str2replace.length()))
            {
                result.append(str2replace);
            }
            else
            {
                result.append(str2insert);
            }
            s = e+str2replace.length();
        }
        result.append(str.substring(s));
        
        if (IS_TEXT_NODE)
        {
            node.setText(result.toString());
        }
        else
        {
            if ((result.charAt(0) >= '0') && (result.charAt(0) <= '9'))
            {
                finishStr = "__"+result.toString();
            }
            else
            {
                finishStr = result.toString();
            }
            node.setName(finishStr);
        }
    }

    private boolean isNameChar(String str, int index)
    {
        return index >= 0 && index < str.length() && (Character.isLetterOrDigit(str.charAt(index)) || str.charAt(index) == '-');
    }
}
