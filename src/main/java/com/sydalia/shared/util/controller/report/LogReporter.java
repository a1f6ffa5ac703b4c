/*
 * Sends rule results to a logger implementation created from configuration and writes no header.
 * init must run before reporting, since it sets the logging context, the logger and three
 * switches: report only failures, prefix the rule-set name, and attach the rule's exceptions. A
 * changed rule is traced with its message id, text and parameter values when its message exists
 * and its log level is enabled for the context.
 */
package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.message.LogMessageImpl;
import com.sydalia.shared.util.controller.report.message.Message;

import java.util.ArrayList;

/**
 * This is an implementation of a report, which uses the logger and logger instance to return information
 */
public class LogReporter extends AbstractReporter {

   protected String m_contextName = null;
   protected LoggerInterface m_logger = null;
   protected boolean m_reportOnlyFailures = false;
   protected boolean m_concatTaskName = true;
   protected boolean m_printStackTrace = false;
   
   public LogReporter() {

   }

   @Override
   public void init(Conf configuration) throws Exception {
      m_contextName = configuration.getString("context");
      m_logger = (LoggerInterface) InstanceFactory.newInstance(configuration.getConf("logger-imp"));
      m_reportOnlyFailures = configuration.getBoolean("report-only-failures", false);
      m_concatTaskName = configuration.getBoolean("concat-task-name", true);
      m_printStackTrace = configuration.getBoolean("print-stack-trace", false);
   }

   @Override
   protected void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus) {
      // Only changed rules are considered. With report-only-failures set, passing rules are
      // skipped as well; otherwise passing and failing rules are both logged.
      if( ruleStatus.isChanged() && ( ( m_reportOnlyFailures && ! ruleStatus.isPass()) || ! m_reportOnlyFailures ) ) {
         LogMessageImpl msg = (LogMessageImpl)Controller.getInstance().getMessageMgr().getMessage(ruleStatus);
         if( msg != null ) {
            if( m_logger.isLoggerLevelEnabled(m_contextName, msg.getLogLevel()) ) {
               String messageText = msg.getText();
               if (m_concatTaskName && messageText != null) {
                  // For rule set "load" and text "bad value", the logged text becomes "load:bad
                  // value".
                  messageText = (String) ruleSetStatus.get("ruleSetName") + ":" + messageText;
               }
               Object[] params = getParametersValues( msg, ruleStatus );
               Object[] dumpableObjects = null;
               if( m_printStackTrace )
                  dumpableObjects = ruleStatus.getAllExceptions().toArray();
               // getParametersValues drops null values, so a message with two parameter names
               // where one value is null yields one value and is not logged at all.
               if( msg.getParametersNames().size() == params.length )
                  m_logger.trace(m_contextName, msg.getLogLevel(), msg.getLogMsgId(), messageText, params, dumpableObjects);
            }
         }
      }
   }

   @Override
   protected void setHeader(RuleSetStatus ruleSetStatus)  {
   }
   
   private Object[] getParametersValues( Message msg, RuleStatus ruleStatus ) {
      ArrayList<Object> resultList = new ArrayList<Object>();
      for( String paramName : msg.getParametersNames() ) {
         Object val = ruleStatus.get(paramName);
         if( val != null )
            resultList.add(val);
      }
      return( resultList.toArray() );
   }
}
