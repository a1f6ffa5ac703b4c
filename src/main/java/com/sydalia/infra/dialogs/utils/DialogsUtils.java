/*
 * Static helpers for dialog XML and values. The rowsets helpers read error codes and affected-row
 * counts from a response whose root has an error/code child and rowset children. Other helpers
 * load XML from a file or from every .xml file in a directory, pack a dotted IPv4 string into a
 * long, map name/value parameter elements into a table, flag wildcard rule values, and double
 * single quotes.
 */
package com.sydalia.infra.dialogs.utils;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public final class DialogsUtils {

    private DialogsUtils() {
    }

    /**
     * getAffectedRows: reading the number of affected rows of the given rowset
     * 
     * @param rowset
     */
    public static int getAffectedRows(Element rowset) {
        // Throws NullPointerException if rowset-info is absent and NumberFormatException if the
        // count is not an integer.
        String affectedRows = rowset.getChild("rowset-info").getChildText(
                "affected-rows");
        return Integer.parseInt(affectedRows);
    }

    /**
     * Checks the root's own code first, then each rowset's, and returns true at the first code
     * whose text is not exactly "0", so "00" also counts as an error. With no rowsets, only the
     * root code decides.
     */
    public static boolean checkErrorCodesExistence(Document doc)
            throws PssInternalException {
        String errorCode = null;
        Element rowsets = doc.getRootElement();
        ListIterator iterator;
        List<?> rowsetList;

        // get the error code from the main element rowsets
        try {
            // A missing error or code element surfaces as NullPointerException, which is turned
            // into an InfraException.
            errorCode = rowsets.getChild("error").getChild("code").getText();
        } catch (NullPointerException e) {
            throw new InfraException(e, "Invalid XML element: rowsets");
        }
        // if the error code is not 0 - problem error code in the rowsets
        if (errorCode.compareTo("0") != 0)
            return true;

        // check if there are some problem in the rowset's of rowsets
        rowsetList = rowsets.getChildren("rowset");
        iterator = rowsetList.listIterator();
        while (iterator.hasNext()) {
            try {
                errorCode = ((Element) iterator.next()).getChild("error")
                        .getChild("code").getText();
            }
            catch (NullPointerException e) {
                throw new InfraException(e, "Invalid XML element: rowset");
            }
            if (errorCode.compareTo("0") != 0)
                return true;
        }
        return false; // no problem
    }

    /**
     * Returns false as soon as any rowset reports exactly "0" affected rows, otherwise true,
     * including when there are no rowsets. For example, counts 3 and 0 give false.
     */
    public static boolean checkIfActionDone(Document doc)
            throws PssInternalException {
        Element rowsets = doc.getRootElement();
        ListIterator iterator = rowsets.getChildren("rowset").listIterator();
        String affected;
        while (iterator.hasNext()) {
            try {
                affected = ((Element) iterator.next()).getChild("rowset-info")
                        .getChild("affected-rows").getText();
            }
            catch (NullPointerException e) {
                throw new InfraException(e, "Invalid XML element: rowset");
            }
            if (affected.compareTo("0") == 0)
                return false;
        }
        return true;
    }

    /**
     * @param XmlDoc
     *            - the xml doc to print
     * @param lineDown
     *            - unused
     * @return - the document as a string
     */
    public static String printXmlDoc(Document XmlDoc, boolean lineDown) {
        // lineDown is ignored; the output depends only on XmlPrinter.
        return new XmlPrinter(XmlDoc).toString();
    }

    /**
     * Returns the xml document that represents the file
     * 
     * @param fileName
     *            , the system absolute file name
     * @return Document xmlDocument
     * @throws PssInternalException
     */
    public static Document getDocumentFromFile(String fileName)
            throws PssInternalException {

        File xmlFile = new File(fileName);
        Document response = null;

        // Checking existence first gives a missing file its own message instead of a parser error.
        if (xmlFile.exists()) {
            try {
                response = new XmlBuilder(fileName).getDocument();
            }
            catch (PssInternalException e) {
                throw new InfraException(
                        e,
                        "An error occurred while building an XML document from the file: "
                                + xmlFile.getPath());
            }
        }
        else {
            throw new InfraException(null,
                    "The following file does not exist: " + xmlFile.getPath());
        }

        return response;
    }

    public static List<Element> getXmlElementsInDirectory(String directoryName)
            throws PssInternalException {
        File directory = new File(directoryName);
        // listFiles returns null when the path is not a readable directory, which is reported as
        // an InfraException.
        File[] files = directory.listFiles();

        if (files == null) {
            throw new InfraException(
                    null,
                    "An error occurred while building an XML document from the file:  (directory) "
                            + directoryName);
        }

        LinkedList<Element> elements = new LinkedList<Element>();

        for (int i = 0; i < files.length; i++) {
            // Only names ending exactly in lowercase ".xml" are parsed, in whatever order
            // listFiles returns.
            if (files[i].getName().endsWith(".xml")) {
                Document elementDocument;
                try {
                    elementDocument = new XmlBuilder(
                            files[i].getAbsolutePath()).getDocument();
                }
                catch (PssInternalException e) {
                    throw new InfraException(
                            e,
                            "An error occurred while building an XML document from the file: "
                                    + files[i].getPath());
                }

                // Detaching the root frees it from its document, so callers can add it to another
                // parent without a JDOM parent conflict.
                Element element = elementDocument.detachRootElement();
                elements.add(element);
            }

        }
        return elements;
    }

    public static long convertIpToLong(String s) throws ParseException {
        long num = 0;
        StringTokenizer st = new StringTokenizer(s, ".");
        String octetString = null;
        long octet = 0;
        // Shifts of 24, 16, 8 and 0 consume exactly four tokens.
        for (int shift = 24; shift >= 0; shift -= 8) {
            try {
                octetString = st.nextToken();
                octet = Long.valueOf(octetString).longValue();
            }
            // If there are no more tokens, or conversion to long fails (or any
            // other exception occurs) then throw ParseException.
            catch (Exception e) {
                throw new ParseException(s, 0);
            }
            if ((octet < 0) || (octet > 255))
                throw new ParseException(s, 0);
            // Using long keeps octets above 127 in the top byte from turning negative, so results
            // range from 0 to 4294967295.
            num |= octet << shift;
        }
        // If there are more tokens in list, then throw ParseException
        if (st.hasMoreTokens())
            throw new ParseException(s, 0);
        return num;
    }

    /**
     * Maps each element's name attribute to its value attribute, and a repeated name keeps its
     * last value. Hashtable rejects nulls, so an element missing either attribute throws
     * NullPointerException.
     */
    public static Hashtable<String, String> initPropery(List<?> paramList) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (int i = 0; i < paramList.size(); i++) {
            params.put(
                    ((Element) paramList.get(i)).getAttributeValue("name"),
                    ((Element) paramList.get(i)).getAttributeValue("value"));
        }

        return params;
    }

    /**
     * 
     * This method checks if the givin String is regular expression or not
     * Looking for the following chars: "%", "*", "_"
     * 
     * @param rule
     * @return 1 - for non regular expression 2 - for regular expression
     */
    public static int isRegExp(String rule) {

        // Any one of "%", "*" or "_" makes the result 2; for example, "ab_c" gives 2 and "abc"
        // gives 1.
        if ((rule.indexOf("%") == -1) && (rule.indexOf("*") == -1)
                && (rule.indexOf("_") == -1))
            return 1;
        return 2;

    }

    /**
     * 
     * This method adds a "value2" parameter telling whether the rule's
     * "value1" is a regular expression or not
     * 
     * @param parametersElm
     */

    public static void addRegExpModParameter(Element parametersElm) {
        Element paramElm = null;

        // Only the first child named value1 is used, because the loop breaks once it is found.
        ListIterator paramListIterator = parametersElm.getChildren()
                .listIterator();
        while (paramListIterator.hasNext()) {
            Element ruleParamElm = (Element) paramListIterator.next();
            // A child without a name attribute makes getAttributeValue return null, and compareTo
            // then throws NullPointerException.
            if (ruleParamElm.getAttributeValue("name").compareTo("value1") == 0) {
                String ruleStr = ruleParamElm.getAttributeValue("value");
                paramElm = new Element("parameter").setAttribute("name",
                        "value2");
                paramElm.setAttribute("value", String.valueOf(isRegExp(ruleStr)));
                break;
            }
        }
        // When no value1 exists nothing is added; otherwise value2 is appended as the last child.
        if (paramElm != null) {
            parametersElm.addContent(paramElm);
        }
    }

    /*
     * This method multiply the signle quot
     */
    public static String multipleQuot(String str) {
        // Doubles each lone single quote and leaves existing pairs alone, so "it's" becomes
        // "it''s" and "a''b" stays unchanged.
        StringBuffer sb = new StringBuffer(str);
        // Scanning starts at the first quote; with none, the text comes back unchanged.
        int index = str.indexOf("'");
        if (index != -1) {
            char tmp;
            for (int i = index; i < sb.length(); i++) {
                tmp = sb.charAt(i);
                if (tmp == '\'') {
                    // A quote in the last position has no next character to inspect, so it is
                    // always doubled.
                    if ((i + 1) == sb.length()) {
                        // The insert pushes the original quote to i+1; the extra increment, plus
                        // the loop's own, moves past both quotes.
                        sb.insert(i, '\'');
                        i++;
                    }
                    else {
                        // An existing pair is stepped over as a unit so it is not doubled again.
                        if (sb.charAt(i + 1) == '\'')
                            i++;
                        else {
                            sb.insert(i, '\'');
                            i++;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

}
