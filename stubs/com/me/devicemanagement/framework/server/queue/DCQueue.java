/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Has its processor process each item added, in order, on the queue's own thread.
 */
public class DCQueue {

    private final DCQueueMetaData meta;
    private final DCQueueDataProcessor processor;
    private final ExecutorService queueThread;

    public DCQueue(DCQueueMetaData meta, DCQueueDataProcessor processor) {
        this.meta = meta;
        this.processor = processor;
        processor.queueName = meta.queueName;
        this.queueThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, meta.queueName);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void addToQueue(DCQueueData qData, String qDataStr) {
        queueThread.execute(() -> processor.processData(qData));
    }

    public DCQueueMetaData getMeta() {
        return meta;
    }
}
