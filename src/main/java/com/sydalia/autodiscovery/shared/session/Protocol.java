package com.sydalia.autodiscovery.shared.session;

/**
 * This class is used in the list of possible protocols to hold all the important information
 * that is need for creating a session complient to the requested protocol
 */
public class Protocol {	
	 /** the canonical name of the concrete class implementing that protocol */
    String m_protocolClassName;
    /** indicates if that protocol uses a secured channel */
    boolean m_secured;
    
    /**
     * constructor 
     * @param protocolClassName
     * @param isSecured
     */
    public Protocol(String protocolClassName, boolean isSecured){
        m_protocolClassName = protocolClassName;
        m_secured = isSecured;
    }
	/**
	 * @return the m_protocolClassName
	 */
	public String getProtocolClassName() {
		return m_protocolClassName;
	}

	/**
	 * @param protocolClassName the m_protocolClassName to set
	 */
	public void setProtocolClassName(String protocolClassName) {
		m_protocolClassName = protocolClassName;
	}

	/**
	 * @return the m_secured
	 */
	public boolean isSecured() {
		return m_secured;
	}

	/**
	 * @param secured the m_secured to set
	 */
	public void setSecured(boolean secured) {
		m_secured = secured;
	}
	
	@Override
	public String toString(){
	    return "class name: " + m_protocolClassName + " isSecured:" + m_secured;
	    
	}
}
