/*
 * Holds four file names fixed at construction. HarvesterCore reads them for its copy, delete and
 * stamp steps, and toXml writes them into the commit file. Equality and hash both come from
 * toString, so they always agree.
 */
package com.sydalia.infra.harvester.core;

import org.jdom.Element;

/**
 * A transfer given by its four full file names. Two transfers with the same names are equal, so
 * a file added twice is harvested once.
 */
public class HarvesterTransferDataSimple implements HarvesterTransferDataInterface
{
private String m_sourceDataFile;
private String m_sourceStampFile;
private String m_targetDataFile;
private String m_targetStampFile;

public HarvesterTransferDataSimple(String sourceDataFile, String sourceStampFile,
    String targetDataFile, String targetStampFile)
  {
  m_sourceDataFile = sourceDataFile;
  m_sourceStampFile = sourceStampFile;
  m_targetDataFile = targetDataFile;
  m_targetStampFile = targetStampFile;
  }

public String getSourceDataFileName()
  {
  return m_sourceDataFile;
  }

public String getTargetDataFileName()
  {
  return m_targetDataFile;
  }

public String getSourceStampFileName()
  {
  return m_sourceStampFile;
  }

public String getTargetStampFileName()
  {
  return m_targetStampFile;
  }

public Element toXml()
  {
  // Elements go in the order from, to, from-stamp, to-stamp, which differs from the constructor's
  // order.
  Element main = new Element("transfer");
  main.addContent(new Element("from").setText(m_sourceDataFile));
  main.addContent(new Element("to").setText(m_targetDataFile));
  main.addContent(new Element("from-stamp").setText(m_sourceStampFile));
  main.addContent(new Element("to-stamp").setText(m_targetStampFile));
  return main;
  }

public boolean equals(Object other)
  {
  // Any other HarvesterTransferDataInterface with the same names is not equal, because only this
  // class and its subclasses pass.
  if (!(other instanceof HarvesterTransferDataSimple))
    return false;
  HarvesterTransferDataSimple data = (HarvesterTransferDataSimple) other;
  return toString().equals(data.toString());
  }

public int hashCode()
  {
  return toString().hashCode();
  }

public String toString()
  {
  // The names a, b, c and d give "a|b|c|d". A null name appears as "null".
  return m_sourceDataFile + "|" + m_sourceStampFile + "|" + m_targetDataFile + "|" + m_targetStampFile;
  }
}
