package com.sydalia.autodiscovery.shared.session;

import java.util.List;

/**
 * SessionContext is a class holding session parameters:
 *  - PrimaryPromp
 *  - SecondaryPrompt
 *  - SH
 *  - Terminal Options
 */
public class SessionContext {

    /**
     * Define the session prompt and secondary prompt
     */
    private String m_primaryPrompt=null;
    private String m_secondaryPrompt;

    /**
     * Define session shell
     */
    private String m_sh=null;

    /**
     *  Define terminal options
     */
    private String m_terminalOptions=null;

    /**
     * List of commands to execute (if exist) after login
     */
    private List<String> m_postLoginCommandsList = null;

    /**
     * Constructor
     * @param sessionConfig
     */
    protected SessionContext (SessionConfig sessionConfig) {
        m_primaryPrompt=sessionConfig.getPrimaryPrompt();
        m_secondaryPrompt=sessionConfig.getSecondaryPrompt();
        m_postLoginCommandsList = sessionConfig.getPostLoginCommands();
    }

    /**
     * This method returns the session context
     * @return String session context to be printed
     */
    @Override
    public String toString() {
        StringBuilder reply = new StringBuilder("\n  Session Context:");
        if (m_sh!=null) {
            reply.append("Shell:"+m_sh);
        }
        if (m_terminalOptions!=null) {
            reply.append("||Terminal options:"+m_terminalOptions);
        }
        if (m_primaryPrompt!=null) {
            reply.append("||Primary Prompt:"+m_primaryPrompt);
        }
        reply.append("||Secondary Prompt:"+m_secondaryPrompt);

        if (m_postLoginCommandsList!=null) {
            for (int i=0; i<m_postLoginCommandsList.size(); i++) {
                reply.append("||Post login command:"+m_postLoginCommandsList.get(i));
            }
        }
        return reply.toString();
    }

    /**
     * This method returns the Primary Prompt of the session
     * @return String Primary Prompt to be used in order to detect the end of command response
     */
    public String getPrimaryPrompt() {
        return m_primaryPrompt;
    }

    /**
     * This method sets the Primary prompt to the session
     * @param primaryPrompt Primary Prompt to be used for end of command response detection
     */
    public void setPrimaryPrompt(String primaryPrompt) {
        this.m_primaryPrompt = primaryPrompt;
    }

    /**
     * Returns the session secondary prompt
     * @return Secondary prompt
     */
    public String getSecondaryPrompt() {
        return m_secondaryPrompt;
    }

    /**
     * This method sets the secondary prompt to be used for partial response detection
     * @param secondaryPrompt   String used for session secondary prompt
     */
    public void setSecondaryPrompt(String secondaryPrompt)
    {
        this.m_secondaryPrompt = secondaryPrompt;
    }

    /**
     * This method returns shell name for the session
     * The 'sh' string is idicating shell name such as sh, bash, etc.
     * @return 'sh' string or null if not set
     */
    public String getSh() {
        return m_sh;
    }

    /**
     * This method sets shell name for the session
     * For example: bash, sh etc.
     * @param sh Shell name
     */
	public void setSh(String sh) {
        this.m_sh = sh;
    }

    /**
     * This method returns terminal options set to the session
     * @return String Terminal options
     */
    public String getTerminalOptions() {
        return m_terminalOptions;
    }

    /**
     * This method sets the terminal options
     * @param options
     */
    public void setTerminalOptions(String options) {
        this.m_terminalOptions=options;
    }

    /**
     * This method getters the commands to execute (if exist) after login
     * @return List<String> of command to execute after login
     */
    public List<String> getPostLoginCommandsList() {
        return this.m_postLoginCommandsList;
    }
}
