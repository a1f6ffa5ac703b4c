/*
 * A linked list of server/update pairs with helpers to build, search, select and print them. add
 * with servers creates one pair per server, all sharing the same update, status and time.
 * fillInstallationsDetails then attaches loaded installations to the matching pairs. setChecked,
 * setCheckedIfPossible and filterByChecked drive selection, and print hands the pairs to
 * ObjectWithParametersList, which renders each pair's getParameters output in the given language.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;

import org.jdom.Element;

public class ServerUpdatePairList extends LinkedList<ServerUpdatePair>
{
  public void add(Update update, DbServers servers, ServerStatus status, long updateTime) throws PssInternalException
  {
    for (DbServer server : servers)
    {
      add(new ServerUpdatePair(server, status, update, updateTime));
    }
  }
  
  /**
   * A linear search returning the first pair for the server, or null. When a server has several
   * pairs, only the first is ever returned.
   */
  public ServerUpdatePair getFirstByServer(DbServer server)
  {
    for (ServerUpdatePair serverAndUpdate : this)
    {
      if (serverAndUpdate.getServer().equals(server))
      {
        return serverAndUpdate;
      }
    }
    return null;
  }
  
  public void setChecked(boolean checked)
  {
    for (ServerUpdatePair server : this)
    {
      server.setChecked(checked);
    }
  }
  
  public void setCheckedIfPossible()
  {
    for (ServerUpdatePair server : this)
    {
      // Disabled pairs are not unchecked; they keep whatever state they already had.
      if (server.isDisabled() == false)
      {
        server.setChecked(true);
      }
    }
  }
  
  public DbServers getServers()
  {
    DbServers servers = new DbServers();
    for (ServerUpdatePair server : this)
    {
      // A server paired with several updates appears only once in the result.
      servers.addIfNotExists(server.getServer());
    }
    return servers;
  }
  
  public ServerUpdatePairList filterByChecked(boolean checked)
  {
    // The new list holds the same pair objects, so changing a pair through it also changes this
    // list.
    ServerUpdatePairList list = new ServerUpdatePairList();
    for (ServerUpdatePair server : this)
    {
      if (server.isChecked() == checked)
      {
        list.add(server);
      }
    }
    return list;
  }
  
  public void print(UiLanguage language, Element request, PrintStream outputStream) throws PssInternalException
  {
    ObjectWithParametersList<ServerUpdatePair> serversForResult = new ObjectWithParametersList<ServerUpdatePair>();
    serversForResult.addAll(this);
    serversForResult.setConfiguration(language);
    LinkedList<String> jsonArrays = new LinkedList<String>();
    // These names must match the keys set in ServerUpdatePair.getParameters: installations is
    // emitted as an array and description as CDATA.
    jsonArrays.add(ServerUpdatePair.INSTALLATIONS);
    HashSet<String> cdataTags = new HashSet<String>();
    cdataTags.add("description");
    serversForResult.handleListOrFilterRequest(request, outputStream, null, cdataTags, jsonArrays, null);
  }
  
  public String toString()
  {
    return "servers:\n" + new EnhancedList<ServerUpdatePair>(this).toNiceString("\n");
  }
  
  public void fillInstallationsDetails() throws PssInternalException
  {
    DbInstallations installations = DbInstallations.loadAll(false);
    for (DbInstallation installation : installations)
    {
      // Because getFirstByServer is used, installations go only to the first pair of each server.
      // Installations whose server has no pair are skipped.
      ServerUpdatePair serverUpdate = getFirstByServer(installation.getServer());
      if (serverUpdate != null)
      {
        serverUpdate.addInstallationDetails(installation);
      }
    }
  }

  
 /**
  * check if the member list contain the same update for the same server 
  */
  public boolean containsByServerAndUpdate(ServerUpdatePair pair)
  {
    for (ServerUpdatePair item : this)
    {
      if (item.getServer().equals(pair.getServer()))
      {
        // Objects.equals lets two pairs with null updates count as the same.
        if (Objects.equals(item.getUpdate(), pair.getUpdate()))
        {
          return true;
        }
      }
    }
    return false;
  }

}
