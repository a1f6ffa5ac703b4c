/*
 * Holds a source and a target base name plus a data extension and a stamp extension, and builds
 * file names by joining a base name and an extension with a dot. Each base name yields a data file
 * name and a stamp file name. The same four strings can be written out as a "transfer" XML
 * element.
 */
package com.sydalia.infra.harvester.core;

import org.jdom.Element;

public class HarvesterTransferData implements HarvesterTransferDataInterfaceHandleUpgrade
{
private String m_from;
private String m_to;
private String m_dataExtension;
private String m_stampExtension;
private boolean m_nonUpgradedServerDeleteOnly;

public HarvesterTransferData(String sourceFileWithoutPrefix, String targetFileWithoutPrefix,
    String dataExtension, String stampExtension)
  {
  // The four-argument form leaves the delete-only flag false.
  this(sourceFileWithoutPrefix, targetFileWithoutPrefix, dataExtension,
    stampExtension, false);
  }

public HarvesterTransferData(String sourceFileWithoutPrefix, String targetFileWithoutPrefix,
    String dataExtension, String stampExtension, boolean nonUpgradedServerDeleteOnly)
  {
  m_from = sourceFileWithoutPrefix;
  m_to = targetFileWithoutPrefix;
  m_dataExtension = dataExtension;
  m_stampExtension = stampExtension;
  m_nonUpgradedServerDeleteOnly = nonUpgradedServerDeleteOnly;
  }

public String getSourceDataFileName()
  {
  // Example: base "a/b" with extension "dat" gives "a/b.dat"; a null part is concatenated as the
  // text "null".
  return m_from + "." + m_dataExtension;
  }

public String getTargetDataFileName()
  {
  return m_to + "." + m_dataExtension;
  }

public String getSourceStampFileName()
  {
  return m_from + "." + m_stampExtension;
  }

public String getTargetStampFileName()
  {
  return m_to + "." + m_stampExtension;
  }

public boolean getNonUpgradedServerDeleteOnly()
  {
  return m_nonUpgradedServerDeleteOnly;
  }

public Element toXml()
  {
  // Children are added in from, to, data-extension, stamp-extension order.
  Element main = new Element("transfer");
  main.addContent(new Element("from").setText(m_from));
  main.addContent(new Element("to").setText(m_to));
  main.addContent(new Element("data-extension").setText(m_dataExtension));
  main.addContent(new Element("stamp-extension").setText(m_stampExtension));
  return main;
  }

}
