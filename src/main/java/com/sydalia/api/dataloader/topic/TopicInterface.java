package com.sydalia.api.dataloader.topic;

/**
 * A subscriber of topics. Each topic has its own sub-interface, and a TopicHandler keeps only the
 * subscribers that implement the sub-interface of its topic.
 */
public interface TopicInterface
{
}
