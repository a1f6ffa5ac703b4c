package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.jdom.Element;

/** Represents a code chosen from a well-defined set of codes.
 * 
 *  The set of codes is defined by extending this class.
 *  Typically, it is an enum: a sub class with a set of static codes and no constructor.
 *  The code set may also be empty, allowing any code to be created.
 */
public class Code implements Serializable
{
    // ------------------------------------------------------------------------------------------------------------
    // Defines
	
	/*NOTE: FOR ALL SUB CLASSES, YOU MUST DEFINE:
	  public static final <NewClassType> ALL = new <NewClassType>("ALL");
	  No need to override this class, it is just needed as the definition of the type
	*/
	public static final Code ALL = new Code("ALL");

	// ------------------------------------------------------------------------------------------------------------
	// Members
	private String m_code;


    // ------------------------------------------------------------------------------------------------------------
	// Construction

    /** Constructor
     * 
     *  Creates a code.
     * 
     *  @param p_code The code. 
     */
    public Code(String p_code)
    {
        setCode(p_code);
    }

    // ------------------------------------------------------------------------------------------------------------
    // Public Interface

	/** The code
     *
     *  @return The code, as chosen from the set of allowed values.
     */
    public String getCode()
    {
        return m_code;
    }

    /** Is passed object same as this object
     * @param p_obj object to compare with
     * @return true if same
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object p_obj)
    {
        // Equality uses only the code string and ignores the subclass, so instances of different
        // Code subclasses with the same string are equal. The argument is cast to Code.
        return p_obj instanceof Code && this.equals((Code) p_obj);
    }

    /**Is passed object same as this object
     * 
     * @param p_obj object to compare with
     * @return true if same
     */
    public boolean equals(Code p_obj)
    {
        return this.m_code.equals(p_obj.m_code);
    }

    /**Is passed string a code same as this object code
     *
     * @param p_string object to compare with
     * @return true if same
     */
    public boolean equals(String p_string)
    {
        return this.m_code.equals(p_string);
    }

    /**Get object hash code
     * @return hash code
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode()
    {
        // Hashes the same string that equals compares, so equal codes always hash alike.
        return this.m_code.hashCode();
    }

    @Override
    public String toString()
    {
		return m_code;
    }

    // ------------------------------------------------------------------------------------------------------------
	// Implementation


	/**Set member code
     *
     * @param p_code the code
     */
    protected void setCode(String p_code)
    {
        // Protected so subclasses can set the code after construction.
        m_code = p_code;

    }

    /** Get the part of the code that is used to locate the resource text.
     * 
     *  By default, this is the entire code, but it can be overridden.
     * 
     */
    protected String getCodeForTranslation()
    {
        return getCode();
    }

	/** Get the prefix of this enum, used to create the resource message constant.
     *
     *  The constant is prefixed by this string.
     *  Default:
	 *  IN_
     */
    protected String getResourceTextPrefix()
    {
        return "IN_";
    }

    // ------------------------------------------------------------------------------------------------------------
    // Internationalization

    /** The resource text of the code.
     *
     *  It is derived by a constant taken from the resource bundle. The constant is built as follows:
	 *
     *  getResourceTextPrefix() + getCodeForTranslation()
     *
     * @param p_language The language from which to take the resource.
     *
     * @return The corresponding resource text.
     */
    public String getResourceText(UiLanguage p_language) throws PssInternalException
    {
        // The resource key is the prefix plus the translation code, for example "IN_" + "ALL"
        // gives "IN_ALL". This uses the plain lookup rather than the safe one.
        return new UiMessageConstants(p_language).getConstant(getResourceTextPrefix() + getCodeForTranslation());
    }

    
    /** The resource text of the code, taken from the default language, using the safe constant lookup.
     *
     *  It is derived by a constant taken from the resource bundle. The constant is built as follows:
	 *
     *  getResourceTextPrefix() + getCodeForTranslation()
     *
     * @return The corresponding resource text.
     */
    public String getResourceTextSafe() throws PssInternalException
    {
    	return getResourceTextSafe(UiLanguage.DEFAULT);
    }
    
    /** The resource text of the code, using the safe constant lookup.
     *
     *  It is derived by a constant taken from the resource bundle. The constant is built as follows:
	 *
     *  getResourceTextPrefix() + getCodeForTranslation()
     *
     * @param p_language The language from which to take the resource.
     *
     * @return The corresponding resource text.
     */
    public String getResourceTextSafe(UiLanguage p_language) throws PssInternalException
    {
        // Same key as getResourceText, but uses the safe lookup, which printRow and the comparator
        // rely on.
        return new UiMessageConstants(p_language).getConstantSafe(getResourceTextPrefix() + getCodeForTranslation());
    }

    // ------------------------------------------------------------------------------------------------------------
    // XML Handling

    /** Write the codes as an XML rowset, marking the default.
     * 
     *  @param p_out The XML stream.
     *  @param p_language The language for constant translation.
     *  @param p_default A default that, if found in the set, is marked as such.
     *  @param p_set The set of codes to include in the response.
     * 
     */
    public static void printRowset(PrintStream p_out, UiLanguage p_language, Code p_default, Code... p_set) throws PssInternalException
    {
        XmlStreamWriter.printXmlTagStart(p_out, "rowset", null);
        for (Code code : p_set)
        {
            printRow(p_out, p_default, code, p_language);
        }
        XmlStreamWriter.printXmlTagEnd(p_out, "rowset");
    }
    
    /** Return the codes as a rowset element.
     * 
     * @param p_language The language for constant translation.
     * @param p_default A default that, if found in the set, is marked as such.
     * @param p_set The set of codes to include in the response.
     * 
     * @return the rowset element
     * @throws PssInternalException
     */
    public static Element getRowset(UiLanguage p_language, Code p_default, Code... p_set) throws PssInternalException
    {
    	// Writes the rowset as UTF-8 into a memory buffer and parses it back, so the element has
    	// exactly the layout printRowset streams.
    	DynamicBufferOutputStream stream = new DynamicBufferOutputStream();
        printRowset(new EnhancedOutputStream(stream).getUtf8PrintStream(), p_language, p_default, p_set);
        
        return new XmlBuilder(stream.getResultInputStream()).getRoot();
    }

    /** Write the code as an XML row.
     *
     *  Precondition: A rowset tag has been written.
     *
     * @param p_out The XML stream.
     */
    private static void printRow(PrintStream p_out, Code p_default, Code p_code, UiLanguage p_language) throws PssInternalException
    {
        Hashtable<String, String> p_attributes = null;
        // p_default must not be null, because the comparison is called on it. Only the row equal
        // to the default gets default="true".
        if (p_default.equals(p_code))
        {
            p_attributes = new Hashtable<String, String>();
            p_attributes.put("default", "true");
        }

        XmlStreamWriter.printXmlTagStart(p_out, "row", p_attributes);

        // Element names here are upper case ("CODE", "DESCRIPTION"), while toXml writes lower case
        // "code" and "description". Readers must match the case of the method that produced the
        // XML.
        XmlStreamWriter.printXmlTagStart(p_out, EnhancedString.upper("code"), null);
        p_out.print(XmlUtility.xmlEncoder(String.valueOf(p_code.getCode())));
        XmlStreamWriter.printXmlTagEnd(p_out, EnhancedString.upper("code"));

        XmlStreamWriter.printXmlTagStart(p_out, EnhancedString.upper("description"), null);
        p_out.print(XmlUtility.xmlEncoder(String.valueOf(p_code.getResourceTextSafe(p_language))));
        XmlStreamWriter.printXmlTagEnd(p_out, EnhancedString.upper("description"));

        XmlStreamWriter.printXmlTagEnd(p_out, "row");
    }

    /** Return the instance as JDOM Element. Does not write the prolog.
     *
     * @param p_language The language to translate by
     *
     * @return the row element
     * @throws PssInternalException in case of translation failure (Constant not found)
     */
    public Element toXml(UiLanguage p_language) throws PssInternalException
    {
        // Uses getResourceText, not the safe lookup, so a missing constant throws here instead of
        // being written.
        Element row = new Element("row");
        row.addContent(new Element("code").setText(m_code));
		row.addContent(new Element("description").setText(getResourceText(p_language)));
        return row;
    }
}
