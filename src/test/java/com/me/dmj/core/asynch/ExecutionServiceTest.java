/*
 * Drives ExecutionService with Req, a request that runs a given Callable and reports a chosen
 * isSetOrg value. Each test builds its own pool models under one module name, so counters and
 * partitions start fresh. The tests check, through each request's meta and results: stamping on
 * submit and on the worker, failures, resubmission, the carrying of customer and credential to the
 * worker, producer links, the spreading of requests over partitions, dropping of monotonous
 * requests, switching between pools, shutdown of dynamic-use pools, waking of timed-out pools, and
 * logging of the slowest task.
 */
package com.me.dmj.core.asynch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.dmj.test.DmjStart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExecutionServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    private static final class Req<V> extends AsyncExecReq<V> {
        private final Object setOrg;
        private final Callable<V> work;

        Req(ThreadPoolExecutorModel model, Object setOrg, Callable<V> work) {
            // Passing true here makes the request keep its result; the one-argument request made
            // below throws NullPointerException from getResult instead.
            super(model, true);
            this.setOrg = setOrg;
            this.work = work;
        }

        @Override
        public V processData() throws Exception {
            return work.call();
        }

        @Override
        public Object isSetOrg() {
            return setOrg;
        }
    }

    /**
     * All test pools share one module name, which the switching test relies on to find the target
     * pool.
     */
    private static ThreadPoolExecutorModel.Builder pool(String name) {
        return ThreadPoolExecutorModel.newBuilder().setTpeName(name).setTpeModuleName("AsyncTModule");
    }

    @Test
    public void requestRunsOnItsPoolAndRecordsItsMeta() throws Exception {
        ThreadPoolExecutorModel m = pool("AsyncTMeta").build();
        long[] worker = new long[1];
        Req<String> ok = new Req<>(m, null, () -> {
            worker[0] = Thread.currentThread().getId();
            return "done";
        });
        ExecutionService.executeAsynchronously(ok);
        assertEquals("done", ok.getResult());
        JSONObject json = ok.toJson();
        JSONObject arm = json.getJSONObject("arm");
        assertEquals("COMPLETED", json.get("taskStatus").toString());
        // A pool without setMaxPartition uses partition 0. Its lineage is tpeName + "_" +
        // partition, and the first submission takes offset 1 from that pool's counter.
        assertEquals(0, arm.getInt("partition"));
        assertEquals("AsyncTMeta_0", arm.getString("topicLineage"));
        assertEquals(1, arm.getLong("producedOffsetId"));
        // The worker records its own thread ID in the task wrapper made by newTaskFor, so it
        // matches the ID the Callable saw.
        assertEquals(worker[0], arm.getLong("consumerThreadId"));
        assertTrue(arm.has("totalDuration") && arm.has("processingDuration"));

        Req<String> bad = new Req<>(m, null, () -> {
            throw new IllegalStateException("AsyncTBad");
        });
        ExecutionService.executeAsynchronously(bad);
        try {
            bad.getResult();
            fail();
        } catch (ExecutionException e) {
            assertEquals("AsyncTBad", e.getCause().getMessage());
        }
        assertEquals("FAILED", bad.toJson().get("taskStatus").toString());
        // The offset counter belongs to the pool and advances on every submission, so the failed
        // second request still gets 2.
        assertEquals(2, bad.getArm().getProducedOffsetId());

        // Run again: the meta is reset and stamped anew.
        ExecutionService.executeAsynchronously(ok);
        assertEquals("done", ok.getResult());
        // The meta already has a lineage, so it is reset and stamped again, and the counter moves
        // on to 3.
        assertEquals(3, ok.getArm().getProducedOffsetId());

        AsyncExecReq<String> noResult = new AsyncExecReq<String>(m) {
            @Override
            public String processData() {
                return "x";
            }
        };
        ExecutionService.executeAsynchronously(noResult);
        try {
            noResult.getResult();
            fail();
        } catch (NullPointerException e) {
            // made without returnResult
        }
    }

    @Test
    public void workerTakesOnProducersCustomerAndCredential() throws Exception {
        ThreadPoolExecutorModel m = pool("AsyncTOrigin").build();
        Callable<Object[]> seen = () -> new Object[] {CustomerInfoThreadLocal.getCustomerId(), AuthUtil.getUserCredential()};
        Credential credential = new Credential(9071L, 9072L);
        CustomerInfoThreadLocal.setCustomerId("9073");
        AuthUtil.setUserCredential(credential);
        try {
            Req<Object[]> plain = new Req<>(m, Boolean.FALSE, seen);
            Req<Object[]> setOrg = new Req<>(m, Boolean.TRUE, seen);
            ExecutionService.executeAsynchronously(plain);
            ExecutionService.executeAsynchronously(setOrg);
            assertArrayEquals(new Object[] {null, credential}, plain.getResult());
            assertArrayEquals(new Object[] {"9073", credential}, setOrg.getResult());
        } finally {
            // Clears both thread-local values so later tests running on this thread start without
            // them.
            CustomerInfoThreadLocal.setCustomerId(null);
            AuthUtil.setUserCredential(null);
        }
    }

    /**
     * While outer runs, the worker's thread-local holds outer's meta, so inner, submitted from
     * that worker, records it as its producer. outer was submitted from the test thread, which
     * holds no such meta, so its producer is null.
     */
    @Test
    public void requestSubmittedFromARunningRequestRecordsItsProducer() throws Exception {
        ThreadPoolExecutorModel m = pool("AsyncTProducer").build();
        Req<Req<String>> outer = new Req<>(m, null, () -> {
            Req<String> inner = new Req<>(m, null, () -> "inner");
            ExecutionService.executeAsynchronously(inner);
            return inner;
        });
        ExecutionService.executeAsynchronously(outer);
        Req<String> inner = outer.getResult();
        assertEquals("inner", inner.getResult());
        assertSame(outer.getArm(), inner.getArm().getProducerMeta());
        assertNull(outer.getArm().getProducerMeta());
    }

    @Test
    public void requestsWithoutAFeedGoToAnUnusedPartitionOnceOthersHaveATaskWaiting() throws Exception {
        // With two partitions, busy occupies partition 0 and waiting queues behind it there. The
        // test expects spread, which has no feed of its own, to go to partition 1 and finish while
        // busy is still blocked.
        ThreadPoolExecutorModel m = pool("AsyncTSpread").setMaxPartition(2).build();
        CountDownLatch release = new CountDownLatch(1);
        Req<String> busy = new Req<>(m, null, () -> {
            release.await();
            return "b";
        });
        Req<String> waiting = new Req<>(m, null, () -> "w");
        Req<String> spread = new Req<>(m, null, () -> "s");
        try {
            ExecutionService.executeAsynchronously(busy);
            ExecutionService.executeAsynchronously(waiting);
            ExecutionService.executeAsynchronously(spread);
            assertEquals(0, waiting.getArm().getPartition());
            assertEquals(1, spread.getArm().getPartition());
            assertEquals("s", spread.getResult());
        } finally {
            // Released in finally so busy ends, and waiting can run, even if an assertion above
            // fails.
            release.countDown();
        }
        assertEquals("w", waiting.getResult());
    }

    @Test
    public void monotonousRequestIsDroppedWhileOneRunsAndOneWaits() throws Exception {
        ThreadPoolExecutorModel m = pool("AsyncTMono").build();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Req<String> running = new Req<>(m, null, () -> {
            started.countDown();
            release.await();
            return "r";
        });
        ExecutionService.executeAsynchronously(running);
        started.await();
        List<Req<String>> built = new ArrayList<>();
        Function<ThreadPoolExecutorModel, AsyncExecReq> build = tpe -> {
            built.add(new Req<>(tpe, null, () -> "m"));
            return built.get(built.size() - 1);
        };
        // With running still holding the pool, the first call builds and queues one request. The
        // second call is expected to build nothing, since one request runs and one waits.
        ExecutionService.executeMonotonousAsynchronously(build, m);
        ExecutionService.executeMonotonousAsynchronously(build, m);
        Req<String> late = new Req<>(m, null, () -> "l");
        late.setMonotonous(true);
        ExecutionService.executeAsynchronously(late);
        release.countDown();
        assertEquals(1, built.size());
        assertEquals("m", built.get(0).getResult());
        // late is flagged monotonous and is dropped before its meta is stamped, which leaves its
        // lineage null.
        assertNull(late.getArm().getTopicLineage());
    }

    @Test
    public void switchMovesARequestToAnotherPoolOfTheModuleOnce() throws Exception {
        ThreadPoolExecutorModel base = pool("AsyncTSwBase").setModuleRank(2).build();
        ThreadPoolExecutorModel target = pool("AsyncTSwTarget").setModuleRank(1).build();
        Req<String> stray = new Req<>(base, null, () -> "s");
        // The switch is requested from the test thread, outside any running request, and is
        // expected to submit nothing, so the lineage stays null.
        ExecutionService.executeAsynchronouslyForSwitching(target, stray, 0, "AsyncTSw0");
        assertNull(stray.getArm().getTopicLineage());

        Req<Req<String>> mover = new Req<>(base, null, () -> {
            Req<String> moved = new Req<>(target, null, () -> {
                Req<String> again = new Req<>(base, null, () -> "a");
                ExecutionService.executeAsynchronouslyForSwitching(base, again, 0, "AsyncTSw2");
                return again.getArm().getTopicLineage();
            });
            // From inside a base-pool request, moved is expected to run on the target pool's
            // partition 0 and be marked as a dynamic switch. Its own attempt to switch again
            // submits nothing, so moved returns again's null lineage.
            ExecutionService.executeAsynchronouslyForSwitching(base, moved, 0, "AsyncTSw1");
            return moved;
        });
        ExecutionService.executeAsynchronously(mover);
        Req<String> moved = mover.getResult();
        assertNull(moved.getResult());
        assertEquals("AsyncTSwTarget_0", moved.getArm().getTopicLineage());
        assertTrue(moved.getArm().isDynamicSwitch());
    }

    @Test
    public void dynamicUsePoolIsShutDownAfterItsTask() throws Exception {
        ThreadPoolExecutorModel m = pool("AsyncTDynamic").setDynamicUse(true).build();
        Req<String> once = new Req<>(m, null, () -> "d");
        ExecutionService.executeAsynchronously(once);
        assertEquals("d", once.getResult());
        // A dynamic-use pool is kept under partition -1. The test expects it to be shut down after
        // its single task, so awaitTermination returns true.
        assertTrue(m.getExecutor(-1).awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void wakeUpRestartsTimedOutPoolsAndSlowestTaskIsNamed() throws Exception {
        ThreadPoolExecutorModel shut = pool("AsyncTWakeShut").build();
        // A 1 ms keep-alive lets idle's workers time out as soon as they have no work; the joins
        // below wait for those threads to exit, so the pool size reaches 0.
        ThreadPoolExecutorModel idle = pool("AsyncTWake").setKeepAliveTime(1).setUnit(TimeUnit.MILLISECONDS).build();
        ThreadPoolExecutorModel fixed = pool("AsyncTWakeFixed").setAllowCoreThreadTimeOut(false).build();
        shut.getExecutor(0).shutdown();
        Thread[] worker = new Thread[2];
        Req<String> slow = new Req<>(idle, null, () -> {
            worker[0] = Thread.currentThread();
            Thread.sleep(20);
            return "s";
        });
        slow.setRequestTrace("AsyncTSlow");
        Req<String> fast = new Req<>(idle, null, () -> {
            worker[1] = Thread.currentThread();
            return "f";
        });
        ExecutionService.executeAsynchronously(fast);
        ExecutionService.executeAsynchronously(slow);
        slow.getResult();
        worker[0].join(10000);
        worker[1].join(10000);
        DmThreadPoolExecutor tpe = idle.getExecutor(0);
        assertEquals(0, tpe.getPoolSize());
        // The keep-alive is raised so the thread started by the wake-up remains long enough to be
        // counted.
        tpe.setKeepAliveTime(1, TimeUnit.MINUTES);
        try {
            // The test expects idle to regain one thread, and fixed, which disallows core timeout
            // and never ran a task, to stay at 0. The already shut-down pool is expected not to
            // make the call throw.
            ExecutionService.wakeUpThreadPoolsWithCoreTimeOutAllowed(new ThreadPoolExecutorModel[] {shut, idle, fixed});
            assertEquals(1, tpe.getPoolSize());
            assertEquals(0, fixed.getExecutor(0).getPoolSize());
        } finally {
            tpe.shutdown();
        }

        List<LogRecord> logged = new ArrayList<>();
        // An anonymous logger with no parent handlers sends its records only into the list, so
        // nothing else interferes with them.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The null entry and the never-submitted request are expected not to displace slow, whose
        // 20 ms sleep makes it the slowest. Its request trace followed by its thread meta
        // identifier becomes the first log parameter.
        ExecutionService.printSlowestTaskDetails(logger, fast, null, new Req<>(idle, null, () -> "n"), slow);
        assertEquals("AsyncTSlow" + slow.getArm().getThreadMetaIdentifier(), logged.get(0).getParameters()[0]);
    }
}
