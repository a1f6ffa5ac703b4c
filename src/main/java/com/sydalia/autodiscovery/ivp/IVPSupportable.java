package com.sydalia.autodiscovery.ivp;

import java.util.ArrayList;

/**
 * A part of AD that reports its state to the IVP (installation verification) report.
 */
public interface IVPSupportable
{
    /**
     * @return the messages of this part, or null when it has none
     */
    public ArrayList<IVPMessage> generateIVPMessages();
}
