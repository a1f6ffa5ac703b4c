/*
 * Gives OtherAppTierType a fixed upper-case code plus its mixed-case text form.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * "APPLICATION": application (business logic) tier.
 */
public class OtherAppTierTypeApplication extends OtherAppTierType
{
    public OtherAppTierTypeApplication()
    {
        super("APPLICATION", "Application");
    }
}
