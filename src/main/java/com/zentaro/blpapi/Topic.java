package com.zentaro.blpapi;

/**
 * Represents a topic.
 */
public interface Topic {

    /**
     * @return whether this topic is active
     */
    public boolean isActive();

    /**
     * @return the {@link Service} of this topic
     */
    public Service service();
}
