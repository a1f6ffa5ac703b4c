/*
 * Defines the reporting sequence that concrete reporters share. A header built from the rule-set
 * status is written first. Then each rule result is passed, in list order, to the subclass's
 * per-rule step.
 */
package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * This is an abstract implementation of a Reporter which writes a header and then reports each rule result
 */
public abstract class AbstractReporter implements Reporter {

   protected static final String m_lineSeparator = System.getProperty("line.separator");
/* (non-Javadoc)
 * @see com.sydalia.shared.util.controller.report.Reporter#report(com.sydalia.shared.util.controller.report.RuleSetStatus, java.util.List)
 */
   @Override
   public void report(RuleSetStatus ruleSetStatus, List<RuleStatus> rulesResults) {
      try {
         setHeader( ruleSetStatus);
         Iterator<RuleStatus> iter= rulesResults.iterator();
         while (iter.hasNext()) {
            RuleStatus ruleStatus = iter.next();
            reportSingleRule(ruleSetStatus, ruleStatus);
         }
      }catch( IOException e ) {
         // An IOException from the header or from any rule ends the loop, so later rules go
         // unreported. The exception is logged here and does not reach the caller.
         Logger.severe("9090001",null,e);
      }
   }
   protected abstract void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus) throws java.io.IOException;
   protected abstract void setHeader(RuleSetStatus ruleSetStatus) throws java.io.IOException;

}
