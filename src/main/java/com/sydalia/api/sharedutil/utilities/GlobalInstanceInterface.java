package com.sydalia.api.sharedutil.utilities;

/**
 * Marks a class of which InstanceFactory keeps one instance per configuration context, so every
 * entry naming the class within that context shares it.
 */
public interface GlobalInstanceInterface
{
}
