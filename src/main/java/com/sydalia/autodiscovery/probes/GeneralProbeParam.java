/*
 * Holds one probe section's message code and its name-value parameters, and acts as a value key,
 * since equality and hash code depend on both the code and the whole map. getInstance derives an
 * instance from a detector property map, and toString writes it back in the line layout of a probe
 * section.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.generic.AbstractCommand;
import com.sydalia.autodiscovery.detectors.generic.GenericDetectorRuntimeException;
import com.sydalia.autodiscovery.detectors.generic.OutputPropertiesMetaData;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.MapUtils;
import com.sydalia.shared.logger.Level;

import java.util.HashMap;
import java.util.Map;

public class GeneralProbeParam  {
   private String m_msgCode = null;
   private Map<String, String> m_params = null;
   
   private static final String MSG_CODE = "MSG_CODE";
   
   public GeneralProbeParam(String msgCode, Map<String, String> params) {
      m_params = params;
      m_msgCode = msgCode;
   }
   
   public static GeneralProbeParam getInstance(Map<String, String> params) {
      // Works on a copy, so the caller's map keeps all its entries; output-property and
      // command-property names are removed so only probe parameters take part in equality.
      Map<String, String> newParams = new HashMap<String, String>(params);
      MapUtils.removeArray(newParams, OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES);
      MapUtils.removeArray(newParams, AbstractCommand.PROPERTIES_NAMES);
      // The messageCode entry is moved out of the map into the code, so it never appears among the
      // parameters.
      String msgCode = newParams.remove("messageCode");
      // A missing code is logged and raised as a runtime exception with code 9001, because equals
      // and hashCode call methods on the code.
      if (msgCode == null) {
         ADLogger.focalLogger.log(Level.SEVERE, "1005139", new Object[]{params});
         throw new GenericDetectorRuntimeException(9001, "Unable to get msgCode for creating GeneralProbeParam:" + params);
      }
      return new GeneralProbeParam(msgCode, newParams);
   }
   
   @Override
   public boolean equals(Object newProbeParam) {
      boolean rc = false;
      if (newProbeParam instanceof GeneralProbeParam) {
         GeneralProbeParam tempParam = (GeneralProbeParam)newProbeParam;
         if (m_msgCode.equals(tempParam.getMsgCode()) &&
             m_params.equals(tempParam.getParams())) {
            rc = true;
         }
            
      }
      return rc;
   }
   
   @Override
   public int hashCode() {
      // Matches equals: equal codes and equal maps give equal sums. Both fields must be non-null;
      // getInstance ensures this, while the public constructor checks neither.
      return m_msgCode.hashCode() + m_params.hashCode();
   }
   
   public String getMsgCode() {
      return m_msgCode;
   }
   
   public Map<String, String> getParams() {
      return m_params;
   }
   
   /**
    * It returns parameters in this format:
    * <pre>
    * MSG_CODE messageCode
    * param1 value1
    * param2 value2
    * </pre>
    */ 
   @Override
   public String toString() {
      StringBuffer resultSB = new StringBuffer();
      //Record message code
      resultSB.append(MSG_CODE + " " + m_msgCode + "\n");
      //Iterate over all properties
      String paramsStr = MapUtils.mapToString(m_params, " ", "\n");
      resultSB.append(paramsStr);
      return resultSB.toString();
   }
   
}
