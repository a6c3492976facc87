/*
 * Gives a deployment hooks to shape how AsyncExecReq runs. The concrete defaults pass their
 * argument through unchanged, fetch a pooled executor by model and partition, or do nothing.
 * Subclasses must build origin metadata and say whether synchronous requests still need
 * asynchronous execution.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;

public abstract class AerApi {

    public <V> RequestContract<V> setEnvSpecificParams(RequestContract<V> aer) throws Exception {
        return aer;
    }

    public DmThreadPoolExecutor getExecutor(ThreadPoolExecutorModel tpeModel, int mappedPartition) {
        return DmThreadPoolExecutor.getTPE(tpeModel, mappedPartition);
    }

    public ThreadPoolExecutorModel.Builder preProcessTpeBuilder(ThreadPoolExecutorModel.Builder tpeBuilder) {
        return tpeBuilder;
    }

    public <V> V processReqContract(RequestContract<V> reqContract) throws Exception {
        return reqContract.processData();
    }

    public abstract AsyncOriginMeta generateAsyncOriginMeta(StackTraceElement[] producerOrigin);

    public abstract boolean isAsyncExecRequiredForSynch();

    /**
     * Returning false reports that no trace was set, so AsyncExecReq.call then skips
     * clearRequestTraceInLogs.
     */
    public boolean setRequestTraceInLogs(String requestTrace) {
        return false;
    }

    public void clearRequestTraceInLogs() {
    }

    public void handleLoopCounterIncrementForLogging(int loopLogCounter, String threadMetaIdentifier, String requestTrace) {
    }

}
