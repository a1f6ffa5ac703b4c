/*
 * Tests setup entries that read the current server alias from handle-server-machine-name and keep
 * their values under keys ending in that alias. Each test gets a fresh dummy process, its
 * parameters and a new Defaults from setUp. It runs one entry through run and then reads back the
 * process parameters or the defaults.
 */
package com.sydalia.infra.setup.components.entries.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The per-server entries of a setup: the values of a server are kept under parameters named after
 * its alias ("handle-server-machine-name"), e.g. "server-machine-port-srv1".
 */
public class ServerEntriesRulesTest
{
    private SetupProcess m_process;
    private SetupParameters m_parameters;
    private Defaults m_defaults;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts with alias srv1 and detected-proxy-id 1; a test that needs other
        // values overwrites these parameters before it runs an entry.
        m_process = new SetupProcessDummy(null);
        m_parameters = m_process.getParameters();
        m_parameters.setParameter("detected-proxy-id", "1");
        m_parameters.setParameter("handle-server-machine-name", "srv1");
        m_defaults = new Defaults();
    }

    @Test
    public void physicalNameIsLowercasedUnderTheServerKey() throws Exception
    {
        m_parameters.setParameter("server-machine-physical-name-srv1", "Srv1.Example.COM");
        // The entry lowercases the whole name and writes it back under the same srv1 key.
        run(new EntryServerNameFix(m_process, "handle", null));
        assertEquals("srv1.example.com", m_parameters.getParameterValue("server-machine-physical-name-srv1", true));
    }

    @Test
    public void portTakesTheServerDefaultThenThePortCarriedToARenamedServer() throws Exception
    {
        // Only a default keyed by srv1 exists at this point, so the entry takes the port 20999
        // from it.
        m_defaults.setDefaultValue("server-machine-port-srv1", 20999);
        run(new EntryServerPort(m_process, "handle", null));
        assertEquals("20999", m_parameters.getParameterValue("server-machine-port-srv1", true));

        // the port validated for srv1 is kept as the plain default when the server is renamed
        m_defaults.setDefaultValue("server-machine-port-", 20888);
        // No default is keyed by srv2, so the port written under srv2 is 20888, from the key that
        // ends in a bare dash, and not 20999 from srv1's key.
        m_parameters.setParameter("handle-server-machine-name", "srv2");
        run(new EntryServerPort(m_process, "handle", null));
        assertEquals("20888", m_parameters.getParameterValue("server-machine-port-srv2", true));
    }

    @Test
    public void windowsAutomaticAuthenticationIsKeptForItsServerWhichMustAnswer() throws Exception
    {
        // This entry needs the main server running in this JVM, unlike the other tests here.
        MainServerTestSupport.start();
        m_parameters.setParameter("detected-proxy-id", "0");
        m_parameters.setParameter("server-machine-windows-automatic-srv1", true);
        try
        {
            // srv1 does not answer in the test environment, so the verification throws, and the
            // message must name the alias.
            run(new EntryServerVerifyConnectionWindowsAutomatic(m_process, "handle", null));
            fail("srv1 does not answer");
        }
        catch (PssInternalException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("srv1"));
        }
        // Even though verification failed, the Windows automatic flag already sits in the defaults
        // under srv1's key.
        assertEquals("true", m_defaults.getParameterValue("server-machine-windows-automatic-srv1"));
    }

    private void run(CollectionEntry entry) throws Exception
    {
        // initPerCurrentRun hands the entry this test's Defaults before invoke runs it; the null
        // arguments and the empty set are all these entries get.
        entry.initPerCurrentRun(null, null, m_defaults, new HashSet<Object>());
        entry.invoke();
    }
}
