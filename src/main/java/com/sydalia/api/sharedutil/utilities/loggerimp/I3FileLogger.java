/*
 * Gives I3LoggerWrapper one product logger per context name. Each logger is loaded through
 * LogService on first use and kept in a Hashtable keyed by that name.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.Hashtable;

/**
 * Writes each context to the product logger named after it, loaded for the given product,
 * installation, technology and instance.
 */
public class I3FileLogger extends I3LoggerWrapper
{
    private final String m_productCode;
    private final String m_installationCode;
    private final String m_technologyCode;
    private final String m_instanceName;
    private final Hashtable<String, Logger> m_loggers = new Hashtable<String, Logger>();

    public I3FileLogger()
    {
        // The no-argument constructor lets InstanceFactory create the class, and it leaves all
        // four codes null for LogService.
        this(null, null, null, null);
    }

    public I3FileLogger(String productCode, String installationCode, String technologyCode, String instanceName)
    {
        // No fixed logger goes to the superclass, because getLogger is overridden to pick the
        // logger per context.
        super(null);
        m_productCode = productCode;
        m_installationCode = installationCode;
        m_technologyCode = technologyCode;
        m_instanceName = instanceName;
    }

    @Override
    protected Logger getLogger(String context)
    {
        // A null context maps to Logger.DEFAULT_CONTEXT, so it shares the cached logger of that
        // name.
        String name = (context == null) ? com.sydalia.api.sharedutil.utilities.Logger.DEFAULT_CONTEXT : context;
        Logger logger = m_loggers.get(name);
        if (logger == null)
        {
            logger = LogService.loadLogger(name, null, m_productCode, m_installationCode, m_instanceName, m_technologyCode, false, null);
            m_loggers.put(name, logger);
        }
        return logger;
    }
}
