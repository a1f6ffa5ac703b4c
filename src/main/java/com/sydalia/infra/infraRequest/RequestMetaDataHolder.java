package com.sydalia.infra.infraRequest;

/**
 * What the infra request handler keeps of the request being served: the user and requestor
 * (from the root element) and the current request's id and description.
 */
public class RequestMetaDataHolder {
	private String m_requestUserID;
	private String m_requestorName;
	private String m_requestorType;
	private String m_requestID;
	private String m_requestDescription;

	public String getRequestUserID() {
		return m_requestUserID;
	}

	public void setRequestUserID(String requestUserID) {
		m_requestUserID = requestUserID;
	}

	public void setRequestorName(String requestorName) {
		m_requestorName = requestorName;
	}

	public String getRequestorType() {
		return m_requestorType;
	}

	public void setRequestorType(String requestorType) {
		m_requestorType = requestorType;
	}

	public String getRequestID() {
		return m_requestID;
	}

	public void setRequestID(String requestID) {
		m_requestID = requestID;
	}

	public String getRequestDescription() {
		return m_requestDescription;
	}

	public void setRequestDescription(String requestDescription) {
		m_requestDescription = requestDescription;
	}
}
