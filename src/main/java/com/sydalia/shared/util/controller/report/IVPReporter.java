/*
 * Writes a plain-text verdict for a rule set to a Writer held in the rule-set status under
 * "outputWriter". A +SUCCESS or +FAIL line comes first, and, when the set failed, a block follows
 * for each failed rule with its message text and parameter values. Message texts come from the
 * controller's message manager, and init reads no configuration.
 */
package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.message.Message;

import java.io.IOException;
import java.io.Writer;

/**
 * This is an implementation of a reporter, which writes a SUCCESS/FAIL header and the failed rules' messages to the output writer
 */
public class IVPReporter extends AbstractReporter{

   protected static final String PLUS= "+";
   protected static final String SUCCESS= "SUCCESS";
   protected static final String FAIL= "FAIL";
   protected static final String PARAM= "PARAM";
   protected static final String COLON= ":";


   public IVPReporter() {
   }

/* (non-Javadoc)
 * @see com.sydalia.shared.util.controller.report.Reporter#init(com.sydalia.api.sharedutil.configuration.Conf)
 */
   @Override
   public void init(Conf configuration) throws Exception {
   }

/* (non-Javadoc)
 * @see com.sydalia.shared.util.controller.report.AbstractReporter#reportSingleRule(com.sydalia.shared.util.controller.report.RuleSetStatus, com.sydalia.shared.util.controller.report.RuleStatus)
 */
   @Override
   protected void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus) throws java.io.IOException {
      Writer writer= (Writer)ruleSetStatus.get("outputWriter");
      // Rules are written only when the whole set failed and this rule did not pass, so a passing
      // set produces just the header line.
      if (! (Boolean)ruleSetStatus.get("ruleSetStatus") && ! ruleStatus.isPass() )  
         reportFail(ruleSetStatus, ruleStatus, writer);
   }
   protected void reportFail(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus, Writer writer) throws java.io.IOException{
      String msgId = ruleStatus.getMessageId();
      Message msg = Controller.getInstance().getMessageMgr().getMessage(ruleStatus);
      // A rule whose message cannot be found writes nothing. For message id E1 with text "bad
      // value" and one parameter x=5, the output is "+E1 : bad value" then "+PARAM x=5", each
      // ending with the platform line separator.
      if( msg != null ) {
         writer.write(PLUS);
         writer.write(msgId);
         writer.write(" ");
         writer.write(COLON);
         writer.write(" ");
         writer.write( msg.getText() );
         writer.write(m_lineSeparator);
         for( String paramName : msg.getParametersNames() ) {
            writer.write(PLUS);
            writer.write(PARAM);
            writer.write(" ");
            writer.write(paramName);
            writer.write("=");
            // Each parameter named by the message must be present in the rule status, because its
            // value is converted with toString.
            writer.write(ruleStatus.get(paramName).toString());
            writer.write(m_lineSeparator);
         }
      }
   }


/* (non-Javadoc)
 * @see com.sydalia.shared.util.controller.report.AbstractReporter#setHeader(com.sydalia.shared.util.controller.report.RuleSetStatus)
 */
   @Override
   protected void setHeader(RuleSetStatus ruleSetStatus) throws java.io.IOException{
      Writer writer= (Writer)ruleSetStatus.get("outputWriter");
      writer.write(PLUS);
      if( (Boolean)ruleSetStatus.get("ruleSetStatus"))
         writer.write(SUCCESS);
      else
         writer.write(FAIL);
      writer.write(m_lineSeparator);
   }

}
