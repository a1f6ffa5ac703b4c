/*
 * Writes default Insight registry settings for one host by copying XML default files into nodes
 * under that host's registry path, through the host's proxy. Both public entry points first run
 * globalDefaults, which creates the host directory and fills the general, ipc and collector nodes,
 * and then add technology-specific nodes. The general file chosen depends on whether the server's
 * OS flavor is Unix.
 */
package com.sydalia.insight.setup.components;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;

public class InsightRegistryDefaults
{
  private DbServer m_server;
  /**
   * Registry root for the host. For example, a server named db01 gives
   * /registry/products/insight/hosts/db01, and every node written here sits below it.
   */
  private String m_registryPathPrefix;

  /**
   * Only stores the server and builds the path; nothing is written to the registry until one of
   * the setters runs.
   */
  public InsightRegistryDefaults(DbServer server) throws PssInternalException
  {
    m_server = server;
    m_registryPathPrefix = "/registry/products/insight/hosts/" +  m_server.getName();

  }

  /**
   * Fills the global nodes, then ipc, poll and ccs from the network folder. The network ipc.xml
   * goes to the same /ipc node that globalDefaults has just filled, so it is applied second.
   */
  public void setTechnologyDefaultsForNetwork() throws PssInternalException
  {
    globalDefaults();
    // ipc
    new RegistryDefaultFile("network" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());
    // poll
    new RegistryDefaultFile("network" + File.separator + "poll.xml").setToRegistry(m_registryPathPrefix + "/poll", m_server.getProxy());
    // ccs
    new RegistryDefaultFile("network" + File.separator + "ccs.xml").setToRegistry(m_registryPathPrefix + "/ccs", m_server.getProxy());
  }

  /**
   * The first matching technology code in the chain decides the extra nodes, and a code matching
   * none gets only the global nodes. MQ writes mq/ipc.xml to /ipc after the global one, and the
   * other-technology code takes its ccs.xml from the citrix folder. Each of the remaining branches
   * writes one node named after its folder.
   */
  public void setTechnologyDefaults(TechnologyCode technologyCode) throws PssInternalException
  {
    // 'general', 'ipc' & 'collector' nodes
    globalDefaults();

    // default settings for specific technologies
    if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
    {
      // oracle
      new RegistryDefaultFile("oracle" + File.separator + "oracle.xml").setToRegistry(m_registryPathPrefix + "/oracle", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
    {
      // sql server
      new RegistryDefaultFile("sql-server" + File.separator + "issql.xml").setToRegistry(m_registryPathPrefix + "/sql-server", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductWeb.TECHNOLOGY_WEB))
    {
      // web
      new RegistryDefaultFile("web" + File.separator + "isweb.xml").setToRegistry(m_registryPathPrefix + "/web", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO))
    {
      // tuxedo
      new RegistryDefaultFile("tuxedo" + File.separator + "tuxedo.xml").setToRegistry(m_registryPathPrefix + "/tuxedo", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_OS))
    {
      // os
      new RegistryDefaultFile("os" + File.separator + "os.xml").setToRegistry(m_registryPathPrefix + "/os", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_MQ))
    {
      // ipc
      new RegistryDefaultFile("mq" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());
      // mq
      new RegistryDefaultFile("mq" + File.separator + "mq.xml").setToRegistry(m_registryPathPrefix + "/mq", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_OTHER))
    {
      // ccs
      new RegistryDefaultFile("citrix" + File.separator + "ccs.xml").setToRegistry(m_registryPathPrefix + "/ccs", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_OA))
    {
      // oa
      new RegistryDefaultFile("oa" + File.separator + "oa.xml").setToRegistry(m_registryPathPrefix + "/oa", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER))
    {
      // vcenter-server
      new RegistryDefaultFile("vcenter-server" + File.separator + "vcenter-server.xml").setToRegistry(m_registryPathPrefix + "/vcenter-server", m_server.getProxy());
    }
    else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VM))
    {
      // virtual-machine
      new RegistryDefaultFile("virtual-machine" + File.separator + "virtual-machine.xml").setToRegistry(m_registryPathPrefix + "/virtual-machine", m_server.getProxy());
    }
  }

  /**
   * Must run before the other nodes are written, since it creates the host directory they go into.
   * File paths are built with File.separator, so on Unix the general file is
   * general/unix/general.xml, while registry paths always use a forward slash.
   */
  private void globalDefaults() throws PssInternalException
  {
    // mkdir
    RegistryWrapper.createDir(m_registryPathPrefix, m_server.getProxy());

    // general
    if (m_server.getOsFlavor().equals(new OsFlavorUnix()))
    {
      // Only a flavor equal to a new OsFlavorUnix takes the unix file; every other flavor gets the
      // nt file.
      new RegistryDefaultFile("general" + File.separator +  "unix" + File.separator +  "general.xml").setToRegistry(m_registryPathPrefix + "/general", m_server.getProxy());
    }
    else
    {
      new RegistryDefaultFile("general" + File.separator +  "nt" + File.separator +  "general.xml").setToRegistry(m_registryPathPrefix + "/general", m_server.getProxy());
    }

    // ipc
    new RegistryDefaultFile("general" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());

    // collector
    new RegistryDefaultFile("insight" + File.separator + "collector.xml").setToRegistry(m_registryPathPrefix + "/collector", m_server.getProxy());
  }
}
