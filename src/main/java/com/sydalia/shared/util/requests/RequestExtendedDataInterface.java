package com.sydalia.shared.util.requests;

/**
 * Implemented by request classes that need to know their handler, type and id; Request hands
 * them over before the work starts.
 */
public interface RequestExtendedDataInterface
{
    public void setExtendedData(RequestExtendedData data);
}
