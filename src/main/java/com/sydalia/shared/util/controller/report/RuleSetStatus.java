package com.sydalia.shared.util.controller.report;

import java.util.HashMap;

/**
 * The result of a rule set run, as the reporters read it: "ruleSetName" (String),
 * "ruleSetStatus" (Boolean, true when every rule passed) and "outputWriter" (the task's Writer,
 * null when none was given).
 */
public class RuleSetStatus extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public static final String RULE_SET_NAME = "ruleSetName";
    public static final String RULE_SET_STATUS = "ruleSetStatus";
    public static final String OUTPUT_WRITER = "outputWriter";
}
