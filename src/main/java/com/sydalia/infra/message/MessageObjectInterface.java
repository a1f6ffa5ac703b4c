package com.sydalia.infra.message;

/**
 * A message object bound through JaxbContext: requests sent to a proxy and the responses read back.
 */
public interface MessageObjectInterface
{
}
