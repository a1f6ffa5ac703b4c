package com.sydalia.shared.logger;

import com.belderex.util.logging.LogRecord;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom.Element;

/**
 * Product specific log record.
 */
public class PssLogRecord extends LogRecord {
    /**
     * Records built from a plain message keep "-1", so ResourceIDFilter, which keys on logger name
     * plus this id, counts all of them from one logger under a single key.
     */
    protected String messageId = "-1";
    protected boolean useFilter = true;
    protected String threadName = null;
    protected String moreData = null;
    protected ProductDataHolder pdh = null;
    /**
     * Stays 0 until set or offset; TraceFormatter prints it as a date either way.
     */
    protected long i3commontime;

    private int hashcode = 0;
    private int filterGlobalcode = 0;

    private String fileList;
    private static final String EMPTY_VAL = "";

    /**
     * Constructor
     *
     * @param level log message level
     * @param message log message
     */
    public PssLogRecord(com.belderex.util.logging.Level level, String message) {
        super(level, message);
    }

    /**
     * Constructor
     *
     * @param level log message level
     * @param messageConteiner bundle class
     */
    public PssLogRecord(com.belderex.util.logging.Level level, LogResource messageConteiner) {
        super(level, messageConteiner.getMessage());
        messageId = messageConteiner.getID();
    }

    /**
     * This method overrides the standard hashCode implementation found in java.lang.Object.
     * It can be used to filter duplicate or same messages from the log files. The below used
     * hash-code calculation is easy and cheap. It can probably be enhanced.
     *
     * @return a hash-code generated from the essential parts of class.
     */
    public int hashCode() {

        // Zero means "not computed yet". The value is cached after the first call, so it reflects
        // the message and stack trace as they were at that moment.
        if (hashcode == 0) {
            StringBuffer sb = new StringBuffer();

            // Parameters are left out here, unlike getFilterGlobalCode.
            if (super.getThrown() != null) {
                sb.append(super.getMessage());
                sb.append(super.getThrownStackTrace());
            } else
                sb.append(super.getMessage());

            hashcode = sb.toString().hashCode();
        }

        return hashcode;
    }

    /**
     * Set filter usage
     * @param _useFilter
     */
    public void setUseFilter(boolean _useFilter) {
        useFilter = _useFilter;
    }

    /**
     * Get filter usage
     * @return
     */
    public boolean useFilter() {
        return useFilter;
    }

    /**
     * Set file list
     * @param FileList
     */
    public void setFileList(String FileList) {
        fileList = FileList;
    }

    /**
     * Get file list
     * @return
     */
    public String getFileList() {
        // Never returns null; an unset list reads as an empty string.
        if (fileList != null)
            return  fileList;
        else
            return  EMPTY_VAL;
    }

    /**
     * Set thread name
     * @param ThreadName
     */
    public void setThreadName(String ThreadName) {
        threadName = ThreadName;
    }

    /**
     * Get thread name
     * @return
     */
    public String getThreadName() {
        return threadName;
    }

    /**
     * Set more data
     * @param _moreData
     */
    public void setMore(String _moreData) {
        moreData = _moreData;
    }

    /**
     * Get more data
     * @return
     */
    public String getMore() {
        return moreData;
    }


    public void setI3commonTime(long i3commonTime) {
        this.i3commontime = i3commonTime;
    }

    public long getI3commonTime() {
        return this.i3commontime;
    }

    public void addI3commonTimeOffset(long i3commonTimeOffset) {
        // Replaces any earlier value with the event time plus the offset, e.g. millis 1000 and
        // offset 250 give 1250.
        this.i3commontime = this.getMillis() + i3commonTimeOffset;
    }


    /**
     * Get message id
     * @return
     */
    public String getMessageID() {
        return messageId;
    }

    
    public void setProductDataHolder(String serverName, String localServerName,
            String productCode, String installationCode, String instanceName,
            String technologyCode) {
        this.pdh = new ProductDataHolder(serverName, localServerName,
                productCode, installationCode, instanceName, technologyCode);
    }

    public void setProductDataHolder(ProductDataHolder _pdh) {
        this.pdh = _pdh;
    }

    public ProductDataHolder getProductDataHolder() {
        return this.pdh;
    }

    /**
     * Used for Filter. Includes all parameters
     * @return
     */
    public int getFilterGlobalCode() {
        // Cached like hashCode, but parameters are included, so records that differ only in their
        // parameters get different codes.
        if (filterGlobalcode == 0) {
            StringBuffer sb = new StringBuffer();

            if (super.getThrown() != null) {
                sb.append(super.getMessage());
                sb.append(super.getThrownStackTrace());
                addParameters(sb);
            } else {
                sb.append(super.getMessage());
                addParameters(sb);
            }

            filterGlobalcode = sb.toString().hashCode();
        }

        return filterGlobalcode;
    }


    /**
     * Does nothing when there is no parameter array.
     */
    private void addParameters(StringBuffer buf) {
        int index;

        // Log parameters
        if (getParameters() == null)
            return;

        for (index = 0; index < getParameters().length; index++) {
            // Elements are printed as XML, Throwables as a full stack trace, and anything else via
            // String.valueOf, so a null parameter adds "null".
            if (getParameters()[index] instanceof Element)
                buf.append(new XmlPrinter((Element)getParameters()[index]).toString());
            else if (getParameters()[index] instanceof Throwable) {
                StringWriter stringWriter = new StringWriter();
                ((Throwable)getParameters()[index]).printStackTrace(new PrintWriter(stringWriter));
                buf.append(stringWriter.toString());
            }
            else
                buf.append(getParameters()[index]);
        }
    }
}
