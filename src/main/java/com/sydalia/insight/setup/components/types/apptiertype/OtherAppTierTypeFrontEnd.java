/*
 * Gives OtherAppTierType a fixed code, whose text form puts a space between the words.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * "FRONT_END": front end (presentation) tier.
 */
public class OtherAppTierTypeFrontEnd extends OtherAppTierType
{
    public OtherAppTierTypeFrontEnd()
    {
        super("FRONT_END", "Front End");
    }
}
