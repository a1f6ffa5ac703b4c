/*
 * Receives a rule set's overall result with each rule's status, in rule order.
 */
package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.List;

public interface Reporter extends Configurable {
    public void report(RuleSetStatus ruleSetStatus, List<RuleStatus> rulesResults);
}
