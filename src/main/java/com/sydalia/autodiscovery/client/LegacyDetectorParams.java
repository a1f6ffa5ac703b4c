/*
 * Carries the host, message code and message input for one detection request, plus a flag marking
 * whether the input is XML. Fields are set only in the constructors, and equals and hashCode
 * compare these values, so instances can act as keys in hash-based collections.
 */
package com.sydalia.autodiscovery.client;

public class LegacyDetectorParams {

    private String m_hostName;
    private Integer m_hostId;
    private String m_msgCode;
    private String m_messageInput;
    private boolean m_isXmlInputStream;

    public LegacyDetectorParams(String hostName, String msgCode,
                                String messageInput,
                                boolean isXmlInputStream) {
        // Host id becomes null here, so such an instance equals only others that also have a null
        // host id.
        this(null, hostName, msgCode, messageInput, isXmlInputStream);
    }

    public LegacyDetectorParams(Integer hostId, String hostName, String msgCode,
                                String messageInput,
                                boolean isXmlInputStream) {
        m_hostId = hostId;
        m_hostName = hostName;
        m_msgCode = msgCode;
        m_messageInput = messageInput;
        m_isXmlInputStream = isXmlInputStream;

    }

    public String getHostName() {
        return m_hostName;
    }

    public Integer getHostId() {
        return m_hostId;
    }

    public String getMessageInput() {
        return m_messageInput;
    }

    public String getMsgCode() {
        return m_msgCode;
    }

    public boolean getIsXmlInputStream() {
        return m_isXmlInputStream;
    }
   public String toString()
   {
       // Host id and the XML flag are left out.
       return "Host: " + m_hostName + " msgCode: " +m_msgCode + " input stream: " + m_messageInput;
   }

    @Override
  public boolean equals(Object obj) {
     if (this == obj) {
         return true;
     }
     if ((obj == null) || (obj.getClass() != this.getClass())) {
         return false;
     }
     LegacyDetectorParams other = (LegacyDetectorParams) obj;
     // Each field matches when both references are identical, which covers both being null, or
     // when equals agrees; a null here against a non-null field on the other side never matches.
     if((m_hostId !=other.m_hostId && (m_hostId == null || !m_hostId.equals(other.m_hostId)))
         || (m_hostName != other.m_hostName && (m_hostName == null || !m_hostName.equals(other.m_hostName)))
         || (m_msgCode != other.m_msgCode && (m_msgCode == null || !m_msgCode.equals(other.m_msgCode)))
         || (m_messageInput != other.m_messageInput && (m_messageInput == null || !m_messageInput.equals(other.m_messageInput)))
         || m_isXmlInputStream != other.m_isXmlInputStream) {
         return false;
     }
     return true;
  }

  @Override
  public int hashCode() {
      int hash = 7;
      // Field hashes are added, so with all fields null the result is 31 * 7 = 217, and int
      // overflow wraps silently. The XML flag is not hashed, so objects differing only in it share
      // a hash.
      hash = 31 * hash + (m_hostId == null ? 0 : m_hostId.hashCode()) +
                            (m_hostName == null ? 0 : m_hostName.hashCode())  +
                            (m_msgCode == null ? 0 : m_msgCode.hashCode()) +
                            (m_messageInput == null ? 0 : m_messageInput.hashCode());
      return hash;
  }

}
