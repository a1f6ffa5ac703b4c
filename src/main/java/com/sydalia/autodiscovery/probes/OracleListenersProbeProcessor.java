/*
 * Reshapes the raw text of an Oracle listeners probe into one record per SID and wraps it in a
 * probe section. It first collects the distinct SIDs, then for each SID runs three regexes over
 * the whole input to gather its services, ports and versions, each deduplicated and space-joined.
 * The records are placed after the parameters' section header under RESULT, giving the
 * START_SECTION, RESULT, END_SECTION layout.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  The post processor needs in order to process the output of an Oracle Listeners probe.<br>
 *  The processor is used in order to prepare the probe output for the Listeners tree.<br><br>
 *  
 *  When the probe output is prepared, instances information is available in the following format:<br>
 *  Sid = XXX, Services = YYY1 ZZZ1 ..., Ports = PPP1 ..., version = VVV,||<br>
 *  <br>
 */
public class OracleListenersProbeProcessor implements ProbeProcessor
{
   /**
    * Captures the word characters between "Sid = " and the next comma, so a SID holds only
    * letters, digits and underscores.
    */
   public static final Pattern SID_PATTERN = Pattern.compile("Sid = ([\\w]*),"); 

   @Override
   public String processProbeResult(String probeResult, ProbeParams probeParams) {
      String result = prepareInstancesAndProperties(probeResult);
      return addParamsToResult(result, probeParams);
   }
   
   /**
    * Returns one list per capturing group, in group order; each match appends its non-null
    * captures, so groups absent from a match add nothing. A null string or pattern gives an empty
    * list.
    */
   private List<ArrayList<String>> parseByRegexPattern(String str, Pattern regexPattern)
   {
       List<ArrayList<String>> matchingGroups = new ArrayList<ArrayList<String>>();

       if (regexPattern == null || str == null)
           return matchingGroups;

       Matcher matcher = regexPattern.matcher(str);

       for (int i=0; i< matcher.groupCount(); i++)
       {
           matchingGroups.add(i, new ArrayList<String>());
       }

       while (matcher.find())
       {
           for (int i=1; i<=matcher.groupCount(); i++)
           {
              if (matcher.group(i) != null)
              {
                 List<String> temp  = matchingGroups.get(i-1);
                 temp.add(matcher.group(i));
              }
           }
       }
       return matchingGroups;
   }
   
   
   
   private HashMap<String,String> extractInstances(String input)
   {
      HashMap<String,String> instances = new HashMap<String,String>();
      List<ArrayList<String>> result = parseByRegexPattern(input, SID_PATTERN);
      List<String> instancesDraft = result.get(0);
      String instance;
      for (int i=0; i<instancesDraft.size(); i++)
      {
         instance = instancesDraft.get(i);
         // Repeated SIDs collapse into one key, and the HashMap yields records in hash order, not
         // input order.
         if (instances.containsKey(instance) == false)
         {
            instances.put(instance, instance);
         }
      }
   
      return instances; 
   }
   
   private String getServices(String instance, String input)
   {
      // The SID goes into the regex unquoted; this works because SID_PATTERN limits it to word
      // characters, which have no regex meaning.
      String servicesRegex = "Sid = "+instance+", Service = ([\\w\\.-]*),";
      return getPropertyByRegex(input, servicesRegex);
   }
   
   private String getPorts(String instance, String input)
   {
      String servicesRegex = "Sid = "+instance+", Service = [\\w\\.-]*, Port = ([\\w]*),";
      return getPropertyByRegex(input, servicesRegex);
   }
   
   private String getversions(String instance, String input)
   {
      String servicesRegex = "Sid = "+instance+", Service = [\\w\\.-]*, Port = [\\w]*, version = ([\\d\\.]*),||";
      return getPropertyByRegex(input, servicesRegex);
   }
   
   private String getPropertyByRegex(String input, String regex)
   {
      Pattern portsPattern = Pattern.compile(regex);
      StringBuffer property = new StringBuffer();
      String finalServices = null;
      HashMap<String,String> items = new HashMap<String,String>();
      List<ArrayList<String>> result = parseByRegexPattern(input, portsPattern);
      List<String> group = result.get(0);
      
      String item;
      // Keeps the first occurrence of each value in input order: matches svc1, svc2, svc1 give
      // "svc1 svc2" once the trailing space is cut. With no match the result is null, printed as
      // null in the record.
      for (int i=0; i<group.size(); i++)
      {
         item = group.get(i);
         if(items.containsKey(item) == false)
         {
            property.append(item);
            property.append(" ");
         }
         items.put(item,item);   
      }
      
      if (property.length() != 0)
      {
         finalServices = property.substring(0, property.length()-1);
      }
      return finalServices;
   }
   
   
   private String prepareInstancesAndProperties(String input)
   {
      StringBuffer output = new StringBuffer();
      
      handleHungListeners(input);
      
      HashMap<String,String> instances = extractInstances(input);
      Set<Map.Entry<String, String>> entrySet = instances.entrySet();
      Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
      
      while (itr.hasNext())
      {
         Map.Entry<String, String> currentInstanceEntry = itr.next();
         String currentInstance = currentInstanceEntry.getValue();
         // The SID is lowercased only in the output; the lookups use it as captured, so they stay
         // case-sensitive.
         output.append("Sid = "+EnhancedString.lower(currentInstance) +", Services = " + getServices(currentInstance, input) +
               ", Ports = " + getPorts(currentInstance, input) + ", version = " + getversions(currentInstance, input) +",||");
      }
      
      return output.toString();
   }

   private void handleHungListeners(String input)
   {
      if(input.contains("lsnrctl status is hung"))
      {
         ADLogger.focalLogger.log(Level.CONFIG, "1005227", new Object[] { input });
      }
   }
   
   private String addParamsToResult(String probeResult, ProbeParams probeParams) {
      String paramsStr = probeParams.toString();

      //Remove "END_SECTION" from params
      int endSectionIndx = paramsStr.indexOf("END_SECTION");
      // The parameter string must contain END_SECTION, since indexOf would otherwise give -1 and
      // substring would throw. For "START_SECTION\nMSG_CODE m\nEND_SECTION\n" the result is
      // "START_SECTION\nMSG_CODE m\nRESULT\n", the records, then END_SECTION.
      String paramsNoEndSection = paramsStr.substring(0, endSectionIndx);

      return paramsNoEndSection + "RESULT\n" + probeResult + "\n" + "END_SECTION";
   }

   
}
