/*
 * Reads a password byte by byte from standard input while a masking thread blanks the echoed line,
 * and stops that thread once the first byte arrives; end of stream or a line feed returns the
 * text.
 */
package com.sydalia.infra.communication.core.streams.crypt.install;

import java.io.IOException;

public class ConsolePasswordInput
{
    public static String getPassword() throws IOException
    {
        
        PasswordMaskingThread passwordMasking = new PasswordMaskingThread();
        passwordMasking.start();
        String pass = ""; 
        while( true )
        {
            int r = System.in.read();
            passwordMasking.quit();
            if( r == -1 )
                return pass;
            char c = (char)r;
            // A carriage return ends input only when a line feed follows; otherwise the byte after
            // it is dropped.
            if( c == (char)13 )
            {
                c = (char)System.in.read();
                if( c != (char)10 )
                    continue;
            }
            else
                if( c != (char)10 )
                {
                    pass += c;
                    continue;
                }
            return pass;
        }
    }
}
