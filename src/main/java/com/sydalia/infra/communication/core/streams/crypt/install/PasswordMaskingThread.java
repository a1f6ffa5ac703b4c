/*
 * Every five milliseconds, until quit sets the volatile flag, returns the cursor to line start and
 * overwrites eight columns with spaces to hide typed characters.
 */
package com.sydalia.infra.communication.core.streams.crypt.install;

public class PasswordMaskingThread extends Thread
{

    private volatile boolean m_stop = false;

    public void run()
    {
        while( !m_stop )
        {
            try
            {
                Thread.sleep( 5 );
            }
            catch( InterruptedException e )
            {
            }        
            if( !m_stop )
                System.out.print("\r        \r");
            System.out.flush();
        }
    }
    
    public void quit()
    {
        m_stop = true;
    }

}
