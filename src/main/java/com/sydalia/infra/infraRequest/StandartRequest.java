/*
 * Abstract AbsRequestBuilder subtype that declares no members of its own.
 */
package com.sydalia.infra.infraRequest;

public abstract class StandartRequest extends AbsRequestBuilder
{
}
