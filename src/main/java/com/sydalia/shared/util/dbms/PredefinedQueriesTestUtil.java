/*
 * Command-line tool that runs the predefined queries in the XML files under prePath against a
 * database and records the ones that fail. main reads up to two options, creates outputDir, and
 * then tests either every matching file or a single file given with -F. handleFile walks the
 * database-type elements and their predefined-query children. handleQuery replaces the ~...~
 * placeholders with test values and runs the text through runQuery. Failures accumulate in
 * printString and printErrorElement, and printStringToFile writes them to <name>.sql and
 * <name>_error.xml for each input file.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.TokFileList;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class PredefinedQueriesTestUtil
{
    /**
     * File-name prefix passed with ".xml" to TokFileList; empty by default.
     */
    private String m_starter = "";
    private static final String prePath = "./products/dbms/files/predefined_queries/";
    private static final String outputDir = "queries-test";
    private String m_dbname = null; //if this is null, means no dbname specified
    private String sqlFileName = "";
    private String errorFileName = "";
    /**
     * SQL text of the failed queries for the current input file; emptied between files in
     * testFiles.
     */
    private String printString = "";
    private Element printErrorElement = null;




    public PredefinedQueriesTestUtil(String starter, String dbname)
    {
        m_starter = starter;
        m_dbname = dbname;
    }


    public static void main(String[] args)
    {

        String starter = "";
        String dbname = null;
        String fileName = null;

        if (args != null && args.length > 0)
        {
            // Each option's value is the text after its two-character prefix, e.g. "-Dhsql" gives
            // dbname "hsql"; -F is accepted only as the first argument, and arguments after the
            // second are ignored.
            if (args[0].startsWith("-S")) starter = args[0].substring(2);
            else if (args[0].startsWith("-D")) dbname = args[0].substring(2);
            else if (args[0].startsWith("-F")) fileName = args[0].substring(2);
            else System.out.println("Error: Argument " + args[0] + " is not valid.");

            if (args.length > 1)
            {
                if (args[1].startsWith("-S")) starter = args[1].substring(2);
                else if (args[1].startsWith("-D")) dbname = args[1].substring(2);
                else System.out.println("Error: Argument " + args[1] + " is not valid.");
            }
        }

        PredefinedQueriesTestUtil util = new PredefinedQueriesTestUtil(starter, dbname);

        File dir = new File(outputDir);
        if (!dir.isDirectory()) dir.mkdir();

        //test all files
        if (fileName == null) util.testFiles();
        //test a particular file (fileName)
        else
        {
            File file = new File(prePath + fileName);
            util.handleFile(file);
            // printString keeps the literal "" object until addToPrintString concatenates onto it,
            // so this reference test holds only once a failure was recorded.
            if (util.printString != "") util.printStringToFile();
        }
    }


    //test all files on the prePath directory
    private void testFiles()
    {
        TokFileList fileList = new TokFileList(prePath, m_starter, ".xml");
        File[] files = fileList.fileList();
        for (int i = 0; i < files.length; i++)
        {
            //print inside, one file each time
            if (printString != "")
            {
                printStringToFile();
                printString = "";
                printErrorElement = null;
            }
            handleFile(files[i]);
        }
        // Writes the results of the last file, which the loop above does not reach.
        if (printString != "") printStringToFile();
    }


    private void handleFile(File file)
    {
        //get file name
        String fi = file.getName();
        // Output names come from the text before the first dot, e.g. "pw_queries.xml" gives
        // "pw_queries.sql" and "pw_queries_error.xml"; a name without a dot makes substring throw.
        String subName = fi.substring(0, fi.indexOf("."));
        sqlFileName = subName + ".sql";
        errorFileName = subName + "_error" + ".xml";

        //prepare the output sql and xml file
        File f = new File(outputDir + File.separator + sqlFileName);
        // Old outputs are deleted first so that a file with no failures leaves no stale results
        // behind.
        if (f.exists()) f.delete();
        f = null;
        f = new File(outputDir + File.separator + errorFileName);
        if (f.exists()) f.delete();
        f = null;

        //XML builder for the opened file
        try
        {
            XmlBuilder builder = new XmlBuilder(file);
            Document doc = builder.getDocument();
            Element root = doc.getRootElement();

            List<?> dbTypes = null;
            // Without a dbname every child of the root counts as a database type; otherwise only
            // children with that element name do.
            if (m_dbname == null) dbTypes = root.getChildren();
            else dbTypes = root.getChildren(m_dbname);

            Iterator<?> itor = dbTypes.iterator();
            while (itor.hasNext())
            {
                Element db = (Element)itor.next();
                String dbType = db.getName();

                //get all queries
                List<?> predefinedQueries = db.getChildren("predefined-query");
                Iterator<?> itor2 = predefinedQueries.iterator();
                while (itor2.hasNext())
                {
                    Element query = (Element)itor2.next();
                    handleQuery(query, dbType);

                }
            }
        }
        catch (PssInternalException xmlExp)
        {
            xmlExp.printMessageStackTrace();
        }
    }


    public void handleQuery(Element query, String dbType)
    {
        String queryName = query.getAttributeValue("name");
        String queryText = query.getChild("query-text").getAttributeValue("value");
        queryText = queryText.trim();

        //handle with query texts
        //only select/update/insert/delete/truncate/create queries will be handled.
        if (!queryText.startsWith("select") && !queryText.startsWith("update") && !queryText.startsWith("insert") && !queryText.startsWith("delete") && !queryText.startsWith("truncate") && !queryText.startsWith("create"))
        {
            // The prefix test is case-sensitive, so text that starts with "SELECT" is skipped here
            // as well.
            return;
        }
        //replace the ~...~ placeholders with test values
        while (queryText.indexOf("~") != -1)
        {
            int index = queryText.indexOf("~");
            String subText = queryText.substring(index + 1);
            // nextIndex is relative to subText, so the closing '~' sits at index + 1 + nextIndex;
            // for "a=~id~" index is 2, nextIndex is 2 and toSwitch is "~id~".
            int nextIndex = subText.indexOf("~");
            if (subText.length() > nextIndex + 1 && (subText.charAt(nextIndex + 1) == '-' || subText.charAt(nextIndex + 1) == '_'))
            {
                // A placeholder followed directly by '-' or '_' abandons the whole query.
                return ;
            }

            String toSwitch = queryText.substring(index, index + nextIndex + 2);
            //consider ! operator
            if (queryText.charAt(index - 1) == '!')
            {
                // With a '!' before the placeholder, the span grows by one character on each side;
                // in "a !~x~! b" toSwitch becomes "!~x~!".
                toSwitch = queryText.substring(index - 1, index + nextIndex + 3);
            }
            if (toSwitch.equals("~MULTIPLE_INCLUDE_LIST~") || toSwitch.equals("~MULTIPLE_EXCLUDE_LIST~") || toSwitch.equals("~ADD-CONDITION~") || toSwitch.equals("~condition~"))
            {
                // Conditions become "1 = 1" so the surrounding WHERE stays valid. toSwitch is
                // matched as literal text.
                queryText = queryText.replace(toSwitch, " 1 = 1 ");
            }
            else if (toSwitch.equalsIgnoreCase("~TABLE-NAME~") || toSwitch.equalsIgnoreCase("~VALUE-CLAUSE~") || toSwitch.equalsIgnoreCase("~table~"))
            {
                //not supported for auto test
                return;
            }
            else if (toSwitch.equalsIgnoreCase("~where~") || toSwitch.equalsIgnoreCase("~order_by~") || toSwitch.startsWith("!"))
            {
                // Placeholders marked with '!', and ~where~ and ~order_by~, are removed
                // completely.
                queryText = queryText.replace(toSwitch, "");
            }
            else if (toSwitch.equals("~return_name~"))
            {
                queryText = queryText.replace(toSwitch, "new");
            }
            else
            {
                // Any other placeholder becomes the value 1; replace changes every copy at once,
                // and the loop ends when no '~' is left.
                queryText = queryText.replace(toSwitch, "1");
            }
        }

        //use the query builder
        String connPool = "hsql";
        // Every database type except hsql runs on the pw pool.
        if (!dbType.equals("hsql")) connPool = "pw";

        QueriesBuilder queryBuilder = new QueriesBuilder(connPool, true);
        //deal with queries with multiple statements
        if (queryText.indexOf(";") != -1 && queryText.charAt(queryText.indexOf(";") - 1) != '\'')
        {
            // Text containing ';' not directly preceded by a quote is split into statements named
            // with a 1-based counter, e.g. q1, q2; StringTokenizer drops empty pieces.
            StringTokenizer tokens = new StringTokenizer(queryText, ";");
            int i = 0;
            while (tokens.hasMoreTokens())
            {
                i++;
                String token = tokens.nextToken();
                runQuery(queryName + String.valueOf(i), token, queryBuilder);
            }
        }
        else runQuery(queryName, queryText, queryBuilder);
    }


    private void runQuery(String queryName, String query, QueriesBuilder queryBuilder)
    {
        queryBuilder.addFreeQuery(queryName, query, null);
        try
        {
            Element result = queryBuilder.sendRequestToFocal().getRootElement();
            Element rowset = result.getChild("rowset");
            //error describe.
            Element error = null;
            String code = null;
            // The error element is read from the rowset when the result has one, otherwise from
            // the result root.
            if (rowset != null) error = rowset.getChild("error");
            else error = result.getChild("error");
            code = error.getChildText("code");
            if (code.equals("0")) return;
            else
            {
                String externalDescription = error.getChildText("external-description");
                // Errors whose external description starts with one of these texts count as passes
                // and are not recorded.
                if (externalDescription != null && (externalDescription.startsWith("Integrity constraint violation") ||
                                                    externalDescription.startsWith("Violation of") ||
                                                    externalDescription.startsWith("Attempt to insert null") ||
                                                    externalDescription.startsWith("There is already an object") ||
                                                    externalDescription.startsWith("Syntax error converting datetime from character string")))
                {
                    //a pass
                }
                else addToPrintString(queryName, query, error);
            }
        }
        catch (RetrieverException rExp)
        {
            rExp.printMessageStackTrace();
        }
    }


    /**
     * Appends the failed query as an SQL comment with its name followed by the text ending in ';',
     * and files its error element under a query element in a root that is created on first use.
     */
    private void addToPrintString(String queryName, String queryText, Element error)
    {
        printString = printString + "\n";
        printString = printString + "--" + queryName + "\n\n";
        printString = printString + queryText + ";" + "\n";
        Element query = (new Element("query")).setAttribute("name", queryName);
        // A JDOM element can have only one parent, so it is detached before being added to the new
        // query element.
        error.detach();
        query.addContent(error);
        if (printErrorElement == null) printErrorElement = new Element("root");
        printErrorElement.addContent(query);
    }


    /**
     * Uses the current sqlFileName and errorFileName, so it must run before handleFile starts on
     * the next file.
     */
    private void printStringToFile()
    {
        try
        {
            // Output paths are joined with the platform separator.
            PrintWriter out = new PrintWriter(new FileOutputStream(outputDir + File.separator + sqlFileName));
            out.print(printString);
            out.close();
        }
        catch (FileNotFoundException fileExp)
        {
            System.out.println("Error: can't write license file (" + sqlFileName + ") to output file.");
            // Returning here also skips writing the XML error file.
            return;
        }

        try
        {
            XmlPrinter printer = new XmlPrinter(printErrorElement);
            printer.print(outputDir + File.separator + errorFileName);
        }
        catch (PssInternalException xExp)
        {
            xExp.printMessageStackTrace();
        }
    }


}
