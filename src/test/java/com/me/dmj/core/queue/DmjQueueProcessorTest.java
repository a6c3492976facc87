/*
 * Drives a DmjQueueProcessor through a real DCQueue to check which processing method each item
 * reaches. Without precompute, items go to the one-argument processDmData. With precompute,
 * preCompute builds a Pre from the item, and only an item whose Pre is non-null and processable
 * reaches the two-argument method. A latch lets the test wait until the first item has been
 * processed.
 */
package com.me.dmj.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.dmj.test.DmjStart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class DmjQueueProcessorTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    static final class Pre implements DmjQPreCompute {
        final String data;

        Pre(String data) {
            this.data = data;
        }

        public boolean isProcessAble() {
            return !data.equals("skip");
        }

        public String getQueueName() {
            return null;
        }
    }

    static final class Proc extends DmjQueueProcessor<Pre> {
        final boolean pre;
        /**
         * Written by the queue's processing thread and read by the test thread, hence a concurrent
         * list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * With a count of one, the wait ends at the first processed item. A test expecting a
         * single output must therefore queue the items to be dropped before it.
         */
        final CountDownLatch done = new CountDownLatch(1);

        Proc(boolean pre) {
            this.pre = pre;
        }

        @Override
        protected boolean isPreComputeRequired() {
            return pre;
        }

        @Override
        protected Pre preCompute(DCQueueData qData) {
            // The text "null" makes preCompute return null, and "skip" gives a Pre that is not
            // processable. These are the two drop cases.
            return qData.queueData.equals("null") ? null : new Pre((String) qData.queueData);
        }

        @Override
        protected void processDmData(DCQueueData qData) {
            seen.add("plain " + qData.queueData);
            done.countDown();
        }

        @Override
        protected void processDmData(Pre t, DCQueueData qData) {
            seen.add(t.data + " " + qData.queueData);
            done.countDown();
        }
    }

    static List<String> run(boolean pre, String... items) throws Exception {
        DCQueueMetaData meta = new DCQueueMetaData();
        meta.queueName = "dmjQueueProcessorTest";
        Proc proc = new Proc(pre);
        DCQueue queue = new DCQueue(meta, proc);
        for (String item : items) {
            DmjQueueUtil.addToQueue(queue, new DCQueueData(), item);
        }
        // Fails the test if no item is processed within 30 seconds.
        assertTrue(proc.done.await(30, TimeUnit.SECONDS));
        return proc.seen;
    }

    @Test
    public void itemReachesProcessDmData() throws Exception {
        assertEquals("[plain a]", run(false, "a").toString());
    }

    @Test
    public void preComputeDecidesWhetherItemIsProcessed() throws Exception {
        // The queue processes in order, so the skipped items were handled before the last one.
        assertEquals("[go go]", run(true, "skip", "null", "go").toString());
    }
}
