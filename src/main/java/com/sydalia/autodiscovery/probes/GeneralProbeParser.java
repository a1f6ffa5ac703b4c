package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.util.HashMap;
import java.util.Map;

/**
 * General parser that parses all kind of results that all the sections has this form:
 * START_SECTION
 * param1 value1
 * param2 value2
 *  ...
 * paramn valuen
 * RESULT
 * result here
 * END_SECTION
 * Lines attached to RESULT section will be added as is, without any processing.
 */
public class GeneralProbeParser  implements ProbeParser {
   
   private String m_probeResultStr;
   private GeneralProbeResult m_probeResult;
   
   private static final String RESULT = "RESULT";
   private static final String MSG_CODE = "MSG_CODE";
   
   private int m_currIndexInResult;
   private String m_currSectionStr;

   /**
    * Parses every section of the probe output, each in this format:
    * <pre>
    * START_SECTION
    * MSG_CODE messageCode
    * param1 value1
    * param2 value2
    *  ...
    * paramn valuen
    * RESULT
    * result here
    * END_SECTION
    * </pre>
    */ 
   @Override
   public ProbeResult parseProbeOutput(Object probeParams, String probeResult) {
      // The parse state lives in fields and init resets them, so one instance must not parse two
      // outputs at the same time.
      init(probeResult);
      while (readNextSection() == true) {
         parseSection();
      }
      return m_probeResult;
   }
   
   private void init(String probeResult) {
      m_probeResultStr = probeResult;
      // A fresh result on each call, so sections from earlier calls are not mixed in.
      m_probeResult = new GeneralProbeResult();
      m_currIndexInResult = 0;
      m_currSectionStr = null;
   }
   
   /**
    *  
    * @return true if next section was found, false otherwise.
    */
   private boolean readNextSection() {
      boolean sectionFound = false;
      int startSectionIndex = m_probeResultStr.indexOf("START_SECTION", m_currIndexInResult);
      //If we have a "start section" have to have an "end section"
      if (startSectionIndex >= 0) {
         // The body runs to the first END_SECTION after this START_SECTION.
         int endSectionIndex = m_probeResultStr.indexOf("END_SECTION", startSectionIndex);
         if (endSectionIndex >= 0) {
            // The next search starts right after this START_SECTION marker, so the text
            // START_SECTION inside a body would be read as another section.
            m_currIndexInResult = startSectionIndex + "START_SECTION".length();
            m_currSectionStr = m_probeResultStr.substring(startSectionIndex + "START_SECTION".length(), endSectionIndex).trim();
            sectionFound = true;
         } else {
            // A START_SECTION without an END_SECTION ends parsing. Sections read before it stay in
            // the result.
            ADLogger.focalLogger.log(Level.CONFIG, "1005107", new Object[]{m_probeResultStr});
            m_currSectionStr = null;
            m_currIndexInResult = -1;
         }
      } else {
         m_currSectionStr = null;
         m_currIndexInResult = -1;
      }      
      return sectionFound;
   }
   
   private void parseSection(){
      //Section sting consists parameters(param name, param value) and the result 
      //Lines after RESULT apply to the section result 
      String [] lines = m_currSectionStr.split("\n");
      // Stays empty when the section has no MSG_CODE line.
      String msgCode="";
      StringBuffer result = new StringBuffer();
      boolean startReadingResult = false;
      Map<String, String> params = new HashMap<String, String>();
      for (int i=0; i < lines.length; i++){
         String currLine = lines[i].trim();
         String paramName = null, paramValue = null;
         // Keyword checks come before the result check, so inside the result block a line starting
         // with MSG_CODE replaces msgCode and a line starting with RESULT is dropped.
         if (currLine.startsWith(MSG_CODE)){
            msgCode = currLine.substring(MSG_CODE.length()).trim();
         } else if (currLine.startsWith(RESULT)){
            startReadingResult = true;
         } else if (startReadingResult){
            // Result lines are trimmed and each one ends with "\n". Blank lines are kept as empty
            // lines.
            result.append(currLine+"\n");

         } else { //Add param
            // Splits at the first space: "port 1521 x" gives name "port" and value "1521 x". Empty
            // lines add nothing.
            int paramDelimIndex = currLine.indexOf(" ");
            if (paramDelimIndex > 0) {
               //We have a space, will separate into two parts: Name and value
               paramName = currLine.substring(0, paramDelimIndex).trim();
               paramValue = currLine.substring(paramDelimIndex).trim();
               params.put(paramName, paramValue);
            } else if (currLine.length() > 0) {
               //There is no space, will use the complete string as a name
               paramName = currLine;
               paramValue = "";
               params.put(paramName, paramValue);
            }
         }
      }

      // For a repeated parameter name, the last value wins.
      GeneralProbeParam probeParams = new GeneralProbeParam(msgCode, params);
      m_probeResult.addGeneralProbeResult(probeParams, result.toString());
      
   }
   
}
