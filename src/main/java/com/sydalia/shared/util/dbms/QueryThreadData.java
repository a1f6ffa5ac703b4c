/*
 * Holds a flag for each thread saying whether queries should be sent to main; it reads false until
 * that thread sets it, and setting it on one thread leaves all others unchanged.
 */
package com.sydalia.shared.util.dbms;

public class QueryThreadData
{
    private static ThreadLocal<Boolean> m_sendToMain = new ThreadLocal<Boolean>()
    {
        @Override
        protected synchronized Boolean initialValue()
        {
            return false;
        }
    };


    public static boolean isSendToMain()
    {
        // Unboxes the thread's value; initialValue guarantees it is never null.
        if (m_sendToMain.get())
        {
            return true;
        }

        return false;
    }


    public static void setSendToMain(boolean sendToMain)
    {
        m_sendToMain.set(sendToMain);
    }
}
