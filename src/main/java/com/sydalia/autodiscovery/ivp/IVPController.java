/*
 * Holds a single shared list of IVP parts set through setManagers and builds the IVP report from
 * them. generateIVPReport calls generateIVPMessages, which asks each part in turn, and then counts
 * the problems.
 */
package com.sydalia.autodiscovery.ivp;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gathers the IVP messages of the registered parts of AD into a report.
 */
public class IVPController
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static IVPController m_instance = new IVPController();

    /**
     * Starts empty, so a report made before setManagers has zero messages.
     */
    private IVPSupportable[] m_managers = new IVPSupportable[0];

    private IVPController()
    {
    }

    public static IVPController getInstance()
    {
        return m_instance;
    }

    public synchronized void setManagers(IVPSupportable[] managers)
    {
        // A null array becomes an empty one, which keeps the loop in generateIVPMessages free of
        // null checks.
        m_managers = (managers != null) ? managers : new IVPSupportable[0];
    }

    /**
     * Asks every registered part for its messages. A part that fails is skipped and logged.
     */
    public synchronized List<IVPMessage> generateIVPMessages()
    {
        List<IVPMessage> messages = new ArrayList<IVPMessage>();
        // Messages keep the order of the parts in the array.
        for (int i = 0; i < m_managers.length; i++)
        {
            try
            {
                List<IVPMessage> managerMessages = m_managers[i].generateIVPMessages();
                if (managerMessages != null)
                {
                    messages.addAll(managerMessages);
                }
            }
            catch (RuntimeException e)
            {
                // Only RuntimeException is caught, so one failing part does not lose the messages
                // of the others.
                ADLogger.focalLogger.log(Level.WARNING, ADLogger.NO_RESOURCE, "IVP messages of " + m_managers[i]
                    + " could not be generated", null, e);
            }
        }
        return messages;
    }

    /**
     * @return the report text: a header, then every message
     */
    public String generateIVPReport()
    {
        List<IVPMessage> messages = generateIVPMessages();
        // Example: three messages, one of them a problem, give the header "3 messages, 1
        // problems".
        int problems = 0;
        StringBuffer body = new StringBuffer();
        for (IVPMessage message : messages)
        {
            body.append(message).append("\n");
            if (message.isProblem())
            {
                problems++;
            }
        }
        return "Auto-Discovery IVP report, " + new Date() + "\n" + messages.size() + " messages, " + problems
            + " problems\n\n" + body;
    }
}
