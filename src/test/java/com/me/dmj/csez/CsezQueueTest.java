/*
 * Runs queue items in Csez mode and checks, through a listener added once, which pre, proc and
 * post events each item raises and under which queue name. The listener writes events to the
 * shared EVENTS list and counts down the posts latch, which each test replaces before it queues
 * its items, so a test waits only for its own post events. EVENTS is never cleared and both tests
 * add to it, so events are told apart by the item's file name.
 */
package com.me.dmj.csez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.queue.DmjDevCsezQueueListenerHandler;
import com.me.dmj.core.queue.DmjQPreCompute;
import com.me.dmj.core.queue.DmjQueueProcessor;
import com.me.dmj.core.queue.DmjQueueUtil;
import com.me.dmj.core.queue.dev.DmjDevCsezQueueListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class CsezQueueTest {

    /**
     * A thread-safe list because listeners may run on other threads while the test thread reads
     * it; each entry reads "file kind queue".
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * volatile so that listener threads count down the latch a test has just put in place.
     */
    static volatile CountDownLatch posts;

    @BeforeClass
    public static void start() throws Exception {
        CsezStart.start();
        DmjDevCsezQueueListenerHandler.addQueueListener(new DmjDevCsezQueueListener() {
            public void handlePre(String queueName, DCQueueData qData) {
                EVENTS.add(qData.fileName + " pre " + queueName);
            }

            public void handleProc(String queueName, DCQueueData qData) {
                EVENTS.add(qData.fileName + " proc " + queueName);
            }

            public void handlePost(String queueName, DCQueueData qData) {
                EVENTS.add(qData.fileName + " post " + queueName);
                // Each post event counts down whichever latch is current.
                posts.countDown();
            }
        });
    }

    static String eventsOf(String fileName) {
        // Matching the file name plus a space keeps csezA from matching a name such as csezAB; the
        // result prints as [e1, e2].
        return EVENTS.stream().filter(e -> e.startsWith(fileName + " ")).collect(Collectors.toList()).toString();
    }

    /**
     * Precomputed result naming the queue an item is processed under; with no name the item is not
     * processable.
     */
    static final class Named implements DmjQPreCompute {
        final String name;

        Named(String name) {
            this.name = name;
        }

        public boolean isProcessAble() {
            return name != null;
        }

        public String getQueueName() {
            return name;
        }
    }

    @Test
    public void listenersSeePreProcPostNamedByPreCompute() throws Exception {
        // Two posts are expected, from csezA and csezB; csezC has a null name and never reaches
        // proc or post.
        posts = new CountDownLatch(2);
        DCQueueMetaData meta = new DCQueueMetaData();
        meta.queueName = "csezQ";
        DCQueue queue = new DCQueue(meta, new DmjQueueProcessor<Named>() {
            @Override
            protected boolean isPreComputeRequired() {
                return true;
            }

            @Override
            protected Named preCompute(DCQueueData qData) {
                // The queue data is the string passed to addToQueue, so each item's precompute
                // carries that name.
                return new Named((String) qData.queueData);
            }
        });
        // Each pair is file name and queue data. Expected: a named item runs under that name,
        // empty text leads to the queue's own name csezQ, and null stops the item after pre.
        String[][] items = {{"csezA", "csezOther"}, {"csezB", ""}, {"csezC", null}};
        for (String[] item : items) {
            DCQueueData qData = new DCQueueData();
            qData.fileName = item[0];
            DmjQueueUtil.addToQueue(queue, qData, item[1]);
        }
        // Waits up to 30 seconds; pre always reports the queue's own name csezQ, whatever the
        // precompute gives.
        assertTrue(posts.await(30, TimeUnit.SECONDS));
        assertEquals("[csezA pre csezQ, csezA proc csezOther, csezA post csezOther]", eventsOf("csezA"));
        assertEquals("[csezB pre csezQ, csezB proc csezQ, csezB post csezQ]", eventsOf("csezB"));
        assertEquals("[csezC pre csezQ]", eventsOf("csezC"));
    }

    @Test
    public void asyncExecReqCarriesItsQueueDataToTheListeners() throws Exception {
        posts = new CountDownLatch(1);
        ThreadPoolExecutorModel model = ThreadPoolExecutorModel.newBuilder().setTpeName("csezAer").build();
        AsyncExecReq<Object> aer = new AsyncExecReq<Object>(model) {
            public Object processData() {
                return null;
            }
        };
        // The queue data is read before running, so its file name can pick out this request's
        // events.
        String fileName = aer.getQdataForTestingAutomation().fileName;
        ExecutionService.executeAsynchronously(aer);
        assertTrue(posts.await(30, TimeUnit.SECONDS));
        // Events for this request come under the pool name with a _0 suffix.
        String q = " csezAer_0";
        assertEquals("[" + fileName + " pre" + q + ", " + fileName + " proc" + q + ", " + fileName + " post" + q + "]",
                eventsOf(fileName));
    }
}
