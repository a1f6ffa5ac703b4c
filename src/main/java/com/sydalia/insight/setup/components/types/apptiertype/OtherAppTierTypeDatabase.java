/*
 * Gives OtherAppTierType a fixed upper-case code plus its mixed-case text.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * "DATABASE": database tier.
 */
public class OtherAppTierTypeDatabase extends OtherAppTierType
{
    public OtherAppTierTypeDatabase()
    {
        super("DATABASE", "Database");
    }
}
