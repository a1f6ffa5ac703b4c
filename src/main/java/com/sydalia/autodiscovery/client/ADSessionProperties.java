/*
 * Holds the two timeout values of a session as mutable longs, set together in the constructor and
 * changed one at a time through the setters.
 */
package com.sydalia.autodiscovery.client;

public class ADSessionProperties {

    private long m_requestTimeout;
    private long m_cacheTimeout;

    public ADSessionProperties(long requestTimeout, long cacheTimeout) {
        m_requestTimeout = requestTimeout;
        m_cacheTimeout = cacheTimeout;
    }

    public long getCacheTimeout() {
        return m_cacheTimeout;
    }

    public void setCacheTimeout(long timeout) {
        m_cacheTimeout = timeout;
    }

    public long getRequestTimeout() {
        return m_requestTimeout;
    }

    public void setRquestTimeout(long timeout) {
        m_requestTimeout = timeout;
    }

   /**
    * Gives both values in one line for logs, request timeout first; units are not recorded.
    */
   public String toString()
   {
       return "request timeout: " + m_requestTimeout + " cache timeout: " + m_cacheTimeout;
   }

}
