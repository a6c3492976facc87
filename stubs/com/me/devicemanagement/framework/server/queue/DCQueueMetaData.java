/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.queue;

public class DCQueueMetaData {

    public String queueName;
}
