package com.sydalia.shared.util.controller.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The result of one rule. The map holds the named values the verifiers and operations recorded,
 * which messages use as parameters.
 */
public class RuleStatus extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private boolean m_pass = true;
    private boolean m_changed = false;
    private String m_messageId;
    private List<Throwable> m_exceptions = new ArrayList<Throwable>();

    public boolean isPass() {
        return m_pass;
    }

    public void setPass(boolean pass) {
        m_pass = pass;
    }

    /**
     * True when the result differs from the rule's previous result for the same parameters.
     */
    public boolean isChanged() {
        return m_changed;
    }

    public void setChanged(boolean changed) {
        m_changed = changed;
    }

    public String getMessageId() {
        return m_messageId;
    }

    public void setMessageId(String messageId) {
        m_messageId = messageId;
    }

    public void addException(Throwable throwable) {
        m_exceptions.add(throwable);
    }

    /**
     * In the order they were added.
     */
    public List<Throwable> getAllExceptions() {
        return m_exceptions;
    }
}
