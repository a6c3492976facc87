/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {

    /**
     * Set by the queue from its meta data.
     */
    public String queueName;

    public abstract void processData(DCQueueData qData);
}
