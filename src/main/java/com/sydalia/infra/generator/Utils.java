/*
 * Static helpers for the generator scripts: running SQL through a QueriesBuilder request, reading
 * a single value, finding the next five-digit suffix for generated names, copying database files
 * aside and checking that the server responds. updateQuery underlies selectQuery, which
 * getMaxGenerated builds on.
 */
package com.sydalia.infra.generator;

import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;

import org.jdom.Element;

/**
 * Util scripts class
 */
public class Utils {

    /**
     * Sends the statement as one free query labelled "generator" on the pool's connection. The
     * answer is passed to XmlAnswer.checkNoErrorAllLevels before its root is returned.
     */
    public static Element updateQuery(String query) throws Exception {
        QueriesBuilder builder = new QueriesBuilder(I3DbQuery.getPoolName(), true);
        builder.addFreeQuery("generator", query, null);
        Element result = builder.sendRequestToFocal().getRootElement();
        XmlAnswer.checkNoErrorAllLevels(result);
        return result;
    }

    /**
     * Reads the first column of the first row. With no rowset or no row, getChild returns null and
     * the next call throws NullPointerException.
     */
    public static String selectQuery(String query) throws Exception {
        Element result = updateQuery(query);

        Element element = result.getChild("rowset");
        element = element.getChild("row");
        element = (Element) element.getChildren().get(0);

        return element.getText();
    }

    /**
     * Finds the largest value starting with prefix and an underscore and returns the next number
     * padded to five digits. With prefix "GEN" and max "GEN_00041", the text after the
     * four-character prefix and underscore parses as 41, giving "000042" trimmed to "00042". An
     * empty max returns "00001".
     */
    public static String getMaxGenerated(String table, String columnName, String prefix) throws Exception {
        String max = selectQuery("select max(" + columnName + ") max_col from " + table + " where " + columnName + " like '" + prefix + "_%'");
        if (max.length() == 0) {
            return "00001";
        }
        int result = Integer.parseInt(max.substring(prefix.length() + 1)) + 1;
        String str = "0000" + Integer.toString(result);
        str = str.substring(str.length() - 5);
        return str;
    }

    /**
     * One time-stamped suffix is shared by every copy. The two script files are always copied,
     * while log and data files are copied only if present. All paths are relative to the working
     * directory.
     */
    public static void backupDb() throws Exception {
        String extention = EnhancedFile.getDateForFileName();
        new LocalFilesUtility().copyFile("./products/i3fp/main/db/main.script", "psin_instance_generator/backup_main.script_" + extention);
        String mainLog = "./products/i3fp/main/db/main.log";
        if (new File(mainLog).exists()) {
            new LocalFilesUtility().copyFile(mainLog, "psin_instance_generator/backup_main.log_" + extention);
        }
        String mainData = "./products/i3fp/main/db/main.data";
        if (new File(mainData).exists()) {
            new LocalFilesUtility().copyFile(mainData, "psin_instance_generator/backup_main.data_" + extention);
        }
        new LocalFilesUtility().copyFile("./products/i3fp/db/infra.script", "psin_instance_generator/backup_infra.script_" + extention);
        String infraLog = "./products/i3fp/db/infra.log";
        if (new File(infraLog).exists()) {
            new LocalFilesUtility().copyFile(infraLog, "psin_instance_generator/backup_infra.log_" + extention);
        }
        String infraData = "./products/i3fp/db/infra.data";
        if (new File(infraData).exists()) {
            new LocalFilesUtility().copyFile(infraData, "psin_instance_generator/backup_infra.data_" + extention);
        }
    }

    public static void verifyI3fpUp() throws Exception {
        new Verifier().verifyI3FP();
    }
}
