/*
 * Saves harvester data to XML files and loads it back. createCache writes a given element as the
 * root of a new document to a path, and getRegistryCache reads the root element back.
 * createCacheFromSrvList turns each ServerProperties into a "server-properties" element with one
 * attribute per field and hands the result to createCache. getCacheSrvList rebuilds the list from
 * the same attribute names. Write failures are logged under code 1000949 and swallowed, read
 * failures return null, so callers must handle a missing cache.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 *Cache stuff related to Harvester
 *
 * 
 */
class HarvesterCache {

    public HarvesterCache() {
        
    }
    
    public void createCache(Element cacheElm, String cacheFilePath) {
        
        try {
            // JDOM refuses an element that already has a parent; that exception lands in the catch
            // below and is only logged.
            Document cacheDoc = new Document(cacheElm);
            XmlPrinter printer = new XmlPrinter(cacheDoc);
            printer.print(cacheFilePath);
        }
        catch (Exception e) {
            HarvesterLogger.logWarning("1000949",
                                       new String[] { cacheFilePath }, e);
        }
        
    }
    
    public Element getRegistryCache(String cacheFilePath) {
        
        // Any failure, including a missing or malformed file, returns null rather than throwing.
        try {
            XmlBuilder regDocBuilder = new XmlBuilder(cacheFilePath);
            Document regDoc = regDocBuilder.getDocument();
            return regDoc.getRootElement();
        }
        catch (Exception ex) {
            return null;
        }
        
    }
    
    /**
     * Creates harvester list cache silently
     * Any exceptions are logged and the program continues
     * @param cachList list to be cached
     * @param cacheFilePath location to place cache
     */
    public void createCacheFromSrvList(List<ServerProperties> cachList, String cacheFilePath) {
       
        try {
            // All properties are built into this root first, so a failure partway through writes
            // nothing.
            Element srvPropsElm = new Element("servers-properties");
                
            for (ServerProperties srvProp : cachList) {
                
                Element srvPropElm = new Element("server-properties");
                
                // These attribute names must match the ones getCacheSrvList reads, or the round
                // trip breaks. JDOM rejects a null attribute value, so a null property aborts the
                // whole write.
                srvPropElm.setAttribute("server-name", srvProp.getServerName());
                srvPropElm.setAttribute("retries-num", String.valueOf(srvProp.getRetriesNum()));
                srvPropElm.setAttribute("destination-path",
                                        srvProp.getProperties().getDestinationPath());
                srvPropElm.setAttribute("source-path", srvProp.getProperties().getSourcePath());
                srvPropElm.setAttribute("data-post", srvProp.getProperties().getDataPostfix());
                srvPropElm.setAttribute("stamp-post", srvProp.getProperties().getStampPostfix());
                srvPropElm.setAttribute("max-files", 
                                        String.valueOf(srvProp.getProperties().getMaxFilesInFolder()));
                
                srvPropsElm.addContent(srvPropElm);
            }
            
            // Errors raised inside createCache are already logged there, so the catch below only
            // sees failures from building the elements.
            createCache(srvPropsElm, cacheFilePath);
        }
        catch (Exception e) {
            HarvesterLogger.logWarning("1000949",
                                       new String[] { cacheFilePath }, e);
        }
         
    }
    
    
    /**
     * Returns the cached harvester server list silently
     * Any exceptions are ignored and null is returned
     * @param cacheFilePath location of the cache
     */
    public List<ServerProperties> getCacheSrvList(String cacheFilePath) {
        
        // Returned only when the whole read succeeds; an empty root gives an empty list, while any
        // failure gives null.
        List<ServerProperties> serversPropertiesList = new ArrayList<ServerProperties>();
       
        try {
            XmlBuilder regBuilder = new XmlBuilder(cacheFilePath);
            Document cacheDoc = regBuilder.getDocument();
            Element srvPropsElm = cacheDoc.getRootElement();
            // Every child is read whatever its name, so any other element under the root is
            // treated as a server entry.
            List<?> srvPropList = srvPropsElm.getChildren();
            
            for (int i = 0; i < srvPropList.size(); i++) {
                Element srvPropElm = (Element)srvPropList.get(i);
                // The second constructor argument is always 0 because it is not stored in the
                // cache. A missing or non-numeric "retries-num" or "max-files" makes parseInt
                // throw, which discards the whole list.
                ServerProperties srvProp = new ServerProperties(srvPropElm.getAttributeValue("server-name"), 0, 
                       Integer.parseInt(srvPropElm.getAttributeValue("retries-num")),
                       srvPropElm.getAttributeValue("source-path"), 
                       srvPropElm.getAttributeValue("destination-path"), 
                       srvPropElm.getAttributeValue("data-post"), 
                       srvPropElm.getAttributeValue("stamp-post"),
                       Integer.parseInt(srvPropElm.getAttributeValue("max-files"))
                );
                
                serversPropertiesList.add(srvProp);
            }
            
            return serversPropertiesList;
        }
        catch (Exception e) {
            //If fails no worries - ignore cache
        }
        
        return null;
    }
}
