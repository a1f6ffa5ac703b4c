/*
 * Answers an IVP request with the report from IVPController, saving a copy first when saving has
 * been switched on. The static file name and history count are set by activateSaveOnIVPRequest and
 * read by saveReport; both are synchronized on the class, so a rotation never sees a half-set
 * configuration.
 */
package com.sydalia.autodiscovery.ivp;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.logger.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Server side of the IVP request: answers with the IVP report. Once activateSaveOnIVPRequest has
 * run, every report is also saved to the report file, the previous ones kept as file.1 (newest)
 * to file.N.
 */
public class IVPServ implements ServerClassInterface
{
    /**
     * A null file name means reports are not saved.
     */
    private static String m_reportFileName = null;
    private static int m_historyFilesNumber = 0;

    public static synchronized void activateSaveOnIVPRequest(String reportFileName, int historyFilesNumber)
    {
        m_reportFileName = reportFileName;
        m_historyFilesNumber = historyFilesNumber;
    }

    public void serverClassFunction(ServerClassDataInterface clientData) throws Exception
    {
        String report = IVPController.getInstance().generateIVPReport();
        // The report is saved before it is sent; saveReport logs its own IOException, so a failed
        // save still lets the client get the report.
        saveReport(report);
        // The client gets the report in the listener session encoding, while the saved file is
        // always written in UTF-8.
        String encoding = ADConfig.getADConfig().getI3ListenerSessionI3Encoding();
        OutputStream out = clientData.getOutputStream();
        out.write(report.getBytes(encoding));
        out.flush();
    }

    /**
     * Writes the report to the report file, shifting the older reports. Does nothing before
     * activateSaveOnIVPRequest.
     */
    public static synchronized void saveReport(String report)
    {
        if (m_reportFileName == null)
        {
            return;
        }
        try
        {
            File reportFile = new File(m_reportFileName);
            // A bare file name has no parent folder, so nothing is created.
            if (reportFile.getParentFile() != null)
            {
                reportFile.getParentFile().mkdirs();
            }
            // Example with 3 history files: .3 is deleted, .2 becomes .3, .1 becomes .2, and the
            // current report becomes .1 before the new one is written; with 0, the report file is
            // simply overwritten.
            new File(m_reportFileName + "." + m_historyFilesNumber).delete();
            for (int i = m_historyFilesNumber - 1; i >= 1; i--)
            {
                new File(m_reportFileName + "." + i).renameTo(new File(m_reportFileName + "." + (i + 1)));
            }
            if (m_historyFilesNumber > 0)
            {
                reportFile.renameTo(new File(m_reportFileName + ".1"));
            }
            // try-with-resources closes the stream even when the write fails.
            try (OutputStream out = new FileOutputStream(reportFile))
            {
                out.write(report.getBytes("UTF-8"));
            }
        }
        catch (IOException e)
        {
            // IOException is logged and not rethrown, so serverClassFunction goes on to answer the
            // client.
            ADLogger.focalLogger.log(Level.WARNING, ADLogger.NO_RESOURCE, "Unable to save the IVP report to " + m_reportFileName, null, e);
        }
    }
}
