package com.sydalia.infra.supportfiles;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * The logger of the pss.
 */
public class SupportLogger
{
    
    /**
     * the Pss Logger.
     */
    private static volatile Logger m_logger = null;
    
    /**
     * loads the logger.
     */
    private static synchronized void getLogger()
    {
        if (m_logger == null)
        {
            m_logger = LogService.loadLogger("com.sydalia.infra.supportfiles", null, "IN", "FP", null, null, false, null);
        }
    }
    
    /**
     * init the Pss logger.
     */
    private static void init()
    {
        if (m_logger == null)
        {
            getLogger();
        }
    }
    
    /**
     * @param i_msg message.
     * uses fine msg
    */
    public static void fine(String i_msg)
    {
        init();
        m_logger.fine(i_msg);
    } 
    
    /**
     * @param i_msg message.
     * uses warning msg
    */
    public static void warning(String i_msg)
    {
        init();
        m_logger.log(Level.WARNING, "1000180", null, new Object[] {i_msg});
    }
    
    /**
     * @param i_t throwable.
     * uses warning msg
     */
    public static void warning(Throwable i_t)
    {
        init();
        m_logger.log(Level.WARNING, "1000180", null, new Object[] {i_t.getMessage()}, i_t);
    }

    
    /**
     * @param i_t throwable.
     * @param i_msg msg.
     * uses warning msg
    */
    public static void warning(Throwable i_t, String i_msg)
    {
        init();
        m_logger.log(Level.WARNING, "1000180", null, new Object[] {i_msg}, i_t);
    }
    
    /**
     * @param i_t throwable.
     * @param i_msg msg.
     * uses fine msg
    */
    public static void fine(Throwable i_t, String i_msg)
    {
        init();
        m_logger.fine(i_msg, i_t);
    }
    
    /**
     * @param i_t throwable.
     * @param i_msg msg.
     * uses finer msg
    */
    public static void finer(Throwable i_t, String i_msg)
    {
        init();
        m_logger.finer(i_msg, i_t);
    }
    
    /**
     * @param i_msg msg.
     * uses finer msg
    */
    public static void finer(String i_msg)
    {
        init();
        m_logger.finer(i_msg);
    }
    
    /**
     * @param i_t throwable.
     * @param i_msg msg.
     * uses config msg
    */
    public static void config(Throwable i_t, String i_msg)
    {
        init();
        m_logger.log(Level.CONFIG, "1000180", null, new Object[] {i_msg}, i_t);
    }
}
