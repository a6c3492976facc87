/*
 * Wraps a unit of work so it can be submitted to a DmThreadPoolExecutor and tracked. Construction
 * captures metadata about the creating thread and, in the Csez environment, a queue-data record
 * for testing listeners. The package-private setExecutor and setFuture attach the pool and the
 * Future, which call() and getResult rely on. call() sets customer and trace context, hands
 * processing to the AerApi singleton, records status, and undoes per-run state in finally.
 * getResult, toJson and toString expose the outcome, reconciling status lazily from the Future.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.queue.DmjDevCsezQueueListenerHandler;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONObject;

public abstract class AsyncExecReq<V> implements RequestContract<V>, JsonType {

    private DmThreadPoolExecutor executor;
    private Future<V> future;
    private boolean taskMonotonous;
    private TaskStatus taskStatus;
    private final boolean returnResult;
    /**
     * The partition feed stays null until setPartitionFeed is called, and toJson reports it as is.
     */
    private Long partitionFeed;
    private String requestTrace;
    private int loopLogCounter;
    /**
     * The metadata is built on the creating thread, so it reflects that thread's ID and stack
     * rather than the pool thread that later runs call().
     */
    private final AsyncReqMeta arm;
    private final DCQueueData dcQueueData;

    private enum TaskStatus {
        INITIALIZED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    protected AsyncExecReq(ThreadPoolExecutorModel tpeModel) {
        this(tpeModel, false);
    }

    /**
     * When returnResult is false, both getResult overloads refuse to return and throw
     * NullPointerException.
     */
    protected AsyncExecReq(ThreadPoolExecutorModel tpeModel, boolean returnResult) {
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "creating instance of AsyncExecReq");
        this.executor = null;
        this.loopLogCounter = 0;
        this.partitionFeed = null;
        this.taskMonotonous = false;
        this.returnResult = returnResult;
        this.taskStatus = TaskStatus.INITIALIZED;
        Thread curThread = Thread.currentThread();
        this.arm = new AsyncReqMeta(tpeModel, curThread.getId(), curThread.getStackTrace());
        DCQueueData tempDcQData = null;
        try {
            // Failures here are only logged, which leaves dcQueueData null, so
            // getQdataForTestingAutomation returns null outside Csez or after a failed setup.
            if (DmjUtil.isCsez()) {
                tempDcQData = new DCQueueData();
                tempDcQData.postTime = System.currentTimeMillis();
                tempDcQData.fileName = UUID.randomUUID().toString();
                tempDcQData.queueDataId = new SecureRandom().nextLong();
                DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().utilApi)
                        .setTestingWaitHintIndicator(tempDcQData);
            }
        } catch (Exception e) {
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, null, e);
        }
        this.dcQueueData = tempDcQData;
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "created instance of AsyncExecReq");
    }

    @Override
    public V call() throws Exception {
        AerApi aerApi = null;
        // The flag starts true, so if something throws after aerApi is obtained but before the
        // trace call, finally still clears the trace.
        boolean requestTraceSet = true;
        try {
            aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi);
            this.taskStatus = TaskStatus.IN_PROGRESS;
            setCustomerIdIfApplicable();
            requestTraceSet = aerApi.setRequestTraceInLogs(this.requestTrace);
            // In Csez, both listener calls read executor.getTopicLineage(), so setExecutor must
            // have run before call(), or a NullPointerException follows.
            if (DmjUtil.isCsez()) {
                DmjDevCsezQueueListenerHandler.invokeListeners(DmjDevCsezQueueListenerHandler.DM_ACTUAL_PROC_EVENT, this.executor.getTopicLineage(), getQdataForTestingAutomation());
            }
            V result = aerApi.processReqContract(this);
            this.taskStatus = TaskStatus.COMPLETED;
            return result;
        } catch (Exception e) {
            // The status is marked FAILED and the exception is rethrown, so the Future completes
            // exceptionally and getResult surfaces it as ExecutionException.
            this.taskStatus = TaskStatus.FAILED;
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception occurred in executing :", e);
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception occurred in executing this :", this);
            throw e;
        } finally {
            if (DmjUtil.isCsez()) {
                DmjDevCsezQueueListenerHandler.invokeListeners(DmjDevCsezQueueListenerHandler.DM_POST_PROC_EVENT, this.executor.getTopicLineage(), getQdataForTestingAutomation());
            }
            if (aerApi != null && requestTraceSet) {
                aerApi.clearRequestTraceInLogs();
            }
            try {
                // Errors in the cleanup step are logged and swallowed so they cannot replace the
                // task's own result or exception.
                if (this.arm.getTpeModel().isDynamicUse()) {
                    doDynamicUseExecutorShutdownCleanup();
                }
            } catch (Exception e) {
                DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    //with dynamic spec, you have to ensure shutdown of tpe
    private void doDynamicUseExecutorShutdownCleanup() throws Exception {

        ThreadPoolExecutorModel dmjCleanupTpe = DmjTpe.getInstance().getDmjCleanup();
        // The shutdown runs as a separate task on the dmjCleanup pool rather than inline in the
        // thread that the executor being shut down is running.
        ExecutionService.executeAsynchronously(new AsyncExecReq<Object>(dmjCleanupTpe) {
            private void shutdown() {
                try {
                    DmThreadPoolExecutor.LOGGER.log(Level.INFO, "shutting down : {0}", AsyncExecReq.this.executor);
                    AsyncExecReq.this.executor.shutdown();
                    DmThreadPoolExecutor.LOGGER.log(Level.INFO, "shut down : {0}", AsyncExecReq.this.executor);
                } catch (Exception e) {
                    DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception in shutting down", e);
                }
            }

            @Override
            public Object processData() {
                if (AsyncExecReq.this.executor != null) {
                    shutdown();
                }
                return null;
            }
        });
    }

    /**
     * The origin customer ID is copied into the thread-local only when isSetOrg returns Boolean
     * true or a non-empty String. For example, Boolean.FALSE or "" leaves the thread-local
     * untouched, and so does a null origin customer ID.
     */
    private void setCustomerIdIfApplicable() {
        try {
            Object setOrg = this.isSetOrg();
            if (setOrg != null && (((setOrg instanceof Boolean) && (Boolean) setOrg)
                    || ((setOrg instanceof String) && !DmjUtil.isStringEmpty((String) setOrg)))) {
                AsyncOriginMeta asyncOriginMeta = this.arm.getAsyncOriginMeta();
                Long customerId = asyncOriginMeta.getCustomerId();
                if (customerId != null) {
                    CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
                }
            }
        } catch (Exception e) {
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception setting the customerId in thread locale from origin");
        }
    }

    /**
     * This only moves a status that still reads INITIALIZED while a future is attached. A done
     * future that returns normally gives COMPLETED, one whose get throws (failed or cancelled)
     * gives FAILED, and an unfinished one gives IN_PROGRESS. The 10 ms timeout applies only to an
     * already-done future.
     */
    private void doLazyReEvaluationOfStatus() {
        if (this.taskStatus != null && this.taskStatus.equals(TaskStatus.INITIALIZED) && this.future != null) {
            if (this.future.isDone()) {
                try {
                    this.future.get(10, TimeUnit.MILLISECONDS);
                    this.taskStatus = TaskStatus.COMPLETED;
                } catch (Exception e) {
                    DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, null, e);
                    this.taskStatus = TaskStatus.FAILED;
                }
            } else {
                this.taskStatus = TaskStatus.IN_PROGRESS;
            }
        }
    }

    public AsyncReqMeta getArm() {
        return arm;
    }

    public boolean isReturnResult() {
        return returnResult;
    }

    boolean isMonotonous() {
        return this.taskMonotonous;
    }

    protected Long getPartitionFeed() {
        return partitionFeed;
    }

    public String getRequestTrace() {
        return requestTrace;
    }

    public V getResult() throws InterruptedException, ExecutionException {

        try {
            if (!this.returnResult) {
                throw new NullPointerException("this object was not created with the explicit goal of returning of result");
            }
            // This blocks until the task ends. The finally block refreshes the status even when
            // get throws or returnResult is false.
            return this.future.get();
        } finally {
            doLazyReEvaluationOfStatus();
        }
    }

    public V getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            if (!this.returnResult) {
                throw new NullPointerException("this object was not created with the explicit goal of returning of result");
            }
            return this.future.get(timeout, unit);
        } finally {
            doLazyReEvaluationOfStatus();
        }
    }

    void setExecutor(DmThreadPoolExecutor executor) {
        this.executor = executor;
    }

    void setFuture(Future<V> future) {
        this.future = future;
    }

    public void setRequestTrace(String requestTrace) {
        this.requestTrace = requestTrace;
    }

    public void setPartitionFeed(Long partitionFeed) {
        this.partitionFeed = partitionFeed;
    }

    public void setMonotonous(boolean taskMonotonous) {
        this.taskMonotonous = taskMonotonous;
    }

    /**
     * The counter only grows, and each new value, together with the origin thread identifier and
     * the trace, is passed to the AerApi hook.
     */
    protected void incrementLoopLogCounter() {
        this.loopLogCounter++;
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "loopLogCounter:{0}", this.loopLogCounter);
        String threadMetaIdentifier = getArm().getThreadMetaIdentifier();
        AerApi aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi);
        aerApi.handleLoopCounterIncrementForLogging(loopLogCounter, threadMetaIdentifier, requestTrace);
    }

    @Override
    public JSONObject toJson() {
        // The status is refreshed first, so serialized output reflects the Future's current state.
        this.doLazyReEvaluationOfStatus();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("arm", this.arm.toJson());
        jsonObject.put("taskStatus", this.taskStatus);
        jsonObject.put("partitionFeed", this.partitionFeed);
        jsonObject.put("taskMonotonous", this.taskMonotonous);
        return jsonObject;
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(this.toJson());
    }

    public DCQueueData getQdataForTestingAutomation() {
        return dcQueueData;
    }

}
