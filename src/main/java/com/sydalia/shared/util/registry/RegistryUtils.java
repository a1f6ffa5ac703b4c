package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Static helpers for reading, writing and deleting registry files under their locks, and for
 * encoding names that are not valid XML element names.
 */
public class RegistryUtils 
{
	final static String DIGITS = "0123456789";
	public final static String INVALID_AS_FIRST_CHARACTER = DIGITS + "-.";
	final static String LOWERCASE_ALPHABET = "abcdefghijklmnopqrstuvwxyz";
	final static String UPPERCASE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	final static String VALID_XML_ELEMENT_NAME_CHARACTERS = LOWERCASE_ALPHABET + UPPERCASE_ALPHABET + DIGITS + "-._";
	final static String START_CONVERSION_MARK = "_-";
	final static String END_CONVERSION_MARK = "-_";
	
	public final static String REAL_NAME_ATTRIBUTE = "real-name";
	
	
	/** Used in order to delete all child from specified directory
	 *
	 * @param dir The directory to delete
	 * @return boolean true - if succeed to delete all child directories
	 */
	public static boolean directoryDeleter(File dir) throws PssInternalException
	{
		String Filename;
		File[] ChildrenFileList = dir.listFiles(); // get all children files and directories
		// listFiles returns null for a plain file, a missing path or an I/O error.
		if (ChildrenFileList == null) { // file is file and not directory
			try {
				if (dir.isFile()) { // if file (due to the fact that some folder does not have children)
					Filename = dir.getAbsolutePath();
					return deleteFile(LockingEngine.get(Filename)); // deletes only if file is file and not directory
				}
				else { // this is directory and it doesn't have children so we delete it.
					// A missing path also ends here; its failed delete is caught below and
					// reported as false.
					if (!(dir.delete())) {
						throw new InfraException(null, "Cannot delete directory/file . Path is " + dir.getAbsolutePath());
					}
				}
			}
			catch ( Exception e ) {
				return false;
			}
			dir = null;
			return true;
		}
		int numOfChildren = ChildrenFileList.length; // list of all children 
		if (numOfChildren!=0) 
		{
			for ( int i=0 ; i < numOfChildren ; )
			{
				try {
					// A child's false result is ignored. Only an InfraException from a child
					// aborts, returning false and leaving the remaining children in place.
					directoryDeleter ( ChildrenFileList[i] ); // delete all children
					++i; // next child
				}
				catch ( InfraException e ) {
					return false;
				}
			} // end of for 
		} // end of numOfDirectoryChildren!=0 
		
		// delete the father
		if (dir.isFile()) { // is father is file and not directory
			Filename = dir.getAbsolutePath();
			try {
				return deleteFile(LockingEngine.get(Filename));
			}
			catch ( Exception ex ) {
				return false;
			}
		}
		if (dir.delete()) {
			dir = null;
			return true;
		}
		// A failed delete of the top directory is thrown rather than returned as false. In a
		// nested call this throw becomes false in the parent.
		throw new InfraException(null, "Error in directoryDeleter : can't delete file/directory .");
	} // end of directoryDeleter method

	public static void writeFile(SafeFile registryFile, Element rootElement, boolean emptyOutputer) throws Exception
	{
		// The monitor only excludes threads holding this same SafeFile instance. The file lock is
		// also taken and is released in finally, even when printing fails.
		synchronized(registryFile)
		{
			registryFile.lock();
			FileOutputStream fos = null;
			try
			{		
				// Opening the stream truncates the existing file before the new content is
				// printed.
				fos = new FileOutputStream(registryFile);
				XmlPrinter printer = new XmlPrinter(rootElement);			
				printer.print(fos);
				fos.flush();
				fos.close();			
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				if (fos != null) {
					try { fos.close(); } catch (Exception closeEx) { }
				}
				registryFile.unLock();
			}
		}
		
	}
	
	protected static boolean deleteFile(SafeFile registryFile) throws Exception
	{
		boolean retval;
		synchronized(registryFile)
		{
			registryFile.lock();
			try
			{		
				retval = registryFile.delete();
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				registryFile.unLock();
			}
		}
		
		return retval;
	}

	protected static Document readFile(SafeFile registryFile) throws Exception
	{
		Document retval;
		synchronized(registryFile)
		{
			registryFile.lock();
			try
			{		
				// Parsed by path while the lock is held, so no writer under the same lock can
				// change it mid-read.
				retval = new XmlBuilder(registryFile.getAbsolutePath()).getDocument();
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				registryFile.unLock();
			}
		}
		
		return retval;		
	}	

	/**
	 * Removes all of the files from the directory specified by dir.
	 * 
	 * @param Dir
	 *            The directory whose files are deleted
	 */
	public static void deleteDirContent(File Dir) throws PssInternalException
	{
		// the files that need to be deleted
		File[] files2Delete = null;

		// Dir must be an existing directory; otherwise listFiles returns null and reading its
		// length throws NullPointerException. Only direct children are deleted, and a non-empty
		// subdirectory fails. Files deleted before the first failure stay deleted.
		files2Delete = Dir.listFiles();
		int numOfFiles2Delete = files2Delete.length; // get the number of the files under the Dir

		for ( int i=0 ; i < numOfFiles2Delete ; i++ ) // Delete all the files from the directory
		{
			if ( !files2Delete[i].delete() ) // delete a single files under the directory
				throw new InfraException(null, "Recovery Error: fail to delete old registry temporary file !!");

		}
	} // end of deleteDirContent method

	/** Returns true if the name has already been converted to a valid XML Element's name. */
	public static boolean isElementNameconverted(String name)
	{
		int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
		int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK);
		// Only the first occurrence of each mark is compared. "a_-47-_b" counts as converted, but
		// "x-_y_-" does not.
		if (startOfConversionOffset != -1 && endOfConversionOffset != -1 && startOfConversionOffset < endOfConversionOffset) return true;
		else return false;
	} // end of isElementNameconverted method

	/** Returns a valid XML-Element name by convertion the invalid characters. */
	public static String convertToValidXMLElementName(String name) { return convertToValidXMLElementName(name,false); }
	
	public static String convertToValidXMLElementName(String name, boolean oldVersion)
	{
		int offset = 0;
		
		if (oldVersion) {
			// Old-style names drop the "__" prefix first, so "__12" is converted as "12" and its
			// leading digit gets encoded.
			name = removeUnderscore(name);
		}
		
		while(offset < name.length())
		{
			char currentChar = name.charAt(offset);
			if (		VALID_XML_ELEMENT_NAME_CHARACTERS.indexOf(currentChar) != -1
					&& 	((offset != 0) || INVALID_AS_FIRST_CHARACTER.indexOf(name.charAt(0)) == -1))
			{
				offset++;
				continue;
			}
			String convertedRepresentation = convertInvalidCharacter(name.charAt(offset));
			String suffix = null;
			if (name.length() > offset+1) suffix = name.substring(offset+1);
			// Each rejected character becomes "_-" plus its decimal code plus "-_". For example,
			// "a/b" gives "a_-47-_b", and the leading digit of "1x" gives "_-49-_x".
			name = name.substring(0,offset) +START_CONVERSION_MARK+ convertedRepresentation +END_CONVERSION_MARK;
			if (suffix != null) name = name + suffix;
			// Jump past the inserted text so its characters are not examined again. The marks and
			// digits are all valid, so reconverting an already converted name leaves it unchanged.
			offset = offset + START_CONVERSION_MARK.length() + convertedRepresentation.length() + END_CONVERSION_MARK.length();
		}
		return name;
	}
	
	/** Converts the given character to a numerical representation. */
	private static String convertInvalidCharacter(char characterToConvert)
	{
		// This is one UTF-16 code unit, so a character outside the basic plane is encoded as two
		// separate marks.
		int numericalRepresentation = characterToConvert;
		Integer integerConverter = new Integer(numericalRepresentation);
		return integerConverter.toString();
	}
	
	/** Converts a corrupted XML-Element name back to its real value. */
	public static String convertToRealXMLElementName(String name) 
	{
		int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
		int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK, startOfConversionOffset + START_CONVERSION_MARK.length());
		
		// Always decodes the first "_-" together with the first "-_" after it, so "a_-47-_b"
		// becomes "a/b". Non-numeric text between the marks makes the Integer constructor throw
		// NumberFormatException.
		while																/* If this name was already converted,*/
		( (startOfConversionOffset != -1) && (endOfConversionOffset != -1) && (startOfConversionOffset < endOfConversionOffset ))
		{
			String convertedValue = name.substring(startOfConversionOffset + START_CONVERSION_MARK.length(), endOfConversionOffset); /*	get the converted value*/
			char originalCharacter = restoreToOriginalCharacter(convertedValue);		/*	convert that value to a character*/
			String suffix = null;													
			if (name.length() > endOfConversionOffset + END_CONVERSION_MARK.length()) suffix = name.substring(endOfConversionOffset + END_CONVERSION_MARK.length());	/*	read the unchanged suffix*/
			name = name.substring(0,startOfConversionOffset) + originalCharacter;	/*	put the original character instead*/
			if (suffix != null) name = name + suffix;								/*	and conservtivly copy the non changed suffix*/
			startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
			endOfConversionOffset =  name.indexOf(END_CONVERSION_MARK, startOfConversionOffset + START_CONVERSION_MARK.length());
		}
		return name;
	}
	
	/** Converts a numerical representation to the original character. */
	private static char restoreToOriginalCharacter(String conversion)
	{
		Integer integerConverter = new Integer(conversion);
		int integerValue = integerConverter.intValue();
		// The cast keeps only the low 16 bits of the parsed value.
		return (char) integerValue;
	}

	/** Converts a given string to a valid Registry path */
	public static String convertToValidRegistryPath(String registryPath) { return convertToValidRegistryPath(registryPath,false); } 

	public static String convertToValidRegistryPath(String registryPath, boolean oldVersion)
	{
		String delimiters = "/";
		// With returnDelims set, every "/" comes back as its own token and is copied unchanged.
		// Each segment is converted alone, so "a b/1c" gives "a_-32-_b/_-49-_c".
		StringTokenizer tokenizer = new StringTokenizer(registryPath,delimiters,true);
		String validPath = "";
		while (tokenizer.hasMoreTokens())
		{
			String currentToken = tokenizer.nextToken();
			if (currentToken.length() == 1 && delimiters.indexOf(currentToken) != -1) validPath = validPath + currentToken;
			else
			{
				String convertedName = convertToValidXMLElementName(currentToken,oldVersion);
				validPath = validPath + convertedName;
			}
		}
		
		return validPath;
	}

	public static String removeUnderscore(String name){
		// Strips the "__" prefix only when the rest starts with a number, reversing addUnderscore:
		// "__12" gives "12", while "__ab" stays.
		if (		name.startsWith("__") && name.length() > 2
				&&  StringUtil.startsWithNumber(name.substring(2))){	
			return name.substring(2);
		}
		return name;
	}
	
	public static String addUnderscore(String name) {
		if (StringUtil.startsWithNumber(name))
			return "__" + name; //NOI18N				
		return name;
	}
	
	public static String getRegistryFileName(String elementName) {
		// A null name passes through unchanged; otherwise this applies the same prefixing as
		// addUnderscore.
		if(elementName == null) {
			return elementName;
		}
		if (StringUtil.startsWithNumber(elementName) )
			return "__" + elementName; //NOI18N				
		return elementName;
	}
	
}
