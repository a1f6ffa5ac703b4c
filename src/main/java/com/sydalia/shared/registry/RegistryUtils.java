package com.sydalia.shared.registry;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Helpers that delete registry files under their lock, and that encode names which are not valid
 * XML element names into valid ones that can be decoded back.
 */
public class RegistryUtils {


  static final String DIGITS = "0123456789";

  /**
   * A name starting with one of these gets its first character encoded, even though that character
   * is allowed elsewhere.
   */
  public static final String INVALID_AS_FIRST_CHARACTER = DIGITS + "-.";

  static final String LOWERCASE_ALPHABET = "abcdefghijklmnopqrstuvwxyz";



  static final String UPPERCASE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

 

  /**

  * The characters that are legal in an old registry node's name without

  * conversion.

  */

  static final String VALID_XML_ELEMENT_NAME_CHARACTERS =

  LOWERCASE_ALPHABET + UPPERCASE_ALPHABET + DIGITS + "-._";



  // Characters used in the conversion process.

  static final String START_CONVERSION_MARK = "_-";

  /**
   * An encoded character reads "_-" + decimal code + "-_". For example, '&' (code 38) becomes
   * "_-38-_".
   */
  static final String END_CONVERSION_MARK = "-_";

 

  public static final String REAL_NAME_ATTRIBUTE = "real-name";
  /**
   * Recursively deletes a directory and its content, or a single file.
   * Files are deleted under their lock.
   */
  public static boolean directoryDeleter(File dir) throws PssInternalException
  {
    // listFiles returns null for a plain file or for a directory that cannot be listed.
    File[] ChildrenFileList = dir.listFiles();
    /*
     *If this was called for a file, or the directory could not be listed
     */
    if(ChildrenFileList == null ){
      try{
        if(dir.isFile()){
          String Filename=dir.getAbsolutePath();
          SafeFile s;
          s=LockingEngine.get(Filename);
          // Files are deleted through their SafeFile lock. Any failure in this branch returns
          // false rather than throwing.
          return deleteFile(s);
        }
        else if(!dir.delete()){
          // This is thrown inside the try and caught by it, so an undeletable entry returns false.
          throw new InfraException(null, "Cannot delete directory/file . Path is " +dir.getAbsolutePath());
        }
      }
      catch(Exception e){
        return false;
      }
     dir=null;
     return true;
    }
    else{
      int numOfChildren=ChildrenFileList.length;
      if (numOfChildren!=0){
        for (int i=0; i < numOfChildren;){
          try{
            // A child failing with InfraException stops the walk and returns false. Children
            // already removed stay removed, and a false return from a child does not stop the
            // walk.
            directoryDeleter(ChildrenFileList[i]);
            i++;
          }
          catch(InfraException e){
            return false;
          }
        }
      }
      if(dir.isFile()){
        String Filename=dir.getAbsolutePath();
        SafeFile s;
        try{
          s=LockingEngine.get(Filename);
          return deleteFile(s);
        }
        catch(Exception ex){
          return false;
        }
      }
      else if(dir.delete()){
        dir=null;
        return true;
      }
      else{
        // The directory is deleted only after its children. If it still cannot be deleted, this
        // throws instead of returning false.
        throw new InfraException(null, "Error in directoryDeleter : can't delete file/directory .");
      }
    }
  }


  /*
   * Writes rootElement to the file while holding its lock.
   * emptyOutputer is not used.
   */
  public static void writeFile(SafeFile file,Element rootElement,boolean emptyOutputer) throws Exception
  {
    // Synchronizing on the SafeFile serializes threads in this process. The file lock is taken
    // inside that block and always released in finally.
    synchronized (file)
    {
      file.lock();

      try {

        FileOutputStream fos=new FileOutputStream(file);
        try {
          new XmlPrinter(rootElement).print(fos);
          fos.flush();
        } finally {
          fos.close();
        }
      }catch(Exception ex){
        throw ex;
      }finally {
        file.unLock();
      }
    }
  }


  protected static boolean deleteFile(SafeFile file) throws Exception
  {
    synchronized (file)
    {
      file.lock();
      try { return file.delete(); }
      catch (Exception ex) { throw ex; }
      finally { file.unLock(); }
    }
  }


  protected static Document readFile(SafeFile file) throws Exception {
    synchronized(file) {
      file.lock();
      try {
        return new XmlBuilder(file.getAbsolutePath()).getDocument();
      }
      catch (Exception ex) { throw ex;}
      finally { file.unLock();}
    }
  }

  public static void deleteDirContent(File Dir) throws PssInternalException{
    File[] files2Delete = null;
    files2Delete = Dir.listFiles();
    // Dir must be an existing, listable directory. Only direct children are deleted, and the first
    // failure throws with earlier files already gone.
    int numOfFiles2Delete = files2Delete.length;
    for (int i =0; i < numOfFiles2Delete; i++) {
      if (!files2Delete[i].delete())
        throw new InfraException(null, "Recovery Error: fail to delete old registry temporary file !!");
    }
  }



 

  /**

  * Return whether or not a name has already been coded as a valid

  * XML element name.

  */

  public static boolean isElementNameconverted(String name) {

  // Only the first occurrence of each mark is compared, so "x-_y_-" counts as not converted.
  int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);

  int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK);



  if (startOfConversionOffset != -1 &&

  endOfConversionOffset != -1 &&

  startOfConversionOffset < endOfConversionOffset) {



  return true;



  }



  return false;

  }

  public static String convertToValidXMLElementName(String name) {



  return convertToValidXMLElementName(name, false);



  }

  /**

  * This routine checks a string to see if it's valid as an Xml element name.

  * If it is not, it codes the it in such a way that it becomes traceable in

  * the future.

  * @param name The string to check (e.g., "My&Name<For>An!Element")

  * @returns The converted valid element name (e.g.,

  * "My_-38-_Name_-60-_For_-62-_An_-33-_Element")

  */

  public static String convertToValidXMLElementName(String name, boolean oldVersion) {



  int offset=0;

 

  // remove underscore prefix for old convertion versions.

  if (oldVersion) {

  // With oldVersion, a "__" prefix is stripped first, so "__5x" is encoded from "5x" as "_-53-_x".
  name = removeUnderscore(name);

  }



 

  // Worked example: "1a" becomes "_-49-_a", because a digit may not come first.
  while (offset < name.length()) {

  char currentChar = name.charAt(offset);

 

  // Encode the character as its numerical representation

  // between the conversion marks.

  if ((VALID_XML_ELEMENT_NAME_CHARACTERS.indexOf(currentChar)==-1) || ((offset==0) && (INVALID_AS_FIRST_CHARACTER.indexOf(name.charAt(0))!=-1)))

  {

  String convertedRepresentation = convertInvalidCharacter(name.charAt(offset));

  String suffix = null;



 

  if (name.length()>offset + 1) {

  suffix = name.substring(offset + 1);

  }



 

  name = name.substring(0,offset) + START_CONVERSION_MARK + convertedRepresentation + END_CONVERSION_MARK;

  if (suffix != null) {

  name = name + suffix;

  }



 

  // Skips the text just inserted. For "a&b" at offset 1 this adds 2 + 2 + 2, landing on 'b' at
  // offset 7 of "a_-38-_b".
  offset += START_CONVERSION_MARK.length() + convertedRepresentation.length() + END_CONVERSION_MARK.length();

  }



 

  else {

  // If the current character is valid, then continue

  // to read the next character in the current string.



 

  offset++;

  }



 

  }



 

  return name;

  }



 

  /**

  * Converts an invalid XML character to a form that can be traced back

  * to the original character.

  * @param characterToConvert The character to convert (e.g., '&')

  * @returns The converted representation "38"

  */

  private static String convertInvalidCharacter(char characterToConvert) {



 

  // Retrieve the numerical representation of that character.

  int numericalRepresentation = characterToConvert;



 

  // Convert the numerical reprentation to a String.

  Integer integerConverter = new Integer(numericalRepresentation);

  // The decimal code uses as many digits as needed: '!' gives "33", and 'é' gives "233".
  String numericalRepresentationAsString = integerConverter.toString();



 

  return numericalRepresentationAsString;



 

  }



 

  /**

  * Checks a string to see if it contains an embedded invalid character,

  * which means that the string has already been converted to a valid XML

  * element name.  If so, return the original string.

  * @param name The string to reverse-check (e.g.,

  * "My_-38-_Name_-60-_For_-62-_An_-33-_Element")

  * @returns The previously converted name (e.g., "My&Name<For>An!Element")

  */

  public static String convertToRealXMLElementName(String name) {



 

  // Each pass replaces the first marked code and rescans, so "a_-38-_b_-33-_" becomes "a&b!".
  int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);

  int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK, startOfConversionOffset + START_CONVERSION_MARK.length());



 

  // This is the case when the name contains at least one Invalid XML element name

  // character that was transformed to its numerical representation by

  // convertToValidXMLElementName.  (i.e., the start/end conversion marks were found.)

  while (startOfConversionOffset != -1 &&

  endOfConversionOffset != -1 &&

  startOfConversionOffset < endOfConversionOffset) {



 

  // Text between the marks that is not a number makes the parse throw NumberFormatException.
  String convertedValue = name.substring(startOfConversionOffset+START_CONVERSION_MARK.length(), endOfConversionOffset);



 

  // Retrieve the original character, having found the numerical representation

  // of its ASCII code between the start and end conversion marks.

  char originalCharacter = restoreToOriginalCharacter(convertedValue);



 

  String suffix = null;

 

  if (name.length() > endOfConversionOffset + END_CONVERSION_MARK.length()) {

  suffix = name.substring(endOfConversionOffset + END_CONVERSION_MARK.length());

  }



 

  name = name.substring(0,startOfConversionOffset) + originalCharacter;

  if (suffix != null) {

  name = name + suffix;

  }



 

  startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);

  endOfConversionOffset = name.indexOf(END_CONVERSION_MARK, startOfConversionOffset + START_CONVERSION_MARK.length());

  }



 

  return name;

  }



 

  /**

  * This helper function transforms a coded version of a character

  * back into that character (e.g., '38' into '&').

  */



 

  private static char restoreToOriginalCharacter(String converstion) {

  char originalCharacter;



 

  // Parse the numerical representation.

  Integer integerConverter = new Integer(converstion);

  // Get the int value.

  int integerValue = integerConverter.intValue();



 

  // Cast that integer to a char, which will get us back to the original ASCII value

  // for that character.

  originalCharacter = (char)integerValue;



 

  // Return the original ASCII character.

  return originalCharacter;

  }



 

  /**

  * This routine checks a string to see if it's a valid registry path.

  * If it is not, it codes it in such a way that it becomes traceable in

  * the future.

  * @param name The string to check (e.g., "My&Registry<Path>/Elements!")

  * @returns The converted valid registry path name (e.g.,

  * "My_-38-_Registry_-60-_Path_-62-_/Elements_-33-_")

  */

  public static String convertToValidRegistryPath(String registryPath) {



 

  return convertToValidRegistryPath(registryPath, false);



 

  }

 

 

  public static String convertToValidRegistryPath(String registryPath, boolean oldVersion) {



 

  String delimiters = "/";

  // returnDelims is true, so each "/" comes back as its own token and is kept. Only the segments
  // between separators are encoded, so "a/1b" becomes "a/_-49-_b".
  StringTokenizer tokenizer = new StringTokenizer(registryPath, delimiters, true);

  String validPath = "";

 

  while (tokenizer.hasMoreTokens()) {



 

  String currentToken = tokenizer.nextToken();



 

  if (currentToken.length()==1 && delimiters.indexOf(currentToken)!=-1) {

  validPath = validPath + currentToken;

  }

  else {

  validPath = validPath + convertToValidXMLElementName(currentToken,oldVersion);

  }

  }

  return validPath;

  }



 

  public static String removeUnderscore(String name) {

  // The prefix is stripped only when the rest starts with a number by StringUtil.startsWithNumber,
  // so "__x" is left as is.
  if (name.startsWith("__") && name.length()>2 && StringUtil.startsWithNumber(name.substring(2)))

  return name.substring(2);

  else

  return name;

  }



 

  public static String addUnderscore(String name) {

  // The inverse of removeUnderscore for names that StringUtil.startsWithNumber accepts.
  if (StringUtil.startsWithNumber(name))

  return "__" + name;

  else

  return name;

  }


  /**
   * This method checks if the name of the element starts with a number. If yes
   * then we will put two underscores at the beginning of the name.
   * @param name String
   * @return String
   */
  public static String getRegistryFileName(String name) {
    // A null name passes through unchanged.
    if(name==null){
      return name;
    }
    if (StringUtil.startsWithNumber(name)){
      return "__" + name;
    }
    else{
      return name;
    }
  }

}
